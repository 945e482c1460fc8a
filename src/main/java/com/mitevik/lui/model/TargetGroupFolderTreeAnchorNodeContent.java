/*
 * Explorer tree anchor node for target groups, built on ExplorerTreeAnchorNodeContent with fixed
 * flags and the TARGET_GROUPS anchor type. It chooses folder icons from the tree's open state and
 * describes itself to the client-side tree as a property fragment. New children are created as
 * uniquely named target group folders, and selecting the node sets the explorer panes.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class TargetGroupFolderTreeAnchorNodeContent
  extends ExplorerTreeAnchorNodeContent
{
  TargetGroupFolderTreeAnchorNodeContent(final String id, final String initialName, final int initialSeqNo)
  {
    // The four flags are the same for every instance; only id, name and sequence number vary.
    super(id,
          initialName,
          false,
          true,
          true,
          false,
          ExplorerTreeAnchorType.TARGET_GROUPS, initialSeqNo);

  }

  @Override
  public String getImageKey(final TreeViewState treeViewState, final String nodeId)
  {
    // The icon follows the open state of this node id, so one node switches between the open and
    // closed folder images.
    return treeViewState.isNodeOpen(nodeId)
         ? "svg:tree.targetGroupFolderOpen"
         : "svg:tree.targetGroupFolder";
  }


  @Override
  public boolean isDoubleClickStartsEdit()
  {
    return false;
  }

  @Override
  public String toExplorerTreeJavaScriptProperties()
  {
    // getClass() reports the runtime class, so a subclass would send its own name as myType.
    final String ownType = getClass().getSimpleName();

    final String validChild1 = TargetGroupNodeContent.class.getSimpleName();
    final String validChild2 = TargetGroupFolderNodeContent.class.getSimpleName();

    // Produces a property fragment without enclosing braces, e.g. "myType" :
    // "TargetGroupFolderTreeAnchorNodeContent", then the two child class names, then
    // "datasetSeqNo" : null.
    return "\"myType\" : \""+ownType+"\"," +
           "\"supportedChildTypes\" : [\"" + validChild1 + "\",\"" + validChild2 + "\"],\"datasetSeqNo\" : null";
  }

  @Override
  public String createNewChild(final HttpServletRequest request, final TreeViewState state, final String parentNodeId)
    throws TreeViewNode.AddChildNotSupportedException, TreeViewTree.NodeNotFoundException, InvalidUsageException,
           TreeViewNode.ChildInvalidInParentException
  {
    // Always creates a folder child; parentNodeId is not passed on, as the helper works from the
    // request and tree state.
    return TargetGroupFolderNodeContent.createUniquelyNamedTargetGroupFolderNode(request, state);
  }

  @Override
  public String  verifyNodeReferencesBeforeView(final HttpSession session)
    throws InvalidUsageException, InternalServerException
  {
    return null;
  }

  @Override
  public boolean hasContextMenu()
  {
    return true;
  }


  @Override
  public void prepareExplorerFramePanes(final User user, final ExplorerFrameState explorerFrameState)
  {
    // The overview fills the top right pane, and the bottom pane is cleared.
    explorerFrameState.setTopRightPane(ExplorerPaneContents.TARGET_GROUPS_OVERVIEW);
    explorerFrameState.setBottomPane(ExplorerPaneContents.EMPTY);
  }
}
