/*
 * Handles a logged-in subscriber's request to leave one hosted list, or all lists under one
 * category of a container's tree view. doPerform dispatches on the action parameter inside the
 * gatekeeper and the container write lock. When a member-area customization status is present,
 * unsubscribes are recorded only in that status and the database is untouched. Otherwise
 * subscriber rows are deleted, the address goes into the list guard table and the work is
 * committed on the main connection. If the subscriber is left with no subscriptions, they are
 * asked whether to stay registered, or unregistered outright when the container has a list with a
 * consent field.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUILogger;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Frontend for unsubscribe interactions. It takes
 * {@link #ACTION_PARAM} ({@link #ACTION_UNSUBSCRIBE_LIST} or {@link #ACTION_UNSUBSCRIBE_ALL})
 * and, for unsubscribing from all lists, optionally {@link #CATEGORY_PARAM} (node seq no).
 *
 */
public class UnsubscribeAction extends ListBaseAction {

    /**
     * Name of the parameter that determines which action should be performed. Must
     * be {@link #ACTION_UNSUBSCRIBE_LIST} or {@link #ACTION_UNSUBSCRIBE_ALL}.
     */
    public static final String ACTION_PARAM          = "action";

    /**
     * Name of the parameter that specifies the category (treeView node seq no) whose
     * lists are unsubscribed from.
     * If left out, the container root is used.
     */
    public static final String CATEGORY_PARAM        = "cat";

    /** Marker for unsubscribe action. */
    public static final String ACTION_UNSUBSCRIBE_LIST = "unsubs";
    
    /** Marker for unsubscribe-from-all-lists action. */
    public static final String ACTION_UNSUBSCRIBE_ALL = "unsubsAll";
    
    /**
     * Marker for unregister-after-unsubscribing-last-list action; see {@link UnregisterAction} for details.
     */
    public static final String ACTION_UNREGISTER_AFTER_LAST_LIST_UNSUBSCRIBED = "unreg";

    /**
     * Only the list and all-lists markers are dispatched; the unregister marker, any other value
     * or a missing parameter raises InvalidUsageException.
     */
    @Override
    public final ActionForward doPerform(
        ActionMapping pMapping,
        ContainerAwareForm pForm,
        HttpServletRequest pRequest,
        HttpServletResponse pResponse
    ) throws SubscriberActionException, InvalidUsageException, InternalServerException {
    	ListContainer container = ListContainerBaseAction.getContainerFromRequest(pRequest);
    	User.determineRunModeIfNecessary(container.getmOwner());
    	
        try (
        	Gatekeeper gk = LUIMain.GATEKEEPER.enter();
        	Sync.Lock containerLock = Sync.getWriteLock(container);
        ) {
	    	// Checked after the write lock is held because the container was looked up before
	    	// locking.
	    	verifyContainerStillExists(container);
            
            String action = pRequest.getParameter(ACTION_PARAM);
            if (ACTION_UNSUBSCRIBE_ALL.equals(action)) {
                return handleUnsubscribeAll(pMapping, pRequest, container);
            } else if (ACTION_UNSUBSCRIBE_LIST.equals(action)) {
                return handleUnsubscribeFromList(pMapping, pRequest, container);
            } else {
                throw new InvalidUsageException();
            }
        }
    }

    
    /** unsubscribes user from the list given by the list id parameter */
    private ActionForward handleUnsubscribeFromList(
        ActionMapping pMapping,
        HttpServletRequest pRequest,
        ListContainer pContainer
    ) throws InternalServerException, SubscriberActionException, InvalidUsageException {

        CustomizationId listId;
        try {
            // A malformed mListId becomes InvalidUsageException; only the mID part of the parsed
            // id is used, as the hosted-list seq no.
            listId = new CustomizationId(pRequest.getParameter("mListId"));
        } catch(CustomizationId.InvalidFullListIdException e) {
            throw new InvalidUsageException();
        }
        
        return handleUnsubscribeFromHostedList(pMapping, pRequest, pContainer, listId.mID);
    }


