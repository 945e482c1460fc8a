package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * Adds lookup of explorer anchors by type on top of the generic tree view state.
 */
public class ExplorerTreeViewStateBase
    extends TreeViewState
{

    public ExplorerTreeViewStateBase(
            TreeViewTree aTree,
            HttpSession aSession,
            ResourceBundle aResourceBundle
            )
    {
        super(
                aTree,
                aSession,
                aResourceBundle
        );
    }

    /**
     * @param anAnchorNodeType
     * @throws TreeViewTree.NodeNotFoundException if the first anchor node couldn't be found
     */
    public void selectFirstAnchorNodeWithType(ExplorerTreeAnchorType anAnchorNodeType)
        throws TreeViewTree.NodeNotFoundException
    {
        ExplorerTree explorerTree = (ExplorerTree)getmTree();
        String anchorSeqNo =
            explorerTree.getTreeAnchorSeqNoByType(anAnchorNodeType);
        selectNode(anchorSeqNo);
    }

    /**
     * @param aNodeSeqNo seq no of the node for which the type is to be returned
     * @return the type of the anchor with the given seq no or <code>null</code> if the node couldn't be found
     */
    public ExplorerTreeAnchorType getNodeType(String aNodeSeqNo)
    {
        try
        {
            return ((ExplorerTree)getmTree()).getNodeType(aNodeSeqNo);
        }
        catch (TreeViewTree.NodeNotFoundException ex)
        {
            return null;
        }
    }

}
