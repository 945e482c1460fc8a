package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.form.ChangeJobOwnerForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.report.model.TrackingEventComparisonReportResult;

import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

public class JobActionBase extends LUIStruts2ActionBase {

	/**
	 * variable injected by struts, request key: {@value}
	 */
	public final static String SELECTED_JOB_ID = "selectedJobID";
	/** Struts parameter for idOfJobGroupToOpenClose. */
	public static final String ID_OF_JOB_GROUP_TO_OPEN_CLOSE = "idOfJobGroupToOpenClose";


	/** Struts parameter for selectedJobID. */
	protected String mSelectedJobID;

	/** Struts parameter. */
    protected String mIdOfJobGroupToOpenClose;

	/** The list of jobs loaded in the session. */
	protected JobList mJobList;

	@Override
	public void setServletRequest(HttpServletRequest request) {
		super.setServletRequest(request);
		this.mJobList= (JobList) mSession.getAttribute(JobList.SESSION_KEY);
	}

	public void setSelectedJobID(String ID) {
		mSelectedJobID = ID;
	}

	@Override
	public void prepareBeforeExecute(Enum<?> whichAction1)
			throws InvalidUsageException {

		// Without a job list in the session this action cannot be used
		if (mJobList == null) throw new InvalidUsageException();
	}

	/**
	 * Selects a mail job via {@link #doSelectMailJob(String, User, boolean, HttpSession, boolean)}
	 * using {@link #mSelectedJobID}.
	 *
	 * For non-admins the selected job is reselected in the {@link JobList} in the session.
	 * For admins the job list is reset and only {@link #mSelectedJobID} is marked as selected.
	 *
	 * Additionally sets {@link #mSelectedJobID} in the session on the key
	 * {@link ExplorerNavigationAction#JOB_ID_TO_SCROLL_TO_SESSION_KEY}.
	 *
	 * @param iKeepJobInfoStack whether the job info stack in the session is kept
	 * @return the selected job, <code>null</code> for admins
	 * @throws InternalServerException
	 * @throws SelectedMailJobNotFoundException
	 * @throws ActionException
	 * @throws InvalidUsageException
	 */
	protected MailJob selectMailJob(boolean iKeepJobInfoStack)
		throws InternalServerException, SelectedMailJobNotFoundException, ActionException, InvalidUsageException {

		// Clear old session object
		mSession.removeAttribute(ABSplitJob.SESSION_KEY);

		MailJob mailJob = doSelectMailJob(mSelectedJobID, mCurrentUser, iKeepJobInfoStack, mSession, true);

		if (!mCurrentUser.isAdmin()) {
			mJobList.reselectJob(mailJob);
		} else {
			mJobList.reset();
			TreeSet<String> ids = new TreeSet<>();
			ids.add(mSelectedJobID);
			mJobList.setSelectedJobs(ids,false);
			ApplicationArea.set(mSession, ApplicationArea.JOB);
		}

		// Remember the job the explorer should scroll to
		mSession.setAttribute(ExplorerNavigationAction.JOB_ID_TO_SCROLL_TO_SESSION_KEY, mSelectedJobID);

		return mailJob;
	}

	protected void selectABSplitJob(boolean iKeepJobInfoStack)
		throws InternalServerException, SelectedMailJobNotFoundException, InvalidUsageException {

		// Clear any normal job from the session
		mSession.removeAttribute(MailJob.SESSION_KEY);

		// Load the A/B-split job from the job cache
		ABSplitJob job = LUIMain.getJobCache().getABSplitJob(mSelectedJobID);
		if (job == null) {
			throw new SelectedMailJobNotFoundException(null);
		} else {
			if (mSession.getAttribute("abSplitJobForm") == null) {
				ABSplitJobSummaryForm filterForm = new ABSplitJobSummaryForm(mBundle);
				filterForm.setmMainJobSelected(job.getVariantJobState() != ABSplitJob.CombinedJobState.NEW);
				mSession.setAttribute("abSplitJobForm", filterForm);
			}
			mSession.setAttribute(ABSplitJob.SESSION_KEY, job);
			try {
				if (mCurrentUser.isAdmin()) {
					ChangeJobOwnerForm.prepareSessionForABSplitJob(mSession);
				}
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException(e);
			}
			ApplicationArea.set(mSession, ApplicationArea.JOB);
			if (!iKeepJobInfoStack) {
				mSession.removeAttribute(JobJournalAction.JOB_INFO_STACK_SESSION_KEY);
			}

			LUIMain.sLogger.logSessionActivity(mSession, job, "A/B-Split Job selected.");
		}
	}

