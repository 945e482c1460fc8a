package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.RecipientRepositoryRootTreeRootNodeContent;
import com.mitevik.lui.model.it019.NodeContent;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Tree node content standing for a list container.
 */
@Deprecated
public class ListContainerNodeContent
    extends NodeContent
{

	private static final long serialVersionUID = -5481492048731631716L;

	/**
	 * Seq-no of the list container.
	 */
	private String mContainerSeqNo;

	/**
	 * Cached list container name
	 */
	private String mContainerName;

	/**
	 * order value (position) within siblings.<br>
	 * The smaller the number, the more to front of the list this object is to be ordered.<br>
	 */
	public static final int ORDER_VALUE = 0;

	/**
	 * construct class for list container node and set its attributes
	 * @param fContainer list-container object this class stands for
	 */
	public ListContainerNodeContent(final com.mitevik.lui.hosted.model.it030.ListContainer fContainer)
	{
		// Built from the it030 container, the model that replaces it019 objects on load.
		this(fContainer.getmSeqNo(), fContainer.getmName());
	}

	protected ListContainerNodeContent(final ListContainerNodeContent fOriginal)
	{
		// Used by clone(); copies seq no and cached name as they are.
		this(fOriginal.mContainerSeqNo, fOriginal.mContainerName);
	}

	private ListContainerNodeContent(final String fContainerSeqNo, final String fContainerName)
	{
		mContainerSeqNo = fContainerSeqNo;
		mContainerName = fContainerName;
	}

	/**
	 * get a clone of this node-content object
	 * @return a new ListContainerNodeContent object with all data of this object
	 */
	@Override
	public synchronized Object clone()
	{
		return new ListContainerNodeContent(this);
	}

	/**
	 * is fOther and this object equal
	 * @param fOther object to compare with this object
	 * @return true if both are ListContainerNodeContent objects representing the same list container
	 */
	@Override
	@SuppressWarnings("nls")
	public boolean equals(final Object fOther)
	{
		// Identity is the seq no alone. The name is ignored, and an exact class match is required,
		// so subclass instances never equal this class.
		return (fOther != null)
			&& (getClass() == fOther.getClass())
			&& (Util.areObjectsEqual(((ListContainerNodeContent)fOther).mContainerSeqNo, mContainerSeqNo));
	}

	/**
	 * get hashCode correct for {@link #equals(Object)}
	 * @return hash code
	 */
	@Override
	public int hashCode()
	{
		// Uses only the seq no, as equals does; a null seq no hashes to -1.
		if(mContainerSeqNo == null)
			return -1;
		else
			return mContainerSeqNo.hashCode();
	}

	/**
	 * delete objects referenced by this node; nothing to do for this type
	 * @param fSession user session execution context
	 * @throws InternalServerException if severe backend system failure occurs.
	 * @throws InnerContentException If thrown, the deletion of the tree node referencing fContent is cancelled.
	 */
	public synchronized void deleteReferencedObjects(HttpSession fSession)
	    throws InternalServerException, TreeViewNode.InnerContentException
	{
	}

	/**
	 * get the order value (position within siblings) of this object.
	 * Lower order numbers are "in front" of or on top of the list and are therefore to be ordered prior to the higher order values.
	 * to allow correct ordering
	 * @return order value within siblings
	 * @see #ORDER_VALUE
	 * @see com.mitevik.lib.gui.TreeViewNodeContent#getOrderValue()
	 */
	public synchronized int getOrderValue()
	{
		// 0 puts list container nodes ahead of siblings with higher order values.
		return ORDER_VALUE;
	}

	/**
	 * return value this object is to be compared against in parent of this object. Compare value is unique within parent.
	 * @return compare value within parent object
	 * @see com.mitevik.lib.gui.TreeViewNodeContent#getCompareAttribute()
	 */
	@Override
	public synchronized String getCompareAttribute()
	{
		// Sibling comparison uses the cached name, not the seq no that equals uses. The name is
		// set only at construction.
		return mContainerName;
	}

	/**
	 * display label for this object
	 * @return label for this object
	 * @see com.mitevik.lib.gui.TreeViewNodeContent#getmLabel()
	 */
	@Override
	public synchronized String getmLabel(ResourceBundle fRB)
	{
		return mContainerName;
	}

	/**
	 * image key of the node contents which are to be displayed in a tree node.<br>
	 * Not supported for this type.
	 * @param fState tree node state
	 * @param fLabel optional label with flagging.
	 * @return never returns
	 * @see com.mitevik.lui.model.it019.NodeContent#getImageKey(TreeViewState, String)
	 */
	@SuppressWarnings("nls")
	public synchronized String getImageKey(TreeViewState fState, String fLabel)
	{
		// Always throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Get the seq-no of the corresponding list container object for tree nodes of this type.
	 * @return seq-no of list container
	 */
	public synchronized String getmContainerSeqNo()
	{
		return mContainerSeqNo;
	}

	/**
	 * allow nodes of this type to be copied?<br>
	 * This implementation returns false!
	 * @return true if copying allowed, false - otherwise
	 * @see com.mitevik.lui.model.it019.NodeContent#isNodeAllowedForCopy()
	 */
	public synchronized boolean isNodeAllowedForCopy()
	{
		return false;
	}

	public boolean isNodeAllowedForCopySubTree()
	{
		return false;
	}

	/**
	 * allow nodes of this type to be moved?<br>
	 * This implementation returns false!
	 * @return true if moving allowed, false - otherwise
	 * @see com.mitevik.lui.model.it019.NodeContent#isNodeAllowedForMove()
	 */
	public synchronized boolean isNodeAllowedForMove()
	{
		return false;
	}

	/**
	 * May a child node be added to nodes of this type
	 * @return true it a child node may be added to nodes of this type
	 * @see com.mitevik.lib.gui.TreeViewNodeContent#isNodeCapableOfMoreChildren()
	 */
	@Override
	public synchronized boolean isNodeCapableOfMoreChildren()
	{
		// Children may be added, even though the node itself can be neither copied nor moved.
		return true;
	}

	/**
	 * Check whether fNewParentContent is a valid parent for this content.
	 * @param fNewParentContent the new parent for this content
	 * @throws TreeViewNode.ChildInvalidInParentException if violation occurs
	 * @see com.mitevik.lib.gui.TreeViewNodeContent#validateConsistencyWithParentContent(TreeViewNodeContent)
	 */
	public synchronized void validateConsistencyWithParentContent(TreeViewNodeContent fNewParentContent)
	    throws TreeViewNode.ChildInvalidInParentException
	{
		// Only the recipient repository root may be a parent. Any other content, including null,
		// is rejected.
		if(!(fNewParentContent instanceof RecipientRepositoryRootTreeRootNodeContent))
		{
			throw new TreeViewNode.ChildInvalidInParentException(fNewParentContent);
		}
	}
}
