/*
 * Builds the administration list of target groups for one owner scope from the shared target group
 * cache, and deletes entries from it. For CacheScope.NOBODY the cache is queried with a null scope
 * and each entry gets the fixed path "/ "; for any other scope each entry is tied to that scope's
 * shared target group folder tree. Deleting in a real scope first removes and saves the matching
 * tree node, then deletes the cached entry.
 */
package com.mitevik.lui.targetGroups.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.AdminObjectList;
import com.mitevik.lui.model.AdminObjectListEntry;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderTree;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;

import java.util.Iterator;
import java.util.Vector;

/**
 * A list of target groups for administration.
 */
public class AdminTargetGroupList extends AdminObjectList
{
	/**
	 * Built from the simple class name, so the key reads "AdminTargetGroupList.sessionKey".
	 */
	public static final String SESSION_KEY = AdminTargetGroupList.class.getSimpleName() + ".sessionKey";

	public static final String FORM_NAME = "changeTargetGroupOwnerForm";

	/**
	 * Constructor. Implicitly also determines whether we're for organization or scope level.
	 */
	public AdminTargetGroupList()
	{
		// Fixes the owner level to SCOPE for every instance.
		super(AdminObjectList.OwnerLevel.SCOPE);
	}

	/**
	 * @see AdminObjectList#getSessionKey()
	 */
	@Override
	public String getSessionKey()
	{
		return SESSION_KEY;
	}

	/**
	 * @see AdminObjectList#getEntries
	 */
	@Override
	protected Iterator<AdminObjectListEntry> getEntries(CacheScope pOwner) throws InternalServerException
	{
		TargetGroupCache tgCache = LUIMain.getTargetGroupCache();
		Vector<AdminObjectListEntry> lAllEntries = new Vector<AdminObjectListEntry>();

		// NOBODY has no shared tree, so its entries carry only a path, and the cache is addressed
		// with a null scope.
		if (pOwner == CacheScope.NOBODY)
		{
			for (Iterator<String> lIterator = tgCache.getEntrySeqNosOrdered(null); lIterator.hasNext(); )
			{
				String lEntrySeqNo = lIterator.next();
				TargetGroupContainer lEntry = tgCache.getEntry(null, lEntrySeqNo);
				// Sequence numbers whose entry can no longer be resolved are skipped rather than
				// listed.
				if (lEntry == null) continue;
				AdminObjectListEntry lObjectEntry = new AdminObjectListEntry(
					lEntry.getmSeqNo(),
					lEntry.getmTargetGroup().getmGeneralInfo().getmName(),
					"/ ",
					pOwner);
				lAllEntries.add(lObjectEntry);
			}
		}
		else
		{
			Iterator<String> lIterator = tgCache.getEntrySeqNosOrdered(pOwner);
			// The scope's tree is fetched once and handed to every entry built in the loop.
			TargetGroupFolderTree lTree = (TargetGroupFolderTree)ScopeSharedTreeType.TARGET_GROUPS.get(pOwner);
			while (lIterator.hasNext())
			{
				String lEntrySeqNo = lIterator.next();
				TargetGroupContainer lEntry = tgCache.getEntry(pOwner, lEntrySeqNo);
				if (lEntry == null) continue;
				AdminObjectListEntry lObjectEntry = new AdminObjectListEntry(
					lEntry.getmSeqNo(),
					lEntry.getmTargetGroup().getmGeneralInfo().getmName(),
					new TargetGroupNodeContent(lEntry, pOwner),
					lTree,
					pOwner);
				lAllEntries.add(lObjectEntry);
			}
		}

		return lAllEntries.iterator();
	}

	/**
	 * Protected. Overriden because we're not just deleting an object.
	 */
	@Override
	protected void deleteEntry(CacheScope pOwner, String pSeqNo) throws InternalServerException
	{
		TargetGroupCache tgCache = LUIMain.getTargetGroupCache();
		// Only a real scope has a shared tree to clean up; for NOBODY only the cache deletion
		// below runs.
		if (pOwner != CacheScope.NOBODY)
		{
			TargetGroupFolderTree lTree = (TargetGroupFolderTree)ScopeSharedTreeType.TARGET_GROUPS.get(pOwner);
			// Also remove the node referring to this target group from the shared tree, if there is one.
			TargetGroupContainer tArchiveContainegr = tgCache.getEntry(pOwner, pSeqNo);

			try
			{
				// Finds the node whose content matches a fresh TargetGroupNodeContent for the
				// cached entry and scope.
				String lNodeSeqNo = lTree.getNodeSeqNoByContent(new TargetGroupNodeContent(tArchiveContainegr, pOwner));
				if (lNodeSeqNo != null)
				{
					lTree.deleteNode(lNodeSeqNo, null);
					// The tree is saved only after a node was actually deleted.
					lTree.getTreeType().saveForUser(pOwner, lTree);
				}
			}
			catch (TreeViewTree.NodeNotFoundException e)
			{
				// No node in the tree; nothing to remove there.
			}
			catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException e)
			{
				// These cases are treated as impossible here and rethrown as an Error.
				throw new Error("not supposed to happen", e);
			}
		}

		// Delete the target group
		tgCache.deleteEntry(pOwner == CacheScope.NOBODY ? null : pOwner, pSeqNo, true, false);
	}
}