	/**
	 * <p>Selects a mail job from the job cache or the session.
	 *
	 * For admins, no job is selected; only the application area is set and the selection is logged.
	 *
	 * Otherwise the job is selected with the id iSelectedJobID from the job cache,
	 * if iSelectedJobID is set, or from the session on key {@link MailJob#SESSION_KEY}.
	 * The job is checked whether it is visible for the current user.
	 * If the job is being processed with database list recipients, the final recipients are awaited.
	 *
	 * If a valid job could be selected the session is prepared for it via
	 * {@link #prepareSessionForSelectedJob(MailJob, boolean, HttpSession, boolean)}.
	 * @param iKeepJobInfoStack whether the job info stack in the session is kept
	 * @return the selected mail job, <code>null</code> for admins
	 * @throws InternalServerException
	 * @throws SelectedMailJobNotFoundException if no job was found or the job is deleted
	 * @throws ActionException if the job is not visible for the current user
	 */
	public static MailJob doSelectMailJob(String iSelectedJobID,
			User iCurrentUser, boolean iKeepJobInfoStack,
			HttpSession iSession, boolean setApplicationArea)
		throws InternalServerException, SelectedMailJobNotFoundException, ActionException {

		MailJob selectedJob = null;
		if (iCurrentUser.isAdmin()) {
			ApplicationArea.set(iSession, ApplicationArea.JOB);
			LUIMain.sLogger.logSessionActivity(iSession, "Admin: Selected job list row for job with id "+iSelectedJobID);
		} else {
			if (iSelectedJobID == null) {
				// proceed with the current MailJob object in the session
				selectedJob = (MailJob)iSession.getAttribute(MailJob.SESSION_KEY);
			} else {
				selectedJob = LUIMain.getJobCache().getJob(iSelectedJobID);
			}

			if (selectedJob == null || selectedJob.getmState() == StateType.DELETED) {
				throw new SelectedMailJobNotFoundException(null);
			} else {
				// Check if the job is visible for the current user
				if (!iCurrentUser.isJobVisible(selectedJob.getmID())) {
					throw new ActionException(new ActionError("app.err.insufficientRights"));
				}
				if (selectedJob.getmState() == StateType.BEING_PROCESSED &&
					selectedJob.getmRecipients() instanceof DBListRecipients ) {
					iSession.removeAttribute(MailJob.SESSION_KEY);
					// Wait for the finalRecipients
					while (((DBListRecipients)selectedJob.getmRecipients()).getmFinalRecipients() == null) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {}
					}
				}
				prepareSessionForSelectedJob(selectedJob,iKeepJobInfoStack,iSession,setApplicationArea);
			}
		}
		return selectedJob;
	}

	/**
	 * Prepares the session for the selected job: removes the tracking event comparison report result,
	 * sets the job in the session on the key {@link MailJob#SESSION_KEY}, optionally sets the application area
	 * and removes the job info stack unless it is to be kept.
	 * @param selectedJob the selected job
	 * @param keepJobInfoStack whether the job info stack in the session is kept
	 * @param doPrepareSession the session to prepare
	 * @param setApplicationArea whether the application area is set to {@link ApplicationArea#JOB}
	 */
	public static void prepareSessionForSelectedJob(MailJob selectedJob, boolean keepJobInfoStack,
			HttpSession doPrepareSession, boolean setApplicationArea) {

		doPrepareSession.removeAttribute(TrackingEventComparisonReportResult.SESSION_KEY);
		doPrepareSession.setAttribute(MailJob.SESSION_KEY, selectedJob);

		if (setApplicationArea) {
			ApplicationArea.set(doPrepareSession, ApplicationArea.JOB);
		}
		if (!keepJobInfoStack) {
			doPrepareSession.removeAttribute(JobJournalAction.JOB_INFO_STACK_SESSION_KEY);
		}

		LUIMain.sLogger.logSessionActivity(doPrepareSession, selectedJob, "Job selected.");
	}

	public void setIdOfJobGroupToOpenClose(String iId) {
		mIdOfJobGroupToOpenClose = iId;
    }

}
