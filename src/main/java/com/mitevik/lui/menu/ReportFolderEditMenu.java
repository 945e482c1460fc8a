package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.ReportFolderTreeAnchorNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportFolderNodeContent;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * This is the edit menu that is shown on the explorer page when the user has selected a report folder node or the
 * top-level anchor node of one of the report trees.
 */
public class ReportFolderEditMenu extends PulldownMenu
{
	public static final String ID = "LUIReportFolderEditMenu";
	public static final String RENAME = "rename";
	public static final String CUT = "cut";
	public static final String COPY = "copy";
	public static final String PASTE_REPORT_FOLDER = "pasteReportFolder";
	public static final String PASTE_REPORT = "pasteReport";
	public static final String CLEAR_MARKER = "clearMarker";
	public static final String DELETE = "delete";

	/**
	 * The flag that is set if prepareForDisplay() determined that the currently selected node is allowed to be renamed
	 * by the current user.
	 */
	private boolean mEditAllowed;
	/** The flag that is set if the selected node is allowed to be cut. */
	private boolean mCutAllowed;
	/** The flag that is set if the selected node is allowed to be copied. */
	private boolean mCopyAllowed;
	/** The flag that is set to determine whether the item 'paste' of this menu is shown. */
	private boolean mPasteAllowed;
	/**
	 * The flag that is set if prepareForDisplay() determined that the currently selected node is allowed to be deleted
	 * by the current user.
	 */
	private boolean mDeleteAllowed;
	/** The sequence number of the folder marked for cut or copy and paste, or null, if none is marked. */
	private String mMarkedFolderNodeSeqNo;
	/** The sequence number of the report marked for cut or copy and paste, or null, if none is marked. */
	private String mMarkedReportNodeSeqNo;


	/**
	 * Creates the menu with default values.
	 * @param inID The unique ID of this menu item.
	 */
	public ReportFolderEditMenu(@NotNull String inID)
	{
		// inID goes to the base only. The items are created with the constant ID as their parent
		// ID.
		super(null, null, inID, true);

		// Menu entry for renaming the currently selected tree node (from which this menu is shown)
		addItem(new MenuItem("menu.reportFolder.rename", "", PulldownMenuItemBase.URLType.HREF, "startRenameOfSelectedNode(); return false", null, null,
				 "svg:menu.rename", ID)
		{
			@Override
			public synchronized String getID()
			{
				return RENAME;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				// The base's visibility is combined with mEditAllowed, which is never true for a
				// report tree anchor.
				super.prepareForDisplay(inPageContext);

				// Only if the node may be renamed
				mVisible = (mVisible && mEditAllowed);
			}
		});

		// Separator
		addItem(new PulldownMenuSeparator(ID));

		// Menu entry for cutting a tree node
		addItem(new MenuItem("menu.reportFolder.cut", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCut(); return false;", null, null,
							 "svg:menu.cut", ID)
		{
			@Override
			public synchronized String getID()
			{
				return CUT;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				super.prepareForDisplay(inPageContext);

				mVisible = (mVisible && mCutAllowed);
			}
		});

		// Menu entry for copying a tree node
		addItem(new MenuItem("menu.reportFolder.copy", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCopy(); return false;", null, null,
							 "svg:menu.copy", ID)
		{
			@Override
			public synchronized String getID()
			{
				return COPY;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				super.prepareForDisplay(inPageContext);

				mVisible = (mVisible && mCopyAllowed);
			}
		});

		// Menu entry for pasting a cut or copied folder
		addItem(new MenuItem("menu.reportFolder.pasteFolder", "", PulldownMenuItemBase.URLType.HREF, null, null, null, "svg:menu.paste", ID)
		{
			@Override
			public synchronized String getID()
			{
				return PASTE_REPORT_FOLDER;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				// An item shows only if pasting is allowed and the marked node is a folder.
				// Because exactly one of the two sequence numbers is set, at most one paste item
				// is visible.
				super.prepareForDisplay(inPageContext);

				// The user may only paste nodes if this is allowed
				mVisible = (mVisible && mPasteAllowed && mMarkedFolderNodeSeqNo != null);

				if (mVisible)
				{
					mOnClick = "pasteMarkedNodesHere(\"" + mMarkedFolderNodeSeqNo + "\"); return false";
				}
			}
		});

		// Menu entry for pasting a cut or copied report
		addItem(new MenuItem("menu.reportFolder.pasteReport", "", PulldownMenuItemBase.URLType.HREF, null, null, null, "svg:menu.paste", ID)
		{
			@Override
			public synchronized String getID()
			{
				return PASTE_REPORT;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				// This is the report counterpart of the folder paste item. It shows only when the
				// marked node was classified as a report.
				super.prepareForDisplay(inPageContext);

				// The user may only paste nodes if this is allowed
				mVisible = (mVisible && mPasteAllowed && mMarkedReportNodeSeqNo != null);

				if (mVisible)
				{
					mOnClick = "pasteMarkedNodesHere(\"" + mMarkedReportNodeSeqNo + "\"); return false";
				}
			}
		});

		// Menu entry for clearing currently selected cut or copy operation
		addItem(new MenuItem("menu.reportFolder.clearMarker", "", PulldownMenuItemBase.URLType.HREF, "clearCutCopyPasteState(); return false", null, null,
							 "svg:menu.clearCutCopyState", ID)
		{
			@Override
			public synchronized String getID()
			{
				return CLEAR_MARKER;
			}

			@Override
			public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
			{
				// The clear item shows whenever pasting is allowed, whichever of the two paste
				// items is visible.
				super.prepareForDisplay(inPageContext);

				// This is actually the same condition as for the item 'paste'
				mVisible = (mVisible && mPasteAllowed);
			}
		});

		// Separator
		addItem(new PulldownMenuSeparator(ID));

		// Menu entry for deleting the currently selected node (from which this menu is shown)
		addItem(new MenuItem("menu.reportFolder.delete", "", PulldownMenuItemBase.URLType.HREF, "queryDeleteReportFolder(); return false;", null, null,
							 "svg:menu.delete", ID)
		{
			@Override
			public synchronized String getID()
			{
				return DELETE;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				super.prepareForDisplay(inPageContext);

				// Only if the node may be deleted
				mVisible = (mVisible && mDeleteAllowed);
			}
		});
	}


