/*
 * Handles a subscriber's submitted external profile edit. After a ticket check, it resolves the
 * target list or group from the form's container and the optional "list" request parameter. It
 * then validates the edited user column values against the stored subscriber and records a
 * confirmation mail delivery. Rejected, invalid or cancelled requests store a MessageDetails in
 * the session and forward to the "message" page, using the two public static helpers at the end
 * when the request data is unusable. Validation and creation of the delivery run under read locks
 * on the container and then the list, with one database connection that is committed at the end;
 * the mail is sent afterwards on a second connection.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ImmediateExternalProfileChangeConfirmationMailDelivery;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.ExternalProfileEditForm;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.RequestUtils;

/** 
 * Action for a subscriber's external profile edit: validates the changes
 * and sends a confirmation mail.
 */
public class EditProfileExternallyAction extends SubscriberBaseAction
{
    /**
     * Runs the whole edit inside the gatekeeper entered at the top, so the gatekeeper is left on
     * every return and on every exception thrown below, including the SubscriberInputException for
     * invalid values.
     */
    @Override
    public ActionForward doPerform(
        ActionMapping mapping,
        ContainerAwareForm form,
        HttpServletRequest request,
        HttpServletResponse response )
        throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException
    {
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
            ExternalProfileEditForm eForm = (ExternalProfileEditForm) form;

            // The ticket is checked before the container is resolved, which is why this forward
            // passes null instead of a container.
            if (!eForm.isRequestWithCorrectTicket(request)) {
                // Request does not carry the expected ticket.
                HttpSession session = request.getSession();
                session.setAttribute(
                    MessageDetails.SESSION_KEY,
                    new MessageDetails(
                        MessageDetails.INVALID_SESSION,
                        null,
                        "<NO_BACK>" ) );
                ActionForward fwd = mapping.findForward("message");
                return addContainerToForward(fwd, null, request);
            }

            HttpSession session = request.getSession();

            // Retrieve the containers context.
            ListContainer container = getContainerFromForm(form);

            // These are assigned inside the locked block on the one path that reaches the mail
            // sending below, and every other path returns or throws, so they are definitely
            // assigned there. listSeqNo stays -1 and list stays null when a group in multiple mode
            // is edited without a list parameter.
            String containerNameForDisplay;
            HostedListBase list = null;
            String subscriberName;
            int listSeqNo = -1;
            ImmediateExternalProfileChangeConfirmationMailDelivery confirmMailDelivery;

            // The container read lock is held across the list lookup, the validation and the
            // creation of the delivery, and the list lock is taken inside it, so container then
            // list is the acquisition order.
            try (Sync.Lock cLock = Sync.getReadLock(container)) {
                verifyContainerStillExists(container);

                // This check comes before list resolution, so a subset update submission goes
                // straight back to the input page without any list or subscriber checks.
                if (eForm.isSubmitForSubsetUpdateParamHandled(request)) {
                    return addContainerToPath(mapping.getInput(), false, container, request);
                }

                // both single- and multi-mode
                String listSeqNoAsString = request.getParameter("list");

                UserColumns userColumnsForDecoding;
                if (listSeqNoAsString != null) {
                    // Invalid list sequence number?
                    try {
                        // The number is parsed only to reject non-numeric values and to pass on to
                        // the delivery; the lookup below uses the original string. For example,
                        // list=7 gives listSeqNo 7, while list=abc ends at the invalid-request
                        // message.
                        listSeqNo = Integer.parseInt(listSeqNoAsString);
                    } catch (NumberFormatException nfe) {
                        return handleInvalidRequestData(request, container, mapping);
                    }

                    list = container.getHostedList(listSeqNoAsString);
                    if (list == null) {
                        return handleInvalidRequestData(request, container, mapping);
                    }

                    containerNameForDisplay = list.getDisplayName();
                    userColumnsForDecoding = HostedUtil.joinUserColumns(list);

                } else {
                    // Without a list parameter the mode decides: in multiple mode the container
                    // itself is the target, its own user columns are used for decoding and list
                    // stays null. In single mode the container's one list is required, and a
                    // missing list counts as invalid request data.
                    if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
                        // no list selected in multi mode: the container is a group
                        containerNameForDisplay = container.getmName();
                        userColumnsForDecoding = container.getmUserColumns();
                    } else {
                        // no list selected in single mode: use the container's list
                        try {
                            list = container.getListForSingleListMode();
                        } catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
                            return handleInvalidRequestData(request, container, mapping);
                        }
                        containerNameForDisplay = list.getDisplayName();
                        userColumnsForDecoding = HostedUtil.joinUserColumns(list);
                    }
                }

