/*
 * Builds a read-only summary of a job that has finished processing, i.e. whose state maps to the
 * handled job list or is DELETED, for the job details view. The constructor first runs the base
 * form setup, then sorts the job's state into a JobState with a matching message key. It then
 * copies the send statistics and resolves the auto-archive threshold, using the owner's default
 * when the job stores 0. The getters only return these captured values, except
 * getDaysUntilAutoArchive, which measures the job's age against the current clock on every call.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.ArchivableJob;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.util.Date;

import javax.servlet.http.HttpSession;

@SuppressWarnings("serial")
public class HandledJobSummaryForm extends JobSummaryBaseForm
{
	/**
	 * HANDLED_OK_FOR_STANDARD_LISTSERV_LIST_SUBMIT is only chosen for a successful job whose
	 * recipients are a LISTSERV list with STANDARD contribution type; DELETED and any other
	 * non-handled state map to UNKNOWN.
	 */
	public enum JobState {UNKNOWN, HANDLED_FAILED, HANDLED_OK, HANDLED_OK_FOR_STANDARD_LISTSERV_LIST_SUBMIT}
	
	private final Date mSendDate;
	private final long mNextDeliveryTime;
	private final int mSentRecipientsCount;
	private final int mSuppressedRecipientsCount;		// -1 if the sent recipients count is -1
	private final BounceInfo mBounceStatistics;
	private final JobState mJobState;
	private final String mJobStateKey;
	private final boolean mReImportedJob;
	private final boolean mSendingSuccessful;
	private final ZOnDemandDeliverySettings mOnDemandDeliverySettings;
	/**
	 * Age limit in days counted from the send date; Integer.MAX_VALUE is read by
	 * isAutoArchiveActive as auto-archiving switched off.
	 */
	private int mAutoArchiveThreshold;
	private String mDeliveryTriggerToken;

	public HandledJobSummaryForm(
			@NotNull MailJob jobModel,
			@NotNull User currentUser,
			@NotNull HttpSession session)
		throws
			InternalServerException,
			InvalidUsageException
	{
		super(jobModel, currentUser, session);
		
		// Checked only when assertions are enabled; it admits handled-list states and DELETED,
		// which the branches below report as UNKNOWN.
		assert jobModel.getmState().mMatchingJobList == JobListType.HANDLED || jobModel.getmState() == StateType.DELETED;
		
		mDeliveryTriggerToken = jobModel.getmDeliveryTriggerToken();
		
		final StateType jobStateType = jobModel.getmState();
		if (jobStateType == StateType.HANDLED_OK)
		{
			mSendingSuccessful = true;
			// getmRecipientsType and getmListservListRecipients come from the base form, so this
			// test relies on super having run first.
			if (	getmRecipientsType() == RecipientsType.LISTSERV_LIST &&
					getmListservListRecipients().getmListservList().getmListContributionType() == ListContributionType.STANDARD	) {
				mJobState = JobState.HANDLED_OK_FOR_STANDARD_LISTSERV_LIST_SUBMIT;
				mJobStateKey = "handledJobs/details.msg.jobStateTypeHandledOKForStandardListSubmit";
			} else {
				mJobState = JobState.HANDLED_OK;
				mJobStateKey = "app.msg.jobStateTypeHandledOK";
			}
		}
		else if (jobStateType == StateType.HANDLED_FAILED)
		{
			mSendingSuccessful = false;
			mJobState = JobState.HANDLED_FAILED;
			mJobStateKey = "app.msg.jobStateTypeHandledFailed";
		}
		else
		{
			mSendingSuccessful = false;
			mJobState = JobState.UNKNOWN;
			mJobStateKey = "app.msg.unknownType";
		}

		mReImportedJob = jobModel.ismReImportedJob();
		mSendDate = jobModel.getmSendDate();
		mSentRecipientsCount = jobModel.getmSentRecipientsCount();
		// A sent count of -1 forces -1 here without reading the rejected count; a sent count of 0
		// or more uses the job's rejected count.
		mSuppressedRecipientsCount = (mSentRecipientsCount > -1) ? jobModel.getRejectedRecipientsCount() : -1;
		mBounceStatistics = jobModel.getmBounceStatistics();
		
		mAutoArchiveThreshold = jobModel.getmAutoArchiveThreshold();
		// A stored 0 means the job has no threshold of its own, so the owner's default age is used
		// instead.
		if (mAutoArchiveThreshold == 0) {
			mAutoArchiveThreshold = ArchivableJob.getDefaultAutoArchiveAge(jobModel.getmOwner());
		}
		
		mOnDemandDeliverySettings = jobModel.getmRecipients().getmOnDemandDeliverySettings();
		mDeliveryTriggerToken = jobModel.getmDeliveryTriggerToken();
		mNextDeliveryTime = jobModel.getNextExtendedDeliverySendTime();
	}

	public @NotNull JobState getJobState() { return mJobState; }
	
	public Date getmSendDate() { return mSendDate; }
	public long getNextDeliveryTime() { return mNextDeliveryTime; }
	public String getDeliveryTriggerToken() { return mDeliveryTriggerToken; }
	
	public int getmSentRecipientsCount() { return mSentRecipientsCount; }
	
	public int getmSuppressedRecipientsCount() { return mSuppressedRecipientsCount; }
	public BounceInfo getmBounceStatistics() { return mBounceStatistics; }
	
	public String getJobStateKey() {
		return mJobStateKey;
	}
	
	public boolean ismSendingSuccessful() {
		return mSendingSuccessful;
	}

	public boolean ismReImportedJob() {
		return mReImportedJob;
	}

	public boolean isAutoArchiveActive() {
		// Re-imported jobs never show auto-archiving, whatever the threshold; for example,
		// threshold 30 on a normal job returns true, and Integer.MAX_VALUE returns false.
		return !mReImportedJob && mAutoArchiveThreshold != Integer.MAX_VALUE;
	}

	public int getDaysUntilAutoArchive() {
		// Counts whole 86,400,000 ms periods since sending, not calendar days; with a threshold of
		// 30, a send 10.5 days ago gives age 10 and returns 20, and a send 35 days ago returns 0.
		final long jobAge_Days = (System.currentTimeMillis() - mSendDate.getTime()) / (24 * 60 * 60 * 1000L);
		if (jobAge_Days >= mAutoArchiveThreshold) {
			return 0;
		} else {
			return mAutoArchiveThreshold - (int) jobAge_Days;
		}
	}

	public ZOnDemandDeliverySettings getmOnDemandDeliverySettings() {
		return mOnDemandDeliverySettings;
	}

	public String getmDeliveryTriggerToken() {
		return mDeliveryTriggerToken;
	}
}
