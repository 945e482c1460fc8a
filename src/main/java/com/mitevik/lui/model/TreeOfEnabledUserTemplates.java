/*
 * Shows a wrapped tree through a filter, keeping user template and design stationery nodes only
 * when the given user's cache entry exists and is enabled, and keeping template folders only when
 * they have an allowed child. All other node types pass. The constructor installs the filter and
 * builds a replacement root content, which getRootNodeContent returns in place of the wrapped
 * tree's root, with its own label, icon and row class.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.model.DesignStationeryCache;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateFolderNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

import java.util.ResourceBundle;

/**
 *  Tree of User Templates  containing only enabled user templates
 */
public class TreeOfEnabledUserTemplates extends FilteredReadOnlyTree
{
    /**
     * Built once in the constructor and returned by every getRootNodeContent call.
     */
    private RootNodeContent mReplacementRootNodeContent;

    public TreeOfEnabledUserTemplates(
        TreeViewTree pTree,
        final User pUser)
    {
        super(pTree);
        // Both cache lookups are keyed by pUser, so the same wrapped tree can show different nodes
        // to different users.
        mNodeContentFilter =
            (String pNodeId) ->
            {
                try
                {
                    TreeViewNodeContent nc = getNodeContent(pNodeId);

                    if (nc instanceof UserTemplateNodeContent)
                    {
                        UserTemplate ut =
                            TemplateCache.getInstance().getEntry(pUser, ((UserTemplateNodeContent) nc).getTemplateSeqNo());

                        // A missing cache entry hides the node just as a disabled one does.
                        return (ut != null) && ut.ismEnabled();
                    }
                    else if (nc instanceof UserDesignStationeryNodeContent)
                    {
                        UserDesignStationery uds =
                            DesignStationeryCache.getInstance().getEntry(pUser, ((UserDesignStationeryNodeContent) nc)
                                .getStationerySeqNo());

                        return (uds != null) && uds.ismEnabled();
                    }
                    else if (nc instanceof UserTemplateFolderNodeContent)
                    {
                        // A folder's visibility depends on its children, so an empty folder or one
                        // holding only disabled entries is hidden.
                        return hasAllowedChildNode(pNodeId);
                    }

                    // Other
                    return true;
                }
                catch (TreeViewTree.NodeNotFoundException exc)
                {
                    // A node id that no longer resolves is hidden rather than raised as an error.
                    return false;
                }
                catch (InternalServerException pExc)
                {
                    // Lookup failures are logged and reported, and the node is hidden so filtering
                    // carries on for the rest of the tree.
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
        public String getImageKey(
            TreeViewState pTreeViewState,
            String pNodeID)
        {
            // The icon key follows the root's open state, switching between open and closed folder
            // images.
            return pTreeViewState.isNodeOpen(pNodeID) ? "svg:tree.templateFolderOpen" : "svg:tree.templateFolder";
        }

        @Override
        public String getmLabel(ResourceBundle pBundle)
        {
            // ResourceBundle.getString throws MissingResourceException if the bundle lacks this
            // key.
            return pBundle.getString("explorer/navigationPane.msg.userTemplates");
        }

        @Override
        public String getRowClass(
            TreeViewState pTreeViewState,
            String pNodeID)
        {
            // Selected rows get the treeViewSelected CSS class and all others get treeView.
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
