package com.mitevik.lui.templates.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.ExplorerFrameState;
import com.mitevik.lui.model.ExplorerPaneContents;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.it019.NodeContent;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

/**
 * The root node holding the entire set of templates.<br>
 * Note that this is NOT an anchored node.
 */
public class TemplateTreeRootNodeContent extends NodeContent implements ExplorerTree.ExplorerTreeViewNodeContent {

  /**
   * Returned unchanged by getOrderValue; set only in the constructor.
   */
  private int mOrderValue;

  public TemplateTreeRootNodeContent(int _orderValue) {
    mOrderValue = _orderValue;
  }

  /**
   * Returns the properties of the JavaScript object representing this node
   */
  @Override
  public String toExplorerTreeJavaScriptProperties() {
    StringBuilder sb = new StringBuilder();
    
    // Add elements that will be used by the JavaScript object directly
    sb.append("\"myType\" : \"").append(getClass().getSimpleName()).append("\"");
    // An empty list, so the client is offered no child types to create under this node.
    sb.append(",\"supportedChildTypes\" : []");
    
    sb.append(",\"datasetSeqNo\" : null");

    return sb.toString();
  }
  
  /**
   * Empty body: no objects are deleted for this node.
   */
  public synchronized void deleteReferencedObjects(HttpSession session) throws InternalServerException, TreeViewNode.InnerContentException {
  }

  public synchronized String getmLabel(ResourceBundle res) {
    return res.getString("explorer/navigationPane.msg.templates");
  }

  public boolean hasContextMenu() {
    return false;
  }

  public boolean isDoubleClickStartsEdit() {
    return false;
  }

  public synchronized int getOrderValue() {
    return mOrderValue;
  }

  public String verifyNodeReferencesBeforeView(HttpSession session) throws InvalidUsageException, InternalServerException {
    // All node references are valid, otherwise we couldn't access this node, so nothing to do here
    return null;
  }

  /**
   * Returns this same instance instead of a copy; the only state is the order value fixed at
   * construction.
   */
  public synchronized Object clone() {
    return this;
  }

  public synchronized void validateConsistencyWithParentContent(TreeViewNodeContent parentNodeContent) throws TreeViewNode.ChildInvalidInParentException {
    // Any type of node may be a child of this node
  }

  /**
   * Always the empty string, so every instance yields the same compare attribute.
   */
  public synchronized String getCompareAttribute() {
    return "";
  }

  public boolean isNodeAllowedForDrag() {
    return false;
  }

  public synchronized boolean isNodeAllowedForCopy() {
    return false;
  }

  public boolean isNodeAllowedForCopySubTree() {
    return false;
  }

  public synchronized boolean isNodeAllowedForMove() {
    return false;
  }

  public synchronized boolean isNodeCapableOfMoreChildren() {
    // Any number of children is allowed here
    return true;
  }

  /**
   * The icon follows the open state that nodeStates records for currentNodeID.
   */
  public synchronized String getImageKey(TreeViewState nodeStates, String currentNodeID) {
    if (nodeStates.isNodeOpen(currentNodeID)) {
      return "svg:tree.templateFolderOpen";
    } else {
      return "svg:tree.templateFolder";
    }
  }


  public void prepareExplorerFramePanes(User currentUser, ExplorerFrameState efs) {
    efs.setTopRightPane(ExplorerPaneContents.TEMPLATES_OVERVIEW);
    efs.setBottomPane(ExplorerPaneContents.EMPTY);
  }

}
