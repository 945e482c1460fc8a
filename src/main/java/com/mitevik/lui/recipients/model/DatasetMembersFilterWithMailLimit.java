/*
 * Adds a per-dataset mail limit on top of the dataset member conditions. A recipient passes only
 * if both the inherited condition tree and the MailLimitFilter allow it. The limit filter's own
 * rejection count is added to the MAIL_LIMIT_EXCEEDED total.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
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

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class DatasetMembersFilterWithMailLimit extends DatasetMembersFilter {

    /**
     * Built by DatasetMembersFilter.create from the list container and the send time.
     */
    private final MailLimitFilter mMailLimitFilter;

    protected DatasetMembersFilterWithMailLimit(User user, DatasetMembersSource source, Connection conn, MailLimitFilter mailLimitFilter, Boolean ignoreRecipientsSubscribedToAnyList, Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cleanupCallbacks, MailJob mailJob, ZTimeZoneSettings tzSettings) throws InternalServerException, SQLException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException {
        super(user, source, conn, tzSettings, ignoreRecipientsSubscribedToAnyList, cleanupCallbacks,mailJob);
        this.mMailLimitFilter = mailLimitFilter;
    }

    @Override
    public boolean isAllowed(SendableHostedRecipient recipient) throws ExceptionAwareIterator.IteratorException {
        // The && short-circuits, so the mail limit filter is only consulted for recipients the
        // conditions already allowed.
        return
            super.isAllowed(recipient) &&
            this.mMailLimitFilter.isAllowed(recipient)
            ;
    }

    @Override
    public int getRejectedRecipientsCount(RejectionReason rejectionReason) {
        // Example: 3 rejections counted by the superclass for MAIL_LIMIT_EXCEEDED plus 4 from the
        // mail limit filter report 7. Every other reason returns the superclass count unchanged.
        int result = super.getRejectedRecipientsCount(rejectionReason);
        if (rejectionReason == RejectionReason.MAIL_LIMIT_EXCEEDED) {
            result += this.mMailLimitFilter.getmRejectedRecipientsCount();
        }
        return result;
    }

}
