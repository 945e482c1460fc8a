/*
 * Serves as the root node of the drop-ins section in the explorer tree. It picks an open or closed
 * folder icon from the tree state and emits a JavaScript property fragment that names itself and
 * the two child node types it accepts. Creating a child is handed to the drop-in folder's uniquely
 * named factory, and selecting the node shows the drop-ins overview above an empty bottom pane.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DropInFolderNodeContent;
import com.mitevik.lui.model.v06.DropInTreeNodeContent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DropInFolderTreeAnchorNodeContent extends ExplorerTreeAnchorNodeContent {

  DropInFolderTreeAnchorNodeContent(
      final String name,
      final int _nof_opened
    ) {
    // Has no parent and is tagged with the DROP_INS anchor type; _nof_opened is passed through
    // unchanged.
    super(null, name, false, true, true, false, ExplorerTreeAnchorType.DROP_INS, _nof_opened);
  }

  @Override
  public String getImageKey(final TreeViewState state, final String nodeId) {
    return state.isNodeOpen(nodeId) ? "svg:tree.dropInsFolderOpen" : "svg:tree.dropInsFolder";
  }

  @Override
  public String toExplorerTreeJavaScriptProperties() {
    // Builds comma-separated key-value pairs with no enclosing braces, so the caller must wrap
    // them in an object; datasetSeqNo is written as JavaScript null.
    return "\"myType\" : \"" + getClass().getSimpleName() + "\"," +
           "\"supportedChildTypes\" : [\"" +
           DropInFolderNodeContent.class.getSimpleName() + "\",\"" +
           DropInTreeNodeContent.class.getSimpleName() + "\"]," +
           "\"datasetSeqNo\" : null";
  }

  @Override
  public String createNewChild(
      HttpServletRequest request,
      final TreeViewState state,
      final String selectedNodeId
    ) throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, InvalidUsageException,
             TreeViewNode.ChildInvalidInParentException {
    // selectedNodeId is ignored; the new folder is created from the request and tree state alone,
    // and the factory's returned string is passed back unchanged.
    return DropInFolderNodeContent.createUniquelyNamedDropInFolderNode(request, state);
  }

  @Override
  public String verifyNodeReferencesBeforeView(final HttpSession session)
      throws InvalidUsageException, InternalServerException { return null; }

  @Override
  public boolean hasContextMenu() { return true; }

  @Override
  public boolean isDoubleClickStartsEdit() { return false; }

  @Override
  public void prepareExplorerFramePanes(final User user, final ExplorerFrameState explorer_state) {
    explorer_state.setTopRightPane(ExplorerPaneContents.DROP_INS_OVERVIEW);
    explorer_state.setBottomPane(ExplorerPaneContents.EMPTY);
  }
}
