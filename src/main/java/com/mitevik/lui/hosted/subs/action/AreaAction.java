/*
 * Struts action behind a subscriber's member area for a list container: doPerform reads the
 * "action" request parameter and dispatches to one handler per value. Most handlers hold a Sync
 * lock on the container (and on a list, taken after the container's) for their whole run. They
 * check that the container still exists and that the caller may act, then redirect, store a form
 * or a yes/no MessageDetails in the HTTP session for a later page, or subscribe directly. When
 * DisplayPageAction reports a customization status, several handlers update that status and
 * redirect back to the preview instead of changing real subscriptions.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.QueuableDoubleOptinConfirmationMailDelivery;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.SubscriberProfileForm;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.it019.FolderNodeContent;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Each handler returns a forward or throws; a non-null forward from a verification helper is
 * passed back unchanged and ends the handler at once.
 */
public class AreaAction extends SubscriberBaseAction
{
	/**
	 * The key text comes from Class.toString(), e.g. "class
	 * com.mitevik.lui.hosted.subs.action.AreaAction#SelectedNodeSeqNo", which keeps these keys
	 * distinct from other session attributes.
	 */
	public static final String SELECTED_NODE_SEQ_NO_SESSION_KEY = AreaAction.class + "#SelectedNodeSeqNo";
	/**
	 * Built from the class name like the selected-node key, so it cannot collide with other
	 * session attributes.
	 */
	public static final String FRESH_MEMBER_SESSION_KEY = AreaAction.class + "#FreshMember";
	public static final String FRESH_SUBSCRIBER_SESSION_KEY = AreaAction.class + "#FreshSubscriber";

	/**
	 * Request parameter whose value chooses the handler in doPerform; a missing or unknown value
	 * is rejected as invalid usage.
	 */
	public static final String ACTION_PARAM = "action";
	public static final String LIST_SCOPE_PARAM = "list";
	/**
	 * Carries a tree node sequence number, used both to pick a category and to limit
	 * unsubscribe-all to a folder.
	 */
	public static final String CATEGORY_PARAM = "cat";
	
	/**
	 * The ACTION_* values are matched exactly, case-sensitive, by the switch in doPerform.
	 */
	public static final String ACTION_SUBSCRIBE_LIST = "subs";
	public static final String ACTION_UNSUBSCRIBE_LIST = "unsubs";
	public static final String ACTION_EDIT_LIST_PROFILE = "editList";
	
	public static final String ACTION_SEND_CONFIRM_EMAIL = "confirmEmail";
	public static final String ACTION_CHANGE_PASSWORD = "password";
	public static final String ACTION_UNSUBSCRIBE_ALL = "unsubsAll";
	public static final String ACTION_EDIT_GENERAL_PROFILE = "editGeneral";
	public static final String ACTION_SELECT_CATEGORY = "selcat";
	public static final String ACTION_UNREGISTER = "unreg";
	public static final String ACTION_LOGOUT = "logout";
	public static final String ACTION_SELECT_TAB = "seltab";
	
	public static final String TAB_PARAM = "tab";
	
	/**
	 * Tab indexes are strings because they are compared directly with the raw "tab" parameter and
	 * appended to URLs as text.
	 */
	public static final String LISTS_TAB_INDEX = "0";
	public static final String PROPERTIES_TAB_INDEX = "1";
	


	// ***************** ACTIONS ****************************

	@Override
	public ActionForward doPerform(
		ActionMapping mapping,
		ContainerAwareForm form, 
		HttpServletRequest request, 
		HttpServletResponse response)
		throws SubscriberActionException, InvalidUsageException, InternalServerException
	{

		// The container is resolved before the action is read, so every handler receives the same
		// instance to lock and check.
		ListContainer container = getContainerFromRequest(request);
				
		String action = request.getParameter(ACTION_PARAM);
		if (action == null)
		{
			throw new InvalidUsageException();
		}
		// Only the subscribe handler gets the response, so its login callback can change the
		// subscriber address for the container.
		switch(action)
		{
			case ACTION_SELECT_TAB:
				return handleSelectTab(mapping, request, container);
			case ACTION_CHANGE_PASSWORD:
				return handleChangePassword(mapping, request, container);
			case ACTION_SELECT_CATEGORY:
				return handleSelectCategory(mapping, request, container);
			case ACTION_EDIT_GENERAL_PROFILE:
				return handleEditGeneralProfile(mapping, request, container);
			case ACTION_UNSUBSCRIBE_ALL:
				return handleUnsubscribeAll(mapping, request, container);
			case ACTION_LOGOUT:
				return handleShowConfirmationForLogout(mapping, request, container);
			case ACTION_UNREGISTER:
				return handleShowConfirmationUnregisterFromContainer(mapping, request, container);
			case ACTION_SEND_CONFIRM_EMAIL:
				return handleSendConfirmEMail(mapping, request, container);
			case ACTION_SUBSCRIBE_LIST:
				return handleSubscribeToList(mapping, request, response, container);
			case ACTION_EDIT_LIST_PROFILE:
				return handleEditListProfile(mapping, request, container);
			case ACTION_UNSUBSCRIBE_LIST:
				return handleShowConfirmationForUnsubscribeFromList(mapping, request, container);
			default:
				throw new InvalidUsageException();
		}
	}


