/*
 * Stores an explorer tree and its view state in the HTTP session under fixed keys. The tree is
 * built once per session from the session's user and bundle, then cached so that later calls
 * return the same instance.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;

public abstract class ExplorerTreeUtil {

   /**
    * Both keys come from the class's toString, which is "class " plus the fully qualified name;
    * the ".treeView" suffix keeps this key distinct from the tree key.
    */
   public final static String EXPLORER_TREE_VIEW_SESSION_KEY = ExplorerTreeUtil.class.toString() + ".treeView";
   private final static String EXPLORER_TREE_SESSION_KEY = ExplorerTreeUtil.class.toString();

   @NotNull
   public static ExplorerTreeViewState getTreeViewFromSession(HttpSession pSession) throws InvalidUsageException {
      return (ExplorerTreeViewState) LUIMain.getFromSessionSafely(pSession, EXPLORER_TREE_VIEW_SESSION_KEY);
   }

   /**
    * Return the Explorer tree from the session. The tree is created lazily with an {@link ExplorerTreeBuilder}
    * or returned if already created.
    */
   @NotNull
   public static ExplorerTree getTreeFromSession(HttpSession pSession) throws InternalServerException, InvalidUsageException {
      ExplorerTree result = (ExplorerTree)pSession.getAttribute(EXPLORER_TREE_SESSION_KEY);
      if (result == null) {
         // The builder is set up for the current user, and anchors are defined before the
         // scope-editable trees are registered and the tree is read.
         User currentUser = (User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);
         TreeBuilder treeBuilder = new ExplorerTreeBuilder(currentUser);
         treeBuilder.defineTreeAnchors();
         treeBuilder.registerScopeEditableTrees(LUIMain.getBundle(pSession));
         result = treeBuilder.getTree();
         pSession.setAttribute(EXPLORER_TREE_SESSION_KEY, result);
      }
      return result;
   }

}
