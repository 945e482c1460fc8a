/*
 * Decides, recipient by recipient, whether a subscriber of a listserv hosted list passes the
 * source's condition tree. The list's topics are read once in the constructor and passed to every
 * evaluation. The static create factory checks the list container and returns the mail-limit
 * subclass when the mail limit is enabled, otherwise this class.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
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

public class HostedListservListSubscribersFilter extends HostedObjectSubscribersFilter {

	/**
	 * Set once in the constructor and passed to mConditionTree.isTrue for every recipient.
	 */
	protected final ListservListTopics mListservListTopics;
	
	public HostedListservListSubscribersFilter(
			User user, 
			HostedRecipientListSource source,
			Connection separateNonStreamingConnection,
			Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> callbacks,
			MailJob job,
			ZTimeZoneSettings zTimeZoneSettings,
			boolean includeSchedulardelays
			) throws InternalServerException, SQLException,
			HostedListBase.ListNotFoundException, JobResponseRecipients.OriginalJobDeletedException,
			ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
		// Passes the source's user columns and false as the last flag. mSource, read on the next
		// lines, is inherited, so it is used only after this call returns.
		super(source, source.getUserColumnsInfo().mUserColumns, user, separateNonStreamingConnection, job, callbacks, zTimeZoneSettings, includeSchedulardelays, false);
		
		// retrieving list topics
		HostedListservList listservList = (HostedListservList)mSource.getHostedList(user);
		// The cast above requires the source's hosted list to be a HostedListservList; any other
		// list type fails with ClassCastException before the topics are read.
		mListservListTopics = listservList.getmListservListHeader().getmListTopics();
	}

	/**
	 * hasMailLimit is not used; the tree is always prepared with a new, empty parameter list.
	 */
	@Override
	protected void prepareEmptyConditionTree(boolean hasMailLimit) {
		((HostedRecipientListSource)mSource).prepareEmptyConditionTree(new HostedRecipientConditionTreeParameterList());		
	}    

	public static HostedListservListSubscribersFilter create(
			User user, 
			HostedRecipientListSource source, 
			Date sent,
			Connection separateNonStreamingConnection, 
			ZTimeZoneSettings zTimeZoneSettings, 
			Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> callbacks,
			MailJob job,
			boolean includeSchedulardelays
			) throws InternalServerException, SQLException, HostedListBase.ListNotFoundException, JobResponseRecipients.OriginalJobDeletedException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
		// The container decides which filter class is built.
		ListContainer listContainer = source.getmHostedList(user).getListContainer();
		if (listContainer.ismMailLimitEnabled()) {
			// This branch builds the MailLimitFilter from the container and the sent date, and
			// passes null instead of the job argument.
			return new HostedListservListSubscribersFilterWithMailLimit(
					user, 
					source, 
					new MailLimitFilter(listContainer, sent), 
					separateNonStreamingConnection, 
					callbacks,
					null,
					zTimeZoneSettings,
					includeSchedulardelays
					);
		} else {
			// Without a mail limit, the job is passed through.
			return new HostedListservListSubscribersFilter(
					user, 
					source, 
					separateNonStreamingConnection, 
					callbacks, 
					job,
					zTimeZoneSettings,
					includeSchedulardelays
					);			
		}
	}

	@Override
	public boolean isAllowed(SendableHostedRecipient recipient) throws ExceptionAwareIterator.IteratorException
	{
		// Wraps the checked InternalServerException and MessageForUserException in
		// IteratorException, so iterating callers deal with one exception type.
		try {
			return mConditionTree.isTrue(
					mUser, mColumns, recipient, ((HostedRecipientListSource)mSource).getmSingleSelectSeqNoValueIndexPositions(), null, null, mSeparateNonStreamingConnection, 
					mListservListTopics, mWeekFields);
		} catch (InternalServerException | MessageForUserException e) {
			throw new ExceptionAwareIterator.IteratorException(e);
		}
	}
}
