/*
 * Handles a subscriber's request to leave a list container or one of its lists, in two requests.
 * The first request has no confirm parameter. It refuses links that came from social sharing or
 * from a forwarded mail, stores address, system password and counting data in the form, and shows
 * a question page whose yes and no links repeat those values plus the confirm flag. The second
 * request checks those values against the form and then either verifies the password and shows a
 * cancel message, or deletes the membership under container locks, commits, and raises the mail
 * job's unsubscribe count from the counting data. Every path that does not throw puts a
 * MessageDetails into the session and forwards to the message page.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerMemberModifyDetails;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.LeaveForm;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.trk.TrackingReferenceIDs;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@SuppressWarnings("synthetic-access")
public class LeaveAction extends ListContainerBaseAction {
    /**
     * Value of the val parameter that marks a social-sharing link; a first-step request carrying
     * it is refused.
     */
    public static final String SYSPASSWORD_FOR_SHARED_EMAIL = "-shared-";
    /**
     * Separates the counting data tokens, for example "J,R,2,5" for job, recipient, body type code
     * and content variant.
     */
    public static final String COUNTING_DATA_VALUES_SEPARATOR = ",";

    /**
     * getPath reads these request parameter names and also writes them into confirm and leave-page
     * URLs, so renaming one changes both sides.
     */
    public static final String ADDRESS_PARAM = "address";
    public static final String SYSPASSWORD_PARAM = "val";
    public static final String COUNTING_DATA_PARAM = "d";

    /**
     * Absent on the first request. On the second it holds the value that getConfirmURL wrote, true
     * for the yes link and false for the no link.
     */
    private static final String CONFIRM_PARAM = "c";

    /**
     * Address and val are required on both steps, while d is optional. A list customization id on
     * the form that the container does not know fails here, before any database work.
     */
    @Override
    public ActionForward doPerform(ActionMapping mapping, ContainerAwareForm form, HttpServletRequest request, HttpServletResponse response)
            throws SubscriberActionException, InvalidUsageException, InternalServerException {

        String confirmParam = request.getParameter(CONFIRM_PARAM);

        String address = request.getParameter(ADDRESS_PARAM);
        String sysPassword = request.getParameter(SYSPASSWORD_PARAM);
        String encodedCountingData = request.getParameter(COUNTING_DATA_PARAM);

        if (address == null || sysPassword == null) {
            throw new InvalidUsageException();
        }

        LeaveForm leaveForm = (LeaveForm) form;
        ListContainer container = getContainerFromForm(leaveForm);

        HostedListBase list = null;
        if (leaveForm.getmListCustomizationId() != null) {
            list = container.getList(leaveForm.getmListCustomizationId());
            if (list == null) {
                throw new SubscriberActionException(MessageDetails.LIST_NOT_FOUND, "<NO_BACK>");
            }
        }

        return new Executor(leaveForm, container, list, confirmParam, address, sysPassword, encodedCountingData)
                .execute(mapping, request);
    }

    /**
     * Carries one request's values through the step methods. The confirm check depends on the form
     * still holding the values the first step put into it.
     */
    public static class Executor {
        private final LeaveForm mLeaveForm;
        private final ListContainer mContainer;
        private final HostedListBase mList;
        private final String mConfirmParameter;
        private final String mSubscriberAddress;
        private final String mSystemPassword;
        private final String mCountingDataParameter;

        public Executor(
            LeaveForm pLeaveForm,
            ListContainer pContainer,
            HostedListBase pList,
            String pConfirmParameter,
            String pSubscriberAddress,
            String pSystemPassword,
            String pCountingDataParameter
        ) {
            this.mLeaveForm = pLeaveForm;
            this.mContainer = pContainer;
            this.mList = pList;
            this.mConfirmParameter = pConfirmParameter;
            this.mSubscriberAddress = pSubscriberAddress;
            this.mSystemPassword = pSystemPassword;
            this.mCountingDataParameter = pCountingDataParameter;
        }

        /**
         * Three outcomes: the first step builds a question, a confirm with true deletes, and a
         * confirm with any other value cancels. All three store their message in the session and
         * build the message-page URL the same way.
         */
        private ActionForward execute(ActionMapping mapping, HttpServletRequest request) throws SubscriberActionException, InvalidUsageException,
                InternalServerException {
            MessageDetails messageDetails;
            HttpSession session = request.getSession();

            // First step: no connection is opened and nothing is written.
            if (this.mConfirmParameter == null) {
                // A val of -shared- or an address of exactly "..." marks a social-sharing link,
                // which cannot unsubscribe anyone.
                if (SYSPASSWORD_FOR_SHARED_EMAIL.equals(this.mSystemPassword) || "...".equals(this.mSubscriberAddress)) {
                    throw new SubscriberActionException(new MessageDetails(MessageDetails.NO_UNSUBSCRIBE_AFTER_SOCIAL_SHARING, null, "<NO_BACK>"));
                } else if (MailUtil.isValidMailAddress(this.mSystemPassword)) {
                    throw new SubscriberActionException(new MessageDetails(MessageDetails.NO_UNSUBSCRIBE_AFTER_FORWARD_TO_FRIEND, new String[] {
                        Util.encodeHTMLString(this.mSystemPassword)
                    }));
                } else {
                    // The confirm step compares against these stored values, and getPath writes
                    // them into the yes and no links.
                    this.mLeaveForm.setmAddress(this.mSubscriberAddress);
                    this.mLeaveForm.setmSystemPassword(this.mSystemPassword);
                    this.mLeaveForm.setmEncodedCountingData(this.mCountingDataParameter);
                    messageDetails = getReallyUnsubscribeMessage(request);
                }
            } else {
                // The gatekeeper and the connection are both closed when the block ends, also when
                // an exception is thrown.
                try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
                    Connection connection = LUIMain.getMainDBConnection()) {
                    // Boolean.parseBoolean treats every value other than "true" (ignoring case) as
                    // false, so any unexpected c value cancels.
                    boolean confirmation = Boolean.parseBoolean(this.mConfirmParameter);
                    if (confirmation) {
                        // A confirm request whose address, val or d differs from what the first
                        // step stored in the form is rejected as invalid usage before any lookup.
                        if (
                            !Util.areObjectsEqual(this.mSubscriberAddress, this.mLeaveForm.getmAddress())
                            || !Util.areObjectsEqual(this.mSystemPassword, this.mLeaveForm.getmSystemPassword())
                            || !Util.areObjectsEqual(this.mCountingDataParameter, this.mLeaveForm.getmEncodedCountingData())
                        ) {
                            throw new InvalidUsageException();
                        }
                        // The literal SYS_PASSWD as the password deletes nothing. It shows the
                        // success message, and passing the session bundle adds the test-delivery
                        // alert script in getSuccessMessage.
                        if ("SYS_PASSWD".equals(this.mLeaveForm.getmSystemPassword())) {
                            ResourceBundle bundle = LUIMain.getBundle(session);
                            messageDetails = getSuccessMessage(bundle);
                        } else {
                            messageDetails = unsubscribeAndGetResultMessage(request, connection);
                        }
                    } else {
                        // A cancel still verifies the password, except for SYS_PASSWD, so a bad
                        // link gets the invalid-URL or no-longer-member message instead of the
                        // cancel page.
                        if (!"SYS_PASSWD".equals(this.mLeaveForm.getmSystemPassword())) {
                            getSubscriberSeqNoAndVerifySystemPassword(request, connection);
                        }

                        messageDetails = getCancelMessage(request);
                    }
                } catch (SQLException e) {
                    throw new InternalServerException("Error during unsubscribe", e);
                }
            }

            // The message page reads the result from the session under this key.
            session.setAttribute(MessageDetails.SESSION_KEY, messageDetails);

            String messagePath;
            // With a list, the message URL carries the list's customization id; without one, it
            // carries only the container.
            if (this.mList != null) {
                messagePath =
                    ListContainerBaseAction.addListIdToURL(
                        mapping.findForward("message").getPath(),
                        this.mContainer,
                        this.mList.getCustomizationId(),
                        request);
            } else {
                StringBuilder sb = ListContainerBaseAction.addContainerToURL(mapping.findForward("message").getPath(), this.mContainer, request);
                messagePath = sb.toString();
            }

            // The second argument is the redirect flag: the confirm step redirects, the first step
            // forwards.
            return new ActionForward(messagePath, this.mConfirmParameter != null);
        }

        /**
         * Deletes the membership while holding the container read lock and the container database
         * write lock. It commits after the deletion and again after cleanupAfterDelete, then
         * records the unsubscribe on the mail job outside the locks, and only when a row was
         * actually removed.
         */
        private MessageDetails unsubscribeAndGetResultMessage(HttpServletRequest request, Connection connection) throws SubscriberActionException, InternalServerException, SQLException {
            User.determineRunModeIfNecessary(this.mContainer.getmOwner());

            MessageDetails messageDetails;
            final ZUnsubscribeResult result;
            final ZSubscriptionChangeSourceDetails changeSourceDetails;
            try (
                Sync.Lock listContainerLock = Sync.getReadLock(this.mContainer);
                Sync.Lock databaseLock = this.mContainer.getDatabaseWriteLock()
            ) {
                // The container's presence and conversion state are checked only after the locks
                // are taken.
                verifyContainerStillExists(this.mContainer);
                if (this.mContainer.noAccessBecauseOfConversionOfContainerOrList()) {
                    throw new SubscriberActionException(new MessageDetails(
                        MessageDetails.UNSUBSCRIBE_NOT_POSSIBLE_BECAUSE_OF_CONVERSION,
                        null,
                        getLeavePageURL(request)));
                }

                // The seqNo is verified under the same locks that cover the deletion that uses it.
                final long ownSeqNoInContainer = getSubscriberSeqNoAndVerifySystemPassword(request, connection);

                changeSourceDetails = new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_DELETE, request.getRemoteAddr(), null);
                // The whole container is left when no list was named or the membership mode is not
                // MULTIPLE. Only MULTIPLE mode with a named list leaves just that list.
                if (this.mList == null || this.mContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) {
                    result = unregister(ownSeqNoInContainer, connection, changeSourceDetails);
                } else {
                    // The list is looked up again by seqNo under the lock to detect that it was
                    // removed; the deletion itself still goes through mList.
                    final HostedListBase list = this.mContainer.getHostedList(this.mList.getmSeqNo());
                    if (list == null) {
                        throw new SubscriberActionException(MessageDetails.LIST_NOT_FOUND, "<NO_BACK>");
                    }
                    result = unsubscribeFromList(ownSeqNoInContainer, connection, changeSourceDetails);
                }

                // The deletion is committed before cleanup runs, so a failure in
                // cleanupAfterDelete leaves the deletion in place.
                connection.commit();

                this.mContainer.cleanupAfterDelete(connection);
                connection.commit();

                messageDetails = result.mMessage;
            }

            // The job update runs after the locks are released. SQL, server and object-store
            // errors inside it are logged, not thrown.
            if (result.mRegisterUnsubscribe) {
                registerUnsubscribeForJob(changeSourceDetails.mHttpRequestRemoteAddress, request.getHeader("User-Agent"));
            }

            return messageDetails;
        }

        /**
         * Attempts to find out own subscriber seqNo and verify the supplied systemPassword.
         *
         * @throws SubscriberActionException if no member could be found for the given address or the system password is invalid
         * @throws InternalServerException if the database lookup fails
         */
        public long getSubscriberSeqNoAndVerifySystemPassword(HttpServletRequest request, Connection connection)
                throws InternalServerException, SubscriberActionException {
            final long ownSeqNo;
            try {
                // verifySystemPassword returns the member's seqNo in the container, or a negative
                // value when the password does not match. An address that is not in the container
                // is reported by exception and becomes the no-longer-member message.
                ownSeqNo = this.mContainer.verifySystemPassword(this.mSubscriberAddress, this.mSystemPassword, connection);
            } catch (HostedUtil.ZXAddressNotInContainer e) {
                throw new SubscriberActionException(getNoLongerMemberMessage(request));
            } catch (SQLException e) {
                throw new InternalServerException("Error verifying system password of member", e);
            }
            if (ownSeqNo < 0) { // verify password failed
                throw new SubscriberActionException(new MessageDetails(MessageDetails.INVALID_UNSUBSCRIBE_URL, new String[] {
                    Util.encodeHTMLString(this.mContainer.getListOrGroupNameForDisplay())
                }));
            }
            return ownSeqNo;
        }

        /**
         * Removes the member from the whole container. The flag is true only when a row to delete
         * was found and deleteMember reported at least one affected row; only then, and only when
         * a single-list-mode list exists, is the address added to the list guard table. The
         * success message is returned even when nothing was deleted.
         */
        private ZUnsubscribeResult unregister(long ownSeqNoInContainer, Connection connection, ZSubscriptionChangeSourceDetails changeSourceDetails)
                throws InternalServerException {
            try {
                ListContainerMemberModifyDetails.ZRowToModify rowToModify = this.mContainer.determineRowToDelete(ownSeqNoInContainer, connection);
                boolean registerUnsubscribe = rowToModify != null && this.mContainer.deleteMember(rowToModify, connection, changeSourceDetails) > 0;
                HostedListBase listForSingleListModeIfExists = getListForSingleListModeIfExists();
                if (registerUnsubscribe && listForSingleListModeIfExists != null) {
                    ListGuardTable.addUnsubscribedEmailAddress(listForSingleListModeIfExists, this.mLeaveForm.getmAddress(), connection);
                }
                return new ZUnsubscribeResult(getSuccessMessage(null), registerUnsubscribe);
            } catch (SQLException e) {
                throw new InternalServerException("Error during unsubscribe", e);
            }
        }

        /**
         * Removes the subscriber from mList only. If that deleted something, the address is added
         * to the list guard table, and a member left in no list is also unregistered from the
         * container, using its message. The returned flag reflects only the list deletion.
         */
        private ZUnsubscribeResult unsubscribeFromList(long ownSeqNo, Connection connection, ZSubscriptionChangeSourceDetails changeSourceDetails) throws InternalServerException {
            try {
                boolean registerUnsubscribe = this.mList.deleteSubscriber(ownSeqNo, connection, this.mContainer, changeSourceDetails) > 0;
                MessageDetails message;
                if (registerUnsubscribe) {
                    ListGuardTable.addUnsubscribedEmailAddress(this.mList, this.mLeaveForm.getmAddress(), connection);
                    boolean isSubscribedToAnyList = this.mContainer.isSubscribedToAnyList(ownSeqNo, connection);
                    if (isSubscribedToAnyList) {
                        message = getSuccessMessage(null);
                    } else {
                        // no more memberships, unregister
                        message = unregister(ownSeqNo, connection, changeSourceDetails).mMessage;
                    }
                } else {
                    message = getSuccessMessage(null);
                }
                return new ZUnsubscribeResult(message, registerUnsubscribe);
            } catch (SQLException e) {
                throw new InternalServerException("Unable to unsubscribe from list", e);
            }
        }

        /**
         * Parses the counting data and, if it names a job in state HANDLED_OK whose summary
         * matches the form's hosted object, raises that job's unsubscribe count. It also writes a
         * tracking event when a recipient is known. The mail job is the one the counting data
         * names, and the address and password were verified beforehand.
         */
        private void registerUnsubscribeForJob(String httpRequestRemoteAddress, String httpRequestUserAgent) {
            String jobID = null;
            ZRecipientID recipientID = null;
            TrackingReferenceIDs.BodyType bodyType = null;
            String encodedCountingData = this.mLeaveForm.getmEncodedCountingData();
            Integer contentVariantRef = null;
            // The meaning of the tokens depends on how many there are. "J,R,2,5" gives job J,
            // recipient R, body type code 2 and variant 5. "J,R,2" has no variant, "J,5" gives job
            // J and variant 5, and "J" gives the job only. StringTokenizer skips empty fields, so
            // "J,,5" counts as two tokens.
            if (encodedCountingData != null && !encodedCountingData.isEmpty()) {
                try {
                    StringTokenizer st = new StringTokenizer(encodedCountingData, COUNTING_DATA_VALUES_SEPARATOR);
                    int tokenCount = st.countTokens();
                    if (tokenCount > 0) {
                        jobID = st.nextToken();

                        if (tokenCount >= 3) {
                            // The raw recipient token is parsed, and a new ZRecipientID is built
                            // from its mID with 0 as the second argument.
                            recipientID = new ZRecipientID(ZRecipientID.fromRawID(st.nextToken()).mID, 0);

                            try {
                                int bodyTypeInt = Integer.parseInt(st.nextToken());
                                bodyType = TrackingReferenceIDs.BodyType.byTypeCode(bodyTypeInt);
                            } catch (NumberFormatException e) {
                                // A non-numeric body type falls back to HTML.
                                bodyType = TrackingReferenceIDs.BodyType.HTML;
                            }
                        }

                        if (tokenCount == 4 || tokenCount == 2) {
                            try {
                                contentVariantRef = Integer.parseInt(st.nextToken());
                            } catch (NumberFormatException e) {
                                // A value of -1 marks an unreadable variant. Like a missing
                                // variant, it is later replaced by the job's most recent content
                                // variant.
                                contentVariantRef = -1;
                            }
                        }
                    }
                } catch (Throwable t) {
                    //safely ignore
                }
            }

            if (jobID == null) {
                LUIMain.sLogger.log("Unable to increase unsubscribe count, no job information available.");
            }

            JobCache jobCache = LUIMain.getJobCache();
            try {
                MailJob job = jobCache.getJob(jobID);
                // Only handled jobs are counted. The job's write lock serialises concurrent count
                // updates on the same job.
                if (job != null && job.getmState() == StateType.HANDLED_OK) {
                    try (Sync.Lock writeLock = Sync.getWriteLock(job)) {
                        MailJobSummary summary = jobCache.getJobSummary(job.getmID(), DummyConnection.GET_INTERNAL_CONNECTION);
                        // The count changes only when isSameHostedObject accepts the job's summary
                        // for this form.
                        if (this.mLeaveForm.isSameHostedObject(summary)) {
                            if (contentVariantRef == null || contentVariantRef.intValue() == -1) {
                                contentVariantRef = job.getMostRecentContentVariantRef();
                            }

                            job.increaseUnsubscribeCount(contentVariantRef);
                            // The job is stored before the summary is rebuilt from it, so the
                            // summary picks up the new count.
                            job.store();

                            summary.initFromJobAndUpdateDB(job, DummyConnection.GET_INTERNAL_CONNECTION);

                            // A tracking event needs both a recipient from the counting data and a
                            // tracker job reference above -1.
                            if (recipientID != null && job.getmTrackerJobRef() > -1) {
                                // Non-HTML content always records PLAIN. For HTML content,
                                // TEXT_ALT is kept, and anything else, including null, becomes
                                // HTML.
                                if (!job.isContentHTML()) {
                                    bodyType = TrackingReferenceIDs.BodyType.PLAIN;
                                } else if (bodyType != TrackingReferenceIDs.BodyType.TEXT_ALT) {
                                    bodyType = TrackingReferenceIDs.BodyType.HTML;
                                }

                                TrackingDataImporter.insertEvent(EventType.UNSUBSCRIBE,
                                    1,
                                    job.getmTrackerJobRef(),
                                    contentVariantRef,
                                    recipientID,
                                    System.currentTimeMillis(),
                                    httpRequestRemoteAddress,
                                    SocialMediaApplicationType.EMAIL.mRef,
                                    bodyType,
                                    httpRequestUserAgent);
                            }

                            LUIMain.sLogger.log(job, "Unsubscribe count increased.");
                        }
                    }
                }
            } catch (SQLException | InternalServerException | ZXObjectStoreException e) {
                // Only these checked exceptions are caught here; the whole stack trace goes into
                // the notification.
                LUIMain.sLogger.logAndNotify("Unable to increase unsubscribe count for job " + jobID + ".\r\nProblem was: "
                        + Util.getStackTrace(e));
            }
        }

        /**
         * Uses the display name of the single-list-mode list when one exists, otherwise the
         * container name. Both the name and the address are HTML-encoded.
         */
        private MessageDetails getNoLongerMemberMessage(HttpServletRequest request)
                throws InternalServerException {
            HostedListBase listForSingleListModeIfExists = getListForSingleListModeIfExists();
            String displayName = listForSingleListModeIfExists != null ? listForSingleListModeIfExists.getDisplayName() : this.mContainer.getmName();
            return new MessageDetails(MessageDetails.NO_LONGER_SUBSCRIBED, new String[] {
                Util.encodeHTMLString(this.mLeaveForm.getmAddress()),
                Util.encodeHTMLString(displayName)
            }
            ,
                ListContainerBaseAction.getBackURL(
                    request,
                    this.mContainer));
        }

        /**
         * Uses container wording when no list is named and no single-list-mode list exists, and
         * list wording otherwise; each has a variant for restricted containers or lists. The two
         * URLs are the yes (c=true) and no (c=false) links.
         */
        private MessageDetails getReallyUnsubscribeMessage(HttpServletRequest request) throws InternalServerException {
            final MessageDetails message;
            HostedListBase listToUnsubscribe = this.mList != null ? this.mList : getListForSingleListModeIfExists();

            if (listToUnsubscribe == null) {
                message = new MessageDetails(this.mContainer.ismRestrictedToSubscribedUsers()
                    ? MessageDetails.REALLY_UNSUBSCRIBE_FROM_RESTRICTED_CONTAINER
                    : MessageDetails.REALLY_UNREGISTER, Util.encodeHTMLString(this.mContainer.getmName()), new String[] {
                    Util.encodeHTMLString(this.mLeaveForm.getmAddress())
                }

                    , getConfirmURL(true, request), getConfirmURL(false, request));
            } else {
                message = new MessageDetails(listToUnsubscribe.ismRestrictedToSubscribedUsers()
                    ? MessageDetails.REALLY_UNSUBSCRIBE_FROM_RESTRICTED_LIST
                    : MessageDetails.REALLY_UNSUBSCRIBE, null, new String[] {
                    Util.encodeHTMLString(listToUnsubscribe.getDisplayName()),
                    Util.encodeHTMLString(this.mLeaveForm.getmAddress())
                }
                    , getConfirmURL(true, request), getConfirmURL(false, request));
            }

            return message;
        }

        private MessageDetails getCancelMessage(HttpServletRequest request) throws InternalServerException {
            // A back link to the leave page is offered only when the form holds both an address
            // and a password; otherwise the back argument is <NO_BACK>.
            String linkBackURL = "<NO_BACK>";
            if (this.mLeaveForm.getmAddress() != null && this.mLeaveForm.getmSystemPassword() != null) {
                linkBackURL = getLeavePageURL(request);
            }

            HostedListBase listToUnsubscribe = this.mList != null ? this.mList : getListForSingleListModeIfExists();
            final MessageDetails message;

            if (listToUnsubscribe == null) {
                message = new MessageDetails(MessageDetails.UNREGISTER_CANCELLED, new String[] {
                    Util.encodeHTMLString(this.mContainer.getmName())
                }, linkBackURL);
            } else {
                message = new MessageDetails(MessageDetails.UNSUBSCRIBE_LIST_CANCELLED, new String[] {
                    Util.encodeHTMLString(listToUnsubscribe.getDisplayName())
                }, linkBackURL);
            }

            return message;
        }

        /**
         * With a non-null bundle, an inline script is appended that shows a localised alert after
         * 500 ms. The window flag stops a second alert on the same page. Only the SYS_PASSWD path
         * passes a bundle.
         */
        private MessageDetails getSuccessMessage(ResourceBundle bundle) throws InternalServerException {

            HostedListBase listToUnsubscribe = this.mList != null ? this.mList : getListForSingleListModeIfExists();
            String param =
                Util.encodeHTMLString(listToUnsubscribe != null ? listToUnsubscribe.getDisplayName() : this.mContainer.getmName());
            if (bundle != null) {
                param +=
                    "<script>if (!window.testDeliveryUnsubscribeMessage) setTimeout(function() {" +
                            "alert('" + Util.encodeStringForJavaScript(Util.format(bundle,
                            "hosted/customization.alert.testDeliveryUnsubscribeMessage",
                            new Object[] { this.mLeaveForm.getmAddress() })) + "');" +
                            "}, 500); window.testDeliveryUnsubscribeMessage=1;</script>";
            }
            return new MessageDetails(
                MessageDetails.UNSUBSCRIBE_SUCCESS,
                new String[] {
                    Util.encodeHTMLString(this.mLeaveForm.getmAddress()),
                    param
                },
                "<NO_BACK>");
        }

        /**
         * Returns null in MULTIPLE mode, and also when single-list mode has no required list, so
         * callers fall back to container wording.
         */
        private HostedListBase getListForSingleListModeIfExists() throws InternalServerException {
            try {
                return this.mContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE ? null : this.mContainer.getListForSingleListMode();
            } catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
                return null;
            }
        }

        private String getConfirmURL(boolean confirmationValue, HttpServletRequest request) {
            // Example: a leave.do path ending in "&address=x&val=y" becomes "...&val=y&c=true" for
            // the yes link.
            return getPath(true, request).append('&').append(CONFIRM_PARAM).append('=').append(confirmationValue).toString();
        }

        private String getLeavePageURL(HttpServletRequest request) {
            return getPath(false, request).toString();
        }

        /**
         * Appends the URL-encoded address, password and, if present, counting data, so the next
         * request carries the values the confirm step compares against.
         */
        private StringBuilder getPath(boolean confirmLink, HttpServletRequest request) {
            StringBuilder sb = getPath(this.mContainer, this.mLeaveForm.getmListCustomizationId(), confirmLink, request);
            sb.append('&').append(ADDRESS_PARAM).append('=').append(Util.encodeURLString(this.mLeaveForm.getmAddress()));
            sb.append('&').append(SYSPASSWORD_PARAM).append('=').append(Util.encodeURLString(this.mLeaveForm.getmSystemPassword()));
            if (this.mLeaveForm.getmEncodedCountingData() != null) {
                sb.append('&').append(COUNTING_DATA_PARAM).append('=').append(Util.encodeURLString(this.mLeaveForm.getmEncodedCountingData()));
            }

            return sb;
        }

        /**
         * Confirm links point to the /action/leave.do action; all other links point to the leave
         * page under the owner's subscriber context.
         */
        private static StringBuilder getPath(ListContainer container, CustomizationId listCustomizationId, boolean confirmLink, HttpServletRequest request) {
            final StringBuilder sb;
            if (confirmLink) {
                sb = new StringBuilder("/action/leave.do");
            } else {
                sb = new StringBuilder(getLeaveURLPath(container.getmOwner(), true));
            }
            ListContainerBaseAction.addListIdToURL(sb, container, listCustomizationId, request);
            return sb;
        }

        /**
         * Builds a template URL with no subscriber values. The address and val parts hold
         * placeholder expressions, and val names the list's custom system-password column when one
         * is set, otherwise the container's column.
         */
        public static String getLeavePageURL(ListContainer container, CustomizationInfoProvider extraListInfo) {
            final StringBuilder sb = getPath(container, extraListInfo != null ? extraListInfo.getCustomizationId() : null, false, null); // never for confirm link
            sb.append('&').append(ADDRESS_PARAM).append("=&*URLENCODE(&*TO;);");

            sb.append('&').append(SYSPASSWORD_PARAM).append("=&");
            String sysPasswordColumnName = extraListInfo != null ? extraListInfo.getCustomListSysPasswordColumnName() : null;
            if (sysPasswordColumnName != null) {
                sb.append(sysPasswordColumnName);
            } else {
                sb.append(container.getSysPasswordColumnName());
            }
            sb.append(';');

            return sb.toString();
        }
    }

    /**
     * With use set to false, the path is "#/leave.html" instead of a path under the subscriber
     * pages context.
     */
    public static String getLeaveURLPath(CacheScope scope, boolean use) {
        return ((use ? HostedUtil.getSubscriberPagesServerContext(scope) : '#') + "/leave.html");
    }

    /**
     * Pairs the message to show with whether a deletion happened; that flag decides whether the
     * job's unsubscribe count is updated.
     */
    private static class ZUnsubscribeResult {
        private final MessageDetails mMessage;
        private final boolean mRegisterUnsubscribe;

        private ZUnsubscribeResult(MessageDetails message, boolean registerUnsubscribe) {
            this.mMessage = message;
            this.mRegisterUnsubscribe = registerUnsubscribe;
        }
    }
}
