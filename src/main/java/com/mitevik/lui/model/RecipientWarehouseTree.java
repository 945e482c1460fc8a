/*
 * Narrows a wrapped tree to the nodes of a recipient warehouse view by installing a node filter in
 * the constructor and substituting its own root content. The filter looks up hosted list nodes and
 * dataset anchors in the list container cache for the given scope. A list node stays only if its
 * list exists and is completely defined, an anchor stays if its container is found, and whether a
 * category stays is decided by hasAllowedChildNode. Any other node type, a missing node or a cache
 * failure hides the node.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;

/**
 * A read-only filtered view of a tree that only shows completely defined
 * hosted lists, their dataset anchors and categories containing them.
 */
public class RecipientWarehouseTree
	extends FilteredReadOnlyTree
	implements ExplorerTreePrinter
{
	/**
	 * Returned in place of the wrapped tree's root, so the view gets its own image key and row
	 * class.
	 */
	protected RootNodeContent mReplacementRootNodeContent;

	public RecipientWarehouseTree(TreeViewTree pDatasetsTree, final CacheScope scope)
	{
		super(pDatasetsTree);
		mNodeContentFilter = nodeId -> {
			try
			{
				TreeViewNodeContent nodeContent = getNodeContent(nodeId);
				if (nodeContent instanceof HostedListWarehouseTreeNodeContent)
				{
					String listContainerSeqNo =
						((HostedListWarehouseTreeNodeContent)nodeContent).getListContainerSeqNo();
					String listSeqNo =
						((HostedListWarehouseTreeNodeContent)nodeContent).getListSeqNo();
					// A node without a list number is hidden without a cache lookup, since a null
					// listBase fails the check below.
					HostedListBase listBase =
						(listSeqNo == null)
							? null
							: LUIMain.getListContainerCache().getHostedListForContainer(
								scope, listContainerSeqNo, listSeqNo);
					return (listBase != null) && listBase.isCompletelyDefined();
				}
				if (nodeContent instanceof DatasetTreeAnchorNodeContent)
				{
					String listContainerSeqNo =
						((DatasetTreeAnchorNodeContent)nodeContent).getListContainerSeqNo();
					ListContainer listContainer =
						LUIMain.getListContainerCache().getEntry(scope, listContainerSeqNo);
					return (listContainer != null);
				}
				if (nodeContent instanceof HostedObjectCategoryNodeContent)
				{
					return hasAllowedChildNode(nodeId);
				}
				return false;
			}
			catch (TreeViewTree.NodeNotFoundException ex)
			{
				// A node that can no longer be found is left out of the view.
				return false;
			}
			catch (InternalServerException ex)
			{
				// Cache errors are logged with their stack trace and the node is hidden, so one
				// failing lookup does not abort filtering of the whole tree.
				LUIMain.sLogger.logAndNotify(
					"Error filtering tree: " + Util.getStackTrace(ex));
				return false;
			}
		};
		mReplacementRootNodeContent = new RootNodeContent();
	}

	@Override
	public TreeViewNodeContent getRootNodeContent()
	{
		return mReplacementRootNodeContent;
	}

	public static class RootNodeContent
		extends TreeOfTrees.DummyInnerTreeRootNodeContent
	{
		@Override
		public String getImageKey(TreeViewState pState, String pNodeId)
		{
			return "svg:tree.recipientWarehouse";
		}

		@Override
		public String getRowClass(TreeViewState pState, String pNodeId)
		{
			// Only the row class follows the selection state; the image key is the same for
			// selected and unselected rows.
			return (pState.isNodeSelected(pNodeId)) ? "treeViewSelected" : "treeView";
		}
	}

}
