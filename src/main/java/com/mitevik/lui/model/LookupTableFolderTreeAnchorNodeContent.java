/*
 * Acts as the fixed lookup-tables anchor in the explorer tree. It tells the client-side tree which
 * child node types it accepts and picks an open or closed folder icon from the tree state. New
 * children are created as uniquely named folders through LookupTableFolderNodeContent. When the
 * anchor is selected, the lookup-table overview goes in the top-right pane and the bottom pane is
 * left empty.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.model.it030.LookupTableFolderNodeContent;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LookupTableFolderTreeAnchorNodeContent extends ExplorerTreeAnchorNodeContent
{

    /*package*/ LookupTableFolderTreeAnchorNodeContent(String nodeId, String label, int posInParent)
    {
        // The anchor type is fixed to LOOKUP_TABLES here; posInParent is passed through unchanged.
        super(nodeId, label, false, true, true, false, ExplorerTreeAnchorType.LOOKUP_TABLES, posInParent);
    }

    @Override
    public String toExplorerTreeJavaScriptProperties()
    {
        // Produces property text without enclosing braces, e.g. "myType" :
        // "LookupTableFolderTreeAnchorNodeContent","supportedChildTypes" :
        // ["LookupTableTreeNodeContent","LookupTableFolderNodeContent"],"datasetSeqNo" : null;
        // because getClass is used, a subclass would report its own name.
        return "\"myType\" : \"" + this.getClass().getSimpleName() +
                "\"" +
                ",\"supportedChildTypes\" : [\"" + LookupTableTreeNodeContent.class.getSimpleName() +
                "\",\"" + LookupTableFolderNodeContent.class.getSimpleName() +
                "\"]" +
                ",\"datasetSeqNo\" : null";
    }

    @Override
    public String getImageKey(TreeViewState state, String nodeId)
    {
        // The icon follows the node's open state in the given TreeViewState, so the same node can
        // show either key.
        return state.isNodeOpen(nodeId) ? "svg:tree.lookupTableFolderOpen" : "svg:tree.lookupTableFolder";
    }

    @Override
    public String createNewChild(HttpServletRequest request, TreeViewState state, String nodeId) throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, InvalidUsageException, TreeViewNode.ChildInvalidInParentException
    {
        // Every child created here is a folder whose unique name comes from the helper, even
        // though table nodes are also listed among the supported child types.
        return LookupTableFolderNodeContent.createUniquelyNamedLookupTableFolderNode(request, state);
    }

    @Override
    public String verifyNodeReferencesBeforeView(HttpSession nCon) throws InvalidUsageException, InternalServerException
    {
        // No references are checked for this anchor; null is returned for every session.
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
    public void prepareExplorerFramePanes(User user, ExplorerFrameState frameState)
    {
        frameState.setTopRightPane(ExplorerPaneContents.LOOKUP_TABLES_OVERVIEW);
        frameState.setBottomPane(ExplorerPaneContents.EMPTY);
    }
}
