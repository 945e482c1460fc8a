/*
 * Wraps a TreeViewTree as a read-only filtered view in which a target group node stays visible
 * only when the user's cached target group is enabled. The constructor installs a lambda in the
 * inherited mNodeContentFilter that resolves each node id, decides by the node content's type, and
 * turns lookup failures into exclusion. It also creates one replacement root whose label, icon and
 * row style depend on the bundle and the TreeViewState the caller passes in.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;

import java.util.ResourceBundle;

/**
 *  Tree of Target Groups Sources containing only enabled target groups
 */
public class TreeOfEnabledTargetGroups extends FilteredReadOnlyTree
{
    /**
     * Created once in the constructor and returned for every root request, so this view never
     * shows the wrapped tree's own root content.
     */
    private RootNodeContent mReplacementRootNodeContent;

    public TreeOfEnabledTargetGroups(
        TreeViewTree pTree,
        final User pUser)
    {
        super(pTree);
        // The filter is keyed by node id, and true keeps the node; pUser is captured here, so
        // every check reads that user's cache entries.
        mNodeContentFilter =
            (String pNodeId) ->
            {
                    try
                    {
                        TreeViewNodeContent nc = getNodeContent(pNodeId);

                        if (nc instanceof TargetGroupNodeContent)
                        {
                            TargetGroupContainer tgc =
                                LUIMain.getTargetGroupCache().getEntry(
                                    pUser, ((TargetGroupNodeContent) nc).getTargetGroupSeqNo());

                            // A missing cache entry or an entry without a target group gives
                            // false, as does any completion state other than ENABLED.
                            TargetGroup tg = (tgc == null) ? null : tgc.getmTargetGroup();
                            return (tg != null) && tg.getCompletionState(pUser) == TargetGroupCompletionStateType.ENABLED;
                        }
                        else if (nc instanceof TargetGroupFolderNodeContent)
                        {
                            // A folder's result is whatever hasAllowedChildNode returns for the
                            // same id, so folder visibility rests on that inherited check rather
                            // than on the folder content itself.
                            return hasAllowedChildNode(pNodeId);
                        }

                        // Other
                        return true;
                    }
                    catch (TreeViewTree.NodeNotFoundException exc)
                    {
                        // An id that no longer resolves to content only hides that node, and the
                        // rest of the tree is still filtered.
                        return false;
                    }
                    catch (InternalServerException pExc)
                    {
                        // A cache failure is logged with its stack trace and notified, and the
                        // node is hidden, so one bad lookup does not abort filtering.
                        LUIMain.sLogger.logAndNotify("Error filtering tree: " + Util.getStackTrace(pExc));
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

    public static class RootNodeContent extends TreeOfTrees.DummyInnerTreeRootNodeContent
    {
        public RootNodeContent()
        {
            super();
        }

        @Override
        public String getmLabel(ResourceBundle pBundle)
        {
            return pBundle.getString("recipients/targetGroup/source.msg.targetGroups");
        }

        @Override
        public String getImageKey(
            TreeViewState pTreeViewState,
            String pNodeID)
        {
            // The icon follows the root's open state in the given TreeViewState: open folder when
            // expanded, closed folder otherwise.
            if (pTreeViewState.isNodeOpen(pNodeID))
            {
                return "svg:tree.targetGroupFolderOpen";
            }
            else
            {
                return "svg:tree.targetGroupFolder";
            }
        }

        @Override
        public String getRowClass(
            TreeViewState pTreeViewState,
            String pNodeID)
        {
            // The selected root gets the selected row style; every other state gets the plain one.
            if (pTreeViewState.isNodeSelected(pNodeID))
            {
                return "treeViewSelected";
            }
            else
            {
                return "treeView";
            }
        }
    }
}
