/*
 * Anchor node of the explorer tree that holds a user's templates. A new child created under it is
 * always a uniquely named folder. It tells the JavaScript tree which node types it accepts and
 * shows an open or closed folder icon depending on the node's state. When selected, it fills the
 * explorer frame with the user-templates overview and an empty bottom pane. It has no view pane,
 * so preparing it for view only runs the reference check, and that check always passes.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTreeAnchorNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateFolderNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class UserTemplateTreeAnchorNodeContent extends ExplorerTreeAnchorNodeContent {

  public UserTemplateTreeAnchorNodeContent(String _mAnchorKey, int _orderValue) {
    // The order value is passed on unchanged, together with the USER_TEMPLATES anchor type and a
    // null first argument.
    super(null, _mAnchorKey, false, true, true, false, ExplorerTreeAnchorType.USER_TEMPLATES, _orderValue);
  }

  public String createNewChild(HttpServletRequest request, TreeViewState nodeStates, String currentNodeID) throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException,
      InvalidUsageException, TreeViewNode.ChildInvalidInParentException {
    // The anchor never creates any other kind of child; the folder class picks the unique name and
    // returns the string given back here.
    return UserTemplateFolderNodeContent.createUniquelyNamedFolderNode(request, nodeStates);
  }

  /**
   * Returns the properties of the JavaScript object representing this node
   */
  @Override
  public String toExplorerTreeJavaScriptProperties() {
    StringBuilder sb = new StringBuilder();
    
    // Add elements that will be used by the JavaScript object directly
    sb.append("\"myType\" : \"").append(getClass().getSimpleName()).append("\"");
    // The five class names are the child types the JavaScript object is told it supports; a new
    // kind of template node must be listed here too, or the client will not accept it under this
    // anchor.
    sb.append(",\"supportedChildTypes\" : [\"")
    .append(UserTemplateFolderNodeContent.class.getSimpleName()).append("\",\"")
    .append(UserTemplateNodeContent.class.getSimpleName()).append("\",\"")
    .append(UserDesignStationeryNodeContent.class.getSimpleName()).append("\",\"")
    .append(SystemExpertTemplateNodeContent.class.getSimpleName()).append("\",\"")
    .append(SystemDesignStationeryNodeContent.class.getSimpleName()).append("\"]");
    
    // No dataset belongs to this anchor, so the sequence number is JSON null; the result is
    // comma-separated members without enclosing braces, starting "myType" :
    // "UserTemplateTreeAnchorNodeContent".
    sb.append(",\"datasetSeqNo\" : null");

    return sb.toString();
  }

  public synchronized String getImageKey(TreeViewState nodeStates, String currentNodeID) {
    if (nodeStates.isNodeOpen(currentNodeID)) {
      return "svg:tree.templateFolderOpen";
    } else {
      return "svg:tree.templateFolder";
    }
  }

  public String verifyNodeReferencesBeforeView(HttpSession session) {
    // All node references are valid, otherwise we couldn't access this node, so nothing to do here
    return null;
  }
  /**
   * The reference check always returns null, so the exception branch is not reached and the method
   * returns null.
   */
  public Sync.ReadWriteTarget prepareNodeForView(HttpSession session) throws InternalServerException, InvalidUsageException, TreeViewTree.NodeNotFoundException {
    // There is no view pane associated with this node
    if (verifyNodeReferencesBeforeView(session) != null) {
      // There was at least one reference to an object which could not be found
      throw new TreeViewTree.NodeNotFoundException();
    }
    return null;
  }

  /**
   * Unlike the root templates node, this anchor offers a context menu.
   */
  public boolean hasContextMenu() {
    return true;
  }

  public boolean isDoubleClickStartsEdit() {
    return false;
  }
  
  public void prepareExplorerFramePanes(User currentUser, ExplorerFrameState efs) {
    efs.setTopRightPane(ExplorerPaneContents.USER_TEMPLATES_OVERVIEW);
    efs.setBottomPane(ExplorerPaneContents.EMPTY);
  }


}
