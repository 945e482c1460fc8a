/*
 * Holds a subscriber list as the content of a warehouse tree node. Clones are made through the
 * private copy constructor, and two contents are equal when they are of this type and their list
 * container and list sequence numbers match.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;

import javax.servlet.http.HttpSession;

@Deprecated
public class HostedRecipientListWarehouseTreeNodeContent
		extends
			HostedListWarehouseTreeNodeContent
{
	private static final long serialVersionUID = 7490420343859330864L;

	public HostedRecipientListWarehouseTreeNodeContent(
			HostedRecipientList a_list)
	{
		super(a_list);
	}

	public HostedRecipientListWarehouseTreeNodeContent(
			HostedListWarehouseTreeNodeContent a_orig)
	{
		super(a_orig);
	}

	private HostedRecipientListWarehouseTreeNodeContent(
			HostedRecipientListWarehouseTreeNodeContent a_orig)
	{
		super(a_orig);
	}

	@Override
	public synchronized Object clone()
	{
		return new HostedRecipientListWarehouseTreeNodeContent(this);
	}

	/*
	 * Equal when both refer to the same list container and the same list.
	 */
	@Override
	public synchronized boolean equals(Object a_anotherTreeNodeContent)
	{
		// Any object that is not of this type is unequal, so the casts below cannot fail.
		return a_anotherTreeNodeContent instanceof HostedRecipientListWarehouseTreeNodeContent
				&& Util.areObjectsEqual(getListContainerSeqNo(),
						((HostedRecipientListWarehouseTreeNodeContent) a_anotherTreeNodeContent)
								.getListContainerSeqNo())
				&& Util.areObjectsEqual(getListSeqNo(),
						((HostedListWarehouseTreeNodeContent) a_anotherTreeNodeContent)
								.getListSeqNo());
	}

	/**
	 * Deleting this node's content removes nothing, whatever session is passed.
	 */
	@Override
	public synchronized void deleteReferencedObjects(
			HttpSession a_sessionContainingObjectToDelete)
			throws InternalServerException, TreeViewNode.InnerContentException
	{
		// Nothing to delete
	}
}
