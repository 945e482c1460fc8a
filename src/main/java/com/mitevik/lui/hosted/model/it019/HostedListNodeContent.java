package com.mitevik.lui.hosted.model.it019;

import java.util.ResourceBundle;

/**
 * Content object for hosted lists in the user's list containers.
 * 
 *
 */
@Deprecated
public abstract class HostedListNodeContent extends ListContainerNodeContent  
{
	static final long serialVersionUID = 6311656852649738324L;

	/**
	 * Seq no of the list.
	 */
	private String mListSeqNo;

	/**
	 * List name, for display.
	 */
	private String mListName;

	/**
	 * Seq no and name are copied at creation. A later rename reaches this node only through
	 * setmListName().
	 */
	protected HostedListNodeContent(com.mitevik.lui.hosted.model.it030.HostedListBase pList)
	{
		super(pList.getListContainer());
		
		mListSeqNo = pList.getmSeqNo();
		mListName = pList.getDisplayName();
	}
	
	/**
	 * To be used during data conversion only.
	 */
	public String getListSeqNoForDataConversion()
	{
		return mListSeqNo;
	}
	
	public synchronized int getOrderValue()
	{
		// Every list node has the same order value.
		return 1;
	}

	public synchronized boolean isNodeAllowedForCopy()
	{
		return true;
	}

	/**
	 * The list name is saved so that it is available
	 * without having to look up the list.
	 */
	public synchronized String getmListName()
	{
		return mListName;
	}

	public synchronized void setmListName(String pListName)
	{
		this.mListName = pListName;
	}

	public synchronized String getmLabel(ResourceBundle pResources)
	{
		return mListName;
	}
	
	/**
	 * Gets the attribute with which this object can be
	 * sorted with other container content objects of the same class
	 * or of one of the other classes.
	 */
	public synchronized String getCompareAttribute()
	{
		// Sorting uses the list name, so the order follows renames made through setmListName().
		return mListName;
	}
	
	public synchronized boolean isNodeAllowedForMove()
	{
		return true;
	}
	
	public synchronized boolean isNodeCapableOfMoreChildren()
	{
		// A list node is a leaf and takes no children.
		return false;
	}
}
