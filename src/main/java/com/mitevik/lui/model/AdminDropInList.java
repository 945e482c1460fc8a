/*
 * Admin list of drop-ins, owned at scope level. getEntries() builds one row per drop-in that the
 * drop-in cache lists for a scope. For NOBODY it lists the orphaned drop-ins, which the cache is
 * queried for with a null scope. deleteEntry() first removes an assigned drop-in's node from that
 * scope's drop-in folder tree and saves the tree. It then deletes the drop-in from the cache,
 * passing null as the scope for NOBODY.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.v06.DropInFolderTree;
import com.mitevik.lui.model.v06.DropInTreeNodeContent;

import java.util.Iterator;
import java.util.Vector;

public class AdminDropInList extends AdminObjectList
{
	/**
	 * The key is derived from the class's simple name, so it differs from the keys of other admin
	 * list subclasses.
	 */
	public static final String SESSION_KEY = AdminDropInList.class.getSimpleName() + ".sessionKey";
	public static final String FORM_NAME = "changeDropInOwnerForm";

	public AdminDropInList()
	{
		super(OwnerLevel.SCOPE);
	}
	
	
	@Override
    public String getSessionKey()
	{
		return SESSION_KEY;
	}
	
	
	@Override
	protected Iterator<AdminObjectListEntry> getEntries(CacheScope pUser) throws InternalServerException
	{
		// collect drop-ins
		DropInElementCache tDropInCache = LUIMain.getDropInCache();
		Vector<AdminObjectListEntry> tObjectRows = new Vector<AdminObjectListEntry>();

		// NOBODY is translated to a null scope for every cache call in this branch.
		if (pUser == CacheScope.NOBODY)
		{
			// orphaned drop-ins
			for (Iterator tSeqNoIter = tDropInCache.getEntrySeqNosOrdered(null); tSeqNoIter.hasNext();)
			{
				String tSeqNo = (String) tSeqNoIter.next();
				// A sequence number listed a moment ago can already be gone, so a null entry is
				// skipped rather than listed.
				DropInElementBase tDropIn = tDropInCache.getEntry(null, tSeqNo);
				if (tDropIn == null)
				{
					continue; // was deleted already
				}

				// Orphaned drop-ins have no folder tree, so they get the fixed path text "/ "
				// instead of tree content.
				AdminObjectListEntry tTitleTxt = new AdminObjectListEntry(tDropIn.getmSeqNo(), tDropIn.getmName(),"/ ", pUser);

				tObjectRows.add(tTitleTxt);
			}
		}
		else
		{
			// assigned drop-ins
			Iterator tSeqNoIter = tDropInCache.getEntrySeqNosOrdered(pUser);
			// The scope's folder tree is fetched once and shared by every row built for that
			// scope.
			DropInFolderTree tTree = (DropInFolderTree) ScopeSharedTreeType.DROP_INS.get(pUser);
			while (tSeqNoIter.hasNext())
			{
				String tSeqNo = (String) tSeqNoIter.next();
				DropInElementBase tDropIn = tDropInCache.getEntry(pUser, tSeqNo);
				if (tDropIn == null)
				{
					continue; // was deleted already
				}

				AdminObjectListEntry tTitleTxt = new AdminObjectListEntry(tDropIn.getmSeqNo(), tDropIn.getmName(),
																		   new DropInTreeNodeContent(tDropIn),
																		   tTree, pUser);

				tObjectRows.add(tTitleTxt);
			}
		}

		return tObjectRows.iterator();
	}

	
	@Override
    protected void deleteEntry(CacheScope pScope, String pSeqNo) throws InternalServerException
	{
		DropInElementCache tDropInCache = LUIMain.getDropInCache();
		// Only assigned drop-ins have a folder tree to clean up; orphaned ones go straight to the
		// cache deletion below.
		if (pScope != CacheScope.NOBODY)
		{
			// this drop-in is assigned to a scope, get and clean-up the scope's tree
			DropInFolderTree tTree = (DropInFolderTree) ScopeSharedTreeType.DROP_INS.get(pScope);
			// The cached drop-in is fetched to build the node content that the tree is searched
			// by.
			DropInElementBase tDropIn = tDropInCache.getEntry(pScope, pSeqNo);
			try
			{
				// remove the drop-in from the scope's tree
				String tNodeSeqNo = tTree.getNodeSeqNoByContent(new DropInTreeNodeContent(tDropIn));
				// A null node number means the drop-in is not in the tree, so nothing is deleted
				// or saved.
				if (tNodeSeqNo != null)
				{
					tTree.deleteNode(tNodeSeqNo, null);
					// The tree is saved only after a node has actually been removed.
					tTree.getTreeType().saveForUser(pScope, tTree);
				}
			}
			catch (TreeViewTree.NodeNotFoundException nnfex)
			{
				// ignore - not in the folder
			}
			catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException e)
			{
				// not supposed to happen, the cases of those exceptions are all damage to the data and our
				// programming which we can't do anything about
				throw new Error("not supposed to happen", e);
			}
		}

		// throw away the drop-in
		tDropInCache.deleteEntry(pScope == CacheScope.NOBODY ? null : pScope, pSeqNo, true, false);
	}
}
