/*
 * Builds, for each cache scope, a tree of the available system templates grouped under gallery
 * category nodes, and tracks which template keys are disabled in that scope. getForScope reads the
 * disabled set from the registry, builds the tree and keeps it in a soft-reference table.
 * enableTemplatesRecursively walks a node's subtree, updates the flags and the set, and then
 * writes the set back. Building a tree locks TREE_CACHE, while changes to the set lock the set
 * itself.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.actions2.TemplateCategory;
import com.mitevik.lui.actions2.TemplateGalleryThumbnail;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.templates.model.it028.SystemTemplate;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;

public class SystemTemplateTree extends TreeViewTree
{
	/**
	 * Soft references let a tree be dropped under memory pressure; the next getForScope call then
	 * rebuilds it from the registry.
	 */
	private static final SoftRefHashtable<CacheScope, SystemTemplateTree> TREE_CACHE
		= new SoftRefHashtable<>();

	/**
	 * Template keys disabled in this scope. This same set object is written to the registry and
	 * guarded by its own monitor.
	 */
	private final TreeSet<String> mDisabledTemplates;

	private SystemTemplateTree(@NotNull TreeSet<String> disabledTemplates)
	{
		createRoot(new RootNodeContent());
		mDisabledTemplates = disabledTemplates;
	}

	public static SystemTemplateTree getForScope(CacheScope cacheScope) throws ZXObjectStoreException
	{
		synchronized (TREE_CACHE)
		{
			SystemTemplateTree tree = TREE_CACHE.getRefObject(cacheScope);
			if (tree != null)
				return tree;

			// Group and single scopes use different subkeys, with the entry named by the scope ID;
			// enableTemplatesRecursively picks the location the same way, so reads and writes
			// meet.
			LUIReg.Key key = cacheScope.isGroupScope() ? LUIReg.Key.DISABLED_SYSTEM_TEMPLATES.subkeyForGroup() :
				LUIReg.Key.DISABLED_SYSTEM_TEMPLATES.subkeyForSingle();
			@SuppressWarnings("unchecked")
			TreeSet<String> disabledTemplates = (TreeSet<String>)LUIMain.getRegistry()
				.get(key, LUIReg.Entry.make(cacheScope.getScopeID()));
			// A missing registry entry means no template is disabled.
			if (disabledTemplates == null)
				disabledTemplates = new TreeSet<>();

			tree = new SystemTemplateTree(disabledTemplates);
			try
			{
				// Holds the current category's label key. Starting with "" makes the first
				// thumbnail open a category, and a new category node is created whenever the key
				// changes from the previous thumbnail. For example, categories A, A, B, A produce
				// three anchor nodes with indexes 0, 1 and 2.
				String anchorNodeSeqNo = "";
				String categorySeqNo = null;
				int labelKeyIndex = 0;
				for (TemplateGalleryThumbnail tgt :
					TemplateGalleryThumbnail.getAvailableSystemTemplates())
				{
					if (!anchorNodeSeqNo.equals(tgt.mCategory.mLabelKey))
					{
						anchorNodeSeqNo = tgt.mCategory.mLabelKey;
						categorySeqNo = tree.createNode(tree.getmRootSeqNo(),
							new SystemTemplateTreeAnchorNodeContent(tgt.mCategory,
								labelKeyIndex++));
					}
					boolean enabled = !tree.mDisabledTemplates.contains(tgt.mTemplateID);
					// Click-and-fill thumbnails become expert nodes built from TemplateCache and
					// are skipped if the template is missing. All others become stationery nodes
					// named by the thumbnail's display name.
					if (anchorNodeSeqNo.equals(TemplateCategory.CLICK_AND_FILL.mLabelKey))
					{
						ZSystemTemplateID templateID = new ZSystemTemplateID(tgt.mTemplateID);
						SystemTemplate template = TemplateCache.getSystemTemplate(templateID);
						if (template == null)
							continue;

						tree.createNode(categorySeqNo,
							new SystemExpertTemplateNodeContent(templateID,
								template.getmName(), template.getmContentType(), tgt.mTemplateID, enabled));
					}
					else
					{
						tree.createNode(categorySeqNo,
							new SystemDesignStationeryNodeContent(tgt.mTemplateID,
								tgt.mDisplayName, tgt.mTemplateID, enabled));
					}
				}
			}
			catch (InternalServerException ise)
			{
				// The partial tree is returned without being cached, so the next call tries the
				// build again.
				ise.logException(LUIMain.sLogger, "Unable to initialize system template tree");
				return tree;
			}
			catch (NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e)
			{
				throw new Error("Not supposed to happen", e);
			}
			// Only a fully built tree reaches the cache.
			TREE_CACHE.putRefObject(cacheScope, tree);
			return tree;
		}
	}

	public boolean isTemplateDisabled(String templateKey)
	{
		synchronized (mDisabledTemplates)
		{
			return this.mDisabledTemplates.contains(templateKey);
		}
	}

	public void enableTemplatesRecursively(TreeViewNodeContent nodeContent,
		boolean enableNode, CacheScope cacheScope)
	{
		// The set's lock is held across the walk and the registry write, so isTemplateDisabled
		// never sees a half-applied change.
		synchronized (mDisabledTemplates)
		{
			// updates mDisabledTemplates
			enableTemplatesRecursively(nodeContent, enableNode);
			try
			{
				LUIReg.Key
					subKey =
					cacheScope.isGroupScope() ? LUIReg.Key.DISABLED_SYSTEM_TEMPLATES.subkeyForGroup() :
						LUIReg.Key.DISABLED_SYSTEM_TEMPLATES.subkeyForSingle();
				// An empty set deletes the registry entry instead of storing it; reading it back
				// still yields an empty set.
				if (mDisabledTemplates.isEmpty())
					LUIMain.getRegistry().delete(subKey, LUIReg.Entry.make(cacheScope.getScopeID()));
				else
					LUIMain.getRegistry().put(subKey, LUIReg.Entry.make(cacheScope.getScopeID()), mDisabledTemplates);
			}
			catch (ZXObjectStoreException e)
			{
				throw new Error("not supposed to happen");
			}
		}
	}

	/**
	 * Template leaves get their flag changed and their key added to or removed from the set.
	 * Anchors recurse into their children, and any other content is ignored.
	 */
	private void enableTemplatesRecursively(TreeViewNodeContent nodeContent, boolean enableNode)
	{
		if (nodeContent instanceof SystemTemplateNodeContent)
		{
			((SystemTemplateNodeContent)nodeContent).setmEnabled(enableNode);
			if (enableNode)
				mDisabledTemplates.remove(((SystemTemplateNodeContent)nodeContent).mTemplateKey);
			else
				mDisabledTemplates.add(((SystemTemplateNodeContent)nodeContent).mTemplateKey);
		}
		else
			if (nodeContent instanceof SystemTemplateTreeAnchorNodeContent)
			{
				try
				{
					// The SYSTEM_TEMPLATES anchor stands for the root, so toggling it affects
					// every category; other anchors are located by their content.
					String nodeSeqNo = (((SystemTemplateTreeAnchorNodeContent)nodeContent).mAnchorType
						== ExplorerTreeAnchorType.SYSTEM_TEMPLATES) ?
						getmRootSeqNo() :
						getNodeSeqNoByContent(nodeContent);

					assert nodeSeqNo != null : "Categories can't be deleted";
					Iterator<String> itChildSeqNos = getChildSeqNos(nodeSeqNo);
					while (itChildSeqNos.hasNext())
					{
						enableTemplatesRecursively(getNodeContent(itChildSeqNos.next()), enableNode);
					}
				}
				catch (NodeNotFoundException nnfe)
				{
					throw new Error("System Templates or Categories can't be deleted");
				}
			}
	}

	public static class RootNodeContent extends TreeOfTrees.DummyInnerTreeRootNodeContent
	{
		public String getmLabel(ResourceBundle explorerLabels)
		{
			// The root's label comes from the explorer resource bundle.
			return explorerLabels.getString("explorer/navigationPane.msg.systemTemplates");
		}

		@Override
		public String getRowClass(TreeViewState state, String nodeKey)
		{
			// Selected rows get a distinct CSS class.
			if (state.isNodeSelected(nodeKey))	return "treeViewSelected";
			else	return "treeView";
		}
	}
}
