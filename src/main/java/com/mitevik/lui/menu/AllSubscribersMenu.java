/*
 * Builds the pulldown menu for acting on all subscribers of the dataset, list or segment selected
 * in the explorer. Its items let the user modify, download, manage subscriptions, send on demand,
 * create standard or A/B split mail jobs, and delete. The menu's prepareForDisplay finds the
 * hosted list or list container in the session and caches its list container and total subscriber
 * count in fields. It then hides the menu unless the explorer page, the table state, the counts
 * and the selected tree node allow it. Each item re-checks a right on the cached container or on
 * the user, and the delete item builds its URL and confirmation from the cached count. A static
 * helper prepares a mail job under a read lock, using filter view data stored in the session.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.DownloadServlet;

import java.text.NumberFormat;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.struts.action.ActionError;

public class AllSubscribersMenu
	extends ManageSubscribersMenu
{
	public static final String ID_FOR_DATASET = "LUIAllMembersMenu";
	public static final String ID_FOR_LIST = "LUIAllSubscribersMenu";

	public static final String MANAGE_SUBSCRIPTIONS = "manage";
	public static final String CREATE_MAIL_JOB = "createJob";
	public static final String CREATE_AB_SPLIT_JOB = "createABSplit";

	/**
	 * Either ID_FOR_DATASET or ID_FOR_LIST, fixed by the constructor's forDataset flag. It is
	 * returned by getID and passed to every item and separator this class adds.
	 */
	private String mID;
	/**
	 * Total subscribers of the hosted object found by the last prepareForDisplay. It is used raw
	 * in the delete URL and formatted in that item's confirmation.
	 */
	private long mTotalSubscriberCount;
	/**
	 * List container cached by prepareForDisplay. The modify, download, manage and delete items
	 * check rights against it, so they rely on the menu having been prepared first.
	 */
	private ListContainer mListContainer;

	public AllSubscribersMenu(final User currentUser, String textKey, final boolean forDataset, final LUIResources bundle)
	{
		super(null,textKey,"svg:menu.allSubscribers");
		mID = forDataset? ID_FOR_DATASET : ID_FOR_LIST;
		addItem
			(
			new MenuItem
				(
				"menu.subscribers.modify",
				"/hosted/modifyColumnValues_prepareForModify.action?modifySelectedValues=false",
				PulldownMenuItemBase.URLType.PAGE,
				null,null,null,"svg:menu.modifySubscribers",mID
				)
				{
					public synchronized String getID()
					{
						return "modify";
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						// The MODIFY right check replaces any visibility set by the base
						// preparation. The item therefore shows exactly when the user holds that
						// right on the cached container.
						mVisible =
							mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.MODIFY);
					}
				}
			);
		addItem
			(
			new MenuItem
				(
				"menu.subscribers.download","",
				PulldownMenuItemBase.URLType.PAGE,
				null,null,null,"svg:menu.download",mID
				)
				{
					public synchronized String getID()
					{
						return "download";
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						// Visibility needs the BROWSE right. The download path then differs only
						// in DownloadType: container members for a dataset menu, list subscribers
						// otherwise. Both use a bundle file name with .zip appended.
						mVisible =
							mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.BROWSE);
						if (mVisible)
						{
							if (forDataset)
							{
								mAction =
									"/download/"
									+ bundle.getString("menu.subscribers.downloadSubscribersFilename")
									+ ".zip?type="
									+ DownloadServlet.DownloadType.LIST_CONTAINER_MEMBERS;
							}
							else
							{
								mAction =
									"/download/"
									+ bundle.getString("menu.subscribers.downloadSubscribersFilename")
									+ ".zip?type="
									+ DownloadServlet.DownloadType.LIST_SUBSCRIBERS;
							}
							mActionURL = null;
						}
					}
				}
			);
		addItem
			(
			new MenuItem
				(
				"menu.subscribers.manageSubscriptions",
				"/hosted/listContainer/memberListSubscriptions_prepare.action",
				PulldownMenuItemBase.URLType.PAGE,
				null,null,null,"svg:menu.editSubscriptions",mID
				)
				{
					public synchronized String getID()
					{
						return MANAGE_SUBSCRIPTIONS;
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						// Needs both the ADD_REMOVE right and a dataset menu, so a list menu never
						// offers this item.
						mVisible =
							mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.ADD_REMOVE)
							&& forDataset;
					}
				}
			);
		addSendOnDemandMenuItem(currentUser,forDataset,false,mID,bundle);
		addItem(new PulldownMenuSeparator(mID));
		addItem
			(
			new MenuItem
				(
				"menu.subscribers.createMailJob",
				"createMailJobFromSubscriberDemographicsReport",
				PulldownMenuItemBase.URLType.FORWARD,
				"showBusy()",null,null,"svg:menu.newStandardJob",mID
				)
				{
					public synchronized String getID()
					{
						return CREATE_MAIL_JOB;
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						// Only the user's CREATE right decides visibility; the list container is
						// not consulted.
						mVisible = currentUser.hasUserRight(UserRightType.CREATE);
					}
					public synchronized void menuItemClicked(HttpSession session, String url)
						throws InvalidUsageException,InternalServerException,ActionException,
						ZXObjectStoreException,ZXRemoteException
					{
						// After the base click handling, the job is prepared from the view data
						// stored under the NONE type. Because customSearch is true, no custom
						// search condition is passed on.
						super.menuItemClicked(session,url);
						prepareForCreateMailJobAndHandleExceptions(session,true,SubscribersFilterCreateType.NONE);
					}
				}
			);
		addItem
			(
			new MenuItem
				(
				"menu.subscribers.createABSplitJob",
				"createABSplitJobFromSubscriberDemographicsReport",
				PulldownMenuItemBase.URLType.FORWARD,
				"showBusy()",null,null,"svg:menu.newABSplitJob",mID
				)
				{
					public synchronized String getID()
					{
						return CREATE_AB_SPLIT_JOB;
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						// Needs the CREATE right and the user's A/B split permission.
						mVisible = currentUser.hasUserRight(UserRightType.CREATE) && currentUser.isABSplitJobsAllowed();
					}
					public synchronized void menuItemClicked(HttpSession session, String url)
						throws InvalidUsageException,InternalServerException,ActionException,
						ZXObjectStoreException,ZXRemoteException
					{
						super.menuItemClicked(session,url);
						// Preparation is identical to the standard mail job item; only the forward
						// target and the visibility rule differ.
						prepareForCreateMailJobAndHandleExceptions(session,true,SubscribersFilterCreateType.NONE);
					}
				}
			);
		addItem(new PulldownMenuSeparator(mID));
		addItem
			(
			new MenuItem
				(
				"menu.subscribers.delete",
				"",
				PulldownMenuItemBase.URLType.PAGE,
				null,null,null,"svg:menu.deleteSubscribers",mID
				)
				{
					public synchronized String getID()
					{
						return "delete";
					}
					public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
					{
						super.prepareForDisplay(pageContext);
						// Deleting needs the ADD_REMOVE right on the cached container.
						mVisible =
							mListContainer.hasRight(currentUser, ListContainerCollaboration.Right.ADD_REMOVE);
						if (mVisible)
						{
							HttpSession session = pageContext.getSession();
							NumberFormat numberFormatter = LUIMain.getNumberFormatter(session);
							// A dataset menu deletes all members of the container. When the
							// container has lists, the confirmation uses the hasLists text, which
							// takes the assembled list names as a second argument.
							if (forDataset)
							{
								// Example: with 1500 subscribers the action is
								// /hostedList/deleteSubscribers.do?allFromContainer=true&count=1500.
								// The dialog instead shows the count through the session's number
								// formatter, so it may read 1,500 or 1.500.
								mAction =
									"/hostedList/deleteSubscribers.do?allFromContainer=true&count="
									+ mTotalSubscriberCount;
								mActionURL = null;
								if (mListContainer.getHostedListsCount() > 0)
								{
									// The formatted text is escaped for a single-quoted JavaScript
									// literal, and the handler returns showBusyIf applied to the
									// confirm result.
									mOnClick =
										"return showBusyIf(confirm('"
										+ Util.encodeStringForJavaScript
											(
											Util.format
												(
												LUIMain.getBundle(session),
												"menu.listContainer.query.deleteAllMembersHasLists",
												new Object[]
													{
													numberFormatter.format(mTotalSubscriberCount),
													DatasetEditMenu.assembleListNames(mListContainer,bundle)
													}
												)
											)
										+ "'))";
								}
								else
								{
									mOnClick =
										"return showBusyIf(confirm('"
										+ Util.encodeStringForJavaScript
											(
											Util.format
												(
												LUIMain.getBundle(session),
												"menu.listContainer.query.deleteAllMembersHasNoLists",
												new Object[]{numberFormatter.format(mTotalSubscriberCount)}
												)
											)
										+ "'))";
								}
							}
							else
							{
								// A list menu puts the same raw count into an allFromList URL and
								// uses a confirmation with only the formatted count.
								mAction =
									"/hostedList/deleteSubscribers.do?allFromList=true&count="
									+ mTotalSubscriberCount;
								mActionURL = null;
								mOnClick =
									"return showBusyIf(confirm('"
									+ Util.encodeStringForJavaScript
										(
										Util.format
											(
											LUIMain.getBundle(session),
											"menu.hostedList.query.deleteAllSubscribers",
											new Object[]{numberFormatter.format(mTotalSubscriberCount)}
											)
										)
									+ "'))";
							}
						}
					}
				}
			);
	}

	public synchronized String getID()
	{
		return mID;
	}

	public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
	{
		// Hidden by default, so every early return below leaves the menu invisible.
		mVisible = false;
		HttpSession session = pageContext.getSession();
		// A hosted list in the session takes precedence, and the list container is looked up only
		// when none is stored. With neither present, the menu stays hidden.
		HostedObjectBase hostedObject =
			(HostedObjectBase) session.getAttribute(HostedListBase.SESSION_KEY);
		if (hostedObject == null)
		{
			hostedObject =
				(ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
			if (hostedObject == null)
				return;
		}
		// Container and count are cached before the remaining checks, so they are updated even
		// when a later check hides the menu.
		mListContainer = hostedObject.getListContainer();
		mTotalSubscriberCount = hostedObject.getTotalSubscriberCount(DummyConnection.GET_INTERNAL_CONNECTION);
		SubscribersFilterViewData viewData =
			(SubscribersFilterViewData) session.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
		// Non-empty filter view data stored under the NONE type's key hides the menu. Null or
		// empty data lets the checks continue.
		if ((viewData != null) && !viewData.isEmpty())
			return;
		// The menu also needs the explorer page marker in the page context, a created table, at
		// least one confirmed subscriber and no block on access from a conversion.
		if
			(
			(pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) == null)
			|| !hostedObject.ismTableCreated()
			|| (hostedObject.getConfirmedSubscriberCount() == 0)
			|| hostedObject.noAccessBecauseOfConversion()
			)
		{
			return;
		}
		try
		{
			// The selected explorer node picks the label: dataset, list and segment each have
			// their own text key. Any other node type hides the menu, as does an
			// InvalidUsageException while reading the tree view.
			ExplorerTreeNodeType type =
				ExplorerTreeUtil.getTreeViewFromSession(session).getSelectedNodeType();
			if (type == ExplorerTreeNodeType.DATASET)
				mTextKey = "menu.allContainerSubscribers";
			else if (type == ExplorerTreeNodeType.LIST)
				mTextKey = "menu.allListSubscribers";
			else if (type == ExplorerTreeNodeType.SEGMENT)
				mTextKey = "menu.allSegmentSubscribers";
			else
				return;
		}
		catch (InvalidUsageException ex)
		{
			return;
		}
		// Reached only after every check passed; base preparation then runs with the chosen
		// mTextKey.
		mVisible = true;
		super.prepareForDisplay(pageContext);
	}

	/**
	 * Prepares a mail job on the hosted object of the leaf list held in the filter view data for
	 * filterCreateType, so that view data must be in the session. The selected segment condition
	 * and sequence number are always passed. With customSearch true the custom search condition is
	 * null; with false the list's own custom search condition is passed.
	 */
	public static void prepareForCreateMailJobAndHandleExceptions(
		HttpSession session, boolean customSearch, SubscribersFilterCreateType filterCreateType
		) throws InternalServerException,ActionException,InvalidUsageException
	{
		SubscribersFilterViewData viewData =
			(SubscribersFilterViewData) session.getAttribute(filterCreateType.getFilterViewDataSessionKey());
		SubscribersLeafThroughList mSubscriberList = viewData.getmLeafList();
		HostedObjectBase hostedObject = mSubscriberList.getmHostedObject();
		SubscribersFilterConditionGroup segmentCondition = mSubscriberList.getSelectedSegmentCondition();
		long sliceNo = mSubscriberList.getSelectedSegmentSeqNo();
		SubscribersFilterConditionGroup customSearchCondition =
			customSearch? null : mSubscriberList.getCustomSearchCondition();
		// The container's read lock is held for the whole preparation and released by
		// try-with-resources even when preparation throws.
		try (Sync.Lock lock = Sync.getReadLock(hostedObject.getListContainer()))
		{
			hostedObject.prepareForCreateMailJob(session,segmentCondition,sliceNo,customSearchCondition);
		}
		catch (SubscriberListSegment.SegmentNoLongerAvailableException ex)
		{
			// A segment that is no longer available becomes an ActionException keyed
			// hosted.msg.segmentDeleted, carrying the exception message HTML-encoded.
			throw new ActionException(
				new ActionError("hosted.msg.segmentDeleted",Util.encodeHTMLString(ex.getMessage())));
		}
	}
}
