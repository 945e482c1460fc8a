/*
 * Builds a pulldown menu of actions on the subscribers or members currently selected in an
 * explorer list view, in a dataset variant or a list variant chosen at construction. The menu's
 * prepareForDisplay decides from the session whether the menu applies at all. If it does, it
 * stores the list container and the selection state in fields. Each item's own prepareForDisplay
 * then reads those two fields, together with the user, variant and bundle captured by the
 * constructor, to set its visibility and target. Both fields stay null until a display pass has
 * reached their assignments.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class SelectedSubscribersMenu
	extends ManageSubscribersMenu
	{

	public static final String ID_FOR_DATASET = "LUISelectedMembersMenu";

	public static final String ID_FOR_LIST = "LUISelectedSubscribersMenu";

	public static final String EDIT = "edit";

	public static final String MANAGE_SUBSCRIPTIONS = "manage";

	/**
	 * Set from the session object on each display pass; the items test the current user's rights
	 * against it.
	 */
	private ListContainer mListContainer;

	/**
	 * Session-wide selection state; the number of selected subscribers decides which items appear.
	 */
	private SubscribersOrMembersListSelectionState mSelectionState;

	/**
	 * Either ID_FOR_DATASET or ID_FOR_LIST, fixed by the constructor; prepareForDisplay uses it to
	 * tell the two variants apart.
	 */
	private String mID;

	public SelectedSubscribersMenu(final User currentUser, String dialogID, final boolean forDataset, final LUIResources bundle)
		{
		super(null, dialogID, "svg:menu.selectedSubscribers");
		mID = forDataset ? ID_FOR_DATASET : ID_FOR_LIST;
		this.addItem(new MenuItem("menu.subscribers.edit", null, PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.editSubscriber", mID)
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
					// Single-subscriber edit is shown only when exactly one subscriber is selected
					// and the user may modify the container; the action then targets that
					// subscriber's sequence number.
					mVisible = mSelectionState.getCountOfSelectedSubscribers() == 1 && mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.MODIFY);
					if (mVisible)
						{
						mAction = "/hostedList/selectSubscriber.do?subsSeqNo=" + mSelectionState.getFirstSelectedSubscriberSeqNo();
						mActionURL = null;
						}
					}
			}
			);
		this.addItem(new MenuItem("menu.subscribers.modify", "/hosted/modifyColumnValues_prepareForModify.action?modifySelectedValues=true", PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.modifySubscribers", mID)
			{
				@Override
				public synchronized String getID()
					{
					return "modify";
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// Bulk modify is the counterpart of edit and needs two or more selected
					// subscribers, so at most one of the two items is visible at a time.
					mVisible = mSelectionState.getCountOfSelectedSubscribers() > 1 && mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.MODIFY);
					}
			}
			);
		this.addItem(new MenuItem("menu.subscribers.download", "", PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.download", mID)
			{
				@Override
				public synchronized String getID()
					{
					return "download";
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					mVisible = mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.BROWSE);
					if (mVisible)
						{
						// The download type tells the download servlet whether to export a
						// container-member selection or a list-subscriber selection; the file name
						// comes from the bundle.
						if (forDataset)
							{
							mAction = "/download/" + bundle.getString("menu.subscribers.downloadSubscribersFilename") + ".zip?type=" + DownloadServlet.DownloadType.LIST_CONTAINER_MEMBERS_SELECTION;
							}
						else
							{
							mAction = "/download/" + bundle.getString("menu.subscribers.downloadSubscribersFilename") + ".zip?type=" + DownloadServlet.DownloadType.LIST_SUBSCRIBERS_SELECTION;
							}
						mActionURL = null;
						}
					}
			}
			);

		this.addItem(new MenuItem("menu.subscribers.manageSubscriptions", "/hosted/listContainer/memberListSubscriptions_prepare.action", PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:menu.editSubscriptions", mID)
			{
				@Override
				public synchronized String getID()
					{
					return MANAGE_SUBSCRIPTIONS;
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					// Subscription management exists only in the dataset variant and needs
					// add/remove rights.
					mVisible = mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.ADD_REMOVE) && forDataset;
					}
			}
			);
		this.addSendOnDemandMenuItem(currentUser, forDataset, true, mID, bundle);
		this.addItem(new PulldownMenuSeparator(mID));
		this.addItem(new MenuItem("menu.subscribers.delete", "", PulldownMenuItemBase.URLType.HREF, null, null, null, "svg:menu.deleteSubscribers", mID)
			{
				@Override
				public synchronized String getID()
					{
					return "delete";
					}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
					throws InternalServerException
					{
					super.prepareForDisplay(pageContext);
					mVisible = mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.ADD_REMOVE);
					if (mVisible)
						{
						// The client-side delete function depends on variant and count: a dataset
						// with one selected member calls deleteMember(), while a list with three
						// selected subscribers calls deleteSelectedSubscribers().
						if (forDataset)
							{
							if (mSelectionState.getCountOfSelectedSubscribers() == 1)
								{
								mOnClick = "deleteMember(); return false;";
								}
							else
								{
								mOnClick = "deleteSelectedMembers(); return false;";
								}
							}
						else
							{
							if (mSelectionState.getCountOfSelectedSubscribers() == 1)
								{
								mOnClick = "deleteSubscriber(); return false;";
								}
							else
								{
								mOnClick = "deleteSelectedSubscribers(); return false;";
								}
							}
						}
					}
			}
			);
		} // constructor SelectedSubscribersMenu()

	@Override
	public synchronized String getID()
		{
		return mID;
		} // getID()

	@Override
	public synchronized void prepareForDisplay(PageContext pageContext)
		throws InternalServerException
		{
		// Starts hidden so that every early return below leaves the menu invisible.
		mVisible = false;
		HttpSession session = pageContext.getSession();
		// A hosted list in the session selects the list variant. Only when there is none is the
		// list container used, and then only the dataset variant goes on, so each variant returns
		// early when the session holds the other kind of object.
		HostedObjectBase hol = (HostedObjectBase)session.getAttribute(HostedListBase.SESSION_KEY);
		if (hol == null)
			{
			hol = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);
			if (hol == null || mID.equalsIgnoreCase(ID_FOR_LIST))
				{return;}
			}
		else if (mID.equals(ID_FOR_DATASET))
			{
			return;
			}
		mListContainer = hol.getListContainer();
		// Requires the explorer page marker, a created table with at least one confirmed
		// subscriber, and no access block caused by conversion.
		if (pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) == null || !hol.ismTableCreated() || hol.getConfirmedSubscriberCount() == 0 || hol.noAccessBecauseOfConversion())
			{return;}
		try
			{
			// The selected tree node picks the menu title; any node other than a dataset, list or
			// segment hides the menu.
			ExplorerTreeNodeType nodeType = ExplorerTreeUtil.getTreeViewFromSession(session).getSelectedNodeType();
			if (nodeType == ExplorerTreeNodeType.DATASET)
				{mTextKey = "menu.selectedContainerSubscribers";}
			else if (nodeType == ExplorerTreeNodeType.LIST)
				{mTextKey = "menu.selectedListSubscribers";}
			else if (nodeType == ExplorerTreeNodeType.SEGMENT)
				{mTextKey = "menu.selectedSegmentSubscribers";}
			else
				{return;}
			}
		catch (InvalidUsageException e)
			{
			//Not an explorer tree view page.
			return;
			}
		// Fetched only once the page qualifies; an empty selection leaves the menu hidden.
		mSelectionState = SubscribersOrMembersListSelectionState.get(pageContext.getSession());
		if (mSelectionState.getCountOfSelectedSubscribers() == 0)
			{return;}
		// Visibility and both fields are set before super.prepareForDisplay, because the item
		// overrides read these fields when they are prepared.
		mVisible = true;
		super.prepareForDisplay(pageContext);
		} // prepareForDisplay()

	} // class SelectedSubscribersMenu
