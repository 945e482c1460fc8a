/*
 * Builds the summary shown for a job in the NEW job list. The constructor runs the base form
 * setup, then fills in the test-send status and the schedule display, and, for group-scope users
 * only, the names of group members holding each job role. The init methods read mBundle,
 * mCurrentUser and mJobID from the base form, so they must run after super. All values are fixed
 * at construction; the getters only return them.
 */
package com.mitevik.lui.form;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

@SuppressWarnings("serial")
public class NewJobSummaryForm extends JobSummaryBaseForm
{
	/**
	 * mTested is only set for the results "OK" and "notOK"; mTestResultOK is only set for "OK".
	 */
	private boolean mTested;
	private boolean mTestResultOK;
	private String mEncodedTestResult;

	/**
	 * mSendScheduleTime holds UTC milliseconds for TIMED schedules and -1 for the other handled
	 * types; it stays 0 when the schedule is incomplete.
	 */
	private boolean mScheduleDetailsVisible;
	private String mSendSchedule;
	private long mSendScheduleTime;
	/**
	 * Only TIMED schedules set a time zone; other types leave it null.
	 */
	private TimeZone mSendDateTimezone;

	private Date mScheduledSendDate;

	private boolean mAutoRepeatChangedSinceRevokeAuthorization;

	/**
	 * Note: all the lists below are only set if the current user has group scope.
	 */
	private String mJobEditorList;
	/**
	 * Each list holds user names joined by ", ", or "" when no group member has the role; for
	 * users without group scope the lists stay null.
	 */
	private String mAuthorList;
	private String mAddressorList;
	private String mTrackerList;
	private String mSchedulerList;
	private String mTesterList;
	private String mSenderList;
	private String mViewerList;

	public NewJobSummaryForm(
			@NotNull MailJob jobModel,
			@NotNull User currentUser,
			@NotNull HttpSession session)
		throws
			InternalServerException,
			InvalidUsageException
	{
		super(jobModel, currentUser, session);

		assert jobModel.getmState().mMatchingJobList == JobListType.NEW;

		initTestSendingInfo(jobModel);
		initSchedulingInfo(jobModel);

		// Only group-scope users see the role lists, so the hub lookup for group members is
		// skipped for everyone else.
		if (currentUser.isGroupScope()) {
			initTeamCollaborationInfo();
		}
	}

	private void initTestSendingInfo(
			@NotNull MailJob job)
	{
		assert job.getmTestSendInfo() != null : "test recipients may not be null";
		String testResult = job.getmTestSendInfo().getmTestSendResult();
		// The fields start at "not tested" so that a missing, empty or unrecognised result falls
		// through to the not-tested text below.
		mTested = false;
		mTestResultOK = false;
		mEncodedTestResult = null;
		// A non-empty result other than "OK" or "notOK" leaves mTested false.
		if (testResult != null && !testResult.isEmpty()) {
			if (testResult.equals("OK")) {
				mEncodedTestResult = mBundle.getString("newJobs/details.msg.testOK");
				mTestResultOK = true;
				mTested = true;
			} else if (testResult.equals("notOK")) {
				mEncodedTestResult = mBundle.getString("newJobs/details.msg.testNotOK");
				mTested = true;
			}
		}

		// This also catches a bundle entry that resolves to an empty string.
		if (mEncodedTestResult == null || mEncodedTestResult.isEmpty()) {
			mEncodedTestResult = mBundle.getString("newJobs/details.msg.notTested");
		}
	}

	private void initSchedulingInfo(
			@NotNull MailJob job)
	{
		ScheduleInfo scheduleInfo = job.getmScheduleInfo();

		// With an incomplete schedule, all other schedule fields keep their defaults: a null date
		// and text, time 0, and mAutoRepeatChangedSinceRevokeAuthorization false.
		if (!scheduleInfo.ismComplete()) {
			mScheduleDetailsVisible = false;
		} else {
			ScheduleType scheduleType = scheduleInfo.getmScheduleType();

			if (scheduleType != ScheduleType.TIMED) {
				// For non-timed schedules the date comes from the send authorization; with no
				// authorization it stays null.
				if (job.getmAuthorizeSendData() != null) {
					mScheduledSendDate = new Date(job.getmAuthorizeSendData().mSendTime);
				}
				mSendDateTimezone = null;
			} else {
				// TIMED schedules take both the date and its zone from the stored calendar.
				mScheduledSendDate = scheduleInfo.getmSendTime().getTime();
				mSendDateTimezone = scheduleInfo.getmSendTime().getTimeZone();
			}

			// There is no default branch, so a schedule type outside these four leaves the text
			// null, the time 0 and the details hidden.
			switch (scheduleType) {
				case IMMEDIATELY:
					mSendSchedule = mBundle.getString("newJobs/details.msg.sendImmediately");
					mSendScheduleTime = -1;
					mScheduleDetailsVisible = true;
					break;

				case TRIGGERED:
					mSendSchedule = mBundle.getString("newJobs/details.msg.sendTriggered");
					mSendScheduleTime = -1;
					mScheduleDetailsVisible = true;
					break;

				case TIMED:
					mSendSchedule = mBundle.getString("newJobs/details.msg.sendAt");
					mSendScheduleTime = scheduleInfo.getmSendTime().getTimeInMillis();	// sending time in UTC milliseconds
					mScheduleDetailsVisible = true;
					break;

				// TIMED_AUTO hides the schedule details and shows no text.
				case TIMED_AUTO:
					mSendSchedule = "";
					mSendScheduleTime = -1;
					mScheduleDetailsVisible = false;
					break;
			}

			// true unless the job is repeated and auto-repeat was not changed since the authorization was revoked
			mAutoRepeatChangedSinceRevokeAuthorization =
					scheduleInfo.getmRepeatType() != DeliveryRepeatType.REPEATED ||
					scheduleInfo.isAutoRepeatChangedSinceRevokeAuthorization();
		}
	}

