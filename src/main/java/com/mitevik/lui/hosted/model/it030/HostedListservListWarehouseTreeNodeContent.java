/*
 * Deprecated list node content that adds no state to its parent class. It overrides clone, equals
 * and the delete hook so that nodes of this type still act as hosted-list nodes.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.http.HttpSession;

@Deprecated

public class HostedListservListWarehouseTreeNodeContent
extends HostedListWarehouseTreeNodeContent
{
	
    private static final long serialVersionUID = 5049143968864874682L;

    public HostedListservListWarehouseTreeNodeContent(HostedListservList pArgList) {
	    super(pArgList);
	}

	/**
	 * Converts plain hosted-list node content into this subtype by copying all of its fields.
	 */
	public HostedListservListWarehouseTreeNodeContent(HostedListWarehouseTreeNodeContent pArgSource) {
        super(pArgSource);
	}

	private HostedListservListWarehouseTreeNodeContent(HostedListservListWarehouseTreeNodeContent pArgSource) {
		super(pArgSource);
	}

	@Override
	public synchronized Object clone() {
		// Clones through the private copy constructor, so the clone stays this subtype.
		return new HostedListservListWarehouseTreeNodeContent(this);
	}

	@Override
	public synchronized boolean equals(Object pArgOtherObject) {
		// Equality requires both objects to be this subtype with equal container and list seq nos.
		return pArgOtherObject instanceof HostedListservListWarehouseTreeNodeContent &&
			getListContainerSeqNo().equals(((HostedListservListWarehouseTreeNodeContent)pArgOtherObject).getListContainerSeqNo()) &&
			getListSeqNo().equals(((HostedListservListWarehouseTreeNodeContent)pArgOtherObject).getListSeqNo());
	}
	
	@Override
	public synchronized void deleteReferencedObjects(HttpSession pArgSession)
	throws InternalServerException
	, TreeViewNode.InnerContentException
	{
        //do nothing, as hosted list gets deleted from the container
	}

}
