/*
 * Removes a subscriber from a list container, records their address as unsubscribed on every
 * hosted list of that container, then logs them out and leaves an unsubscribe-success message in
 * the session. The Struts entry point and the two static entry points all end in handleUnregister.
 * That method takes the subscriber's address and seq no from a supplied form, or otherwise from
 * the login state of the request. It works inside the gatekeeper and the container's write lock.
 * logOutAndShowUnregisterSuccessMessage is also called directly by UnsubscribeAction once a
 * subscriber has been deleted from a container.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.UnsubscribeBaseForm;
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
 * After a subscriber unsubscribed from all lists, they can go to this page to "really" unregister.
 */
public class UnregisterAction extends ListContainerBaseAction {

    /**
     * Passes a null form, so handleUnregister identifies the subscriber from the login state of
     * the request rather than from a stored form.
     */
    @Override
    public final ActionForward doPerform(
        ActionMapping pMapping,
        ContainerAwareForm pForm,
        HttpServletRequest pRequest,
        HttpServletResponse pResponse
    ) throws SubscriberActionException, InternalServerException {
        return handleUnregister(pMapping, pRequest, null);
    }

    
/*
 *                       Helpers
 ******************************************************
 */
    
    /**
     * Unregisters using the form stored in the session under the given attribute name and
     * removes the related session attributes afterwards.
     */
    public static ActionForward handleExternalUnregisterAfterLastListUnsubscribed(
        ActionMapping pMapping,
        HttpServletRequest pRequest,
        String pSessionAttributeName
    ) throws SubscriberActionException, InvalidUsageException, InternalServerException {

        final HttpSession session = pRequest.getSession();
        UnsubscribeBaseForm unsubscribeBaseForm = (UnsubscribeBaseForm) LUIMain.getFromSessionSafely(session, pSessionAttributeName);
        // The form is validated against the session before handleUnregister runs, because
        // handleUnregister uses the form's address and seq no without checking them.
        unsubscribeBaseForm.validateSubscriberInfo(session);

        ActionForward forward = handleUnregister(pMapping, pRequest, unsubscribeBaseForm);
        
        // Both attributes are removed only after a successful unregister; if handleUnregister
        // throws, they stay in the session.
        session.removeAttribute(SubscriberInfo.SESSION_KEY);
        session.removeAttribute(pSessionAttributeName);

        return forward;
    }


    /**
     * Resolves the container before any locking, then deletes the member and writes a guard entry
     * for each hosted list of the container. The guard entries are committed on one connection,
     * and the method returns the forward built by logOutAndShowUnregisterSuccessMessage.
     */
    public static ActionForward handleUnregister(
        ActionMapping pMapping,
        HttpServletRequest pRequest,
        UnsubscribeBaseForm pUnsubscribeBaseForm
    ) throws SubscriberActionException, InternalServerException {
        // subscriber data is taken from the form if given, otherwise from the login
        final ListContainer container = pUnsubscribeBaseForm != null
            ? getContainerFromForm(pUnsubscribeBaseForm)
            : getContainerFromRequest(pRequest);
        
        User.determineRunModeIfNecessary(container.getmOwner());
        
        // Resources close in reverse order, so the container write lock is released before the
        // gatekeeper is left.
        try (
        	Gatekeeper gk = LUIMain.GATEKEEPER.enter();
        	Sync.Lock containerLock = Sync.getWriteLock(container);
        ) {
            // The container was looked up before the lock was taken, so its existence is checked
            // again now that the write lock is held.
            verifyContainerStillExists(container);
        
            String subscriberAddress = null;
            long subscriberSeqNo;
            final HttpSession session = pRequest.getSession();
            
            if (pUnsubscribeBaseForm != null) {
                subscriberAddress = pUnsubscribeBaseForm.getmAddress();
                subscriberSeqNo = pUnsubscribeBaseForm.getmSubscriberSeqNo();
                
            } else {
	            // Without a form, both values come from the login state that LoginAction keeps for
	            // this container.
	            subscriberAddress = LoginAction.getSubscriberAddressForContainer(pRequest, container);
	            subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, container);
            }
            
    
    
            // one connection for the whole delete operation
            try (
            	Connection connection = LUIMain.getMainDBConnection()
            ) {
        		// The connection is not passed to the member delete, so only the guard-table
        		// inserts below depend on the commit at the end.
        		container.deleteSingleMember(
        				subscriberSeqNo,
        				new ZSubscriptionChangeSourceDetails(
        					SubscriptionChangeSource.SUBSCRIBER_DELETE,
        					pRequest.getRemoteAddr(),
        					null
        				)
        			);
                
        
                // Every hosted list of the container gets a guard entry for the address, not just
                // the lists the subscriber was on.
                for (
                	@SuppressWarnings("unchecked")
					Iterator<HostedListBase> iterator = container.getHostedLists();
                	iterator.hasNext();
                ) {
                	ListGuardTable.addUnsubscribedEmailAddress(
                		iterator.next(),
                        subscriberAddress,
                        connection
                	);
                }
                
                connection.commit();
	
            } catch (SQLException e) {
                throw new InternalServerException("Could not unregister container member", e);
            }
    
    
    		// Runs while the container write lock is still held, so the logout and message happen
    		// before other writers can change the container.
    		return logOutAndShowUnregisterSuccessMessage(pMapping, pRequest, container, subscriberAddress, session);
        }
    }


    /**
     * Logs the subscriber out of this container, then stores a success message whose back link is
     * the stored referer URL or a fallback.
     */
    public static ActionForward logOutAndShowUnregisterSuccessMessage(
        ActionMapping pMapping,
		HttpServletRequest pRequest,
		final ListContainer pContainer,
		String pSubscriberAddress, HttpSession pSession
    ) throws InternalServerException {
        LogoutAction.logOutSubscriberForContainer(pContainer, pRequest.getSession());
        
        // get continue URL
        String backURLso = (String)pSession.getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);
        // Fallback when no referer is stored: the member-area URL is used only if the container is
        // open for subscribers or its default layout is not V1. For example, a closed V1 container
        // with no referer ends with the placeholder "<NO_BACK>" as its back link.
        if (backURLso == null) {
            if (
                pContainer.ismOpenForSubscribers()
                || pContainer.getDefaultLayoutVersion(false) != DefaultLayoutVersion.V1
            ) {
                ActionForward forward = pMapping.findForward("area");
                StringBuilder url = new StringBuilder(forward.getPath());
                addContainerToURL(url, pContainer, pRequest);
                backURLso = url.toString();
            }
        }
        
        // The address and the display name are HTML-encoded because they are inserted into the
        // message page.
        MessageDetails sf = new MessageDetails(
            MessageDetails.UNSUBSCRIBE_SUCCESS,
            new String[]{
                Util.encodeHTMLString(pSubscriberAddress),
                Util.encodeHTMLString(pContainer.getListOrGroupNameForDisplay())
            },
            backURLso != null ? backURLso : "<NO_BACK>"
        );
        pSession.setAttribute(MessageDetails.SESSION_KEY, sf);
        // The container parameters are added so the message page is rendered for the same
        // container.
        return addContainerToForward(pMapping.findForward("message"), pContainer, pRequest);
    }
    
    
    

}
