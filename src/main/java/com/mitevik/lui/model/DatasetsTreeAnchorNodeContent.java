/*
 * Serves as the anchor node of the datasets subtree in the explorer tree. It picks its folder icon
 * from the tree's open state and checks, before viewing, that the session's user may access
 * datasets. It fills the explorer panes with the datasets overview and emits script properties
 * naming the two node types allowed beneath it.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.VerifyUserState;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A concrete implementation of ExplorerTreeAnchorNodeContent serving as the anchor of the datasets subtree
 */
public class DatasetsTreeAnchorNodeContent extends ExplorerTreeAnchorNodeContent {

  public DatasetsTreeAnchorNodeContent(String aLabelForDatasets, String aCode, int aIndex) {
    super(aLabelForDatasets, aCode, false, true, true, false, ExplorerTreeAnchorType.DATASETS, aIndex);
  }

  @Override
  public String getImageKey(TreeViewState aTreeViewState, String aSelectedNodeId) {
    // The icon follows the open state of the selected node in this tree state, so an open node
    // gets "svg:tree.listFolderOpen".
    boolean openNode = aTreeViewState.isNodeOpen(aSelectedNodeId);
    return openNode ? "svg:tree.listFolderOpen" : "svg:tree.listFolder";
  }

  @Override
  public String createNewChild(HttpServletRequest aRequest, TreeViewState aTreeViewState, String aParentNodeId) throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, InvalidUsageException, TreeViewNode.ChildInvalidInParentException {
    // Children cannot be created through this anchor, so any call fails with an unchecked
    // exception instead of one of the declared ones.
    throw new UnsupportedOperationException();
  }

  @Override
  public String verifyNodeReferencesBeforeView(HttpSession aSession) throws InvalidUsageException, InternalServerException {
    // The User is looked up under User.SESSION_KEY, and the string from VerifyUserState is
    // returned unchanged.
    User user = (User) LUIMain.getFromSessionSafely(aSession, User.SESSION_KEY);

    return VerifyUserState.verifyUserCanAccessDatasets(user, aSession);
  }

  @Override
  public void prepareExplorerFramePanes(User aUser, ExplorerFrameState aExplorerFrameState) {
    aExplorerFrameState.setTopRightPane(ExplorerPaneContents.DATASETS_OVERVIEW);
    // The bottom pane is set to EMPTY explicitly, so nothing from an earlier pane setup stays
    // there.
    aExplorerFrameState.setBottomPane(ExplorerPaneContents.EMPTY);
  }

  @Override
  public boolean hasContextMenu() {
    return true;
  }

  @Override
  public boolean isDoubleClickStartsEdit() {
    return false;
  }

  @Override
  public String toExplorerTreeJavaScriptProperties() {
    // This is a property fragment without surrounding braces; getClass() yields the runtime class
    // name, e.g. "DatasetsTreeAnchorNodeContent", and datasetSeqNo is always null for this anchor.
    return "\"myType\" : \"" + getClass().getSimpleName() + "\"," +
            "\"supportedChildTypes\" : [\"" + HostedListWarehouseTreeNodeContent.class.getSimpleName() + "\",\"" + DatasetTreeAnchorNodeContent.class.getSimpleName() + "\"]," +
            "\"datasetSeqNo\" : null";
  }
}
