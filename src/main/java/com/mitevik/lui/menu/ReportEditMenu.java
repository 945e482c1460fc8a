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
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * This is the edit menu that is shown in the report area when a node representing a report is selected in the
 * explorer tree. This menu contains menu entries for different operations on reports.
 */
public class ReportEditMenu extends PulldownMenu
{
	public static final String ID = "LUIReportEditMenu";
	public static final String RENAME = "rename";
	public static final String EDIT_RESULT_PERIOD = "editResultPeriod";
	public static final String EDIT_REPORT_COLLABORATION = "editReportCollaboration";
	public static final String CUT = "cut";
	public static final String COPY = "copy";
	public static final String PASTE_DATA_SOURCE = "pasteDataSource";
	public static final String CLEAR_MARKER = "clearMarker";
	public static final String DELETE = "delete";

	/**
	 * The flag that is set if prepareForDisplay() determined that the user has the edit right for the currently
	 * selected report.
	 */
	private boolean mHasEditRight;
	/**
	 * The flag that is set if prepareForDisplay() determined that the user has the assign right for the currently
	 * selected report.
	 */
	private boolean mHasAssignRight;
	/**
	 * The flag that is set if prepareForDisplay() determined that the user has the delete right for the currently
	 * selected report.
	 */
	private boolean mHasDeleteRight;
	/** The sequence number of the selected node in the explorer tree, set by prepareForDisplay() when the menu is visible. */
	private String mNodeSeqNo;
	/** The flag that is set if the selected data source is allowed to be cut. */
	private boolean mCutAllowed;
	/** The flag that is set if the selected data source is allowed to be copied. */
	private boolean mCopyAllowed;
	/** The flag that is set to determine whether the item 'paste' of this menu is shown. */
	private boolean mPasteAllowed;
	/** The sequence number of the node marked as data source, or null if pasting is not allowed. */
	private String mMarkedDataSourceNodeSeqNo;


	/**
	 * Creates the menu with default values.
	 * @param inID The unique ID of this menu item.
	 * @param inLUIResources The LUI resources for retrieving text for prompting the user.
	 */
	protected ReportEditMenu(@NotNull String inID, @NotNull LUIResources inLUIResources)
	{
		super(null, null, inID, true);
		// getID() is overridden to return the constant ID. So dataSourceMenuID always equals ID,
		// and every item gets the same parent ID whatever inID is.
		String dataSourceMenuID = getID();

		// Menu entry for renaming the currently selected tree node
		addItem(new MenuItem("menu.report.rename", "", PulldownMenuItemBase.URLType.HREF, "prepareForRenameTreeNode(); return false", null, null,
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
				// The base's visibility is combined with the edit right. The chained assignment
				// keeps enabled equal to visible.
				super.prepareForDisplay(inPageContext);

				// Only if the user has the edit right
				mVisible = mEnabled = mVisible && mHasEditRight;
			}
		});

		// Separator
		addItem(new PulldownMenuSeparator(ID));

