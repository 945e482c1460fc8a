/*
 * Acts as the sender-profiles anchor node of the explorer tree. It fixes the anchor's behaviour
 * flags and its anchor type, and it switches between open and closed folder icons. It tells the
 * client-side explorer script that sender profile folders and sender profiles may be placed under
 * it. New children are always created as uniquely named sender profile folders. Selecting the
 * anchor shows the sender profiles overview and empties the bottom pane.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.SenderProfileFolderNodeContent;
import com.mitevik.lui.model.v06.SenderProfileTreeNodeContent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SenderProfileFolderTreeAnchorNodeContent extends ExplorerTreeAnchorNodeContent
{

    /**
     * Only the label and the order value vary between instances; the four positional flags and the
     * SENDER_PROFILES type are the same for every instance.
     */
    SenderProfileFolderTreeAnchorNodeContent(
        String anchorLabelResource,
        String anchorLabel,
        int anchorOrderValue
        )
    {
        super(
            anchorLabelResource,
            anchorLabel,
            false,
            true,
            true,
            false,
            ExplorerTreeAnchorType.SENDER_PROFILES,
            anchorOrderValue
            );
    }

    @Override
    public String getImageKey(
        TreeViewState treeViewState,
        String nodeID
        )
    {
        // The icon depends on the per-state open flag of this node, so the same content shows a
        // different icon in each tree view state.
        if(treeViewState.isNodeOpen(nodeID))
        {
            return "svg:tree.senderProfileFolderOpen";
        }
        else
        {
            return "svg:tree.senderProfileFolder";
        }
    }

    @Override
    public String toExplorerTreeJavaScriptProperties()
    {
        // Produces a comma-separated property list without enclosing braces. The type names come
        // from getSimpleName, so renaming this class or either child class changes the strings the
        // script sees.
        return
            "\"myType\" : \"" + this.getClass().getSimpleName() + "\"" +
                ",\"supportedChildTypes\" : [" +
                "\"" + SenderProfileFolderNodeContent.class.getSimpleName() + "\"" +
                ",\"" + SenderProfileTreeNodeContent.class.getSimpleName() + "\"" +
                "]" +
                ",\"datasetSeqNo\" : null";
    }

    @Override
    public String createNewChild(
        HttpServletRequest request, 
        TreeViewState treeViewState, 
        String parentNodeID)
            throws TreeViewNode.AddChildNotSupportedException,
                TreeViewTree.NodeNotFoundException, 
                InvalidUsageException, 
                TreeViewNode.ChildInvalidInParentException
    {

        // parentNodeID is not used; the new folder is built only from the request and the tree
        // state.
        return SenderProfileFolderNodeContent.createUniquelyNamedSenderProfileFolderNode(request, treeViewState);
    }

    @Override
    public String verifyNodeReferencesBeforeView(
            HttpSession session
            ) throws InvalidUsageException,
                InternalServerException
    {
        // Returns null without looking at the session.
        return null;
    }

    @Override
    public boolean hasContextMenu()
    {
        return true;
    }

    @Override
    public boolean isDoubleClickStartsEdit()
    {
        return false;
    }

    @Override
    public void prepareExplorerFramePanes(
        User owningUser,
        ExplorerFrameState state
        )
    {
        // Both panes are set on every selection, so nothing from a previously selected node stays
        // in the bottom pane.
        state.setTopRightPane(ExplorerPaneContents.SENDER_PROFILES_OVERVIEW);
        state.setBottomPane(ExplorerPaneContents.EMPTY);
    }


}
