/*
 * Works out which hosted-object edit actions the current user may take and whether the menu is
 * shown at all. prepareHostedObjectEditMenuForDisplay reads the user, list container, hosted list
 * and explorer tree state from the session. It then derives the rename, cut, copy and paste flags
 * from the selected and marked tree nodes, and sets mVisible only when every step succeeds.
 * Subclasses call it and then read the protected fields to show or hide their items.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public abstract class HostedObjectEditMenu extends PulldownMenu
{
	public static final String CLEAR_MARKER = "clearMarker";
	public static final String CUT = "cut";
	public static final String COPY = "copy";
	public static final String RENAME = "rename";

	protected boolean mOnExplorer;
	protected boolean mUserIsDataAdmin;
	protected ListContainer mListContainer;
	protected HostedListBase mHostedList;
	protected ExplorerTreeViewState mExplorerTreeViewState;
	protected ExplorerTreeNodeType mSelectedNodeType;
	protected TreeViewNodeContent mNodeContent;
	protected String mNodeSeqNo;
	protected boolean mPasteAllowed;
	protected String mMarkedNodeSeqNo;
	protected boolean mCutAllowed;
	protected boolean mCopyAllowed;
	protected boolean mRenameAllowed;

	protected HostedObjectEditMenu(String nameKey, String iconKey, String id, boolean showName)
	{
		super(nameKey, iconKey, id, showName);
	}

	protected synchronized void prepareHostedObjectEditMenuForDisplay(PageContext context)
	{
		// Starts hidden, so every early return below leaves the menu invisible and only a complete
		// pass reaches the final assignment.
		mVisible = false;

		HttpSession session = context.getSession();
		User user = (User) session.getAttribute(User.SESSION_KEY);
		if (user == null)
		{
			return;
		}
		mUserIsDataAdmin = user.hasUserRight(UserRightType.ADMIN_DATASETS);

		mListContainer = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
		if (mListContainer == null)
		{
			return;
		}

		try
		{
			mHostedList = (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
			mExplorerTreeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);
		}
		catch (InvalidUsageException x)
		{
			// Missing tree view state ends preparation with the menu hidden.
			return;
		}

		mOnExplorer = context.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null;
		try
		{
			// Off the explorer page the node type stays null. Every permission below also starts
			// with mOnExplorer, so all of them come out false there.
			mSelectedNodeType = !mOnExplorer ? null : mExplorerTreeViewState.getSelectedNodeType();
			mNodeContent = mExplorerTreeViewState.getmSelectedNode().getmNodeContent();
			mNodeSeqNo = mExplorerTreeViewState.getmSelectedNode().getmNodeSeqNo();
			// Segment folders and segments can always be renamed. Otherwise a listserv list can be
			// renamed only while it has no subscribers, e.g. a listserv list with 3 subscribers
			// yields false, and any other kind of hosted list can always be renamed.
			mRenameAllowed = mOnExplorer &&
				(mSelectedNodeType == ExplorerTreeNodeType.SEGMENT_FOLDER ||
					mSelectedNodeType == ExplorerTreeNodeType.SEGMENT ||
					!(mHostedList instanceof HostedListservList) || mHostedList.getTotalSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION) < 1);
			// Moving is never offered while the membership area mode is SINGLE.
			mCutAllowed = mOnExplorer && mListContainer.getMembershipAreaMode() != MembershipAreaMode.SINGLE &&
				mExplorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
			mCopyAllowed = mOnExplorer && mExplorerTreeViewState.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
			mPasteAllowed = mOnExplorer && mExplorerTreeViewState.getmMarkedNode() != null &&
				mExplorerTreeViewState.isSelectedNodeAllowedAsPasteTarget(true);
			// A pending move may only be pasted inside the same list container. The marked node
			// must hold warehouse content whose container sequence number matches the current
			// container's.
			if (mPasteAllowed && mExplorerTreeViewState.getmMarkedNode().mType == TreeViewState.MarkerType.MOVE)
			{
				TreeViewNodeContent nodeContent = mExplorerTreeViewState.getmTree().getNodeContent(
					mExplorerTreeViewState.getmMarkedNode().mNodeSeqNo);
				if (!(nodeContent instanceof HostedObjectWarehouseTreeNodeContentBase))
				{
					mPasteAllowed = false;
				}
				else
				{
					String listContainerSeqNo = ((HostedObjectWarehouseTreeNodeContentBase) nodeContent).getListContainerSeqNo();
					mPasteAllowed = Util.areObjectsEqual(mListContainer.getSeqNo(), listContainerSeqNo);
				}
			}
			// The marked sequence number is kept only when pasting is allowed, so subclasses can
			// test it for null.
			if (mPasteAllowed)
			{
				mMarkedNodeSeqNo = mExplorerTreeViewState.getmMarkedNode().mNodeSeqNo;
			}
			else
			{
				mMarkedNodeSeqNo = null;
			}
		}
		catch (TreeViewTree.NodeNotFoundException | InternalServerException x)
		{
			return;
		}

		mVisible = true;
	}
}