                // Profile changes cancelled
                if (isCancelled(request)) {
                    // Cancelling is checked after resolution so the message can name the list or
                    // group, but before any form population, permission check or validation.
                    session.setAttribute(MessageDetails.SESSION_KEY, new MessageDetails(
                        MessageDetails.EXTERNAL_PROFILE_CHANGES_CANCELLED,
                        new String[] { Util.encodeHTMLString(containerNameForDisplay) } ));
                    ActionForward fwd = mapping.findForward("message");
                    return addContainerToForward(fwd, container, request);
                }

                // In multiple mode without a list parameter, list is null here, and that null is
                // what is passed to getReadLock.
                try (Sync.Lock lLock = Sync.getReadLock(list)) {
                    // When the session had expired the form holds no submitted values, so it is
                    // rebuilt from the request with the resolved decoding columns and then filled
                    // by Struts. A servlet failure becomes an internal error, while undecodable or
                    // incomplete columns lead to a message page.
                    if (eForm.ismSessionWasInvalid()) {
                        // if the session was invalid it means that no request
                        // parameters
                        // were populated
                        try {
                            eForm.initFromRequest(request, userColumnsForDecoding);
                            RequestUtils.populate(eForm, request);
                        } catch (javax.servlet.ServletException e) {
                            throw new InternalServerException("Unable to populate form", e);
                        } catch (ExternalProfileEditForm.UnableToDecodeUserColumnsException e) {
                            return handleInvalidRequestData(request, container, mapping);
                        } catch (ExternalProfileEditForm.NotAllUserColumnsFoundException e) {
                            return handleNotAllUserColumnsFoundException(request, container, list, mapping);
                        }
                    }

                    // List existence and permission for EXT_PROFILE_CHANGE are checked only when a
                    // list was resolved; a group edited in multiple mode skips both. A non-null
                    // forward from the permission check is returned as it is.
                    if (list != null) {
                        checkListStillExists(list, request);

                        // check for allowance
                        ActionForward check = checkListAllowsSubscriberAction(
                            container,
                            list,
                            request,
                            SubscriberActionType.EXT_PROFILE_CHANGE);
                        if (check != null) {
                            return check;
                        }
                    }

                    try (Connection con = LUIMain.getMainDBConnection()) {
                        // Validate
                        Object[] subnsriberData;
                        String encodedUserColumns;
                        UserColumns userColumns;
                        SubscriberInputErrors subscriberInputErrors;

                        long subscriberSeqNo = eForm.getmSubscriberSeqNo();

                        // A negative sequence number counts as invalid, as does one with no stored
                        // USER_SINGLE values; the first element of those values is later used as
                        // the subscriber's name.
                        if (subscriberSeqNo < 0) {
                            return handleInvalidRequestData(request, container, mapping);
                        }
                            
                        subnsriberData = container.getSubscriberValues(
                            subscriberSeqNo,
                            SubscriberValuesType.USER_SINGLE,
                            con);
                        if (subnsriberData == null) {
                            // ui is requested for non-existing subscriber
                            return handleInvalidRequestData(request, container, mapping);
                        }

                        // This reference is taken before initFromRequest may replace the form's
                        // columns below. It is only used for validation when the structure did not
                        // change, since a change either returns or records an error that skips
                        // validation.
                        userColumns = eForm.getmUserColumns();
                        subscriberInputErrors = new SubscriberInputErrors();

                        // The form's columns are compared with those of the resolved list, or with
                        // the container's when no list was resolved.
                        boolean ucDidChange = eForm.isStructureChanged(
                            list != null ? list : container,
                            false);

                        // On a structure change the form is rebuilt from the current columns. If
                        // none are left for external editing, the user gets a message instead of a
                        // form; otherwise a USER_COLUMNS_EXTERNALLY_CHANGED error is recorded so
                        // the changed form is shown.
                        if (ucDidChange) {
                            try {
                                // init this time without user columns values
                                // (regular validation will be further)
                                eForm.initFromRequest(request, userColumnsForDecoding);
                            } catch (ExternalProfileEditForm.UnableToDecodeUserColumnsException e) {
                                return handleInvalidRequestData(request, container, mapping);
                            } catch (ExternalProfileEditForm.NotAllUserColumnsFoundException e) {
                                return handleNotAllUserColumnsFoundException(request, container, list, mapping);
                            }

                            // handle a case, if there are no user columns
                            // eligible for external profile change
                            if (eForm.getmUserColumns().sizeOfAll() <= 0) {
                                // No external profile columns available
                                session.setAttribute(MessageDetails.SESSION_KEY, new MessageDetails(
                                    MessageDetails.NO_EXTERNAL_PROFILE_COLUMNS_AVAILABLE,
                                    new String[] { Util.encodeHTMLString(containerNameForDisplay) }));
                                // Display message
                                ActionForward fwd = mapping.findForward("message");
                                return addContainerToForward(fwd, container, request);
                            } else {
                                // structure has changed, report it and show
                                // changed form
                                subscriberInputErrors.add(new SubscriberInputError(
                                    SubscriberInputErrorType.USER_COLUMNS_EXTERNALLY_CHANGED));
                            }
                        }

                        // Value validation runs only when no structure error was recorded, so
                        // structure errors and value errors are never reported together; the
                        // address field is validated with EMAIL_NOT_PRESENT.
                        if (subscriberInputErrors.isEmpty()) {
                            subscriberInputErrors = eForm.validateUserColumnValues(
                                userColumns,
                                container,
                                con,
                                SubscriberBaseForm.AddressFieldValidation.EMAIL_NOT_PRESENT);
                        }

                        // Throwing here closes the connection and releases the list and container
                        // locks before the exception leaves doPerform.
                        if (!subscriberInputErrors.isEmpty()) {
                            // Invalid subscriber user column data
                            throw new SubscriberInputException(subscriberInputErrors);
                        } else {
                            // Valid user column data

                            encodedUserColumns = ExternalProfileEditForm.encodeUserColumns(eForm.getmUserColumns());

                            Object[] calcualtedValues = eForm.getCalculatedSubscriberValues();

                            subscriberName = (String) subnsriberData[0];

                            // The delivery is built with the same connection that is then
                            // committed while both read locks are still held, so a failure in
                            // either step surfaces as the SQLException handled below, as does a
                            // failure closing the connection.
                            confirmMailDelivery = new ImmediateExternalProfileChangeConfirmationMailDelivery(
                                container.getmOwner(),
                                container,
                                eForm.getmSubscriberSeqNo(),
                                subscriberName,
                                listSeqNo,
                                encodedUserColumns,
                                calcualtedValues,
                                con,
                                userColumns);
                            con.commit();
                        }
                    } catch (SQLException e) {
                        throw new InternalServerException("Unable to create confirmation entry for external profile edit by subscriber", e);
                    }
                }
            }

            // Sending uses a new connection after both locks are released and after the commit
            // above, so a send failure here cannot undo that commit.
            try (Connection con = LUIMain.getMainDBConnection()) {
                NotificationMailDeliveryWorker.getInstance().sendNow(confirmMailDelivery, con);
                // On success the list's name is shown whenever a list was resolved, even in
                // multiple mode; otherwise the container's name is shown.
                String displayForContainer = Util.encodeHTMLString((list != null
                    ? list.getDisplayName()
                    : container.getmName()));
                session.setAttribute(MessageDetails.SESSION_KEY, new MessageDetails(
                    MessageDetails.EXTERNAL_PROFILE_CHANGES_OK,
                    new String[] { displayForContainer }));
                ActionForward fwd = mapping.findForward("message");
                return addContainerToForward(fwd, container, request);
            } catch (SQLException e) {
                throw new InternalServerException("Unable to send confirmation email for external profile edit by subscriber", e);
            } catch (MailJobSender.ZXNotificationMailSendException e) {
                // Send failures are logged with their stack trace and notified, then shown as a
                // message page instead of being thrown. In multiple mode the message names the
                // container even if a list was selected; in single mode list was always resolved
                // above, which the assert records.
                LUIMain.sLogger.logAndNotify("Error sending external profile changes confirmation email: "
                    + Util.getStackTrace(e));
                MessageDetails messageDetails;
                if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
                    // container is a group
                    messageDetails = new MessageDetails(
                        MessageDetails.ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL,
                        new String[] {
                            Util.encodeHTMLString(subscriberName),
                            Util.encodeHTMLString(container.getmName()) });
                } else {
                    assert list != null;
                    // single mode
                    messageDetails = new MessageDetails(
                        MessageDetails.ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL,
                        new String[] {
                            Util.encodeHTMLString(subscriberName),
                            Util.encodeHTMLString(list.getDisplayName()) });
                }
                session.setAttribute(MessageDetails.SESSION_KEY, messageDetails);
                ActionForward fwd = mapping.findForward("message");
                return addContainerToForward(fwd, container, request);
            } catch (ListRecipients.InvalidZeroRecipientsException e) {
                // A zero-recipient failure is handled exactly like a send failure, with the same
                // logging, message key and arguments.
                LUIMain.sLogger.logAndNotify("Error sending external profile changes confirmation email: "
                    + Util.getStackTrace(e));
                MessageDetails messageDetails;
                if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
                    // container is a group
                    messageDetails = new MessageDetails(
                        MessageDetails.ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL,
                        new String[] {
                            Util.encodeHTMLString(subscriberName),
                            Util.encodeHTMLString(container.getmName()) });
                } else {
                    assert list != null;
                    // single mode
                    messageDetails = new MessageDetails(
                        MessageDetails.ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL,
                        new String[] {
                            Util.encodeHTMLString(subscriberName),
                            Util.encodeHTMLString(list.getDisplayName()) });
                }
                session.setAttribute(MessageDetails.SESSION_KEY, messageDetails);
                ActionForward fwd = mapping.findForward("message");
                return addContainerToForward(fwd, container, request);
            }
        }
    }

    /**
     * Shared static handler for a form whose user columns could not all be found: it reports that
     * no external profile columns are available, naming the list when one is given and the
     * container otherwise. A null mapping makes it build the forward from the fixed message path
     * instead of the mapping's message forward.
     */
    public static ActionForward handleNotAllUserColumnsFoundException(
        HttpServletRequest request,
        ListContainer container,
        HostedListBase list,
        ActionMapping mapping )
    {
        // Report that no external profile columns are available
        HttpSession session = request.getSession();

        String containerNameForDisplay = (list == null
            ? container.getmName()
            : list.getDisplayName());

        MessageDetails messageDetails = new MessageDetails(
            MessageDetails.NO_EXTERNAL_PROFILE_COLUMNS_AVAILABLE,
            new String[] { Util.encodeHTMLString(containerNameForDisplay) });

        session.setAttribute(MessageDetails.SESSION_KEY, messageDetails);
        if (mapping == null) {
            // no mapping available: forward by path
            return ListContainerBaseAction.addContainerToPath("/message.html", true, container, request);
        } else {
            ActionForward fwd = mapping.findForward("message");
            return addContainerToForward(fwd, container, request);
        }
    }

    /**
     * Shared static handler for unusable request data. The name shown comes from the container's
     * own list-or-group display name, not from any list the caller resolved, and a null mapping
     * again switches to the fixed message path.
     */
    public static ActionForward handleInvalidRequestData(
        HttpServletRequest request,
        ListContainer container,
        ActionMapping mapping )
        throws InternalServerException
    {
        // Invalid request data, e.g. a non-numeric list or an unknown subscriber
        HttpSession session = request.getSession();

        String containerNameForDisplay = container.getListOrGroupNameForDisplay();

        MessageDetails messageDetails = new MessageDetails(
            MessageDetails.UNABLE_TO_PROCESS_EXTERNAL_PROFILE_CHANGES,
            new String[] { Util.encodeHTMLString(containerNameForDisplay) });

        session.setAttribute(MessageDetails.SESSION_KEY, messageDetails);

        if (mapping == null) {
            // no mapping available: forward by path
            return ListContainerBaseAction.addContainerToPath("/message.html", true, container, request);
        } else {
            ActionForward fwd = mapping.findForward("message");
            return addContainerToForward(fwd, container, request);
        }
    }
}
