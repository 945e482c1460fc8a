/*
 * Lists the user templates and design stationery that an admin can manage for one owner scope, and
 * deletes them. getEntries merges entries from TemplateCache and then DesignStationeryCache into
 * one vector. fillEntries treats orphaned entries (scope NOBODY, looked up under a null scope)
 * apart from scoped ones, which also carry tree node content and the scope's user template tree.
 * deleteEntry first takes the template's node out of that tree and saves the tree, then deletes
 * the cached object.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.AdminObjectList;
import com.mitevik.lui.model.AdminObjectListEntry;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.templates.model.it028.UserTemplateTree;

import java.util.Iterator;
import java.util.Vector;

public class AdminTemplateList extends AdminObjectList
{
	/**
	 * Built from the simple class name, so the value is "AdminTemplateList.sessionKey".
	 */
	public static final String SESSION_KEY = AdminTemplateList.class.getSimpleName() + ".sessionKey";
    public static final String FORM_NAME = "changeTemplateOwnerForm";

	public AdminTemplateList()
	{
		super(OwnerLevel.SCOPE);
	}

	@Override
	public String getSessionKey()
	{
		return SESSION_KEY;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Iterator<AdminObjectListEntry> getEntries(CacheScope ownerScope)
		throws InternalServerException
	{
		Vector<AdminObjectListEntry> entries = new Vector<>();
		// Template entries come before stationery entries in the returned iterator, because the
		// two fills run in this order.
		fillEntries(entries, ownerScope, TemplateCache.getInstance());
		fillEntries(entries, ownerScope, DesignStationeryCache.getInstance());
		return entries.iterator();
	}

	private void fillEntries(Vector<AdminObjectListEntry> entries,
							  CacheScope ownerScope, CacheBase<? extends UserContentTemplate> cache) throws InternalServerException
	{
		// templates that are orphaned
		if (ownerScope == CacheScope.NOBODY)
		{
			// Orphaned entries are read under the null scope and get the literal "/ " in place of
			// node content and a tree.
			for (Iterator<String> itSeqNo = cache.getEntrySeqNosOrdered(null); itSeqNo.hasNext();)
			{
				UserContentTemplate t = cache.getEntry(null, itSeqNo.next());
				// A seq number that no longer resolves to an entry is skipped without error.
				if (t == null)
					continue;

				entries.add(new AdminObjectListEntry(t.getTypedSeqNo().toString(), t.getmName(), "/ ", ownerScope));
			}
		}
		else
		{
			// templates that are visible for scope
			Iterator<String> itSeqNos = cache.getEntrySeqNosOrdered(ownerScope);
			// The scope's tree is fetched once and shared by every entry built below.
			UserTemplateTree tree = (UserTemplateTree)ScopeSharedTreeType.USER_TEMPLATES.get(ownerScope);
			while (itSeqNos.hasNext())
			{
				UserContentTemplate template = cache.getEntry(ownerScope, itSeqNos.next());
				if (template == null)
					continue;

				entries.add(new AdminObjectListEntry(template.getTypedSeqNo().toString(), template.getmName(),
					template.createTreeViewNodeContent(), tree, ownerScope));
			}
		}
	}

	@Override
	protected void deleteEntry(CacheScope ownerScope, String typedSeqNo)
		throws InternalServerException
	{
		// The typed seq number is the string fillEntries made with getTypedSeqNo().toString(); its
		// type selects the matching cache, so one method deletes both templates and stationery.
		TemplateCacheUtil.ZTypeAndSeqNo tasn = new TemplateCacheUtil.ZTypeAndSeqNo(typedSeqNo);
		CacheBase<?> cache = tasn.mType.getMatchingCache();

		// The cache entry is deleted in every case below, under the null scope for orphans, which
		// matches how they were listed.
		if (ownerScope != CacheScope.NOBODY)
		{
			// ordinary template
			UserTemplateTree tree = (UserTemplateTree)ScopeSharedTreeType.USER_TEMPLATES.get(ownerScope);
			UserContentTemplate template = (UserContentTemplate)cache.getEntry(ownerScope, tasn.mSeqNo);
			// The node is found by the template's content, so the tree is only touched while the
			// cached template still exists.
			if (template != null)
			{
				try
				{
					String nodeSeqNo = tree.getNodeSeqNoByContent(template.createTreeViewNodeContent());
					if (nodeSeqNo != null)
					{
						tree.deleteNode(nodeSeqNo, null);
						// The tree is saved only when a node was actually removed.
						tree.getTreeType().saveForUser(ownerScope, tree);
					}
				}
				catch (TreeViewTree.NodeNotFoundException ignore)
				{
				}
				catch (TreeViewNode.NodeCannotBeDeletedException | TreeViewNode.InnerContentException e)
				{
					// A node missing from the tree is ignored by the catch above, while these two
					// exceptions are treated as impossible and rethrown as Error.
					throw new Error("not supposed to happen", e);
				}
			}
		}
		// else: orphaned template -- skip template-tree processing

		// delete template object
		cache.deleteEntry(ownerScope == CacheScope.NOBODY ? null : ownerScope, tasn.mSeqNo, true, false);
	}
}
