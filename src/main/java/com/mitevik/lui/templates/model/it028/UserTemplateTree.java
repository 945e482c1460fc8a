package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.UserContentTemplate;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Represents a tree of {@link UserTemplate}s and {@link UserDesignStationery}s.
 */
public class UserTemplateTree extends TreeViewTree implements ExplorerTree.PersistentTree {
	private static final long serialVersionUID = -205953525406042465L;

	/**
	 * Create a user template tree.
	 */
	public UserTemplateTree(CacheScope pCacheScope) {
		// The root must exist before the initial nodes are created, because every node is attached
		// directly under getmRootSeqNo().
		createRoot(new RootNodeContent());
		createInitialNodes(pCacheScope);
	}

	/**
	 * Creates the nodes for all entries in a certain scope.
	 */
	private void createInitialNodes(CacheScope pCacheScope) {
		try {
			TemplateCache templateCache = TemplateCache.getInstance();
			// All templates are added before any design stationery, so under the root templates
			// always come first, each group in the order the cache returns.
			Iterator templateSeqNoIt = templateCache.getEntrySeqNosOrdered(pCacheScope);
			while (templateSeqNoIt.hasNext()) {
				String userTemplateSeqNo = (String) templateSeqNoIt.next();
				UserTemplate userTemplate = templateCache.getEntry(pCacheScope, userTemplateSeqNo);
				// A sequence number whose cache entry is missing yields no node instead of an
				// empty one.
				if (userTemplate == null) {
					continue;					
				}
				createNode(getmRootSeqNo(), new UserTemplateNodeContent(userTemplate));
			}
			DesignStationeryCache designStationeryCache = DesignStationeryCache.getInstance();
			Iterator designStationerySeqNoIt = designStationeryCache.getEntrySeqNosOrdered(pCacheScope);
			while (designStationerySeqNoIt.hasNext()) {
				String userDesignStationerySeqNo = (String) designStationerySeqNoIt.next();

				UserDesignStationery userDesignStationery = designStationeryCache.getEntry(pCacheScope, userDesignStationerySeqNo);
				if (userDesignStationery == null) {
					continue;					
				}
				createNode(getmRootSeqNo(), new UserDesignStationeryNodeContent(userDesignStationery));
			}
		}
		catch (TreeViewTree.NodeNotFoundException nnfe) {
			// Every node here goes under the root created in the constructor, so tree structure
			// failures are raised as Error rather than passed to the caller as checked exceptions.
			throw new Error("Not supposed to happen", nnfe);
		} catch (TreeViewNode.ChildInvalidInParentException ciipe) {
			throw new Error("Not supposed to happen", ciipe);
		} catch (TreeViewNode.AddChildNotSupportedException ancse) {
			throw new Error("Not supposed to happen", ancse);
		} catch (InternalServerException ise) {
			// A cache read failure is only logged. The constructor still returns and keeps
			// whatever nodes were added before the failure.
			LUIMain.sLogger.logAndNotify(pCacheScope, "Unable to create initial user template tree during data conversion, continuing with next scope");
		}
	}

	//
	// Implementation of PersistentTree
	//

	/**
	 * @see ExplorerTree.PersistentTree#getTreeType()
	 */
	@Override
	public ScopeSharedTreeType getTreeType() {
		return ScopeSharedTreeType.USER_TEMPLATES;
	}

	/**
	 * Get all {@link UserContentTemplate}s which are in a certain folder recursively.
	 * @param pCacheScope  cache scope of the folder
	 * @param pFolderSeqNo sequence number of the folder node in the tree
	 * @return an iterator over all {@link UserContentTemplate}s in this folder
	 *         (also from sub-folders)
	 * @throws InternalServerException if a cache entry could not be read
	 */
	public Iterator<UserContentTemplate> getTemplatesInFolderRecursively(CacheScope pCacheScope, String pFolderSeqNo)
			throws InternalServerException {
		Vector<UserContentTemplate> result = new Vector<>();
		// Results are collected into a fresh vector, so the returned iterator does not see later
		// changes to the tree.
		collectRecursiveTemplatesInFolder(result, pFolderSeqNo, pCacheScope);
		return result.iterator();
	}

	/**
	 * Collects all {@link UserContentTemplate}s which are in a certain folder recursively.
	 * @param pResult      vector to collect information
	 * @param pFolderSeqNo sequence number of the folder node in the tree
	 * @param pCacheScope  cache scope of the folder
	 * @throws InternalServerException if a cache entry could not be read
	 */
	private void collectRecursiveTemplatesInFolder(Vector<UserContentTemplate> pResult, String pFolderSeqNo, CacheScope pCacheScope)
			throws InternalServerException {
		// Template and stationery nodes are leaves: they are added and recursion stops. Any other
		// node, including the root, is descended into. A sequence number that is not in the tree
		// adds nothing, and for a child the loop over its siblings continues. An
		// InternalServerException aborts the whole collection.
		try {
			TemplateCache templateCache = TemplateCache.getInstance();
			DesignStationeryCache designStationeryCache = DesignStationeryCache.getInstance();
			TreeViewNodeContent nodeContent = getNodeContent(pFolderSeqNo);
			if (nodeContent instanceof UserTemplateNodeContent) {
				// the node is actually a template node -> get and store it and stop recursion
				UserTemplate template = templateCache.getEntry(pCacheScope, ((UserTemplateNodeContent) nodeContent).getTemplateSeqNo());
				// Entries no longer in the cache are skipped silently.
				if (template != null) {
					pResult.add(template);
				}
			} 
			else if (nodeContent instanceof UserDesignStationeryNodeContent) {
				// the node is actually a design stationery node -> get and store it and stop recursion
				UserDesignStationery designStationery = designStationeryCache.getEntry(pCacheScope, ((UserDesignStationeryNodeContent) nodeContent).getStationerySeqNo());
				if (designStationery != null) {
					pResult.add(designStationery);
				}
			}
			else {
				
				// the node is no template node -> continue recursion
				Iterator childIt = getChildSeqNos(pFolderSeqNo);
				while (childIt.hasNext()) {
					String childSeqNo = (String) childIt.next();
					collectRecursiveTemplatesInFolder(pResult, childSeqNo, pCacheScope);				
				}
			}
		}
		catch (TreeViewTree.NodeNotFoundException nnfe) {
			// node not found, skip it
		}
	}

	//
	// Inner classes
	//

	/**
	 * Root node content of the user template tree.
	 */
	public static class RootNodeContent extends TreeOfTrees.DummyInnerTreeRootNodeContent {
		private static final long serialVersionUID = 7722877714650665730L;

		/**
		 * @see TreeOfTrees.DummyInnerTreeRootNodeContent#getmLabel(ResourceBundle)
		 */
		@Override
		public String getmLabel(ResourceBundle pRes) {
			return pRes.getString("explorer/navigationPane.msg.userTemplates");
		}

		/**
		 * @see TreeOfTrees.DummyInnerTreeRootNodeContent#getRowClass(TreeViewState, String)
		 */
		@Override
		public String getRowClass(TreeViewState pState, String pNodeSeqNo) {
			// Selected rows get their own style class so the selection is visible.
			if (pState.isNodeSelected(pNodeSeqNo)) {
				return "treeViewSelected";			
			}
			else {
				return "treeView";			
			}
		}
	}
}
