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
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobFolderTreeAnchorNodeContent;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.JobFolderNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Edit menu for a job folder or the job folder anchor on the Explorer page. It handles both folder
 * markers in the tree and jobs marked in the job list.
 */
public class JobFolderEditMenu extends PulldownMenu
{
	// Menu ID
	public static final String ID = "LUIJobFolderEditMenu";

	// Menu Item IDs
	public static final String
		RENAME = "rename",
		CUT = "cut",
		COPY = "copy",
		PASTE_JOB_FOLDER = "pasteJobFolder",
		PASTE_JOBS = "pasteJobs",
		CLEAR_MARKER = "clearMarker",
		DELETE = "delete";

	// Instance variables for this menu
	private boolean
		mEditAllowed, // mEditAllowed = false for anchor
		mCutAllowed,
		mCopyAllowed,
		mPasteAllowed,
		mDeleteAllowed, // Never true for anchor
		mClearAllowed;
	private String mMarkedFolderNodeSeqNo;
	private int mMarkedJobsCount;

	/**
	 * Create a new job folder edit menu
	 *
	 * @param id
	 *            The unique identifier of this menu
	 */
	public JobFolderEditMenu(String id)
	{
		// Create menu panel with menu name, but no values (yet)
		super(
			"menu.jobFolder.menuName", "svg:menu.folder", id, false);

		// Add menu items

		// Rename
		addItem(
			new MenuItem("menu.jobFolder.rename", "", PulldownMenuItemBase.URLType.HREF, "startRenameOfSelectedNode(); return false", null, null, "svg:menu.rename", ID)
			{
				public synchronized String getID()
				{
					return RENAME;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					// Each item ANDs its own base visibility with the menu flag, so the flags can
					// only hide items, never force them visible.
					mVisible = mVisible && mEditAllowed;
				}
			});

		// Separator
		addItem(new PulldownMenuSeparator(ID));

		// Cut
		addItem(
			new MenuItem("menu.jobFolder.cut", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCut(); return false;", null, null, "svg:menu.cut", ID)
			{
				public synchronized String getID()
				{
					return CUT;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					mVisible = mVisible && mCutAllowed;
				}
			});

		// Copy
		addItem(
			new MenuItem("menu.jobFolder.copy", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCopy(); return false;", null, null, "svg:menu.copy", ID)
			{
				public synchronized String getID()
				{
					return COPY;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					mVisible = mVisible && mCopyAllowed;
				}
			});

		// Paste job folder
		addItem(
			new MenuItem("menu.jobFolder.pasteFolder", "", PulldownMenuItemBase.URLType.HREF, null, null, null, "svg:menu.paste", ID)
			{
				public synchronized String getID()
				{
					return PASTE_JOB_FOLDER;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					// The marked folder's sequence number is embedded in the JavaScript call, so
					// it is set only when the item is shown.
					mVisible = mVisible && mPasteAllowed && mMarkedFolderNodeSeqNo != null;
					if (mVisible)
					{
						mOnClick = "pasteMarkedNodesHere(\"" + mMarkedFolderNodeSeqNo + "\"); return false";
					}
				}
			});

		// Paste jobs
		addItem(
			new MenuItem("menu.jobFolder.pasteJobs", "", PulldownMenuItemBase.URLType.HREF, "pasteMarkedJobs(); return false", null, null, "svg:menu.paste", ID)
			{
				public synchronized String getID()
				{
					return PASTE_JOBS;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					// Paste jobs depends only on the marked job count, not on whether a folder is
					// also marked.
					mVisible = mVisible && mPasteAllowed && mMarkedJobsCount > 0;
				}
			});

		// Clear marker
		addItem(
			new MenuItem(
				"menu.jobFolder.clearMarker", "", PulldownMenuItemBase.URLType.HREF,
				"clearJobsCutCopyPasteState(); clearCutCopyPasteState(); return false", null, null, "svg:menu.clearCutCopyState", ID)
			{
				public synchronized String getID()
				{
					return CLEAR_MARKER;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					// Shown whenever anything is marked, folder or jobs. The click clears both the
					// job marks and the tree marker.
					mVisible = mVisible && mClearAllowed;
				}
			});

		// Separator
		addItem(new PulldownMenuSeparator(ID));

		// Delete
		addItem(
			new MenuItem("menu.jobFolder.delete", "", PulldownMenuItemBase.URLType.HREF, "queryDeleteJobFolder(); return false", null, null, "svg:menu.delete", ID)
			{
				public synchronized String getID()
				{
					return DELETE;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					mVisible = mVisible && mDeleteAllowed;
				}
			});
	}

	/**
	 * @return The identifier of this menu.
	 */
	public String getID()
	{
		return ID;
	}

	/**
	 * Prepare this menu for display
	 *
	 * @param pageContext
	 *            The JSP page's {@link PageContext}
	 * @throws InternalServerException
	 */
	public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
	{
		// Retrieve some objects we will need from the session
		HttpSession session = pageContext.getSession();
		try
		{
			JobList jobList = (JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);
			ExplorerTreeViewState explorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
			User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

			TreeViewState.SelectedNode selectedNode = explorerTreeViewState.getmSelectedNode();
			// With no selected node, nodeContent is null and both instanceof tests fail, so the
			// menu stays hidden.
			TreeViewNodeContent nodeContent = selectedNode != null ? selectedNode.getmNodeContent() : null;
			boolean nodeIsAnchor = nodeContent instanceof JobFolderTreeAnchorNodeContent;

			// Menu is visible only on Explorer page, and only if current user is not "lui" admin, and user has "Create" right, and
			// node is anchor or job folder
			mVisible = pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null &&
				!user.isAdmin() &&
				user.hasUserRight(UserRightType.CREATE) &&
				(nodeIsAnchor || nodeContent instanceof JobFolderNodeContent);

			// Flags are recomputed only when visible. Stale values can remain otherwise, but the
			// items are not prepared then.
			if (mVisible)
			{
				mEditAllowed = !nodeIsAnchor;

				mCutAllowed = explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);

				mCopyAllowed = explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);

				// Paste enabled if at least one folder or one job is marked
				if (explorerTreeViewState.getmMarkedNode() != null &&
					explorerTreeViewState.isSelectedNodeAllowedAsPasteTarget(true))
				{
					mMarkedFolderNodeSeqNo = explorerTreeViewState.getmMarkedNode().mNodeSeqNo;
				}
				else
				{
					mMarkedFolderNodeSeqNo = null;
				}
				mMarkedJobsCount = jobList.getMarkedJobsCount();
				// For example, with no folder marker and 2 marked jobs, paste is allowed: Paste
				// jobs shows and Paste folder stays hidden.
				mPasteAllowed = mMarkedFolderNodeSeqNo != null || mMarkedJobsCount > 0;
				mClearAllowed = explorerTreeViewState.getmMarkedNode() != null || mMarkedJobsCount > 0;

				mDeleteAllowed = !nodeIsAnchor;

				// Job folder menu is drawn inline if user has not selected any jobs
				mInlineMenu = jobList.getSelectedJobsCount() == 0;
			}
		}
		catch (InvalidUsageException | TreeViewTree.NodeNotFoundException x)
		{
			// An InvalidUsageException or NodeNotFoundException hides the whole menu.
			mVisible = false;
		}

		// If we passed all the above tests and mVisible is still true, then we will prepare menu items for display
		if (mVisible)
		{
			// This must run after the flags are set, because the item overrides read them during
			// their own preparation.
			super.prepareForDisplay(pageContext);
		}
	}
}
