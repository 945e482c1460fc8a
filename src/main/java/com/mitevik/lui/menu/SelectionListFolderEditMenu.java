/*
 * Builds the edit pull-down menu for a selection-list folder node in the session's explorer tree
 * and decides on each request which of its entries appear. The outer prepareForDisplay reads the
 * user and the tree view state from the session. It shows the menu only to non-admin users holding
 * ADMIN_DATASETS whose selection is a folder or the folder anchor, and it fills the per-item
 * permission flags. Each item's own prepareForDisplay narrows its base visibility with one of
 * those flags, so the flags must be computed before the items are prepared. The two paste items
 * also build their click script from the marked node's sequence number.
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
import com.mitevik.lui.hosted.model.it030.LookupTableFolderNodeContent;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.LookupTableFolderTreeAnchorNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class SelectionListFolderEditMenu extends PulldownMenu {
	/**
	 * Menu ID, passed as the last constructor argument to every item and separator; getID returns
	 * this constant no matter which id the constructor received.
	 */
	public static final String ID = "LUISelectionListFolderEditMenu";

	/**
	 * Item IDs, each returned by the getID override of the matching anonymous item below;
	 * separators get none.
	 */
	public static final String RENAME = "rename";
	public static final String CUT = "cut";
	public static final String COPY = "copy";
	public static final String PASTE_FOLDER = "pasteFolder";
	public static final String PASTE_LIST = "pasteList";
	public static final String CLEAR_MARKER = "clearMarker";
	public static final String DELETE = "delete";

	/**
	 * Written only by the outer prepareForDisplay when the menu turns out visible; otherwise they
	 * keep the values of the last run that reached that branch.
	 */
	private boolean mEditAllowed;
	private boolean mCutAllowed;
	private boolean mCopyAllowed;
	private boolean mPasteAllowed;
	private boolean mDeleteAllowed;
	private String mMarkedFolderNodeSeqNo; // null := mMarkedNode not handled by this menu
	private String mMarkedListNodeSeqNo; // null := mMarkedNode not handled by this menu

	public SelectionListFolderEditMenu(String id) {
		super(null, null, id, true);

		addItem(new MenuItem("menu.selectionListFolder.rename", "", PulldownMenuItemBase.URLType.HREF,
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

				// Rename survives only off the anchor, because mEditAllowed is false there.
				mVisible = mVisible && mEditAllowed;
			}
		});

		addItem(new PulldownMenuSeparator(ID));
		addItem(new MenuItem("menu.selectionListFolder.cut", "", PulldownMenuItemBase.URLType.HREF,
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
				
				mVisible = mVisible && mCutAllowed;
			}
		});

		addItem(new MenuItem("menu.selectionListFolder.copy", "", PulldownMenuItemBase.URLType.HREF,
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

		// No fixed click script, since the script must carry the marked node's sequence number and
		// is assigned in prepareForDisplay.
		addItem(new MenuItem("menu.selectionListFolder.pasteFolder", "", PulldownMenuItemBase.URLType.HREF,
				null, null, null, "svg:menu.paste", ID) {

			@Override
			public synchronized String getID() {
				return PASTE_FOLDER;
			}

			@Override
			public synchronized void prepareForDisplay(PageContext pageContext)
			    throws InternalServerException {
				super.prepareForDisplay(pageContext);
				// For example, if the marked node is "17" and of type LOOKUP_TABLE_PARENT, this
				// item becomes visible with the script pasteMarkedNodesHere("17"); return false.
				mVisible = mVisible && mPasteAllowed && mMarkedFolderNodeSeqNo != null;
				if (mVisible) {
					mOnClick =
					    "pasteMarkedNodesHere(\"" + mMarkedFolderNodeSeqNo
					    		+ "\"); return false";
				}
			}
		});

		addItem(new MenuItem("menu.selectionListFolder.pasteList", "", PulldownMenuItemBase.URLType.HREF,
				null, null, null, "svg:menu.paste", ID) {

			@Override
			public synchronized String getID() {
				return PASTE_LIST;
			}
			@Override
			public synchronized void prepareForDisplay(PageContext pageContext)
			    throws InternalServerException {
				super.prepareForDisplay(pageContext);
				// Counterpart of the folder paste item for every other marked type; at most one of
				// the two is visible because the outer method sets at most one sequence number.
				mVisible = mVisible && mPasteAllowed && mMarkedListNodeSeqNo != null;
				if (mVisible) {
					mOnClick =
				    "pasteMarkedNodesHere(\"" + mMarkedListNodeSeqNo + "\"); return false";
				}
			}
		});

		addItem(new MenuItem("menu.selectionListFolder.clearMarker", "", PulldownMenuItemBase.URLType.HREF,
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

				// Clearing the mark is offered whenever pasting is, whatever the marked node's
				// type.
				mVisible = mVisible && mPasteAllowed;
			}
		});

		addItem(new PulldownMenuSeparator(ID));
		addItem(new MenuItem("menu.selectionListFolder.delete", "", PulldownMenuItemBase.URLType.HREF,
				"queryDeleteLookupTableFolder(); return false", null,
				null, "svg:menu.delete", ID) {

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
			// With no selection the content is null, which fails both instanceof checks below and
			// hides the menu.
			TreeViewNodeContent tvnc =
			    tvs.getmSelectedNode() == null ? null : tvs.getmSelectedNode().getmNodeContent();
			boolean onAnchor = tvnc instanceof LookupTableFolderTreeAnchorNodeContent;
			// Admins never see this menu; other users need ADMIN_DATASETS and a selection on a
			// folder node or on the folder anchor.
			mVisible =
			    !user.isAdmin() && (onAnchor || tvnc instanceof LookupTableFolderNodeContent)
			    		&& user.hasUserRight(UserRightType.ADMIN_DATASETS);
			if (mVisible) {
				mEditAllowed = !onAnchor;
				mCutAllowed = tvs.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
				mCopyAllowed = tvs.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
				// Pasting needs an existing cut or copy mark and a selected node that the tree
				// accepts as a paste target.
				mPasteAllowed =
				    tvs.getmMarkedNode() != null && tvs.isSelectedNodeAllowedAsPasteTarget(true);
				// Reset on every run so that a sequence number from an earlier render cannot
				// enable a paste item for a mark that has since changed or gone.
				mMarkedFolderNodeSeqNo = null;
				mMarkedListNodeSeqNo = null;

				if (mPasteAllowed) {
					String nodeSeqNo = tvs.getmMarkedNode().mNodeSeqNo;
					ExplorerTreeNodeType entt = tvs.getTypeOfNode(nodeSeqNo);
					// Marked folders go to the folder paste item; a marked node of any other type
					// goes to the list paste item.
					if (entt == ExplorerTreeNodeType.LOOKUP_TABLE_PARENT) {
						mMarkedFolderNodeSeqNo = nodeSeqNo;
					} else {
						mMarkedListNodeSeqNo = nodeSeqNo;
					}
				}

				// The anchor can be neither renamed nor deleted.
				mDeleteAllowed = !onAnchor;
			}
		} catch (InvalidUsageException iue) {
			// A failure while reading the session or tree state hides the whole menu instead of
			// letting the exception propagate.
			mVisible = false;
		} catch (TreeViewTree.NodeNotFoundException nnfe) {
			// Strange situation, as the node is selected already and therefore must exist.
			mVisible = false;
		}

		// A hidden menu skips the base preparation entirely.
		if (mVisible) {
		  super.prepareForDisplay(pageContext);
		}
	}
}
