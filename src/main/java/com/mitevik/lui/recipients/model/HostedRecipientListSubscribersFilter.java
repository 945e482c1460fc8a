/*
 * Evaluates the inherited condition tree per recipient for hosted recipient list sources and
 * picks, through the create factories, between this plain filter and a subclass that also applies
 * the list container's mail limit. The constructor always passes false for forcing an empty tree,
 * so the base class prepares one only when the source has a non-empty filter group. isAllowed
 * builds per-recipient source job info from the refs loaded at construction and wraps checked
 * failures in iterator exceptions.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

public class HostedRecipientListSubscribersFilter extends HostedObjectSubscribersFilter {

    public HostedRecipientListSubscribersFilter(
        User user,
        HostedRecipientListSource source,
        Connection separateNonStreamingConnection,
        ZTimeZoneSettings timeZoneSettings,
        Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cookies,
        MailJob job,
        boolean includeNoMailCondition
    ) throws InternalServerException, SQLException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException {
        super(source, source.getUserColumnsInfo().mUserColumns, user, separateNonStreamingConnection, job, cookies, timeZoneSettings, includeNoMailCondition, false);
    }

    /**
     * Ignores the flag and always has the source prepare an empty tree with a fresh parameter
     * list.
     */
    @Override
    protected void prepareEmptyConditionTree(boolean requireNonNullConditionTreeRegardless) {
        ((HostedRecipientListSource) mSource).prepareEmptyConditionTree(new HostedRecipientConditionTreeParameterList());
    }

    public static HostedRecipientListSubscribersFilter create(
        User user, HostedRecipientListSource source, Date sourceJobSendDate, Connection separateNonStreamingConnection,
        ZTimeZoneSettings timeZoneSettings, Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cookies, MailJob job,
        boolean includeNoMailCondition
    ) throws InternalServerException, SQLException, HostedListBase.ListNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException, ListContainer.DatasetNotFoundException, JobResponseRecipients.OriginalJobDeletedException {
        // Delegates with a null overather, which the other overload treats like FALSE; the send
        // date moves to its fifth position.
        return
        create(
            user, source, null, separateNonStreamingConnection, sourceJobSendDate, timeZoneSettings,
            cookies, job, includeNoMailCondition
        );
    }

    public static HostedRecipientListSubscribersFilter create(
        User user, HostedRecipientListSource source, Boolean overather, Connection separateNonStreamingConnection,
        Date sourceJobSendDate, ZTimeZoneSettings timeZoneSettings, Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cookies,
        MailJob job, boolean includeNoMailCondition
    ) throws InternalServerException, SQLException, HostedListBase.ListNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException, ListContainer.DatasetNotFoundException, JobResponseRecipients.OriginalJobDeletedException {
        // Loads the list container for the user; its mail limit flag and the source job send date
        // drive the choice below.
        final ListContainer listContainer = source.getmHostedList(user).getListContainer();
        // Example: overather null with mail limit enabled gives the mail-limit subclass; overather
        // TRUE, or mail limit disabled, gives the plain filter. Only the plain filter receives
        // timeZoneSettings.
        if (overather == Boolean.TRUE || !listContainer.ismMailLimitEnabled()) {
            //do not apply the mail limit filter
            return
                new HostedRecipientListSubscribersFilter(
                    user, source, separateNonStreamingConnection, timeZoneSettings, cookies, job,
                    //no mail condition is excluded when the flag is set
                    overather != Boolean.TRUE && includeNoMailCondition
                );
        }
        else {
            return
                new HostedRecipientListSubscribersFilterWithMailLimit(
                    user, source, new MailLimitFilter(listContainer, sourceJobSendDate), separateNonStreamingConnection, cookies, job,
                    includeNoMailCondition
                );
        }
    }

    @Override
    public boolean isAllowed(SendableHostedRecipient aReciepient) throws ExceptionAwareIterator.IteratorException {
        try {
            // Job based info is built only when the source tree names a source job, combining the
            // recipient's seq no with the refs loaded in the constructor; otherwise null is
            // passed.
            HostedRecipientsSourceJobBasedRecipientInfo jobInfo = null;
            if (mSourceJobInfo != null) {
                jobInfo = new HostedRecipientsSourceJobBasedRecipientInfo(aReciepient.getSubscriberSeqNo(), mSourceJobInfo, mURLsInSourceJob, mSharingMediaRefsInSourceJob);
            }
            return
                mConditionTree.isTrue(
                    mUser,
                    mColumns,
                    aReciepient,
                    ((HostedRecipientListSource) mSource).getmSingleSelectSeqNoValueIndexPositions(),
                    jobInfo,
                    null,
                    mSeparateNonStreamingConnection,
                    null,
                    mWeekFields
                );
        }
        catch(InternalServerException | MessageForUserException ise) {
            // Checked failures are rethrown as IteratorException so the recipient iteration can
            // surface them.
            throw new ExceptionAwareIterator.IteratorException(ise);
        }
    }
}
