/*
 * Node content for the Explorer tree's root anchor. It offers no child types to the client and
 * refuses child creation on the server. It has a context menu, and double-clicking it does not
 * start editing.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ExplorerTreeRootAnchorNodeContent extends ExplorerTreeAnchorNodeContent {

   /**
    * Package-private, so only classes in this package can create it; the superclass receives null
    * as its first argument and as its seventh.
    */
   ExplorerTreeRootAnchorNodeContent(String name, boolean openSpecifics, boolean canAdd, boolean canDelete,
         boolean canEditName, int rank) {
      super(null, name, openSpecifics, canAdd, canDelete, canEditName, null, rank);
   }

   @Override
   public String toExplorerTreeJavaScriptProperties() {
      // Returns object properties without enclosing braces. The empty supportedChildTypes list
      // offers no child types, and datasetSeqNo is null.
      return "\"myType\" : \"ExplorerTreeAnchorNodeContent\"," +
            "\"supportedChildTypes\" : []," +
            "\"datasetSeqNo\" : null";
   }

   @Override
   public String verifyNodeReferencesBeforeView(HttpSession pSession) throws InvalidUsageException,
         InternalServerException {
      return null;
   }

   @Override
   public String createNewChild(HttpServletRequest nRequest, TreeViewState nTreeViewState,
         String nNodeContentClassName) throws TreeViewNode.AddChildNotSupportedException,
         TreeViewTree.NodeNotFoundException, InvalidUsageException, TreeViewNode.ChildInvalidInParentException {
      // Throws for any arguments, so no child can be added under this content.
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean hasContextMenu() {
      return true;
   }

   @Override
   public boolean isDoubleClickStartsEdit() {
      return false;
   }

   /**
    * Leaves nResponseObject unchanged.
    */
   @Override
   public void prepareExplorerFramePanes(User nCurrentUser, ExplorerFrameState nResponseObject) {
   }

}