		// Menu entry for defining user group access rights to the currently selected report
		addItem(new MenuItem("menu.report.teamCollaboration", null, PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.teamCollaboration", ID)
		{
			@Override
			public synchronized String getID()
			{
				return EDIT_REPORT_COLLABORATION;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				super.prepareForDisplay(inPageContext);

				// Only if the user has the assign right
				mVisible = mEnabled = mVisible && mHasAssignRight;

				// The target action is assigned only while the item is shown, that is, only when
				// the user holds the assign right.
				if (mVisible)
				{
					mAction = "/assignReport.do?prepare=true";
					mActionURL = null;
				}
			}
		});

		// Menu for downloading the report results
		addItem(new TrackingStatisticsReportDownloadMenu(dataSourceMenuID, "menu.report.download"));
		// Separator
		addItem(new PulldownMenuSeparator(dataSourceMenuID));

		// Menu entry for cutting a tree node
		addItem(new MenuItem("menu.report.cut", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCut(); return false;", null, null,
							 "svg:menu.cut", dataSourceMenuID)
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

				// Cut requires the explorer page, the edit right and a node the tree allows to be
				// moved. All three are folded into mCutAllowed by the menu's prepareForDisplay().
				mVisible = (mVisible && mCutAllowed);
			}
		});

		// Menu entry for copying a tree node
		addItem(new MenuItem("menu.report.copy", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCopy(); return false;", null, null,
							 "svg:menu.copy", dataSourceMenuID)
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

				// Copy uses the same checks as cut, but for the COPY marker type.
				mVisible = (mVisible && mCopyAllowed);
			}
		});

		// Menu entry for pasting a copied or cut tree node
		addItem(new MenuItem("menu.report.pasteDataSource", "", PulldownMenuItemBase.URLType.HREF, null, null, null, "svg:menu.paste", getID())
		{
			@Override
			public synchronized String getID()
			{
				return PASTE_DATA_SOURCE;
			}

			@Override
			public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
			{
				super.prepareForDisplay(inPageContext);

				// The user may only paste nodes if this is allowed
				mVisible = (mVisible && mPasteAllowed);

				// mMarkedDataSourceNodeSeqNo is non-null whenever mPasteAllowed is true, and it is
				// placed between double quotes in the script call. The handler is cleared when
				// hidden, so a previous node's paste target does not stay on the item.
				if (mVisible)
				{
					mOnClick = "pasteMarkedNodesHere(\"" + mMarkedDataSourceNodeSeqNo + "\"); return false";
				}
				else
				{
					mOnClick = null;
				}
			}
		});

		// Menu entry for clearing currently selected cut or copy operation
		addItem(new MenuItem("menu.report.clearMarker", "", PulldownMenuItemBase.URLType.HREF, "clearCutCopyPasteState(); return false", null, null,
							 "svg:menu.clearCutCopyState", dataSourceMenuID)
		{
			@Override
			public synchronized String getID()
			{
				return CLEAR_MARKER;
			}

			@Override
			public synchronized void prepareForDisplay(PageContext inPageContext) throws InternalServerException
			{
				// The clear item is tied to mPasteAllowed, not to the mere existence of a marked
				// node. A marker that cannot be pasted here therefore cannot be cleared from this
				// menu.
				super.prepareForDisplay(inPageContext);

				// This is actually the same condition as for the item 'paste'
				mVisible = (mVisible && mPasteAllowed);
			}
		});

		// Separator
		addItem(new PulldownMenuSeparator(dataSourceMenuID));

		// Menu entry for deleting the currently selected report (after asking for confirmation)
		addItem(new MenuItem("menu.report.delete", null, PulldownMenuItemBase.URLType.PAGE,
							 "return showBusyIf(confirm('" +
							 Util.encodeStringForJavaScript(inLUIResources.getString("menu.report.query.delete")) + "'))",
							 null, null, "svg:menu.deleteReport", ID)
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

				// Only if the user has the delete right
				mVisible = mEnabled = mVisible && mHasDeleteRight;

				if (mVisible)
				{
					// mNodeSeqNo is refreshed whenever the menu is visible, the only case in which
					// items are prepared. So the URL always targets the currently selected node.
					mAction = "/explorerTreeView.do?action=delete&node=" + mNodeSeqNo;
					mActionURL = null;
				}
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
	 * The menu is only visible if the current user is not an admin, the application area is the report area and the
	 * selected node represents a report.
	 */
	@Override
	public synchronized void prepareForDisplay(@NotNull PageContext inPageContext) throws InternalServerException
	{
		// An InvalidUsageException or NodeNotFoundException from any of the lookups below hides
		// the whole menu.
		try
		{
			// Read the currently selected node -- If nothing is selected the node data is null
			HttpSession session = inPageContext.getSession();
			User currentUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(session);
			TreeViewState.SelectedNode selectedNode = treeView.getmSelectedNode();
			TreeViewNodeContent nodeData = (selectedNode == null) ? null : selectedNode.getmNodeContent();

			// The menu is visible if the user does not have admin right, the application area is the report area and a
			// report node is currently selected
			mVisible = !(currentUser.isAdmin()) && (ApplicationArea.get(session) == ApplicationArea.REPORT) &&
					(nodeData instanceof ReportTreeNodeContent);

			// The flags are refreshed only when the menu is visible. When it is hidden they keep
			// earlier values, but no item reads them, because the parent processing is skipped.
			if (mVisible)
			{
				// First, some information common for all items is read...
				boolean onExplorerPage = (inPageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null);
				Integer reportID = ((ReportTreeNodeContent) nodeData).getReportId();
				mNodeSeqNo = selectedNode.getmNodeSeqNo();

				// Get the access rights for the currently selected item
				mHasEditRight = currentUser.hasRightForReport(reportID, UserRightType.EDIT_REPORT);
				// Assign rights are only granted, if the user has group scope
				mHasAssignRight = (currentUser.isGroupScope() && currentUser.hasRightForReport(reportID, UserRightType.ASSIGN));
				mHasDeleteRight = currentUser.hasRightForReport(reportID, UserRightType.DELETE_REPORT);

				// Check whether a cut action is allowed at all
				mCutAllowed = (onExplorerPage && mHasEditRight &&
							   treeView.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE));
				// Check whether a copy action is allowed at all
				mCopyAllowed = (onExplorerPage && mHasEditRight &&
								treeView.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY));

				// Check whether a data source was previously cut or copied and whether it can be pasted into the currently
				// selected node
				mPasteAllowed = (onExplorerPage && mHasEditRight && treeView.getmMarkedNode() != null &&
								 treeView.isSelectedNodeAllowedAsPasteTarget(true));
				// The && chain above short-circuits, so getmMarkedNode() is non-null here whenever
				// mPasteAllowed is true.
				mMarkedDataSourceNodeSeqNo = (mPasteAllowed) ? treeView.getmMarkedNode().mNodeSeqNo : null;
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
			// Items are prepared here, after all flags have been set. Moving this call earlier
			// would make items read the flags of the previous display.
			super.prepareForDisplay(inPageContext);
		}
	}
}
