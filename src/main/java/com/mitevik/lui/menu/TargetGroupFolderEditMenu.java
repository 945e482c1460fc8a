/*
 * Builds the edit pulldown menu for the target group folder tree: rename, cut, copy, two paste
 * entries, clear marker and delete, split into groups by separators. The menu-level
 * prepareForDisplay reads the session user and the explorer tree state, decides whether the whole
 * menu is shown, and stores permission flags and the marked node's sequence number in instance
 * fields. Each item is an anonymous subclass that reads those shared fields in its own
 * prepareForDisplay, so the menu-level method has to run first for the same request or items see
 * stale values.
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
import com.mitevik.lui.model.TargetGroupFolderTreeAnchorNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupFolderNodeContent;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Represents the edit menu for the target groups
 */
public class TargetGroupFolderEditMenu extends PulldownMenu {

	/**
	 * the ID of this menu.
	 */
	public static final String ID = "LUITargetGroupFolderEditMenu";
	
	/**
	 * Action IDs returned by the items' getID overrides, one per menu entry.
	 */
	public static final String RENAME = "rename";
	public static final String CUT = "cut";
	public static final String COPY = "copy";
	public static final String PASTE_FOLDER = "pasteFolder";
	public static final String PASTE_TARGET_GROUP = "pasteTargetGroup";
	public static final String CLEAR_MARKER = "clearMarker";
	public static final String DELETE = "delete";
	
	/**
	 * Set only when the menu turns out visible; on a hidden pass they keep the values from an
	 * earlier call.
	 */
	private boolean mEditAllowed;
	private boolean mCutAllowed;
	private boolean mCopyAllowed;
	private boolean mPasteAllowed;
	private boolean mDeleteAllowed;
	/**
	 * After a visible preparation at most one of these is non-null, chosen by the marked node's
	 * type, and it is written into the matching paste item's click handler.
	 */
	private String mMarkedFolderNodeSeqNo;
	private String mMarkedTargetGroupNodeSeqNo;
	
	public TargetGroupFolderEditMenu(String menuLabelTextKey) {
		super(null, null, menuLabelTextKey, true);
		MenuItem menuItem;
		
		menuItem = new MenuItem(
			"menu.targetGroupFolder.rename", 
			"",
			PulldownMenuItemBase.URLType.HREF,
			"startRenameOfSelectedNode(); return false"
			,null
			,null
			,"svg:menu.rename",
			ID
		) {
			public synchronized String getID() { return RENAME; }
			public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
				super.prepareForDisplay(pageContext);
				// Visibility is AND-ed with the base result, so an item hidden by the base class
				// stays hidden; rename is off when the anchor is selected.
				mVisible = mVisible && mEditAllowed; 
			}
		};
		addItem(menuItem);

		// The separators split the menu into rename, clipboard actions and delete.
		addItem(new PulldownMenuSeparator(ID));
		