	/**
	 * Only "0" or "1" is accepted for the tab; any other value, including a missing one, throws
	 * InvalidUsageException.
	 */
	private ActionForward handleSelectTab(
		ActionMapping mapping,
		HttpServletRequest request,
		ListContainer container)
		throws InternalServerException, SubscriberActionException, InvalidUsageException
	{
		try (Sync.Lock lock = Sync.getReadLock(container))
		{
			verifyContainerStillExists(container);
			HttpSession session = request.getSession();

			MemberAreaCustomizationStatus customizationStatus = (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(request);

			// Membership is checked only outside a customization preview; in preview mode any
			// visitor may switch tabs.
			if (customizationStatus == null)
			{
				ActionForward forward = verifyContainerMembership(
					LoginAction.getSubscriberSeqNoForContainer(session, container),
					LoginAction.getSubscriberAddressForContainer(request, container),
					container, request, mapping);
				if (forward != null)
				{
					return forward;
				}
			}

			String tabIndex = request.getParameter(TAB_PARAM);
			if (LISTS_TAB_INDEX.equals(tabIndex) || PROPERTIES_TAB_INDEX.equals(tabIndex))
			{
				// Example: tab=1 gives the area path, then the container parameters, then
				// "&tab=1", with the redirect flag copied from the "area" forward.
				ActionForward areaForward = mapping.findForward("area");
				StringBuilder redirectURL = new StringBuilder(areaForward.getPath());
				addContainerToURL(redirectURL, container, request);
				
				// In preview mode the EDIT customization version and the preview parameters are
				// added so the redirect stays inside the preview.
				if (customizationStatus != null)
				{
					LayoutCustomization.appendPageBodyCustomizationVersion(CustomizationVersion.EDIT, redirectURL);
					DisplayPageAction.addCustomizationPreviewParametersToPath(request, redirectURL);
				}
				
				return new ActionForward(addTabIndexToURL(redirectURL.toString(), tabIndex), areaForward.getRedirect());
			}
			else
			{
				throw new InvalidUsageException();
			}
		}
	}

	
	/**
	 * On success this handler does not return a forward either: both outcomes are thrown as
	 * SubscriberActionException carrying a message page whose link goes back to the area.
	 */
	private ActionForward handleSendConfirmEMail(
		ActionMapping mapping,
		HttpServletRequest request, 
		ListContainer container)
		throws InternalServerException, SubscriberActionException
	{
		// Run mode is settled before entering the gatekeeper and taking the container write lock.
		User.determineRunModeIfNecessary(container.getmOwner());

		// Resources are released in reverse order: the lock first, then the gatekeeper.
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
				Sync.Lock lock = Sync.getWriteLock(container))
		{
			verifyContainerStillExists(container);
			ActionForward forward = verifyContainerMembership(
				LoginAction.getSubscriberSeqNoForContainer(request.getSession(), container),
				LoginAction.getSubscriberAddressForContainer(request, container),
				container, request, mapping);
			if (forward != null)
			{
				return forward;
			}

			try (Connection mainConnection = LUIMain.getMainDBConnection())
			{
				// Got to here means we are a member - was logged in
				String subscriberEmailAddress = LoginAction.getSubscriberAddressForContainer(request, container);
				// The container sequence number is stored as a string; Integer.parseInt throws
				// NumberFormatException if it is not numeric.
				int containerSeqNo = Integer.parseInt(container.getmSeqNo());
				// The pending double-opt-in entry for this address in this container is looked up
				// and handed to the mail worker, which, by its name, pools the mail for a retry if
				// sending fails.
				QueuableDoubleOptinConfirmationMailDelivery queuable =
					PendingDoubleOptinConfirmationsTableTask.getInstance().getEntryForEmail(containerSeqNo,
						subscriberEmailAddress, mainConnection);
				
				try
				{
					NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(queuable, mainConnection);
				}
				catch(ListRecipients.InvalidZeroRecipientsException izre)
				{
					// A recipient set with no addresses turns into an error message page with the
					// HTML-encoded address, not into a server error.
					throw new SubscriberActionException(
						new MessageDetails(
							MessageDetails.ERROR_SENDING_CONFIRM_EMAIL,
							new String[] { Util.encodeHTMLString(subscriberEmailAddress) },
							addContainerToURL(mapping.findForward("area").getPath(), container, request).toString()));
				}

				// Success is reported through the message page as well
				throw new SubscriberActionException(
					new MessageDetails(
						MessageDetails.SUCCESSFULLY_SENT_CONFIRM_EMAIL,
						new String[] { Util.encodeHTMLString(subscriberEmailAddress) },
						addContainerToURL(mapping.findForward("area").getPath(), container, request).toString()));
			}
			catch (SQLException se)
			{
				// SQL failures from getting the connection or from the pending-entry lookup become
				// an InternalServerException.
				throw new InternalServerException("Problem sending confirmation e-mail", se);
			}
		}
	}
	

