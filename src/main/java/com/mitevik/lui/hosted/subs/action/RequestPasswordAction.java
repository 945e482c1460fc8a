package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.ImmediateMembershipPasswordChangeConfirmationMailDelivery;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.RequestPasswordForm;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handler for external requests to change the listserv password for a given user (either retrieve a forgotten one or
 * change it as they prefer). If the container is not linked to LWA, this is done by sending an email to the
 * subscriber's address containing a link to the password confirmation action to determine that it is indeed the
 * subscriber that initiated this password request. If the container is linked to LWA, the listserv password is set
 * immediately.
 *
 * This class takes as param the attribute:
 * <ul>
 * <li>subscribeToList whose value is the customization ID of the list which when we access the list management
 * session will become the to-subscribe-list (it is for users who forgot their password and also want to subscribe to a
 * list)</li>
 * <li>unsubscribeFromList whose value is the customization ID of the list which when we access the list management
 * session will become the to-unsubscribe-list (it is for users who forgot their password and also want to unsubscribe
 * from a list)</li>
 * </ul>
 *
 */
public class RequestPasswordAction
    extends ListContainerBaseAction
{
    public static final String SUBSCRIBE_PARAM = "subscribeToList";
    public static final String UNSUBSCRIBE_PARAM = "unsubscribeFromList";

    public final ActionForward doPerform(
        ActionMapping mapping,
        ContainerAwareForm form,
        HttpServletRequest request,
        HttpServletResponse response
    )
        throws SubscriberInputException,
            SubscriberActionException,
            InvalidUsageException,
            InternalServerException
    {
    	RequestPasswordForm requestPasswordForm = (RequestPasswordForm)form;
        ListContainer lc = getContainerFromForm(requestPasswordForm);
        if (isCancelled(request)) {
            try {
                String subscribeToListCustIdStr =
                    request.getParameter(SUBSCRIBE_PARAM);
                if (subscribeToListCustIdStr != null) {
                    return new ActionForward(
                        addListIdToURL(
                            mapping.findForward("subscribe").getPath(),
                            lc,
                            new CustomizationId(subscribeToListCustIdStr),
                            request),
                        true
                    );
                }
                String unsubscribeFromListCustIdStr =
                    request.getParameter(UNSUBSCRIBE_PARAM);
                if (unsubscribeFromListCustIdStr != null) {
                    return new ActionForward(
                        addListIdToURL(
                            mapping.findForward("unsubscribe").getPath(),
                            lc,
                            new CustomizationId(
                                unsubscribeFromListCustIdStr
                            ),
                            request),
                        true
                    );
                }

                    return addContainerToForward(
                        mapping.findForward("login"),
                        lc,
                        request);

            } catch (CustomizationId.InvalidFullListIdException e) {
                throw new InvalidUsageException();
            }
        } else {
            SubscriberInputErrors formErrors = requestPasswordForm.validateForm(lc);
            if (!formErrors.isEmpty()) {
                throw new SubscriberInputException(formErrors);
            } else {
                String address = requestPasswordForm.getmAddress();
                HttpSession session = request.getSession();

                CacheScope requestPasswordContainersScope =
                    lc.getmOwner();
                long memberSeqNo = -1;

                User.determineRunModeIfNecessary(lc.getmOwner());
                String perceivedListName;
                try (Sync.Lock lock = Sync.getReadLock(lc)) {
                    verifyContainerStillExists(lc);
                    ActionForward actionResult =
                        verifyContainerAllowsMemberAction(
                            lc,
                            request,
                            SubscriberActionType.EXT_REQUEST_PASSWORD);
                    if (actionResult != null) {
                        return actionResult;
                    }
                    perceivedListName = Util.encodeHTMLString(lc.getListOrGroupNameForDisplay());
                    /* If container is not tied to LWA, look up the subscriber
                     * so a confirmation email can be sent; if the container is
                     * linked to LWA, set the password immediately.
                     */
                    if (!lc.isLinkedToWA()) {
                        // First check if there's a subscriber with this address
                        try
                        {
                            memberSeqNo = lc.getMemberInfo(
                                address,
                                DummyConnection.GET_INTERNAL_CONNECTION).getSeqNo();
                            if (memberSeqNo == -1) {
                                throw new SubscriberInputException(
                                    new SubscriberInputError(
                                        SubscriberInputErrorType
                                            .REQUEST_PASSWORD_UNKNOWN_ADDRESS,
                                        address));
                            }
                        }
                        catch (SQLException e)
                        {
                            throw new InternalServerException(
                                "Unable to create confirmation entry for external password change by subscriber",
                                e);
                        }                                
                    } else {
	                	/*
	                	 * immediately set the listserv password of the given address
	                	 */
	                	ListservConnection.SetListservPasswordResult ret = 
	                		ScopeLevelListservConnector
	                			.getConnector(requestPasswordContainersScope)
	                			.getmListAdminConnection()
	                			.setListservPasswordForAddress(
	                				address,
	                				requestPasswordForm.getmNewPassword(),
	                				true
	                			);
	                	/*
	                	 * in case of success simply forward user to the confirmation page
	                	 * in case of failure forward user to the fail page
	                	 */
	                	if(ret != ListservConnection.SetListservPasswordResult.SUCCESS){
	                        session.setAttribute(
	                                MessageDetails.SESSION_KEY,
	                                new MessageDetails(
	                                    MessageDetails
	                                        .ERROR_SENDING_PASSWORD_CHANGE_CONFIRM_EMAIL,
	                                    new String[] {
	                                        Util.encodeHTMLString(address),
	                                        perceivedListName }));
                                return addContainerToForward(
                                        mapping.findForward(
                                            "message"), 
                                        lc, 
                                        request);
	                	}
                    }
                }

                // If we have a member and we're not tied to LWA, send confirmation email.
                if (memberSeqNo != -1) {
                    try (Gatekeeper gate = LUIMain.GATEKEEPER.enter(); Connection conn = LUIMain.getMainDBConnection()) {
                        ImmediateMembershipPasswordChangeConfirmationMailDelivery changeConfirmDelivery =
                            new ImmediateMembershipPasswordChangeConfirmationMailDelivery(
                                requestPasswordContainersScope,
                                lc,
                                memberSeqNo,
                                address, 
                                PasswordUtil.digestPassword(requestPasswordForm.getmNewPassword()),
                                conn);
                        NotificationMailDeliveryWorker.getInstance().sendNow(
                            changeConfirmDelivery,
                            conn);
                        conn.commit();
                    }
                    catch (ListRecipients.InvalidZeroRecipientsException e)
                    {
                        throw new SubscriberActionException(
                                new MessageDetails(
                                    MessageDetails
                                        .ERROR_SENDING_CONFIRM_EMAIL,
                                    new String[] {
                                        Util.encodeHTMLString(address) },
                                    addContainerToURL(
                                        mapping.findForward("area").getPath(),
                                        lc,
                                        request)
                                        .toString()));
                    }
                    catch (MailJobSender.ZXNotificationMailSendException e)
                    {
                        session.setAttribute(
                                MessageDetails.SESSION_KEY,
                                new MessageDetails(
                                    MessageDetails
                                        .ERROR_SENDING_PASSWORD_CHANGE_CONFIRM_EMAIL,
                                    new String[] {
                                        Util.encodeHTMLString(address),
                                        perceivedListName }));
                        return addContainerToForward(
                                mapping.findForward("message"), 
                                lc, 
                                request);
                    }
                    catch (SQLException e)
                    {
                        throw new InternalServerException(
                            "Unable to create confirmation entry for external password change by subscriber",
                            e);
                    }
                }
                session.setAttribute(
                    MessageDetails.SESSION_KEY,
                    new MessageDetails(
                        MessageDetails.PASSWORD_CHANGE_OK,
                        new String[] {
                            Util.encodeHTMLString(address),
                            perceivedListName }));
                return addContainerToForward(
                    mapping.findForward("message"), 
                    lc, 
                    request);
            }
        }

    }
}
