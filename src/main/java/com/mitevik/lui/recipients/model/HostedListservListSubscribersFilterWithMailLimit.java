/*
 * Adds a mail-limit check to the listserv subscriber filter, so a recipient is allowed only when
 * both the condition tree and the MailLimitFilter accept it. Rejection counts for
 * MAIL_LIMIT_EXCEEDED add the MailLimitFilter's own counter to the inherited total.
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
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public class HostedListservListSubscribersFilterWithMailLimit extends HostedListservListSubscribersFilter {

	/**
	 * Supplied by the caller; create builds it from the list container and the sent date.
	 */
	private final MailLimitFilter mMailLimitFilter;
	
	public HostedListservListSubscribersFilterWithMailLimit(
			User user, 
			HostedRecipientListSource source,
			MailLimitFilter mailLimitFilter, 
			Connection separateNonStreamingConnection,
			Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> callbacks,
			MailJob job,
			ZTimeZoneSettings zTimeZoneSettings,
			boolean includeSchedulardelays
			) throws InternalServerException, SQLException, HostedListBase.ListNotFoundException, JobResponseRecipients.OriginalJobDeletedException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
		super(user, source, separateNonStreamingConnection, callbacks, job, zTimeZoneSettings, includeSchedulardelays);
		mMailLimitFilter = mailLimitFilter;
	}
		
	@Override
	public boolean isAllowed(SendableHostedRecipient recipient) throws ExceptionAwareIterator.IteratorException {
		// Because of the short-circuit, the mail-limit filter is consulted only for recipients the
		// condition tree already accepted.
		return super.isAllowed(recipient) && mMailLimitFilter.isAllowed(recipient);
	}

	@Override
	public int getRejectedRecipientsCount(RejectionReason reason) {
		int total = super.getRejectedRecipientsCount(reason);
		// Only this reason is adjusted: if the parent reports 3 and the mail-limit filter 5, the
		// result is 8, and other reasons keep the parent's value.
		if (reason == RejectionReason.MAIL_LIMIT_EXCEEDED) {
			total += mMailLimitFilter.getmRejectedRecipientsCount();
		}
		return total;
	}
}
