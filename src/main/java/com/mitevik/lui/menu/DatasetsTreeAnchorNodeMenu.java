/*
 * Builds the menu for the datasets parent node of the explorer tree, offering to paste a marked
 * list or dataset there or to clear the cut/copy marker. prepareForDisplay first resets its state.
 * It then requires a user with ADMIN_DATASETS, the explorer page flag, a tree view in the session
 * and a DATASET_PARENT selection. If a node is marked and the selection is a valid paste target,
 * the marked node's sequence number goes into one of two fields, which the items read to set their
 * visibility and click script.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class DatasetsTreeAnchorNodeMenu extends PulldownMenu
{
	////////////////
	// Constants. //
	////////////////

	public static final String	ID				= "LUIDatasetsTreeAnchorNodeMenu";

	public static final String	PASTE_LIST		= "pasteList";

	public static final String	PASTE_LIST_GROUP= "pasteListGroup";

	public static final String	CLEAR_MARKER	= "clearMarker";

	
	
	//////////////////////
	// Private fields. //
	/////////////////////

	private String	mMarkedDatasetNodeSeqNo; // $codepro.audit.disable

	/**
	 * After prepareForDisplay at most one of the two fields is non-null, since the marked node is
	 * classed as either a dataset or a list.
	 */
	private String	mMarkedListNodeSeqNo; // $codepro.audit.disable

	
	
	///////////////////////
	// Public interface. //
	///////////////////////
	
	public	DatasetsTreeAnchorNodeMenu(
		final String menuID) 
	{
		super(null, null, menuID, true);
		
		// Menu Item: Paste_List
		this.addItem(
			new MenuItem(
				"menu.datasetsTree.pasteList", 
				"", 
				PulldownMenuItemBase.URLType.HREF,
				null, 
				null, 
				null, 
				"svg:menu.paste",
				ID) 
			{
				public synchronized String	getID(
					)
				{
					return (PASTE_LIST);
				}

				public synchronized void	prepareForDisplay(
					final PageContext pc) 
					throws InternalServerException 
				{
					super.prepareForDisplay(pc);

					// Shown only when the marked node is a list, whose sequence number is placed
					// in the paste script call.
					mVisible = mMarkedListNodeSeqNo != null;
					if (mVisible) 
					{
						mOnClick =
							"pasteMarkedNodesHere(\""
								+ mMarkedListNodeSeqNo + "\"); return false";
					}
				}
			});

		// Menu Item: Paste_List_Group
		this.addItem(
			new MenuItem(
				"menu.datasetsTree.pasteListGroup", 
				"", 
				PulldownMenuItemBase.URLType.HREF, 
				null, 
				null, 
				null, 
				"svg:menu.paste",
				ID) 
			{
				public synchronized String	getID(
					) 
				{
					return (PASTE_LIST_GROUP);
				}

				public synchronized void	prepareForDisplay(
					final PageContext pc) 
					throws InternalServerException 
				{
					super.prepareForDisplay(pc);

					// The list-group paste uses the marked dataset's sequence number.
					mVisible = mMarkedDatasetNodeSeqNo != null;
					if (mVisible) 
					{
						mOnClick =
							"pasteMarkedNodesHere(\""
								+ mMarkedDatasetNodeSeqNo + "\"); return false";
					}
				}
			});

		// Menu Item: Clear_Marker
		this.addItem(
			new MenuItem(
				"menu.datasetsTree.clearMarker", 
				"", 
				PulldownMenuItemBase.URLType.HREF, 
				"clearCutCopyPasteState(); return false", 
				null, 
				null, 
				"svg:menu.clearCutCopyState",
				ID)
			{
				public synchronized String	getID(
					)
				{
					return (CLEAR_MARKER);
				}

				public synchronized void	prepareForDisplay(
					final PageContext pc) 
					throws InternalServerException 
				{
					super.prepareForDisplay(pc);

					// Clearing needs either field set, which is also the menu's own visibility
					// rule, so it shows whenever the menu does.
					mVisible =
						mMarkedListNodeSeqNo != null 
						||
						mMarkedDatasetNodeSeqNo != null;
				}
			});
	}
	
	@Override
	public String	getID(
		) 
	{
		return (ID);
	}

	@Override
	public synchronized void	prepareForDisplay(
		final PageContext pc) 
		throws InternalServerException 
	{
		// Visibility and both fields are reset first, so each early return below leaves the menu
		// hidden with no stale marked node.
		mVisible = false;
		mMarkedDatasetNodeSeqNo = null;
		mMarkedListNodeSeqNo = null;

		final HttpSession session =
			pc
				.getSession();
		
		final User user = (User) session.getAttribute(User.SESSION_KEY);
		// A missing session user, or one without the ADMIN_DATASETS right, hides the menu.
		if (user == null || !user.hasUserRight(UserRightType.ADMIN_DATASETS)) 
		{
			return;
		}
		
		// The menu appears only when the page context carries the GoToMenu explorer-page
		// attribute.
		if (pc.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) == null) 
		{
			return;
		}

		// Get the tree and check whether the selected node allows for paste.
		final ExplorerTreeViewState treeState;
		try
		{
			treeState =
				ExplorerTreeUtil
					.getTreeViewFromSession(session);
		}
		catch (InvalidUsageException ex)
		{
			return;
		}

		if (treeState.getSelectedNodeType() != ExplorerTreeNodeType.DATASET_PARENT) 
		{
			return;
		}

		// Get the marked node from the tree and check whether it is a dataset or a list.
		try
		{
			final TreeViewState.ZMarkedNode mn =
				treeState
					.getmMarkedNode();
			// A marked node alone is not enough; the tree state must also accept the selected node
			// as a paste target.
			if (mn != null
					&& treeState
						.isSelectedNodeAllowedAsPasteTarget(true)) 
			{
				final ExplorerTreeNodeType eType =
					treeState
						.getTypeOfNode(mn.mNodeSeqNo);
				if (eType == ExplorerTreeNodeType.DATASET)
				{
					mMarkedDatasetNodeSeqNo = mn.mNodeSeqNo;
				}
				else
				if (eType == ExplorerTreeNodeType.LIST) 
				{
					mMarkedListNodeSeqNo = mn.mNodeSeqNo;
				}
			}
		}
		catch (TreeViewTree.NodeNotFoundException ex)
		{
			return;
		}
		mVisible =
			mMarkedDatasetNodeSeqNo != null
			||
			mMarkedListNodeSeqNo != null;

		if (mVisible)
		{
			// The items are prepared only when the menu is visible.
			super.prepareForDisplay(pc);
		}
	}
	
}