	private ActionForward handleUnsubscribeFromHostedList(ActionMapping pMapping,
					HttpServletRequest pRequest, ListContainer pContainer, String pHostedListSeqNo)
					throws InternalServerException, SubscriberActionException {

		HostedListBase list = pContainer.getHostedList(pHostedListSeqNo);

		if (list == null) {
			// An unknown seq no is reported to the subscriber as LIST_NOT_FOUND with a back URL,
			// rather than as a server error.
			throw new SubscriberActionException(MessageDetails.LIST_NOT_FOUND, getBackURL(pRequest, pContainer));
		}
		
        // These read locks are taken while doPerform already holds the container write lock.
        try (
        	Sync.Lock containerlock = Sync.getReadLock(pContainer);
        	Sync.Lock listlock = Sync.getReadLock(list)
        ) {
			checkListStillExists(list, pRequest);
	
			MemberAreaCustomizationStatus customizationStatus = (MemberAreaCustomizationStatus) DisplayPageAction.getCustomizationStatus(pRequest);
			
			// In customization mode, the unsubscribe is only recorded in the status and the area
			// is shown again; no database change is made.
			if (customizationStatus != null) {
				customizationStatus.unsubscribeFromList(list);

				return addContainerToForward(pMapping.findForward("area"), pContainer, pRequest);
			}
			
	        // The container's database write lock is held together with the connection for all
	        // deletes and commits below.
	        try (
	            Connection mainConnection = LUIMain.getMainDBConnection();
	    		Sync.Lock can1 = pContainer.getDatabaseWriteLock();
	        ) {
				String subscriberAddress = LoginAction.getSubscriberAddressForContainer(pRequest, pContainer);
				HttpSession session = pRequest.getSession();
				long subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, pContainer);


				ZSubscriptionChangeSourceDetails infoForHistory = new ZSubscriptionChangeSourceDetails(
					SubscriptionChangeSource.SUBSCRIBER_DELETE,
					pRequest.getRemoteAddr(),
					null
				);

				
				
				// without multiple membership the subscriber is removed from the container entirely
				if (pContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) {
					// Here the whole membership is deleted, but the guard entry is written only
					// for the list being left, unlike UnregisterAction, which writes one for every
					// list.
					pContainer.deleteSingleMember(subscriberSeqNo, infoForHistory);
					ListGuardTable.addUnsubscribedEmailAddress(list, subscriberAddress, mainConnection);
					mainConnection.commit();
					return UnregisterAction.logOutAndShowUnregisterSuccessMessage(pMapping, pRequest, pContainer, subscriberAddress, session);
				}

				// The delete and the guard entry share mainConnection and are committed together
				// before the cleanup.
				list.deleteSubscriber(subscriberSeqNo, mainConnection, pContainer, infoForHistory);
				
				// remember the address as unsubscribed from this list
				ListGuardTable.addUnsubscribedEmailAddress(list, subscriberAddress, mainConnection);
				mainConnection.commit();
				
				// Cleanup is committed on its own, so a failure here leaves the delete and the
				// guard entry already committed.
				list.cleanupAfterSubscriberDelete(mainConnection);
				mainConnection.commit();
	
				// show stayregister page if user has no further subscriptions
				if (!pContainer.isSubscribedToAnyList(subscriberSeqNo, mainConnection)) {
					// The check reads through the same connection after both commits, so it sees
					// the deletion just made.
					return showStayRegisteredMessage(pMapping, pRequest, pContainer, subscriberAddress);
				}
			} catch (SQLException e) {
	            // The message is built with the list as context so the log identifies which list
	            // failed.
	            throw new InternalServerException(
	                LUILogger.getMessage(list, null, "Could not unsubscribe from list"),
	                e
	            );
	            
			}
	
			// Reached when the subscriber still has at least one subscription in the container.
			return addContainerToForward(pMapping.findForward("area"), pContainer, pRequest);
        }

	}


	/**
	 * Asks whether the subscriber wants to stay registered, with message wording that depends on
	 * the container type. Containers that have a list with a consent field skip the question and
	 * unregister directly through the login-based path.
	 */
	private ActionForward showStayRegisteredMessage(ActionMapping pMapping, HttpServletRequest pRequest,
	    ListContainer container, String pSubscriberAddress) throws InternalServerException, SubscriberActionException {

		if (container.hasListWithConsentField()) {
			return UnregisterAction.handleUnregister(pMapping, pRequest, null);
		}
		
		MessageDetails.MessagePageWithYesNoButtons type;
		// Containers restricted to subscribed users get their own stay-registered wording.
		if (container.ismRestrictedToSubscribedUsers()) {
			type = MessageDetails.STAY_REGISTERED_IN_RESTRICTED_CONTAINER;
		} else {
			type = MessageDetails.STAY_REGISTERED;
		}

		// The continue URL reopens the member area with tab=0 appended after the container
		// parameters; the unregister link carries the same container parameters.
		String continueUrlString = addContainerToURL(pMapping.findForward("area").getPath(), container, pRequest).toString() + "&tab=0";
		String unregisterLink = addContainerToURL("/action/unregister.do", container, pRequest).toString();
		// Encoded once and used both as the message title argument and as a text parameter.
		String containerName = Util.encodeHTMLString(container.getmName());

		MessageDetails sf = new MessageDetails(
		    type,
			containerName,
		    new String[] { Util.encodeHTMLString(pSubscriberAddress), containerName },
			continueUrlString,
		    unregisterLink
		);
		pRequest.getSession().setAttribute(MessageDetails.SESSION_KEY, sf);

		return addContainerToForward(pMapping.findForward("message"), container, pRequest);
	}

	
	/**
	 * Unsubscribes from every hosted list found among the nodes returned for the start category,
	 * defaulting to the tree root. Database work for all lists is committed once at the end. In
	 * customization mode, each list is only recorded in the status.
	 */
	private ActionForward handleUnsubscribeAll(
        ActionMapping pMapping,
        HttpServletRequest pRequest,
        ListContainer pContainer
	) throws InternalServerException, SubscriberActionException {
        
        String startSeqNoString = pRequest.getParameter(CATEGORY_PARAM);
		// Deletes and guard entries go through mainConnection and are committed once at the end.
		// The per-list cleanup also uses mainConnection.
		try (
			Connection mainConnection = LUIMain.getMainDBConnection();
        	Sync.Lock lock1 = Sync.getReadLock(pContainer);
        	Sync.Lock lock2 = pContainer.getDatabaseWriteLock();
        ) {
			TreeViewTree tree = pContainer.getmTree();

			// The tree is read and iterated while synchronized on it, so the node lookups stay
			// consistent for the whole loop.
			synchronized (tree) {
				
				try {
					if (startSeqNoString == null) {
						startSeqNoString = tree.getmRootSeqNo();
					} else {
						// An unknown category seq no throws NodeNotFoundException, which the catch
						// below turns into an InternalServerException.
						tree.validateNodeExists(startSeqNoString);
					}
					assert startSeqNoString != null;
					
					
					HttpSession session = pRequest.getSession();

					MemberAreaCustomizationStatus status = (MemberAreaCustomizationStatus) DisplayPageAction.getCustomizationStatus(pRequest);

					// The seq no stays -1 and the address stays null only in customization mode,
					// where neither is used.
					long subscriberSeqNo = -1;
					String subscriberAddress = null;
					if (status == null) {
						subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, pContainer);
						subscriberAddress = LoginAction.getSubscriberAddressForContainer(pRequest, pContainer);
					}
					
					

					for (
						@SuppressWarnings("unchecked")
						Iterator<String> iterator = tree.getChildSeqNos(startSeqNoString);
						iterator.hasNext();
					) {
						// Only nodes whose content is a hosted-list node are acted on; all other
						// node contents are skipped.
						TreeViewNodeContent content = tree.getNodeContent(iterator.next());

						if(content instanceof HostedListWarehouseTreeNodeContent) {
							// In the database branch, a list seq no that resolves to null is
							// skipped.
							HostedListBase list = pContainer.getHostedList(((HostedListWarehouseTreeNodeContent)content).getListSeqNo());
							
							if (status != null) {
								status.unsubscribeFromList(list);
							} else if (list != null) {
								list.deleteSubscriber(subscriberSeqNo, mainConnection, pContainer, new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_DELETE, pRequest.getRemoteAddr(), null));
	
								ListGuardTable.addUnsubscribedEmailAddress(list, subscriberAddress, mainConnection);
	
								// Delete, guard entry and cleanup for each list stay uncommitted
								// until the single commit after the loop.
								list.cleanupAfterSubscriberDelete(mainConnection);
							}
						}
					}
					

					// commit once after all lists have been handled
					mainConnection.commit();

					// The remaining-subscription check is done only outside customization mode,
					// after the commit.
					if (status == null && !pContainer.isSubscribedToAnyList(subscriberSeqNo, mainConnection)) {
						return showStayRegisteredMessage(pMapping, pRequest, pContainer, subscriberAddress);
					}
	
        		} catch (SQLException|TreeViewTree.NodeNotFoundException e) {
					throw new InternalServerException("Error unsubscribing from all lists", e);
				}
	
	
				return addContainerToForward(pMapping.findForward("area"), pContainer, pRequest);
			}
        } catch (SQLException e) {
			// Catches SQLExceptions thrown while opening or closing the connection or the locks,
			// outside the inner try.
			throw new InternalServerException("Error unsubscribing from all lists", e);
		}
	}
	
}
