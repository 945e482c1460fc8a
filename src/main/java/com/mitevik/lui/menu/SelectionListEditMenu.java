/*
 * Builds the edit menu for the lookup table held in the session, with items for editing, renaming,
 * viewing references, adding, importing and downloading entries, managing subsets, cut, copy and
 * deletion. prepareForDisplay checks the user, the application area and that the table exists. It
 * then fills shared fields from the database and the explorer tree state: entry count, column
 * reference count, backup status, selected node type and sequence number, and cut/copy permission.
 * The item overrides built in the constructor read those fields to set their visibility and
 * targets, so the fields hold meaningful values only after a display pass has filled them.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.SelectionListAction;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it030.LookupTableTreeNodeContent;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class SelectionListEditMenu
	extends PulldownMenu
	{

	public static final String ID = "LUISelectionListEditMenu";

	/**
	 * Item IDs, each returned by the getID of the matching item below.
	 */
	public static final String EDIT = "edit";

	public static final String RENAME = "rename";

	public static final String CUT = "cut";

	public static final String COPY = "copy";

	public static final String DELETE = "delete";

	public static final String VIEW_REFERENCES = "references";

	public static final String ADD = "add";

	public static final String UPLOAD = "upload";

	public static final String DOWNLOAD = "download";

	public static final String DEFINE_SUBSET = "defineSubset";

	public static final String EDIT_SUBSET = "editSubset";

	public static final String DELETE_SUBSET = "deleteSubset";

	public static final String DELETE_ALL = "deleteAll";

	/**
	 * True when the page context carries the explorer-page marker; the edit, rename, subset, cut
	 * and copy items require it.
	 */
	private boolean mOnExplorer;

	/**
	 * This flag and mCopyAllowed both require the explorer page and a tree state that allows the
	 * selected node to be marked for move or copy respectively.
	 */
	private boolean mCutAllowed;

	private boolean mCopyAllowed;

	/**
	 * Per-table URL prefix from getBaseURL; the edit and view-references items append their own
	 * flag to it.
	 */
	private String mBaseAction;

	/**
	 * Number of columns referencing the table; a nonzero count shows view references and hides
	 * delete.
	 */
	private int mColumnReferenceCount;

	/**
	 * Entry count read from the database; download, define subset and delete all each need more
	 * than one entry.
	 */
	private int mEntryCount;

	/**
	 * While a backup of this table runs, add, upload, delete all and delete are hidden.
	 */
	private boolean mTableIsBeingBackedUp;

	private ExplorerTreeNodeType mSelectedNodeType;

	/**
	 * Sequence number of the selected tree node, used in the delete item's URL.
	 */
	private String mNodeSeqNo; 

	/**
	 * Key that the subset items look up in the session's highlighted-subset map.
	 */
	private String mSelectionListSeqNo;

	public SelectionListEditMenu(final String menuBaseKey, final LUIResources bundle)
		{
		super(null, null, menuBaseKey, true);
		this.addItem(new MenuItem("menu.selectionList.edit", null, PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.lookupTableProperties", ID)
			{
				@Override
				public synchronized String getID()
					{
					return EDIT;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// For sequence number 42 this gives
					// /hosted/selectionList.do?seqNo=42&editSettings=true, the same string
					// getSelectForEditAction returns.
					mAction = mBaseAction + "&editSettings=true";
					mActionURL = null;
					mVisible = (mSelectedNodeType == ExplorerTreeNodeType.LOOKUP_TABLE) && mOnExplorer;
					}
			}
			);

		this.addItem(new MenuItem("menu.selectionList.rename", "", PulldownMenuItemBase.URLType.HREF, "prepareForRenameTreeNode(); return false", null, null, "svg:menu.rename", ID)
			{
				@Override
				public synchronized String getID()
					{
					return RENAME;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// Rename is shown under the same condition as edit: a lookup table node
					// selected on the explorer.
					mVisible = (mSelectedNodeType == ExplorerTreeNodeType.LOOKUP_TABLE) && mOnExplorer;
					}
			}
			);

		this.addItem(new MenuItem("menu.selectionList.viewReferences", null, PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.lookupTableReferences", ID)
		{
				@Override
				public synchronized String getID()
					{
					return VIEW_REFERENCES;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// Needs a user in the session and at least one referencing column; the target
					// is the base URL with viewReferences set.
					mVisible = pageContext.getSession().getAttribute(User.SESSION_KEY) != null && mColumnReferenceCount > 0;
					if (mVisible)
					{
					mAction = mBaseAction + "&viewReferences=true";
					mActionURL = null;	
					}
					}
		}
		);

		this.addItem(new PulldownMenuSeparator(ID));

		this.addItem(new MenuItem("menu.selectionList.add", "/hosted/selectionList.do?addEntry", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.addLookupTableEntry", ID)
			{
				@Override
				public synchronized String getID()
					{
					return ADD;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// Adding entries, like uploading them below, is blocked while the table is
					// being backed up.
					mVisible = !mTableIsBeingBackedUp;
					}
			}
			);
		this.addItem(new MenuItem("menu.selectionList.upload", "/hosted/selectionList.do?uploadEntries", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.importLookupTableEntries", ID)
			{
				@Override
				public synchronized String getID()
					{
					return UPLOAD;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					mVisible = !mTableIsBeingBackedUp;
					}
			}
			);
		// The download URL is fixed once at construction from the bundle's file name and the entry
		// download type.
		this.addItem(
			new MenuItem("menu.selectionList.downloadEntries", "/download/" + bundle.getString("menu.selectionList.downloadEntriesFileName") + ".zip?type=" + DownloadServlet.DownloadType.SELECTION_LIST_ENTRIES, PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.download", ID)
			{
				@Override
				public synchronized String getID()
					{
					return DOWNLOAD;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					mVisible = mEntryCount > 1;
					}
			}
			);

		this.addItem(new PulldownMenuSeparator(ID));
		this.addItem(new MenuItem("menu.selectionList.defineSubset", "/hosted/selectionList.do?defineSubset", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.addLookupTableSubset", ID)
			{
				@Override
				public synchronized String getID()
					{
					return DEFINE_SUBSET;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					User user = (User)pageContext.getSession().getAttribute(User.SESSION_KEY);
					// Shown only with more than one entry and a user in the session; enabled only
					// when a user is present.
					mVisible = user != null && mEntryCount > 1;
					mEnabled = user != null;
					}
			}
			);

		this.addItem(new MenuItem("menu.selectionList.editSubset", "/hosted/selectionList.do?editSubset", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, "svg:menu.editLookupTableSubset", ID)
			{
				@Override
				public synchronized String getID()
					{
					return EDIT_SUBSET;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					HashMap highlightedSubsetIDs = (HashMap)pageContext.getSession().getAttribute(SelectionListAction.HIGHLIGHTED_SUBSET_SESSION_KEY
							);
					// Shown only when the session's highlighted-subset map has an entry for this
					// table and the page is the explorer; the delete subset item uses the same
					// test.
					mVisible = highlightedSubsetIDs != null && highlightedSubsetIDs.containsKey(mSelectionListSeqNo) && mOnExplorer;
					}
			}
			);

		// The confirmation text comes from the bundle and is encoded so it can sit inside the
		// single-quoted JavaScript confirm call.
		this.addItem(new MenuItem("menu.selectionList.deleteSubset", "/hosted/selectionList.do?deleteSubset", PulldownMenuItemBase.URLType.PAGE, "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.selectionList.query.deleteSubset")) + "'))", null, null, "svg:menu.deleteLookupTableSubset", ID)
			{
				@Override
				public synchronized String getID()
					{
					return DELETE_SUBSET;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					HashMap highlightedSubsetIDs = (HashMap)pageContext.getSession().getAttribute(SelectionListAction.HIGHLIGHTED_SUBSET_SESSION_KEY
							);
					mVisible = highlightedSubsetIDs != null && highlightedSubsetIDs.containsKey(mSelectionListSeqNo) && mOnExplorer;
					}
			}
			);
		this.addItem(new PulldownMenuSeparator(ID));
		this.addItem(new MenuItem("menu.selectionList.cut", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCut(); return false;", null, null, "svg:menu.cut", ID)
			{
				@Override
				public synchronized String getID()
					{
					return CUT;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// Combines the visibility left by the base item's preparation with the cut
					// permission computed for the explorer; copy below does the same with its own
					// permission.
					mVisible = mVisible && mCutAllowed;
					}
			}
			);
		this.addItem(new MenuItem("menu.selectionList.copy", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCopy(); return false;", null, null, "svg:menu.copy", ID)
			{
				@Override
				public synchronized String getID()
					{
					return COPY;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					mVisible = mVisible && mCopyAllowed;
					}
			}
			);
		this.addItem(new PulldownMenuSeparator(ID));
		this.addItem(new MenuItem("menu.selectionList.deleteAllEntries", "/hosted/selectionList.do?removeAllEntries", PulldownMenuItemBase.URLType.PAGE, "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.selectionList.query.deleteAllEntries")) + "'))", null, null, "svg:menu.deleteAllLookupTableEntries", ID)
			{
				@Override
				public synchronized String getID()
					{
					return DELETE_ALL;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// Deleting all entries needs more than one entry and no running backup.
					mVisible = mEntryCount > 1 && !mTableIsBeingBackedUp;
					}
			}
			);

		this.addItem(new MenuItem("menu.selectionList.delete", null, PulldownMenuItemBase.URLType.PAGE, "return showBusyIf(confirm('" + Util.encodeStringForJavaScript(bundle.getString("menu.selectionList.query.delete")) + "'))", null, null, "svg:menu.deleteLookupTable", ID)
			{
				@Override
				public synchronized String getID()
					{
					return DELETE;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// The table itself can be deleted only while no column references it and no
					// backup runs; the request goes to the explorer tree view with the selected
					// node's sequence number.
					mVisible = mColumnReferenceCount == 0 && !mTableIsBeingBackedUp;
					if (mVisible)
					{
					mAction = "/explorerTreeView.do?action=delete&node=" + mNodeSeqNo;
					mActionURL = null;	
					}
					}
			}
			);
		} //SelectionListEditMenu

	@Override
	public String getID()
		{
		return ID;
		} //getID

	@Override
	public synchronized void prepareForDisplay(PageContext pageContext)
	throws InternalServerException
		{

		// Starts visible; each failed check below clears it and returns at once.
		mVisible = true;
		HttpSession session = pageContext.getSession();
		User user = (User)session.getAttribute(User.SESSION_KEY);
		if (user == null)
			{
			mVisible = false;
			return;
			}
		DBSelectionList dbSelectionList = (DBSelectionList)session.getAttribute(DBSelectionList.SESSION_KEY
				);
		// Applies only in the selection list area with a selection list in the session.
		if (ApplicationArea.get(session) != ApplicationArea.SELECTION_LIST || dbSelectionList == null)
			{
			mVisible = false;
			return;
			}
		mSelectionListSeqNo = dbSelectionList.getmSeqNo();

		// Try-with-resources closes the connection on every path, including the early return when
		// the table is missing; SQL errors are rethrown as InternalServerException.
		try(Connection connection = LUIMain.getMainDBConnection())
			{
			if (!dbSelectionList.getmTable().existsTable(connection))
			{
			mVisible = false;
			return;
			}
			mBaseAction = getBaseURL(dbSelectionList.getmSeqNo());

			mEntryCount = dbSelectionList.getListEntryCount(connection);
			mColumnReferenceCount = dbSelectionList.getmColumnReferencesCount();
			// Backup status is looked up by the selection list's sequence number.
			mTableIsBeingBackedUp = LUIMain.getBackupSlave().isSelectionListBeingBackedUp(dbSelectionList.getmSeqNo());
			}
		catch (SQLException ex)
			{
			throw new InternalServerException("Error preparing menu", ex);
			}

		mOnExplorer = pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null
		;

		try
			{
			if (mOnExplorer)
				{
				//On the explorer the selected node must be a lookup table
				ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
				if (!(treeViewState.getmSelectedNode().getmNodeContent() instanceof LookupTableTreeNodeContent))
					{
					mVisible = false;
					return;
					}
				}
			// The tree state is read here also off the explorer; any InvalidUsageException from
			// these lookups hides the menu.
			ExplorerTreeViewState theTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(session
					);
			mSelectedNodeType = theTreeViewState.getSelectedNodeType();
			mNodeSeqNo = theTreeViewState.getmSelectedNode().getmNodeSeqNo();
			// Cut and copy stay false off the explorer, so those items are then hidden whatever
			// visibility the base item computed.
			mCutAllowed = mOnExplorer
					&& theTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
			mCopyAllowed = mOnExplorer
					&& theTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
			}
		catch (InvalidUsageException e)
			{
			mVisible = false;
			return;
			}

		if (mVisible)
			{
			// Items are prepared only after all shared fields above have been set for this pass.
			super.prepareForDisplay(pageContext);
			}
		} //prepareForDisplay

	/**
	 * Builds the per-table URL prefix; seqNo 7 gives /hosted/selectionList.do?seqNo=7.
	 */
	private static String getBaseURL(String seqNo)
		{
		return "/hosted/selectionList.do?seqNo=" + seqNo;
		} //getBaseURL

	/**
	 * Gives callers the same edit-settings URL the edit item builds, without needing a prepared
	 * menu.
	 */
	public static String getSelectForEditAction(String seqNo)
		{
		String retVal = getBaseURL(seqNo);
		retVal += "&editSettings=true";
		return retVal;
		} //getSelectForEditAction

	} //SelectionListEditMenu