	/**
	 * Only checks membership under the write lock and then forwards to the "password" page with
	 * the container parameters; no data changes here.
	 */
	private ActionForward handleChangePassword(
		ActionMapping mapping,
		HttpServletRequest request, 
		ListContainer container)
		throws InternalServerException, SubscriberActionException
	{
		try (Sync.Lock lock = Sync.getWriteLock(container))
		{
			verifyContainerStillExists(container);
			ActionForward forward = verifyContainerMembership(
				LoginAction.getSubscriberSeqNoForContainer(request.getSession(), container),
				LoginAction.getSubscriberAddressForContainer(request, container),
				container, request, mapping);
			if (forward != null)
			{
				return forward;
			}
			
			return addContainerToForward(mapping.findForward("password"), container, request);
		}
	}


	/**
	 * Builds the yes/no page for leaving the container; the "yes" target is /action/unregister.do
	 * and "no" goes back to the properties tab.
	 */
	private ActionForward handleShowConfirmationUnregisterFromContainer(
		ActionMapping mapping,
		HttpServletRequest request, 
		ListContainer container)
		throws InternalServerException, SubscriberActionException
	{
		try (Sync.Lock lock = Sync.getReadLock(container))
		{
			verifyContainerStillExists(container);
			HttpSession session = request.getSession();
			
			String subscriberAddress = LoginAction.getSubscriberAddressForContainer(request, container);
			// A session without a subscriber address for this container is sent to login before
			// the membership check runs.
			if (subscriberAddress == null)
			{
				return addContainerToForward(mapping.findForward("login"), container, request);
			}
			
			ActionForward forward = verifyContainerMembership(
				LoginAction.getSubscriberSeqNoForContainer(session, container),
				subscriberAddress,
				container, request, mapping);
			if (forward != null)
			{
				return forward;
			}
			
			String containerDisplayName = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
			SubscriberMessagePageType pageType;
			String[] messageReplacements;
			// In MULTIPLE mode the message names only the address. In single-list mode it names
			// the container first and then the address, so the order of replacements differs per
			// page type.
			if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE)
			{
				// Unregister from container
				messageReplacements = new String[] { Util.encodeHTMLString(subscriberAddress) };
				
				// Open and unrestricted gives the plain page; closed, or restricted to subscribed
				// users, picks the restricted variant.
				if (container.ismOpenForSubscribers() && !container.ismRestrictedToSubscribedUsers())
				{
					pageType = SubscriberMessagePageType.REALLY_UNREGISTER;
				}
				else
				{
					// Closed or restricted container
					pageType = SubscriberMessagePageType.REALLY_UNSUBSCRIBE_FROM_RESTRICTED_CONTAINER;
				}
			}
			else
			{
				// Unsubscribe from single list
				messageReplacements = new String[] {
					containerDisplayName,
					Util.encodeHTMLString(subscriberAddress)
				};

				if (container.ismOpenForSubscribers() && !container.ismRestrictedToSubscribedUsers())
				{
					// Regular list
					pageType = SubscriberMessagePageType.REALLY_UNSUBSCRIBE;
				}
				else
				{
					// Restricted lists
					pageType = SubscriberMessagePageType.REALLY_UNSUBSCRIBE_FROM_RESTRICTED_LIST;
				}
			}

			// The container's encoded display name also goes in as listDisplayName;
			// isActionForPath false and no list mean the message page is reached through
			// addContainerToForward.
			return showConfirmation(mapping, request, container, "/action/unregister.do", pageType, containerDisplayName, messageReplacements, false, PROPERTIES_TAB_INDEX, null);
		}
	}
	
	
	private ActionForward handleShowConfirmationForLogout(
		ActionMapping mapping,
		HttpServletRequest request, 
		ListContainer container)
		throws InternalServerException, SubscriberActionException
	{
		try (Sync.Lock lock = Sync.getReadLock(container))
		{
			verifyContainerStillExists(container);
			ActionForward forward = verifyContainerMembership(
				LoginAction.getSubscriberSeqNoForContainer(request.getSession(), container),
				LoginAction.getSubscriberAddressForContainer(request, container),
				container, request, mapping);
			if (forward != null)
			{
				return forward;
			}
			
			// The logout confirmation's "no" link returns to the tab the user came from, falling
			// back to the lists tab when none is given.
			String tabIndex = request.getParameter(TAB_PARAM);
			if (tabIndex == null)
			{
				tabIndex = LISTS_TAB_INDEX;
			}
			
			return showConfirmation(mapping, request, container, "/action/logout.do", SubscriberMessagePageType.REALLY_LOGOUT,
				null, new String[] {
					Util.encodeHTMLString(container.getListOrGroupNameForDisplay())
				},
				false, tabIndex, null);
		}
	}

	
	/**
	 * Takes the container read lock, then the list read lock; unlike most handlers it does not
	 * call verifyContainerStillExists first.
	 */
	private ActionForward handleShowConfirmationForUnsubscribeFromList(
		ActionMapping mapping,
		HttpServletRequest request, 
		ListContainer container)
		throws InvalidUsageException, InternalServerException, SubscriberActionException
	{
		try (Sync.Lock lock = Sync.getReadLock(container))
		{
			HostedListBase list = getCustomizableList(request, container);
			try (Sync.Lock listLock = Sync.getReadLock(list))
			{
				MemberAreaCustomizationStatus customizationStatus =
					(MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(request);

				// In preview mode the unsubscription is only recorded in the customization status
				// and the user is redirected back to the preview; no confirmation page is shown.
				if (customizationStatus != null)
				{
					customizationStatus.unsubscribeFromList(list);
					StringBuilder redirectTarget = addContainerToURL(mapping.findForward("area").getPath(), container, request);
					DisplayPageAction.addCustomizationPreviewParametersToPath(request, redirectTarget);
					return new ActionForward(redirectTarget.toString());
				}

				SubscriberMessagePageType pageType;
				// The test is the reverse of the unregister handler's: closed, or restricted,
				// picks the restricted page, otherwise the plain one.
				if (!list.ismOpenForSubscribers() || list.ismRestrictedToSubscribedUsers())
				{
					pageType = SubscriberMessagePageType.REALLY_UNSUBSCRIBE_FROM_RESTRICTED_LIST;
				}
				else
				{
					pageType = SubscriberMessagePageType.REALLY_UNSUBSCRIBE;
				}
				
				String subscriberAddress = LoginAction.getSubscriberAddressForContainer(request, container);
				if (subscriberAddress == null)
				{
					return addContainerToForward(mapping.findForward("login"), container, request);
				}
				
				// The "yes" URL carries action=unsubs and the URL-encoded list id, and the list is
				// passed so the message forward gets the list parameters in its URL.
				return showConfirmation(
					mapping, request, container,
					"/action/unsubscribe.do?action=unsubs&mListId=" + list.getCustomizationId().getURLEncodedListId(),
					pageType, null, new String[]{
						Util.encodeHTMLString(list.getDisplayName()),
						Util.encodeHTMLString(subscriberAddress)
					},
					false, LISTS_TAB_INDEX, list);
			}
		}
	}


	/**
	 * Resolves the target list by membership mode: in MULTIPLE mode from the "list" request
	 * parameter, otherwise the container's single list. It never returns null.
	 */
	private HostedListBase getCustomizableList(HttpServletRequest request, ListContainer container)
		throws InvalidUsageException, InternalServerException, SubscriberActionException
	{
		HostedListBase list;
		try
		{
			if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE)
			{
				// A malformed list id raises InvalidFullListIdException, which is turned into
				// InvalidUsageException below.
				list = container.getList(new CustomizationId(request.getParameter(LIST_SCOPE_PARAM)));
			}
			else
			{
				try
				{
					list = container.getListForSingleListMode();
				}
				catch (ListContainer.RequiredListForSingleListModeNotFoundException exc)
				{
					// A single-list container whose required list is missing is answered with the
					// page-not-found message.
					throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
				}
			}
		}
		catch (CustomizationId.InvalidFullListIdException exc)
		{
			throw new InvalidUsageException();
		}
		// A well-formed id that matches no list gives LIST_NOT_FOUND with a back link taken from
		// ListContainerBaseAction.
		if (list == null)
		{
			throw new SubscriberActionException(
				MessageDetails.LIST_NOT_FOUND,
				ListContainerBaseAction.getBackURL(request, container));
		}
		
		return list;
	}
	
	/**
	 * Enters the gatekeeper first, then the container write lock; this handler only prepares a
	 * confirmation and does not itself unsubscribe anyone.
	 */
	private ActionForward handleUnsubscribeAll(
		ActionMapping mapping,
		HttpServletRequest request, 
		ListContainer container)
		throws SubscriberActionException
	{
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
		{
			try (Sync.Lock lock = Sync.getWriteLock(container))
			{
				verifyContainerStillExists(container);
				
				try
				{
					String folderSeqNo = request.getParameter(CATEGORY_PARAM);
					TreeViewTree tree = container.getmTree();
					
					MemberAreaCustomizationStatus customizationStatus =
						(MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(request);

					// The confirmation's "yes" target; the category, if given, is kept so the
					// later step can limit the unsubscribe to that folder.
					String path = "/action/unsubscribe.do?action=unsubsAll";
					if (folderSeqNo != null)
					{
						path += "&cat=" + folderSeqNo;
					}
					
					// In preview mode the user is sent straight to the unsubscribe path with the
					// container added and no confirmation page.
					if (customizationStatus != null)
					{
						return addContainerToPath(path, true, container, request);
					}

					String categoryName;
					SubscriberMessagePageType pageType;
					// No category, or the tree root, means the whole area. Both branches use the
					// container name, and the page type only differs by whether the tree has any
					// folders.
					if (folderSeqNo == null || tree.getmRootSeqNo().equals(folderSeqNo))
					{
						if (hasCategories(tree))
						{
							pageType = SubscriberMessagePageType.REALLY_UNSUBSCRIBE_ALL_IN_CATEGORY;
							// Use list name as category name
							categoryName = container.getmName();
						}
						else
						{
							pageType = SubscriberMessagePageType.REALLY_UNSUBSCRIBE_ALL_IN_AREA;
							categoryName = container.getmName();
						}
					}
					else
					{
						pageType = SubscriberMessagePageType.REALLY_UNSUBSCRIBE_ALL_IN_CATEGORY;
						// A node that exists but is not a hosted-object category sends the user
						// back to the area without a confirmation.
						TreeViewNodeContent nodeContent = tree.getNodeContent(folderSeqNo);
						if (nodeContent instanceof HostedObjectCategoryNodeContent)
						{
							categoryName = ((HostedObjectCategoryNodeContent)nodeContent).getmFolderName();
						}
						else
						{
							return addContainerToForward(mapping.findForward("area"), container, request);
						}
					}
					
					return showConfirmation(
						mapping, request, container,
						path,
						pageType, null, new String[]{Util.encodeHTMLString(categoryName)}, false, LISTS_TAB_INDEX, null);
				}
				catch (TreeViewTree.NodeNotFoundException e)
				{
					// A node id not found in the tree, from getNodeContent or from hasCategories,
					// sends the user back to the area instead of failing.
					return addContainerToForward(mapping.findForward("area"), container, request);
				}
			}
		}
	}



	/**
	 * Walks the tree's node ids until the first FolderNodeContent is found. An empty tree gives
	 * false, and nodes after the first folder are not visited.
	 */
	private static boolean hasCategories(TreeViewTree tree)
		throws TreeViewTree.NodeNotFoundException
	{
		boolean hasCategories = false;
		Iterator i = tree.getNodeSeqNos();
		while (!hasCategories && i.hasNext())
		{
			TreeViewNodeContent content = tree.getNodeContent((String)i.next());
			if (content instanceof FolderNodeContent)
			{
				hasCategories = true;
			}
		}
		return hasCategories;
	}


	/**
	 * Takes the gatekeeper, the container read lock and the container's database write lock in
	 * that order, then the list read lock, and holds them all until the subscription step returns.
	 */
	private ActionForward handleSubscribeToList(
		ActionMapping mapping,
		HttpServletRequest request, 
		HttpServletResponse response,
		ListContainer container)
		throws InternalServerException, SubscriberActionException, InvalidUsageException
	{
		User.determineRunModeIfNecessary(container.getmOwner());
		
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter(); Sync.Lock lock = Sync.getReadLock(container); Sync.Lock databaseWriteLock = container.getDatabaseWriteLock())
		{
			verifyContainerStillExists(container);
			HostedListBase list = getCustomizableList(request, container);

			try (Sync.Lock listLock = Sync.getReadLock(list))
			{
				checkListStillExists(list, request);

				MemberAreaCustomizationStatus customizationStatus =
					(MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(request);
				// In preview mode the subscription is only recorded in the customization status
				// and the user is redirected back to the preview; membership is not checked on
				// that path.
				if (customizationStatus != null)
				{
					customizationStatus.subscribeToList(list);
					StringBuilder redirectTarget = addContainerToURL(mapping.findForward("area").getPath(), container, request);
					DisplayPageAction.addCustomizationPreviewParametersToPath(request, redirectTarget);
					return new ActionForward(redirectTarget.toString());
				}

				long subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(request.getSession(), container);
				String subscriberAddress = LoginAction.getSubscriberAddressForContainer(request, container);

				ActionForward forward = verifyContainerMembership(
					subscriberSeqNo, subscriberAddress, container, request, mapping);
				if (forward != null)
				{
					return forward;
				}
			
				// Membership is verified before the real subscription; the seq no and address are
				// read once and reused for both the check and the subscribe step.
				return handleSubscribeToHostedList(list, subscriberAddress, subscriberSeqNo, mapping, request, container, response);
			}
		}
	}


	/**
	 * Either forwards to the profile form for the list, or subscribes the member directly when the
	 * list has no user columns and is not a LISTSERV list.
	 */
	private ActionForward handleSubscribeToHostedList(
		HostedListBase list, String subscriberAddress, long subscriberSeqNo,
		ActionMapping mapping, HttpServletRequest request, ListContainer container, HttpServletResponse response)
		throws InternalServerException, SubscriberActionException
	{
		// Rejects the subscription early with the forward returned by
		// checkListAllowsSubscriberAction when the list does not permit it.
		ActionForward checkListSubscriptionForward = checkListAllowsSubscriberAction(container, list, request, SubscriberActionType.INT_SUBSCRIBE_TO_LIST);
		if (checkListSubscriptionForward != null)
		{
			return checkListSubscriptionForward;
		}

		ExposedUserValues exposedUserValues;
		if (list instanceof HostedListservList)
		{
			// LISTSERV lists start from the list header's default options; other hosted lists use
			// default HRL values.
			exposedUserValues = new ExposedHLLUserValuesForSubscriber(((HostedListservList)list).getmListservListHeader().getmDefaultOptions());
		} else
		{
			exposedUserValues = new ExposedHRLUserValues();
		}

		// See if user should enter list values
		//
		//  1)	Skip user values page if list has no user values - the first user value is populated
		//			with the e-mail address of the member
		//	2)	ListservList values always should be asked from the subscriber because of the options
		//
		if (list.getUserColumnCount() > 0 || list instanceof HostedListservList)
		{
			// Redirect to subscribe to list page
			prepareSessionForEditHostedListProfilePage(request.getSession(), container, list, subscriberAddress, subscriberSeqNo);
			// The profile form is stored in the session first, so the "list" page, reached by
			// redirect, can show it with the list in the URL.
			return new ActionForward(addListToURL(mapping.findForward("list").getPath(), list, request), true);
		}
		else
		{
			// This branch runs only when the list has zero user columns, so the array holds just
			// the container's member columns, with the address placed in slot 0.
			Object[] userColumnValues = new Object[list.getUserColumnCount()+container.getUserColumnCount()];
			userColumnValues[0] = subscriberAddress;
				
			try (Connection connection = LUIMain.getMainDBConnection())
			{
				ListContainer.ZMemberInfo memberColumnValues = container.getMemberInfo(subscriberAddress, connection);
				// The callback passed in updates the session's subscriber address for the
				// container if the address used for the subscription changes.
				SubscriberResultPage page = addSubscriberToList(
					memberColumnValues, list, userColumnValues, exposedUserValues, null, mapping, request, false,
					(user, emailAddress) -> LoginAction.changeSubscriberAddressForContainer(emailAddress, request, response, container));
				
				// The address is removed from the list's unsubscribed guard table on the same
				// connection before commit, so a rejoining member is no longer recorded as
				// unsubscribed.
				ListGuardTable.deleteUnsubscribedEmailAddress(list, subscriberAddress, connection);
				
				// Commit happens only after both the subscription and the guard-table removal
				// succeed; an SQLException from either skips it.
				connection.commit();
				
				return addContainerToForward(mapping.findForward(page.mForward), container, request);
			}
			catch (SQLException e)
			{
				// The target page name comes from the result page's mForward, resolved against the
				// mapping with container parameters added.
				throw new InternalServerException("Unable subscribe to list", e);
			}
			catch (HostedUtil.ZXAlreadySubscribedToList e)
			{
				// Should have validated already
				throw new Error("not supposed to happen", e);
			}
		}
	}




	/**
	 * Holds the container write lock, then the list write lock. The subscriber seq no is read
	 * before the list is locked, and the redirect is built after the list lock is released.
	 */
	private ActionForward handleEditListProfile(
		ActionMapping mapping,
		HttpServletRequest request, ListContainer container)
		throws InternalServerException, SubscriberActionException, InvalidUsageException
	{
		try (Sync.Lock lock = Sync.getWriteLock(container))
		{
			verifyContainerStillExists(container);
			HostedListBase list = getCustomizableList(request, container);

			HttpSession session = request.getSession();
			long subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, container);

			try (Sync.Lock listLock = Sync.getWriteLock(list))
			{
				checkListStillExists(list, request);
				String subscriberAddress = LoginAction.getSubscriberAddressForContainer(request, container);		

				// Requires an existing subscription to this specific list rather than just
				// container membership, then checks that the list allows profile edits.
				ActionForward forward = verifyListSubscription(subscriberSeqNo, subscriberAddress, list, request, mapping);
				if (forward != null)
				{
					return forward;
				}
				
				ActionForward checkListSubscriptionForward = checkListAllowsSubscriberAction(container, list, request, SubscriberActionType.INT_EDIT_LIST_PROFILE);
				if (checkListSubscriptionForward != null)
				{
					return checkListSubscriptionForward;
				}
			
				prepareSessionForEditHostedListProfilePage(session, container, list, subscriberAddress, subscriberSeqNo);
			}
			
			return new ActionForward(addListToURL(mapping.findForward("list").getPath(), list, request), true);
		}
	}


	/**
	 * Public and static, so it depends only on its arguments. It checks that the member area may
	 * be accessed rather than requiring container membership.
	 */
	public static ActionForward handleSelectCategory(
		ActionMapping mapping,
		HttpServletRequest request, ListContainer container)
		throws SubscriberActionException, InternalServerException
	{
		try (Sync.Lock lock = Sync.getReadLock(container))
		{
			verifyContainerStillExists(container);
			ActionForward forward = verifyContainerAllowsMemberAction(container, request, SubscriberActionType.INT_ACCESS_MEMBER_AREA);
			if (forward != null)
			{
				return forward;
			}
			
			HttpSession session = request.getSession();			
			String folderSeqNo = request.getParameter(CATEGORY_PARAM);
			// A missing or unknown category clears the stored selection instead of failing, so the
			// area then shows with no category selected.
			if (folderSeqNo == null)
			{
				session.removeAttribute(SELECTED_NODE_SEQ_NO_SESSION_KEY);
			}
			else
			{
				try
				{
					container.getmTree().validateNodeExists(folderSeqNo);
					session.setAttribute(SELECTED_NODE_SEQ_NO_SESSION_KEY, folderSeqNo);
				}
				catch (TreeViewTree.NodeNotFoundException e)
				{
					session.removeAttribute(SELECTED_NODE_SEQ_NO_SESSION_KEY);
				}
			}

			MemberAreaCustomizationStatus customizationStatus =
				(MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(request);

			if (customizationStatus != null)
			{
				// In preview mode the stored selection is copied into the customization status,
				// which may be null, and the redirect keeps the EDIT version and the preview
				// parameters.
				customizationStatus.setmSelectedCategorySeqNo((String)session.getAttribute(SELECTED_NODE_SEQ_NO_SESSION_KEY));
				StringBuilder redirectTarget = addContainerToURL(mapping.findForward("area").getPath(), container, request);
				LayoutCustomization.appendPageBodyCustomizationVersion(CustomizationVersion.EDIT, redirectTarget);
				DisplayPageAction.addCustomizationPreviewParametersToPath(request, redirectTarget);
				return new ActionForward(redirectTarget.toString());
			}

			return addContainerToForward(mapping.findForward("area"), container, request);
		}
	}

	/**
	 * Checks membership first, then member-area access, then stores the general profile form; both
	 * profile flows use the same "list" forward.
	 */
	private ActionForward handleEditGeneralProfile(
		ActionMapping mapping,
		HttpServletRequest request, ListContainer container)
		throws InternalServerException, SubscriberActionException
	{
		try (Sync.Lock lock = Sync.getWriteLock(container))
		{
			verifyContainerStillExists(container);
			HttpSession session = request.getSession();
			try
			{
				// SQLException comes only from preparing the form and is wrapped as an
				// InternalServerException.
				long subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, container);
				String subscriberAddress = LoginAction.getSubscriberAddressForContainer(request, container);		
				ActionForward forward = verifyContainerMembership(subscriberSeqNo, subscriberAddress, container, request, mapping);
				if (forward != null)
				{
					return forward;
				}
				
				ActionForward checkMemberAreaForward = verifyContainerAllowsMemberAction(container, request,
					SubscriberActionType.INT_ACCESS_MEMBER_AREA);
				if (checkMemberAreaForward != null)
				{
					return checkMemberAreaForward;
				}

				prepareSessionForEditGeneralProfilePage(session, container, subscriberAddress, subscriberSeqNo);				
			}
			catch (SQLException e)
			{
				throw new InternalServerException("Error editing member profile", e);
			}			
			return addContainerToForward(mapping.findForward("list"), container, request);
		}
	}

	/**
	 * Builds the general profile form from all of the member's user values, read through the
	 * internal connection marker, and stores it under "subscriberProfileForm", the same key the
	 * list-profile flow uses, so the later one replaces the earlier.
	 */
	public static void prepareSessionForEditGeneralProfilePage(HttpSession session, ListContainer container, String subscriberAddress, long subscriberSeqNo) throws SQLException, InternalServerException, SubscriberActionException
	{
		SubscriberProfileForm form;
		try
		{
			form = new SubscriberProfileForm(container, subscriberSeqNo,
				container.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL,
				DummyConnection.GET_INTERNAL_CONNECTION), false);
		}
		catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
		{
			throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
		}
		
		// Only the first user column is tested; any other value stays as stored.
		if (form.getmUserColumnValue_String(0).charAt(0) == '.')
		{
			// Replace the placeholder with the subscriber's e-mail address
			form.setmUserColumnValue_String(0, subscriberAddress);
		}
		session.setAttribute("subscriberProfileForm", form);
	}

	/**
	 * Fills one value array with the container's member columns at indices 0 to
	 * memberColumnCount-1, followed by the list's user columns, and builds the profile form from
	 * it and the list options.
	 */
	public static void prepareSessionForEditHostedListProfilePage(HttpSession session, ListContainer container, HostedListBase list,
		String subscriberAddress, long subscriberSeqNo)
		throws InternalServerException, SubscriberActionException
	{
		try
		{
			int memberColumnCount = 0;
			boolean isV1 = container.getDefaultLayoutVersion(false) == DefaultLayoutVersion.V1;
			MembershipAreaMode membershipAreaMode = container.getMembershipAreaMode();
			// Only V1 layouts in MULTIPLE mode skip member columns; then memberColumnCount stays 0
			// and the array holds only list values.
			boolean multiple = isV1 && membershipAreaMode == MembershipAreaMode.MULTIPLE;
			if (!multiple)
			{
				memberColumnCount = container.getUserColumnCount();
			}
			
			// Example: 3 list columns and 2 member columns, not multiple, give length 5; member
			// values fill slots 0 to 1 and list values fill slots 2 to 4.
			Object[] preloadedUserColumnValues = new Object[list.getUserColumnCount()+memberColumnCount];
			try (Connection connection = LUIMain.getMainDBConnection())
			{
				Object[] existingOptionValues = new Object[0];
				boolean isSubscribed = list.isSubscribed(subscriberSeqNo, connection);
				if (isSubscribed)
				{
					existingOptionValues = list.getSubscriberValues(subscriberSeqNo,
						SubscriberValuesType.ALL,
						container.getmUserColumns(), container.getmCharset(), container.getmOwner(), DummyConnection.GET_INTERNAL_CONNECTION);
					if (null != existingOptionValues)
					{
						// Copies only the first list-column-count entries of the stored values (3
						// in the example) into place after the member columns; later entries hold
						// options.
						System.arraycopy(existingOptionValues, 0, preloadedUserColumnValues, memberColumnCount,
							preloadedUserColumnValues.length-memberColumnCount);
					}
				}

				// Get the user values and e-mail address
				if (!multiple)
				{
					Object[] memberObjects = container.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.ALL, DummyConnection.GET_INTERNAL_CONNECTION);
					// Slot 0 of the member values is overwritten with the session's subscriber
					// address before copying.
					memberObjects[0] = subscriberAddress;
					System.arraycopy(memberObjects, 0, preloadedUserColumnValues, 0, memberColumnCount);
				}
				
				ExposedUserValues exposedList;
				if (list instanceof HostedListservList)
				{
					if (isSubscribed)
					{
						// The index equals the list's column count plus 2, so with 3 list columns
						// the options string is read from existingOptionValues[5].
						String subscriberOptionsValue = (null != existingOptionValues ? (String)existingOptionValues[
							preloadedUserColumnValues.length-memberColumnCount+2] : "");
						// An empty stored options string falls back to options from a pending
						// double-opt-in confirmation for this subscriber.
						if (subscriberOptionsValue.isEmpty())
						{
							subscriberOptionsValue = PendingDoubleOptinConfirmationsTableTask.
								getPendingOptionsValueForLISTSERVListSubscriber(subscriberSeqNo, container.getmSeqNo(),
								list.getmSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION);
						}
						ListservListSubscriberOptions options = new ListservListSubscriberOptions(subscriberOptionsValue);
						exposedList = new ExposedHLLUserValuesForSubscriber(options.getmTopics(), options.ismNoMail(),
							options.getmSubscriptionType(), options.getmMailHeaderLayout(), options.getmAcknowledgeType(),
							options.ismConceal());
					}
					
					// Not subscribed yet: use default options
					else
					{
						exposedList = new ExposedHLLUserValuesForSubscriber();
					}
				}
				else
				{
					if (isSubscribed)
					{
						// For other hosted lists the flag is parsed from the entry four past the
						// list columns (index 7 with 3 columns); a null array gives false.
						exposedList = new ExposedHRLUserValues(null != existingOptionValues && Boolean.parseBoolean((String)existingOptionValues[
							preloadedUserColumnValues.length-memberColumnCount+4]));
					}
					else
					{
						exposedList = new ExposedHRLUserValues();
					}
				}
				
				SubscriberProfileForm form;

				try
				{
					// The container-based form is used only for V1 layouts outside MULTIPLE mode;
					// other cases get the list-based form, which is told whether the layout is V1.
					if (isV1 && membershipAreaMode != MembershipAreaMode.MULTIPLE)
					{
						form = new SubscriberProfileForm(container, subscriberSeqNo, preloadedUserColumnValues,
							exposedList, false);
					}
					else
					{
						form = new SubscriberProfileForm(list, subscriberSeqNo, subscriberAddress,
							preloadedUserColumnValues, false, exposedList, isV1);
					}
				}
				catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
				{
					throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
				}
				session.setAttribute("subscriberProfileForm", form);
			}
		}
		catch (SQLException e)
		{
			// SQL failures here are thrown as an Error, not a checked exception, so callers'
			// SQLException handlers do not see them.
			throw new Error("Unable to prepare for edit profile page", e);
		}
	}

	/**
	 * Stores a yes/no message in the session and returns the forward to the message page. "Yes"
	 * points to yesActionPath with the container added, and "no" to the area with the given tab.
	 */
	private ActionForward showConfirmation(
		ActionMapping mapping,
		HttpServletRequest request, ListContainer container,
		String yesActionPath,
		SubscriberMessagePageType pageType, String listDisplayName, String[] replacements,
		boolean isActionForPath, String tabIndex, HostedListBase list)
	{
		// The cast requires the page type to map to a page with yes/no buttons; a page of any
		// other kind throws ClassCastException here.
		MessageDetails message = new MessageDetails(
			(MessageDetails.MessagePageWithYesNoButtons)MessageDetails.MessagePage.getBySubscriberPageType(pageType),
			listDisplayName,
			replacements,
			addContainerToURL(yesActionPath, container, request).toString(),
			addTabIndexToURL(addContainerToURL(mapping.findForward("area").getPath(), container, request).toString(), tabIndex));
		request.getSession().setAttribute(MessageDetails.SESSION_KEY, message);

		// With a list, the message URL carries the list parameters and the forward redirects
		// unless isActionForPath is set; every call in this class passes false.
		if (list != null)
		{
			return new ActionForward(addListToURL(mapping.findForward("message").getPath(), list, request), !isActionForPath);
		}
		else if (isActionForPath)
		{
			return addContainerToPath(mapping.findForward("message").getPath(), false, container, request);
		}
		else
		{
			return addContainerToForward(mapping.findForward("message"), container, request);
		}
	}

	public static ActionForward addTabIndexToForward(ActionForward forward, String tabIndex)
	{
		return new ActionForward(addTabIndexToURL(forward.getPath(), tabIndex), forward.getRedirect());
	}

	/**
	 * Appends "&tab=<index>" and never a "?", so the url must already carry a query string; e.g.
	 * url U with index "1" gives U&tab=1.
	 */
	public static String addTabIndexToURL(String url, String tabIndex)
	{
		return url + "&" + TAB_PARAM + "=" + tabIndex;
	}
}
