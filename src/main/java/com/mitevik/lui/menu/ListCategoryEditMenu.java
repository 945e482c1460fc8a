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
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Edit menu for a list category node, shown only to non-admin users with the ADMIN_DATASETS right.
 */
public class ListCategoryEditMenu extends PulldownMenu
{
	// Menu ID
	public static final String ID = "LUIListCategoryEditMenu";

	// Menu item titles and IDs
	public static final String
		RENAME = "rename",
		CUT = "cut",
		COPY = "copy",
		PASTE_CATEGORY = "pasteCategory",
		PASTE_LIST = "pasteList",
		CLEAR_MARKER = "clearMarker",
		DELETE = "delete";

	/**
	 * Rename and Delete have no visibility override, so they follow the base item visibility
	 * whenever the menu is shown.
	 */
	private boolean
		mCutAllowed,
		mCopyAllowed,
		mPasteAllowed;
	private String
		mMarkedCategoryNodeSeqNo,
		mMarkedListNodeSeqNo;

	/**
	 * Create a new list category edit menu
	 *
	 * @param id
	 *            The unique ID of the menu
	 */
	public ListCategoryEditMenu(String id)
	{
		// Create menu panel with no menu name and no values (yet)
		super(null, null, id, true);

		// Add menu items

		// Rename
		addItem(
			new MenuItem("menu.listCategory.rename", "", PulldownMenuItemBase.URLType.HREF, "startRenameOfSelectedNode(); return false", null, null, "svg:menu.rename", ID)
			{
				public synchronized String getID()
				{
					return RENAME;
				}
			});

		// Separator
		addItem(new PulldownMenuSeparator(ID));

		// Cut
		addItem(
			new MenuItem("menu.listCategory.cut", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCut(); return false;", null, null, "svg:menu.cut", ID)
			{
				public synchronized String getID()
				{
					return CUT;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					// Unlike the job folder menu, these overrides replace the base visibility
					// instead of ANDing with it.
					mVisible = mCutAllowed;
				}
			});

		// Copy
		addItem(
			new MenuItem("menu.listCategory.copy", "", PulldownMenuItemBase.URLType.HREF, "markSelectedNodeForCopy(); return false;", null, null, "svg:menu.copy", ID)
			{
				public synchronized String getID()
				{
					return COPY;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					mVisible = mCopyAllowed;
				}
			});

		// Paste list category
		addItem(
			new MenuItem("menu.listCategory.pasteListCategory", "", PulldownMenuItemBase.URLType.HREF, null, null, null, "svg:menu.paste", getID())
			{
				public synchronized String getID()
				{
					return PASTE_CATEGORY;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					// At most one of the two marked sequence numbers is non-null, so at most one
					// paste item shows.
					mVisible = mPasteAllowed && mMarkedCategoryNodeSeqNo != null;
					if (mVisible)
					{
						mOnClick = "pasteMarkedNodesHere(\"" + mMarkedCategoryNodeSeqNo + "\"); return false";
					}
				}
			});

		// Paste hosted list
		addItem(
			new MenuItem("menu.listCategory.pasteHostedList", "", PulldownMenuItemBase.URLType.HREF, null, null, null, "svg:menu.paste", getID())
			{
				public synchronized String getID()
				{
					return PASTE_LIST;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					mVisible = mPasteAllowed && mMarkedListNodeSeqNo != null;
					if (mVisible)
					{
						mOnClick = "pasteMarkedNodesHere(\"" + mMarkedListNodeSeqNo + "\"); return false";
					}
				}
			});

		// Clear marker
		addItem(
			new MenuItem(
				"menu.listCategory.clearMarker", "", PulldownMenuItemBase.URLType.HREF, "clearCutCopyPasteState(); return false", null, null, "svg:menu.clearCutCopyState", ID)
			{
				public synchronized String getID()
				{
					return CLEAR_MARKER;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext context) throws InternalServerException
				{
					super.prepareForDisplay(context);
					// Clear marker is offered exactly when something marked may be pasted here.
					mVisible = mPasteAllowed;
				}
			});

		// Separator
		addItem(new PulldownMenuSeparator(ID));

		// Delete
		addItem(
			new MenuItem("menu.listCategory.delete", "", PulldownMenuItemBase.URLType.HREF, "queryDeleteListFolder(); return false", null, null, "svg:menu.delete", ID)
			{
				public synchronized String getID()
				{
					return DELETE;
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
		try
		{
			// Retrieve some objects we will need from the session
			HttpSession session = pageContext.getSession();
			User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
			ExplorerTreeViewState explorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);

			TreeViewNodeContent nodeContent = explorerTreeViewState.getmSelectedNode().getmNodeContent();

			// Menu is visible only if current user is not LUI admin, and if selected node is for list category, and user is
			// DataAdmin
			mVisible = !user.isAdmin() && nodeContent instanceof HostedObjectCategoryNodeContent &&
				user.hasUserRight(UserRightType.ADMIN_DATASETS);

			if (mVisible)
			{
				// Cut, copy allowed if the selected node may be marked for them
				mCutAllowed = explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
				mCopyAllowed = explorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);

				// Paste (category and/or list) allowed if a category/list is marked
				mPasteAllowed = explorerTreeViewState.getmMarkedNode() != null &&
					explorerTreeViewState.isSelectedNodeAllowedAsPasteTarget(true);
				// Both are cleared on every visible render, so a marker pasted or cleared earlier
				// does not leave a stale paste item.
				mMarkedCategoryNodeSeqNo = mMarkedListNodeSeqNo = null;
				if (mPasteAllowed)
				{
					// At least one list category or list is marked for paste
					String markedNodeSeqNo = explorerTreeViewState.getmMarkedNode().mNodeSeqNo;
					// Any marked node that is not a LIST_CATEGORY is treated as a hosted list.
					if (explorerTreeViewState.getTypeOfNode(markedNodeSeqNo) == ExplorerTreeNodeType.LIST_CATEGORY)
					{
						// A list category has been marked
						mMarkedCategoryNodeSeqNo = markedNodeSeqNo;
					}
					else
					{
						// A hosted list has been marked
						mMarkedListNodeSeqNo = markedNodeSeqNo;
					}
				}
			}
		}
		catch (InvalidUsageException | TreeViewTree.NodeNotFoundException x)
		{
			// Catch exception and display no menu item
			mVisible = false;
		}

		// If we passed all the above tests and mVisible is still true, then we will prepare menu items for display
		if (mVisible)
		{
			// The menu flags must be set before this call, because the item overrides read them.
			super.prepareForDisplay(pageContext);
		}
	}
}
