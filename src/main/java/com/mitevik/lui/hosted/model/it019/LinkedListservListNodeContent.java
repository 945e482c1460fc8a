/*
 * Tree node content for a linked Listserv list, identified by its list name, which serves as
 * label, sort attribute, equality key and hash. The node can be moved, holds no children, and
 * accepts only a ListContainerNodeContent or FolderNodeContent parent. Copies are made through the
 * copy constructor, which clone calls.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lui.model.it019.FolderNodeContent;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * 
 * Tree view node content for a linked Listserv list.
 */
@Deprecated
public class LinkedListservListNodeContent extends ListContainerNodeContent
{
	private static final long serialVersionUID = 5294355431742477759L;
	
	private String mListName;
	private String mListDescription;

	public LinkedListservListNodeContent(LinkedListservListNodeContent aNodeContentToClone)
	{
		super(aNodeContentToClone);
		
		// Copies both strings on top of the base state copied by super.
		mListName = aNodeContentToClone.mListName;
		mListDescription = aNodeContentToClone.mListDescription;
	}
	
	@Override
	public synchronized Object clone()
	{
		return new LinkedListservListNodeContent(this);
	}

	public String getmListName()
	{
		return mListName;
	}
	
	@Override
	public synchronized String getmLabel(ResourceBundle aLocResources)
	{
		return mListName;
	}
	
	//Compare via name
	@Override
	public synchronized String getCompareAttribute()
	{
		return mListName;
	}
	
	@Override
	public synchronized int getOrderValue()
	{
		// Every linked list node reports the same fixed order value, 1.
		return 1;
	}
	
	@Override
	public synchronized String getImageKey(TreeViewState aTreePanelState, String aCssId)
	{
		return "svg:hosted.listservList";
	}
	
    public synchronized void doBeforeRemoveNode(HttpSession aSession, String aNodeKeyRemoved)
    {
        //no operation
    }
	
	//the node may always be moved
	@Override
	public synchronized boolean isNodeAllowedForMove()
	{
		return true;
	}
	
	//the node cannot hold children
	@Override
	public synchronized boolean isNodeCapableOfMoreChildren()
	{
		return false;
	}

	@Override
	public synchronized void validateConsistencyWithParentContent(TreeViewNodeContent aParentNodeContent) throws TreeViewNode.ChildInvalidInParentException
	{
		// Any other parent type, including null, is rejected with ChildInvalidInParentException.
		if(aParentNodeContent instanceof ListContainerNodeContent || aParentNodeContent instanceof FolderNodeContent)
		{
			return;
		}
		
		throw new TreeViewNode.ChildInvalidInParentException(aParentNodeContent);
	}

	@Override
	public synchronized boolean equals(Object aOther)
	{
		return super.equals(aOther) && mListName.equals(((LinkedListservListNodeContent)aOther).mListName);
	}
	
	@Override
	public synchronized int hashCode()
	{
		// Hashing by name alone agrees with equals, which also requires equal names.
		return mListName.hashCode();
	}
}
