package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * The menu supporting operations on target groups (both in the explorer
 * tree and on individual sub-pages).
 */
public class TargetGroupEditMenu extends PulldownMenu {
	public static final String ID = "LUITargetGroupEditMenu";
	public static final String EDIT = "edit";
	public static final String RENAME = "rename";
	public static final String ENABLE = "enable";
	public static final String DISABLE = "disable";
	public static final String CUT = "cut";
	public static final String COPY = "copy";
	public static final String DELETE = "delete";


	/**
	 * The {@linkplain TargetGroup#getCompletionState(User) completion state}
	 * of the underlying target group.
	 */
	private TargetGroupCompletionStateType mCompletionState;

	/**
	 * The sequence number of the underlying target group.
	 */
	private String mNodeSeqNo;

	/**
	 * Flag indicating that the menu is shown on the explorer page.
	 */
	private boolean mOnExplorer;

	/**
	 * Indicates that the underlying target group can be cut and pasted.
	 */
	private boolean mCutAllowed;

	/**
	 * Indicates that the underlying target group can be copied and pasted.
	 */
	private boolean mCopyAllowed;


	/**
	 * Accepts the ID assigned to this menu by the parent menu and the
	 * resources used for the delete confirmation.
	 */
	public TargetGroupEditMenu(String parentMenuItemID, LUIResources resources) {
		super(null, // no comparator required
			null, // custom text
			parentMenuItemID, // ID
			true); // top-level menu
		// The edit item's action comes from getSelectForEditAction.
		addItem(
			new MenuItem(
				"menu.targetGroup.edit", // text,
				getSelectForEditAction(), // action
				PulldownMenuItemBase.URLType.PAGE, // URL type
				"showBusy()", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.editTargetGroup", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return EDIT;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);
					// Replaces the visibility from super entirely: edit is only offered on the
					// explorer page.
					mVisible = mOnExplorer;
				}
			}
		);

