/*
 * Narrows the plain list filter by a mail limit: a recipient passes only if the condition tree
 * allows it and the MailLimitFilter then accepts it, and mail-limit rejections are added to the
 * per-reason count.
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
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Subscribers filter that additionally enforces the list container mail limit.
 */
public class HostedRecipientListSubscribersFilterWithMailLimit extends HostedRecipientListSubscribersFilter {

    private final MailLimitFilter mMailLimitFilter;

    public HostedRecipientListSubscribersFilterWithMailLimit(
        User user,
        HostedRecipientListSource source,
        MailLimitFilter mailLimitFilter,
        Connection separateNonStreamingConnection,
        Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cookies,
        MailJob job,
        boolean includeNoMailCondition)
    throws InternalServerException, SQLException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException {
        // No time-zone settings are passed, so the filter group keeps its own.
        super(user, source, separateNonStreamingConnection, null, cookies, job, includeNoMailCondition);
        mMailLimitFilter = mailLimitFilter;
    }

    @Override
    public boolean isAllowed(SendableHostedRecipient aReciepient) throws ExceptionAwareIterator.IteratorException {
        // Short-circuits: the mail limit filter sees only recipients the conditions allow, so its
        // rejection count covers just those.
        return super.isAllowed(aReciepient) && mMailLimitFilter.isAllowed(aReciepient);
    }

    @Override
    public int getRejectedRecipientsCount(RejectionReason aRejectionReason) {
        int baseRejectedCount = super.getRejectedRecipientsCount(aRejectionReason);
        // Only MAIL_LIMIT_EXCEEDED gains the mail limit filter's count; every other reason keeps
        // the inherited value.
        if (aRejectionReason == RejectionReason.MAIL_LIMIT_EXCEEDED) {
            baseRejectedCount += mMailLimitFilter.getmRejectedRecipientsCount();
        }
        return baseRejectedCount;
    }
}