	private void initTeamCollaborationInfo()
		throws InternalServerException
	{
		try
		{
			// The group members come back as a raw iterator, and each element is cast to
			// UserAccount.
			final Iterator userIt = LUIMain.getGroupMembers(mCurrentUser).iterator();

			StringBuilder editorList = new StringBuilder();
			StringBuilder authorList = new StringBuilder();
			StringBuilder addressorList = new StringBuilder();
			StringBuilder trackerList = new StringBuilder();
			StringBuilder schedulerList = new StringBuilder();
			StringBuilder testerList = new StringBuilder();
			StringBuilder senderList = new StringBuilder();
			StringBuilder viewerList = new StringBuilder();

			while (userIt.hasNext()) {
				final UserAccount acc = (UserAccount) userIt.next();
				final User user = LUIMain.getUserCache().getUser(acc.getmSeqNo());
				
				// accounts not found in the user cache are skipped
				if (user != null) {
					// Rights are looked up for this job specifically, so the lists reflect per-job
					// roles.
					final UserRightType rights = user.getRightsForJob(mJobID);

					// Each role is tested on its own, so one user can appear in several lists;
					// every name is prefixed with ", ".
					if (User.checkRights(UserRightType.ROLE_JOB_EDITOR, rights)) editorList.append(", ").append(acc.getmUserName());
					if (User.checkRights(UserRightType.ROLE_AUTHOR, rights)) authorList.append(", ").append(acc.getmUserName());
					if (User.checkRights(UserRightType.ROLE_ADDRESSOR, rights)) addressorList.append(", ").append(acc.getmUserName());
					if (User.checkRights(UserRightType.ROLE_TRACKER, rights)) trackerList.append(", ").append(acc.getmUserName());
					if (User.checkRights(UserRightType.ROLE_SCHEDULER, rights)) schedulerList.append(", ").append(acc.getmUserName());
					if (User.checkRights(UserRightType.ROLE_TEST_SENDER, rights)) testerList.append(", ").append(acc.getmUserName());
					if (User.checkRights(UserRightType.ROLE_SEND_AUTHORIZER, rights)) senderList.append(", ").append(acc.getmUserName());
					if (User.checkRights(UserRightType.VIEW_JOB, rights)) viewerList.append(", ").append(acc.getmUserName());
				}
			}

			// Drops the first ", ", e.g. ", A, B" becomes "A, B".
			mJobEditorList = editorList.length() > 0 ? editorList.substring(2) : "";			// remove the leading ", "
			mAuthorList = authorList.length() > 0 ? authorList.substring(2) : "";
			mAddressorList = addressorList.length() > 0 ? addressorList.substring(2) : "";
			mTrackerList = trackerList.length() > 0 ? trackerList.substring(2) : "";
			mSchedulerList = schedulerList.length() > 0 ? schedulerList.substring(2) : "";
			mTesterList = testerList.length() > 0 ? testerList.substring(2) : "";
			mSenderList = senderList.length() > 0 ? senderList.substring(2) : "";
			mViewerList = viewerList.length() > 0 ? viewerList.substring(2) : "";
		}
		catch (ZXObjectStoreException | ZXRemoteException e)
		{
			// Failures from the object store or a remote call abort building the form as an
			// InternalServerException.
			throw new InternalServerException("Could not get user list from hub, for collaboration list", e);
		}
	}

	public boolean ismTested() {
		return mTested;
	}

	public boolean ismTestResultOK() {
		return mTestResultOK;
	}

	public String getmEncodedTestResult() {
		return mEncodedTestResult;
	}

	public boolean ismScheduleDetailsVisible() {
		return mScheduleDetailsVisible;
	}

	public String getmSendSchedule() {
		return mSendSchedule;
	}

	public long getmSendScheduleTime() {
		return mSendScheduleTime;
	}

	public String getmJobEditorList() {
		return mJobEditorList;
	}

	public String getmAuthorList() {
		return mAuthorList;
	}

	public String getmAddressorList() {
		return mAddressorList;
	}

	public String getmTrackerList() {
		return mTrackerList;
	}

	public String getmSchedulerList() {
		return mSchedulerList;
	}

	public String getmTesterList() {
		return mTesterList;
	}

	public String getmSenderList() {
		return mSenderList;
	}

	public String getmViewerList() {
		return mViewerList;
	}

	public Date getmScheduledSendDate() {
		return mScheduledSendDate;
	}

	public TimeZone getmSendDateTimezone() {
		return mSendDateTimezone;
	}

	public boolean ismAutoRepeatChangedSinceRevokeAuthorization() {
		return mAutoRepeatChangedSinceRevokeAuthorization;
	}
}