		addItem(
			new MenuItem(
				"menu.targetGroup.rename", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				"prepareForRenameTreeNode(); return false", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.rename", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return RENAME;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);
					// Like edit, rename is only offered on the explorer page.
					mVisible = mOnExplorer;
				}
			}
		);

		addItem(
			new PulldownMenuSeparator(ID)
		);
		addItem(
			new MenuItem(
				"menu.targetGroup.enable", // text,
				"/targetGroups/enable.do", // action
				PulldownMenuItemBase.URLType.PAGE, // URL type
				"showBusy()", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.unlock", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return ENABLE;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);
					// Offered only for a COMPLETE group, while disable needs ENABLED, so the two
					// never show together.
					mVisible =
						mVisible &&
						(mCompletionState == TargetGroupCompletionStateType.COMPLETE) &&
						mOnExplorer;
				}
			}
		);
		addItem(
			new MenuItem(
				"menu.targetGroup.disable", // text,
				"/targetGroups/disable.do", // action
				PulldownMenuItemBase.URLType.PAGE, // URL type
				"showBusy()", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.lock", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return DISABLE;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);
					mVisible =
						mVisible &&
						(mCompletionState == TargetGroupCompletionStateType.ENABLED) &&
						mOnExplorer;
				}
			}
		);

		addItem(
			new PulldownMenuSeparator(ID)
		);
		addItem(
			new MenuItem(
				"menu.targetGroup.cut", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				"markSelectedNodeForCut(); return false;", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.cut", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return CUT;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);
					// mCutAllowed already includes the explorer page check.
					mVisible = mVisible && mCutAllowed;
				}
			}
		);
		addItem(
			new MenuItem(
				"menu.targetGroup.copy", // text
				"", // action
				PulldownMenuItemBase.URLType.HREF, // URL type
				"markSelectedNodeForCopy(); return false;", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.copy", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return COPY;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);
					// mCopyAllowed already includes the explorer page check.
					mVisible = mVisible && mCopyAllowed;
				}
			}
		);

		addItem(
			new PulldownMenuSeparator(ID)
		);
		// The action is null here; prepareForDisplay builds it for the selected node.
		addItem(
			new MenuItem(
				"menu.targetGroup.delete", // text
				null, // action
				PulldownMenuItemBase.URLType.PAGE, // URL type
				"return showBusyIf(confirm('" +
					Util.encodeStringForJavaScript(
						resources.getString("menu.targetGroup.query.delete")
						) +
					"'))", // on-click script
				null, // image
				null, // mouse-over image
				"svg:menu.deleteTargetGroup", // SVG icon
				ID // parent ID
				) {
				public synchronized String getID() {
					return DELETE;
				}

				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException {

					super.prepareForDisplay(pageContext);

					if (mVisible) {
						// Rebuilt on every display from the current node, e.g. node "42" gives
						// "/explorerTreeView.do?action=delete&node=42". mActionURL is cleared with
						// it so no value derived from an earlier node remains.
						mAction =
							"/explorerTreeView.do" +
							"?action=delete" +
							"&node=" + mNodeSeqNo;
							mActionURL = null;
						}
					}
			}
		);
	}


	public String getID() {
		return ID;
	}

	public synchronized void prepareForDisplay(PageContext pageContext)
		throws InternalServerException {

		try {
			HttpSession session = pageContext.getSession();

			ProgressReporter progressReporter =
				(ProgressReporter) session.getAttribute(ProgressReporter.SESSION_KEY);
			// A running operation (not cancelled, complete or failed) hides the menu. The early
			// return skips super.prepareForDisplay and leaves the other fields unchanged.
			if ((progressReporter != null) &&
				!progressReporter.isCancelled() &&
				!progressReporter.isComplete() &&
				!progressReporter.isFailed()) {

				// while the progress reporter is running this menu is invisible
				mVisible = false;
				return;
			}

			// check the user, the selected node type, the application area and
			// whether a target group is active in the session
			User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			ExplorerTreeViewState explorerTreeViewState =
				ExplorerTreeUtil.getTreeViewFromSession(session);
			TargetGroupContainer targetGroupContainer =
				(TargetGroupContainer) LUIMain.getFromSessionSafely(session, TargetGroupContainer.SESSION_KEY);
			TargetGroup targetGroup = targetGroupContainer.getmTargetGroup();

			// Every condition must hold; admin users never get this menu, even with the target
			// group right.
			mVisible =
				!user.isAdmin() && // no edit menu for admin users
				user.hasUserRight(UserRightType.ADMIN_TARGETGROUPS) &&
				explorerTreeViewState.getSelectedNodeType() == ExplorerTreeNodeType.TARGET_GROUP &&
				ApplicationArea.get(session) == ApplicationArea.TARGET_GROUP &&
				targetGroup != null;

			// These fields are only refreshed while visible; items read them only when
			// super.prepareForDisplay runs, which happens only then.
			if (mVisible) {
				mOnExplorer = pageContext.getAttribute(
					GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null;
				// The sequence number goes into the delete item's action.
				mNodeSeqNo = explorerTreeViewState.getmSelectedNode().getmNodeSeqNo();
				mCompletionState = targetGroup.getCompletionState(user);
				// Cut and copy are limited to the explorer page and to nodes the tree allows for
				// the matching marker.
				mCutAllowed = mOnExplorer &&
					explorerTreeViewState.isSelectedNodeAllowedForMarkerType(
						TreeViewState.MarkerType.MOVE);
				mCopyAllowed = mOnExplorer &&
					explorerTreeViewState.isSelectedNodeAllowedForMarkerType(
						TreeViewState.MarkerType.COPY);
			}
		} catch (InvalidUsageException e) {
			mVisible = false;
		}

		if (mVisible)
			super.prepareForDisplay(pageContext);
	}


	/**
	 * Returns the action editing the target group selected in the explorer tree.
	 */
	public static String getSelectForEditAction() {
		return "/targetGroups/edit.do";
	}
}