	/** Returns the ID of this menu. */
	@NotNull
	@Override
	public String getID()
	{
		return ID;
	}

	/**
	 * Performs the rights and state checks that are required for the menu entries and queries the type of the selected
	 * node. <br>
	 * The menu is default hidden and only visible on the explorer page for a non-admin user with the right to create
	 * reports, if the selected node is a report folder or the anchor node of a report tree.
	 */
	@Override
	public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
	{
		HttpSession session = inPageContext.getSession();

		// An InvalidUsageException or NodeNotFoundException from the tree or session lookups hides
		// the whole menu.
		try
		{
			// Read the currently selected node -- If nothing is selected the node data is null
			ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(session);
			User currentUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			TreeViewState.SelectedNode selectedNode = treeView.getmSelectedNode();
			TreeViewNodeContent nodeData = (selectedNode != null) ? selectedNode.getmNodeContent() : null;

			boolean isFolderAnchor = (nodeData instanceof ReportFolderTreeAnchorNodeContent);

			// The menu is visible if the current user has the right to create reports and the selected node is a folder
			// or the anchor of a report tree
			mVisible = (inPageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
						!(currentUser.isAdmin()) && currentUser.hasUserRight(UserRightType.CREATE_REPORT) &&
						(isFolderAnchor || nodeData instanceof ReportFolderNodeContent));

			if (mVisible)
			{
				// First, some information common for all items is read...
				mEditAllowed = !(isFolderAnchor);
				// Check whether a cut action is allowed at all
				mCutAllowed = treeView.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
				// Check whether a copy action is allowed at all
				mCopyAllowed = treeView.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
				// Check whether a node was previously cut or copied and whether it can be pasted into the currently
				// selected folder
				mPasteAllowed = (treeView.getmMarkedNode() != null && treeView.isSelectedNodeAllowedAsPasteTarget(true));
				// Both sequence numbers are reset on every display. This keeps a value left from
				// an earlier marked node from enabling the wrong paste item. Afterwards at most
				// one of them is non-null.
				mMarkedFolderNodeSeqNo = mMarkedReportNodeSeqNo = null;

				if (mPasteAllowed)
				{
					// Check which item to enable
					String markedNodeSeqNo = treeView.getmMarkedNode().mNodeSeqNo;

					// A marked node of type USER_DEFINED_REPORT_PARENT is pasted as a folder.
					// Every other marked type is treated as a report.
					if (treeView.getTypeOfNode(markedNodeSeqNo) == ExplorerTreeNodeType.USER_DEFINED_REPORT_PARENT)
					{
						mMarkedFolderNodeSeqNo = markedNodeSeqNo;
					}
					else
					{
						mMarkedReportNodeSeqNo = markedNodeSeqNo;
					}
				}

				mDeleteAllowed = !(isFolderAnchor);
			}
		}
		catch (InvalidUsageException | TreeViewTree.NodeNotFoundException exc)
		{
			// Hide the menu
			mVisible = false;
		}

		// Let the parent do its processing if the menu is visible...
		if (mVisible)
		{
			// Items are prepared only after the flags above are set, and only while the menu is
			// visible.
			super.prepareForDisplay(inPageContext);
		}
	}
}
