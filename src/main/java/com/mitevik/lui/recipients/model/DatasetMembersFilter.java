/*
 * Decides which dataset members may be sent to. Each recipient is tested against the source's
 * condition tree together with optional source-job details and its list subscription state. The
 * static create methods choose between this plain filter and the subclass that also enforces the
 * dataset's mail limit. The constructor hands the superclass the user columns and an effective
 * ignore flag, then resolves the list container that isAllowed uses for every recipient.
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
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

public class DatasetMembersFilter extends HostedObjectSubscribersFilter {

    /**
     * Resolved once per filter and shared by the ListSubscriptionStateCache built for each
     * recipient in isAllowed.
     */
    private final ListContainer mListContainer;

    protected DatasetMembersFilter(User user, DatasetMembersSource source, Connection conn, ZTimeZoneSettings tzSettings, Boolean ignoreRecipientsSubscribedToAnyList, Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupCallbacks, MailJob mailJob) throws InternalServerException, SQLException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException {
        // The effective flag is true when the argument is a non-null TRUE or the source sets it.
        // For example, null with a source flag of false gives false, and the null check keeps a
        // null argument from being unboxed.
        super(source, source.getUserColumnsInfo().mUserColumns, user, conn, mailJob, cleanupCallbacks, tzSettings, false,(ignoreRecipientsSubscribedToAnyList != null && ignoreRecipientsSubscribedToAnyList) || source.isIgnoreSubscribedToAnyListFilter());
        // Read through the inherited mSource and mUser after super has returned.
        this.mListContainer = ((DatasetMembersSource)this.mSource).getmListContainer(this.mUser);
    }

    @Override
    protected void prepareEmptyConditionTree(boolean addUserSourceClause) {
        ((DatasetMembersSource)this.mSource).prepareEmptyConditionTree(new HostedRecipientConditionTreeParameterList(), addUserSourceClause);
    }

    public static DatasetMembersFilter create(User user, DatasetMembersSource source, Date sendTime, Connection conn, Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupCallbacks, MailJob mailJob, ZTimeZoneSettings tzSettings) throws InternalServerException, SQLException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException {
        // Passes null for the flag, so the mail limit filter still applies when the dataset has it
        // enabled.
        return DatasetMembersFilter.create(user, source, sendTime, conn, /*ignoreRecipientsSubscribedToAnyList=*/null, cleanupCallbacks, mailJob, tzSettings);
    }

    public static DatasetMembersFilter create(User user, DatasetMembersSource source, Date sendTime, Connection conn, Boolean ignoreRecipientsSubscribedToAnyList, Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupCallbacks, MailJob mailJob, ZTimeZoneSettings tzSettings) throws InternalServerException, SQLException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException {
        final ListContainer list = source.getListContainer(user);
        // For example, with the mail limit disabled a plain filter is returned whatever the flag;
        // with it enabled and the flag null or FALSE, the mail-limit subclass is built.
        if (ignoreRecipientsSubscribedToAnyList == Boolean.TRUE || !list.ismMailLimitEnabled()) { // only an explicit TRUE skips the mail limit filter; null still applies it
            return new DatasetMembersFilter(user, source, conn, tzSettings, ignoreRecipientsSubscribedToAnyList, cleanupCallbacks, mailJob);
        } else {
            // The subclass receives false instead of the caller's flag, so its effective ignore
            // flag comes only from the source.
            return new DatasetMembersFilterWithMailLimit(user, source, conn, new MailLimitFilter(list, sendTime), /*ignoreRecipientsSubscribedToAnyList=*/false, cleanupCallbacks, mailJob, tzSettings);
        }
    }

    @Override
    public boolean isAllowed(SendableHostedRecipient recipient) throws ExceptionAwareIterator.IteratorException {
        try {
            HostedRecipientsSourceJobBasedRecipientInfo recipientInfo = null;
            // Source-job details are built per recipient, keyed by its subscriber sequence number,
            // only when this filter holds source-job info.
            if (this.mSourceJobInfo != null) {
                recipientInfo = new HostedRecipientsSourceJobBasedRecipientInfo(recipient.getSubscriberSeqNo(), mSourceJobInfo, mURLsInSourceJob, mSharingMediaRefsInSourceJob);
            }
            // A new ListSubscriptionStateCache is created for each recipient over the shared list
            // container, and null is passed in the eighth position.
            return this.mConditionTree.isTrue(
                mUser,
                mColumns,
                recipient,
                ((DatasetMembersSource)this.mSource).getmSingleSelectSeqNoValueIndexPositions(),
                recipientInfo,
                new ListSubscriptionStateCache(this.mListContainer,recipient),
                this.mSeparateNonStreamingConnection,
                null,
                this.mWeekFields
            );
        } catch (InternalServerException | MessageForUserException ex) {
            // Checked failures are wrapped so they fit the exception contract of the iterator
            // interface.
            throw new ExceptionAwareIterator.IteratorException(ex);
        }
    }
}
