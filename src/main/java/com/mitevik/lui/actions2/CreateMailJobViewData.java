/*
 * Holds the mail-job dialog's state and creates the job itself. createNewJob adds a standard mail
 * job to the cache, grants the owner the creator role and logs the event. It then puts the job in
 * the session and reselects it in the session's job list. getNewJob reads the job back from the
 * session, so it returns the job only after createNewJob has run in the same session.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class CreateMailJobViewData
extends CreateNewJobViewData {
	public CreateMailJobViewData(
			User aCurrentUser,
			HttpSession aSession,
			ResourceBundle aBundle,
			String aDialogTitleKey,
			String aDefaultJobTitleKey) {
		super(aCurrentUser, aSession, aBundle, aDialogTitleKey, aDefaultJobTitleKey);
	}

	@Override
	public void createNewJob(
			JobCache aJobCache,
			String aNewJobID,
			User aDesignatedOwner,
			String aResolvedNewFolderSeqNo)
	throws InternalServerException, SQLException, RecipientsType.RecipientsTypeRestrictionException, InvalidUsageException {
		MailJob newJob = 
				aJobCache.createStandardMailJob(aNewJobID, mIdPrefix, mTitle, aResolvedNewFolderSeqNo, null, 0, mCurrentUser, aDesignatedOwner);
		aDesignatedOwner.setRightsForJob(aNewJobID, UserRightType.ROLE_CREATOR);
		LUIMain.sLogger.logSessionActivity(mSession, newJob, "New job created (owner: " + aDesignatedOwner.toString() + ")");
		mSession.setAttribute(MailJob.SESSION_KEY, newJob);

		// re-select the newly created job in JobList
		JobList joblist = (JobList) LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
		joblist.reselectJob(newJob);
	}

	@Override
	public MailJob getNewJob() throws InvalidUsageException {
		// Returns whatever MailJob the session currently holds under MailJob.SESSION_KEY.
		return (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
	}
}