		menuItem = new MenuItem(
			"menu.targetGroupFolder.cut"
			,"", 
			PulldownMenuItemBase.URLType.HREF,
			"markSelectedNodeForCut(); return false;"
			,null
			,null
			,"svg:menu.cut",
			ID
		) {
			public synchronized String getID() { return CUT; }
			public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
				super.prepareForDisplay(pageContext);
				mVisible = mVisible && mCutAllowed;
			}
		};
		addItem(menuItem);
		
		menuItem = new MenuItem(
			"menu.targetGroupFolder.copy",
			"", 
			PulldownMenuItemBase.URLType.HREF,
			"markSelectedNodeForCopy(); return false;"
			,null
			,null
			,"svg:menu.copy",
			ID
		) {
			public synchronized String getID() { return COPY; }
			public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
				super.prepareForDisplay(pageContext);
				mVisible = mVisible && mCopyAllowed;
			}
		};
		addItem(menuItem);
		
		menuItem = new MenuItem(
			"menu.targetGroupFolder.pasteFolder",
			"",
			PulldownMenuItemBase.URLType.HREF,
			null
			,null
			,null
			,"svg:menu.paste",
			ID
		) {
			public synchronized String getID() { return PASTE_FOLDER; }
			public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
				super.prepareForDisplay(pageContext);
				// The constructor gave this item no click handler, because the target sequence
				// number is only known now; a marked folder with sequence number 17 yields
				// pasteMarkedNodesHere("17"); return false.
				mVisible = mVisible && mPasteAllowed && mMarkedFolderNodeSeqNo != null;
				if (mVisible) {
					// Only replaced when visible, so a hidden item keeps whatever handler it had
					// before.
					mOnClick = "pasteMarkedNodesHere(\"" + mMarkedFolderNodeSeqNo + "\"); return false" ;
				}
			}
		};
		addItem(menuItem);
		
		menuItem = new MenuItem(
			"menu.targetGroupFolder.pasteTargetGroup",
			"",
			PulldownMenuItemBase.URLType.HREF,
			null
			,null
			,null
			,"svg:menu.paste",
			ID
		) {
			public synchronized String getID() { return PASTE_TARGET_GROUP; }
			public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
				super.prepareForDisplay(pageContext);
				// Same as the folder paste, but for a marked node of any other type.
				mVisible = mVisible && mPasteAllowed && mMarkedTargetGroupNodeSeqNo != null;
				if (mVisible) {
					mOnClick = "pasteMarkedNodesHere(\"" + mMarkedTargetGroupNodeSeqNo + "\"); return false" ;
				}
			}
		};
		addItem(menuItem);
		
		menuItem = new MenuItem(
			"menu.targetGroupFolder.clearMarker",
			"", 
			PulldownMenuItemBase.URLType.HREF,
			"clearCutCopyPasteState(); return false"
			,null
			,null
			,"svg:menu.clearCutCopyState",
			ID
		) {
			public synchronized String getID() { return CLEAR_MARKER; }
			public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
				super.prepareForDisplay(pageContext);
				// Clearing the marker is offered under the same condition as paste, not whenever
				// something is marked.
				mVisible = mVisible && mPasteAllowed;
			}
		};
		addItem(menuItem);
		
		addItem(new PulldownMenuSeparator(ID));

		menuItem = new MenuItem(
			"menu.targetGroupFolder.delete",
			"",
			PulldownMenuItemBase.URLType.HREF,
			"queryDeleteTargetGroupFolder(); return false"
			,null
			,null
			,"svg:menu.delete",
			ID
		) {
			public synchronized String getID() { return DELETE; }
			public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
				super.prepareForDisplay(pageContext);
				// Delete is off when the anchor is selected.
				mVisible = mVisible && mDeleteAllowed;
			}
		};
		addItem(menuItem);

	}
	
	/* (non-Javadoc)
	 * @see com.mitevik.lib.struts.PulldownMenu#getID()
	 */
	public String getID() {
		return ID;
	}
	
	/* (non-Javadoc)
	 * @see com.mitevik.lib.struts.PulldownMenu#prepareForDisplay(javax.servlet.jsp.PageContext)
	 */
	public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException {
		try {
			TreeViewNodeContent selectedNodeContent;
			boolean selectionIsAnchor;
			HttpSession webSession = pageContext.getSession();
			User user = (User)LUIMain.getFromSessionSafely(webSession, User.SESSION_KEY);
			ExplorerTreeViewState explorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(webSession);
			
			// With nothing selected the content is null, which fails both instanceof checks below
			// and hides the menu.
			selectedNodeContent = explorerTreeViewState.getmSelectedNode() == null ? null : explorerTreeViewState.getmSelectedNode().getmNodeContent();
			selectionIsAnchor = selectedNodeContent instanceof TargetGroupFolderTreeAnchorNodeContent; 
			// Shown only to non-admin users who hold ADMIN_TARGETGROUPS while a folder or the
			// anchor is selected; an admin user never sees it, even with that right.
			mVisible =
				!user.isAdmin() &&
				(selectionIsAnchor || selectedNodeContent instanceof TargetGroupFolderNodeContent) &&
				user.hasUserRight(UserRightType.ADMIN_TARGETGROUPS);
			if (mVisible) {
				mEditAllowed = !selectionIsAnchor;
				// Cut and copy are each asked separately, since the tree state may allow one
				// marker type but not the other.
				mCutAllowed = explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
				mCopyAllowed = explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
				// Paste needs both an existing marked node and a selection accepted as a paste
				// target.
				mPasteAllowed = 
					(explorerTreeViewState.getmMarkedNode() != null) &&
					(explorerTreeViewState.isSelectedNodeAllowedAsPasteTarget(true));
				// Cleared on every visible pass so a sequence number from an earlier display
				// cannot reach a paste item.
				mMarkedFolderNodeSeqNo = null;	// initialize
				mMarkedTargetGroupNodeSeqNo = null;
				if (mPasteAllowed) {
					String seqNo = explorerTreeViewState.getmMarkedNode().mNodeSeqNo;
					ExplorerTreeNodeType nodeType = explorerTreeViewState.getTypeOfNode(seqNo);
					// A marked node of type TARGET_GROUP_PARENT feeds the folder paste item; any
					// other type feeds the target group paste item.
					if (nodeType == ExplorerTreeNodeType.TARGET_GROUP_PARENT) {
						mMarkedFolderNodeSeqNo = seqNo;
					} else {
						mMarkedTargetGroupNodeSeqNo = seqNo;
					}
				}
				mDeleteAllowed = !selectionIsAnchor;
			}
		} catch (InvalidUsageException e) {
			mVisible = false;
		} catch (TreeViewTree.NodeNotFoundException e) {
			mVisible = false;
		}
		// Base preparation runs only for a visible menu, after all flags the items read have been
		// set.
		if (mVisible) { super.prepareForDisplay(pageContext); }
	}
}
