/*
 * Builds the edit pull-down menu for a sender-profile folder node in the session's explorer tree
 * and decides on each request which entries to show. The outer prepareForDisplay checks the
 * session user and the selected tree node. It makes the menu visible only for non-admin users
 * holding the PROFILES right whose selection is a profile folder or the folder anchor, then fills
 * the rename, cut, copy, paste and delete flags. Each anonymous item first lets its base class set
 * its visibility and then ANDs in its flag. This means the outer method must assign the flags
 * before the items are prepared. The paste entries build their click script from the sequence
 * number of whichever node is currently marked.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.SenderProfileFolderTreeAnchorNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.SenderProfileFolderNodeContent;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class SenderProfileFolderEditMenu extends PulldownMenu {
  /**
   * Menu ID, passed as the last constructor argument to every item and separator; getID returns it
   * and ignores the id given to the constructor.
   */
  public static final String ID = "LUISenderProfileFolderEditMenu";

  /**
   * Item IDs, each returned by the getID override of one anonymous item below.
   */
  public static final String RENAME = "rename";
  public static final String CUT = "cut";
  public static final String COPY = "copy";
  public static final String PASTE_FOLDER = "pasteFolder";
  public static final String PASTE_PROFILE = "pasteProfile";
  public static final String CLEAR_MARKER = "clearMarker";
  public static final String DELETE = "delete";
  
  /**
   * Set only inside the visible branch of the outer prepareForDisplay and read by the item
   * overrides; a hidden run leaves the previous values in place.
   */
  private boolean mEditAllowed;
  private boolean mCutAllowed;
  private boolean mCopyAllowed;
  private boolean mPasteAllowed;
  private boolean mDeleteAllowed;
  private String mMarkedFolderNodeSeqNo; // null := mMarkedNode not handled by this menu
  private String mMarkedProfileNodeSeqNo;  // null := mMarkedNode not handled by this menu
  
  public SenderProfileFolderEditMenu(String id) {
    super(null, null, id, true);

    addItem(new MenuItem("menu.senderProfileFolder.rename", "", PulldownMenuItemBase.URLType.HREF,
        "startRenameOfSelectedNode(); return false", null,
        null, "svg:menu.rename", ID) {

      @Override
      public synchronized String getID() {
        return RENAME;
      }

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
          throws InternalServerException {
        super.prepareForDisplay(pageContext);

        // Rename is dropped on the anchor, where mEditAllowed is false.
        mVisible = mVisible && mEditAllowed;
      }
    });

    addItem(new PulldownMenuSeparator(ID));
    addItem(new MenuItem("menu.senderProfileFolder.cut", "", PulldownMenuItemBase.URLType.HREF,
        "markSelectedNodeForCut(); return false;", null, null,
        "svg:menu.cut", ID) {

      @Override
      public synchronized String getID() {
        return CUT;
      }

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
          throws InternalServerException {
        super.prepareForDisplay(pageContext);
        
        // Cut depends on whether the tree state lets the selected node be marked for a move.
        mVisible = mVisible && mCutAllowed;
      }
    });

    addItem(new MenuItem("menu.senderProfile.copy", "", PulldownMenuItemBase.URLType.HREF,
        "markSelectedNodeForCopy(); return false;", null, null,
        "svg:menu.copy", ID) {

      @Override
      public synchronized String getID() {
        return COPY;
      }

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
          throws InternalServerException {
        super.prepareForDisplay(pageContext);

        mVisible = mVisible && mCopyAllowed;
      }
    });

    // Built with no click script, because the script is only known once the marked node's sequence
    // number has been determined.
    addItem(new MenuItem("menu.senderProfileFolder.pasteFolder", "", PulldownMenuItemBase.URLType.HREF,
        null, null, null, "svg:menu.paste", ID) {

      @Override
      public synchronized String getID() {
        return PASTE_FOLDER;
      }

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
          throws InternalServerException {
        super.prepareForDisplay(pageContext);
        // For example, a marked node "42" of type SENDER_PROFILE_PARENT makes this entry visible
        // with pasteMarkedNodesHere("42"); return false, and it hides the profile paste entry.
        mVisible = mVisible && mPasteAllowed && mMarkedFolderNodeSeqNo != null;
        if (mVisible) {
          mOnClick =
              "pasteMarkedNodesHere(\"" + mMarkedFolderNodeSeqNo
              		+ "\"); return false";
        }
      }
    });

    addItem(new MenuItem("menu.senderProfileFolder.pasteProfile", "", PulldownMenuItemBase.URLType.HREF,
        null, null, null, "svg:menu.paste", ID) {

      @Override
      public synchronized String getID() {
        return PASTE_PROFILE;
      }
      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
          throws InternalServerException {
        super.prepareForDisplay(pageContext);
        // Takes every marked node type other than a profile folder; since only one sequence number
        // is ever set, the two paste entries are never visible together.
        mVisible = mVisible && mPasteAllowed && mMarkedProfileNodeSeqNo != null;
        if (mVisible) {
          mOnClick =
              "pasteMarkedNodesHere(\"" + mMarkedProfileNodeSeqNo
              		+ "\"); return false";
        }
      }
    });

    addItem(new MenuItem("menu.senderProfileFolder.clearMarker", "", PulldownMenuItemBase.URLType.HREF,
        "clearCutCopyPasteState(); return false", null, null,
        "svg:menu.clearCutCopyState", ID) {

      @Override
      public synchronized String getID() {
        return CLEAR_MARKER;
      }

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
          throws InternalServerException {
        super.prepareForDisplay(pageContext);

        // Clearing the mark follows the paste permission only, whether a folder or a profile is
        // marked.
        mVisible = mVisible && mPasteAllowed;
      }
    });

    addItem(new PulldownMenuSeparator(ID));
    addItem(new MenuItem("menu.senderProfileFolder.delete", "", PulldownMenuItemBase.URLType.HREF,
        "queryDeleteSenderProfileFolder(); return false", null, null,
        "svg:menu.delete", ID) {

      @Override
      public synchronized String getID() {
        return DELETE;
      }

      @Override
      public synchronized void prepareForDisplay(PageContext pageContext)
          throws InternalServerException {
        super.prepareForDisplay(pageContext);

        mVisible = mVisible && mDeleteAllowed;
      }
    });
  }

  @Override
  public String getID() {
    return ID;
  }
  
  @Override
  public synchronized void prepareForDisplay(PageContext pageContext)
      throws InternalServerException {
    try {
      HttpSession session = pageContext.getSession();
      
      User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

      ExplorerTreeViewState tvs = ExplorerTreeUtil.getTreeViewFromSession(session);
      // If getmSelectedNode() returns null, this line throws NullPointerException, which neither
      // catch clause below handles, so a selected node is a precondition here.
      TreeViewNodeContent tvnc = tvs.getmSelectedNode().getmNodeContent();
      boolean isAnchor = tvnc instanceof SenderProfileFolderTreeAnchorNodeContent;
      // Admins never get this menu; other users need the PROFILES right and a selection on a
      // profile folder or its anchor.
      mVisible =
          !user.isAdmin() && (isAnchor || tvnc instanceof SenderProfileFolderNodeContent)
          		&& user.hasUserRight(UserRightType.PROFILES);
      if (mVisible) {
        mEditAllowed = !isAnchor;
        mCutAllowed = tvs.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
        mCopyAllowed = tvs.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
        // Both an existing cut or copy mark and a selected node accepted as paste target are
        // required.
        mPasteAllowed =
            tvs.getmMarkedNode() != null && tvs.isSelectedNodeAllowedAsPasteTarget(true);
        // Cleared on each visible run so that a stale mark from an earlier request cannot
        // re-enable a paste entry.
        mMarkedFolderNodeSeqNo = null;
        mMarkedProfileNodeSeqNo = null;

        if (mPasteAllowed) {
          String nodeSeqNo = tvs.getmMarkedNode().mNodeSeqNo;
          ExplorerTreeNodeType entt = tvs.getTypeOfNode(nodeSeqNo);
          // A marked folder is routed to the folder paste entry; anything else is routed to the
          // profile paste entry.
          if (entt == ExplorerTreeNodeType.SENDER_PROFILE_PARENT) {
            mMarkedFolderNodeSeqNo = nodeSeqNo;
          } else {
            mMarkedProfileNodeSeqNo = nodeSeqNo;
          }
        }

        // The anchor cannot be deleted, matching the rename rule above.
        mDeleteAllowed = !isAnchor;
      }
    } catch (InvalidUsageException iue) {
      // A failure while reading the session or tree state hides the menu rather than propagating.
      mVisible = false;
    } catch (TreeViewTree.NodeNotFoundException nnfe) {
      // Strange situation, as the node is selected already and therefore must exist.
      mVisible = false;
    }

    // The base preparation runs only for a visible menu.
    if (mVisible) {
      super.prepareForDisplay(pageContext);
    }
  }
}
