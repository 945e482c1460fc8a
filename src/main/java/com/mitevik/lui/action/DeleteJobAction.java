/*
 * Deletes mail jobs in one of three modes: every job selected in the session's job list, the A/B
 * split job held in the session, or one split variant named by a request parameter. performAction
 * checks delete rights and builds a progress reporter, which it stores in the session. It then
 * starts a DeletionThread, clears the session's current mail job and the list selection, and
 * returns the reporter's completion forward built around the "progress" forward. The thread runs
 * inside the global gatekeeper and filters jobs by migration state, rights and A/B split rules. It
 * deletes them through the job cache and reports problems by setting error attributes on the
 * reporter and failing it. isJobDeleteAllowed is the rights check shared by the action and the
 * thread.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.JobListType;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Delete not only selected jobs, but an ab-split-job or ab-split-variant, as well.
 */
public class DeleteJobAction extends ExceptionAwareAction {

	/**
	 * Selects the branch taken both in performAction and in DeletionThread.run; its value is read
	 * from the request parameter named by DELETE_TYPE.
	 */
	public enum DeleteType {
		ALL_SELECTED_IN_JOBLIST,
		AB_SPLIT_JOB,		// to be called when job shown in job explorer (list of jobs) is an ab-split-job
		AB_SPLIT_VARIANT_JOB// to be called when job shown in job summary page (job detail view) is an a/b split variant  that is no longer the last one
	}
	/**
	 * The parameter name is the enum's simple class name, "DeleteType".
	 */
	public static final String DELETE_TYPE = DeleteType.class.getSimpleName();
	// request parameter: variant job ID (required for AB_SPLIT_VARIANT_JOB)
	public static final String JOB_ID = "job";
	// request parameter: name of the success forward
	public static final String FORWARD = "fw";

	@Override
	public ActionForward performAction(ActionMapping pMapping, ActionForm pForm, HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException, ActionException, InternalServerException, InvalidUsageException {
		// The session user may be null; isJobDeleteAllowed treats a null user like an admin and
		// allows the delete.
		final DeleteType deleteType = ServletUtil.getRequestEnum(DeleteType.class, DELETE_TYPE, pRequest);
		final HttpSession session = pRequest.getSession();
		final User user = (User) session.getAttribute(User.SESSION_KEY);

		ActivityReporter activityReporter;
		ProgressReporter reporter;
		// Fetched for every delete type because its selection is cleared after the switch in all
		// branches.
		final JobList	jobList = (JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);
		final String requestForward = pRequest.getParameter(FORWARD);
		switch (deleteType) {
			case ALL_SELECTED_IN_JOBLIST:
				// The step total starts as the number of selected jobs; the thread later resets it
				// to the number of IDs it actually queued for deletion.
				reporter = new SimpleCompletionReporter("explorer/jobList.msg.deletingSelectedJobs", jobList.getSelectedJobsCount(), false);
				reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, pMapping.findForward("explorer"));
				reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, pMapping.findForward("error"));
				// The reporter is stored in the session before the thread starts, so it is already
				// there when the thread updates or fails it.
				session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
				DeletionThread deleteThread = new DeletionThread(jobList, user, reporter);
				deleteThread.start();
				break;
			case AB_SPLIT_JOB:
				// The split job to delete is the one currently held in the session, not one named
				// in the request.
				final String selectedABSplitJobID = (((ABSplitJob)LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY)).getmID());
				// Passing false means a variant ID gets the stricter NEW-state, main-job and
				// variant-count rules, while an ID with no MailJob is checked as a split job.
				if (!isJobDeleteAllowed(selectedABSplitJobID, false, user)) {
					throw new com.mitevik.lib.struts.ActionException(new ActionError("app.err.insufficientRights"), pMapping.findForward("home"));
				}
				String forward;
				// Without an "fw" parameter, a successful delete returns to the "explorer"
				// forward.
				if (requestForward == null) {
					forward = "explorer";
				} else {
					forward = requestForward;
				}
				// A single delete has no step count, so an ActivityReporter is used instead of a
				// SimpleCompletionReporter.
				reporter = new ActivityReporter("explorer/jobList.msg.deletingSelectedJobs", true);
				reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, pMapping.findForward(forward));
				reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, pMapping.findForward("error"));
				session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
				deleteThread = new DeletionThread(selectedABSplitJobID, deleteType, user, reporter);
				deleteThread.start();
				break;
			case AB_SPLIT_VARIANT_JOB:
				// The variant ID comes from the "job" parameter; both it and "fw" are required in
				// this mode.
				final String selectedABSplitVariantJobID = pRequest.getParameter(JOB_ID);
				if (selectedABSplitVariantJobID == null) {
					throw new com.mitevik.lib.struts.InvalidUsageException();
				} else if(!isJobDeleteAllowed(selectedABSplitVariantJobID, false, user)) {
					throw new com.mitevik.lib.struts.ActionException(new ActionError("app.err.insufficientRights"), pMapping.findForward("home"));
				}
				if (requestForward == null) {
					throw new com.mitevik.lib.struts.InvalidUsageException();
				}
				activityReporter = new ActivityReporter("explorer/jobList.msg.deletingABSplitVariant", true);
				activityReporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, pMapping.findForward(requestForward));
				activityReporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, pMapping.findForward("error"));
				session.setAttribute(ProgressReporter.SESSION_KEY, activityReporter);
				// With this delete type the constructor wraps the ID in a one-element collection,
				// so the thread runs it through deleteSelectedJobs.
				deleteThread = new DeletionThread(selectedABSplitVariantJobID, deleteType, user, activityReporter);
				deleteThread.start();
				// reflect changes in job summary web page's form
				final ABSplitJobSummaryForm abSplitJobSummaryForm = (ABSplitJobSummaryForm)session.getAttribute("abSplitJobForm");
				if (abSplitJobSummaryForm != null) {
					abSplitJobSummaryForm.setActiveStepPopupOpenOnLoad(true);
				}
				// Assigned so that the shared return statement after the switch works for this
				// branch too.
				reporter = activityReporter;
				break;
			default:
				// Reached only if a constant is added to DeleteType without a matching case.
				throw new Error("Invalid / illegal delete type enocuntered");
		}
		// Removes the current mail job from the session, since it may be one of the jobs being
		// deleted.
		session.removeAttribute(MailJob.SESSION_KEY);
		// The selection is cleared in every branch, after the thread has been constructed with the
		// IDs it needs.
		jobList.setSelectedJobs(null, false);
		return reporter.getCompletionForward(pMapping.findForward("progress"));
	}

	/**
	 * Task to be executed asynchronously for deleting one or more jobs.
	 * If an error occurs, is reported via the progress reporter given to the thread when it is created.
	 */
	private static class DeletionThread extends Thread {
		/**
		 * Fixed at construction and used by run to choose between deleteSelectedJobs and
		 * deleteABSplitJob.
		 */
		private final DeleteType mDeleteType;
		/**
		 * Set only for AB_SPLIT_JOB.
		 */
		private String mSelectedABSplitJobID;
		/**
		 * Set for the other two types; deleteSelectedJobs replaces it with its filtered list of
		 * IDs to delete.
		 */
		private Collection<String> mSelectedJobIDs;
		private final User mCurrentUser;
		private final ProgressReporter mReporter;
		
		/**
		 * Null until the first failed job, then a comma-separated list of IDs; null also means "no
		 * errors" when the final report is built.
		 */
		private StringBuilder mJobsWithError;
		/**
		 * Same as mJobsWithError, but for jobs skipped because they are being migrated.
		 */
		private StringBuilder mJobsInMigration;

		private DeletionThread(final String pSelectedABSplitJob, final DeleteType pDeleteType, 
							  final User pCurrentUser, final ProgressReporter theReporter) {
			// The thread name reflects the delete type, so split-job and variant deletions can be
			// told apart.
			super(pDeleteType == DeleteType.AB_SPLIT_JOB ? "Delete single A/B-Split Job" : "Delete A/B-Split Variant Job");
			mDeleteType = pDeleteType;
			if (pDeleteType == DeleteType.AB_SPLIT_JOB) {
				mSelectedABSplitJobID = pSelectedABSplitJob;
			} else {
				mSelectedJobIDs = new Vector<String>();
				mSelectedJobIDs.add(pSelectedABSplitJob);
			}
			mCurrentUser = pCurrentUser;
			mReporter = theReporter;
		}

		/**
		 * Takes the job list's selected IDs as the set of jobs to process.
		 */
		private DeletionThread(final JobList pJobList, final User pCurrentUser, final ProgressReporter theReporter) {
			super("Delete multiple Jobs");
			mDeleteType = DeleteType.ALL_SELECTED_IN_JOBLIST;
			mSelectedJobIDs = pJobList.getSelectedJobs();
			mCurrentUser = pCurrentUser;
			mReporter = theReporter;
		}

		@Override
		public void run() {
			// All deletion work runs while the global gatekeeper is entered; try-with-resources
			// releases it on both success and failure.
			try(Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
				switch (mDeleteType){
					case ALL_SELECTED_IN_JOBLIST:
					case AB_SPLIT_VARIANT_JOB:
						deleteSelectedJobs();
						break;
					case AB_SPLIT_JOB:
						deleteABSplitJob();
						break;
					default:
						throw new Error("Illegal delete type");
				}
				// Helpers report partial failures by calling fail() instead of throwing, so
				// completion is signalled only if none of them did.
				if (!mReporter.isFailed()) {
					mReporter.setInternalComplete();
				}
			} catch (Throwable ex) {
				mReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error deleting jobs");
				mReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, ex);
				mReporter.fail();
			}
		}

		/**
		 * Deletes the selected jobs after checking delete rights (including active auto-repeat delivery)
		 * and migration state. Jobs that could not be deleted are collected and reported
		 * via the progress reporter at the end of deletion.
		*/
		private void deleteSelectedJobs() {
			final JobCache jobCache = LUIMain.getJobCache();
			Vector<String> jobToDelete = new Vector<String>();
			Iterator<MailJob> variantJobs;
			String jobID;
			String parentABSplitJobID;
			// Parent split IDs already decided, so each split job is evaluated only once even if
			// several of its variants are selected; the second pass also uses it to recognise
			// split-job IDs.
			TreeSet<String> listedABSplitJobIDs = new TreeSet<String>();

			for (Iterator<String> iter = mSelectedJobIDs.iterator(); iter.hasNext();) {
				jobID = iter.next();
				MailJobSummary jobSummary = jobCache.getJobSummary(jobID, DummyConnection.GET_INTERNAL_CONNECTION);
				// Selected IDs with no job summary are skipped without being reported as errors.
				if (jobSummary != null) {
					boolean isJobBeingMigrated = false;
					// Migration state comes from the owner's disabled scope when there is an
					// owner; otherwise it is read from the full job, and a missing job counts as
					// not migrating.
					if (jobSummary.getmOwner() != null) {
						isJobBeingMigrated = jobSummary.getmOwner().isScopeDisabled();
					} else {
						try {
							MailJob mailJob = jobCache.getJob(jobID);
							isJobBeingMigrated = (mailJob != null ? mailJob.isVisibleToDisabledScope() : false);
						} catch (InternalServerException enfe) {
							rememberJobIDAfterException(jobID, enfe);
							continue;
						} 
					}
					if (isJobBeingMigrated) {
						rememberJobIDIfJobIsBeingMigrated(jobID);
						continue;
					} 
					try {
						// Passing true means a variant job needs only the MANAGE_VARIANTS right
						// here; the split rules below decide what is actually queued.
						if (!isJobDeleteAllowed(jobID, true, mCurrentUser)) {
							rememberJobIDAfterInabilityToDelete(jobID, mCurrentUser);
						} else {
							// handle ab-split logic: for ab-split jobs that have some jobs in the list,
							// delete only whole split job, otherwise ensure that at least two variants remain.
							parentABSplitJobID = ABSplitJob.getParentABSplitJobID(jobID);
							// A non-null parent ID means the job is a variant of an A/B split job.
							if (parentABSplitJobID != null) {
								if (!listedABSplitJobIDs.contains(parentABSplitJobID)) {
									// From the job list, an admin deletes the whole split job,
									// even if only one variant was selected.
									if (mCurrentUser.isAdmin()) {
										// no controls about remaining jobs --- delete whole ABSplitJob, or the single variant
										jobToDelete.add(mDeleteType == DeleteType.AB_SPLIT_VARIANT_JOB ? jobID : parentABSplitJobID);
									} else {
										ABSplitJob abSplitJob = jobCache.getABSplitJob(parentABSplitJobID);
										ABSplitJob.CombinedJobState combinedState = abSplitJob.getVariantJobState();
										MailJob mainJob = abSplitJob.getmMainJob();
										boolean isEligibleForTwoVariantRule = false, isHandledSplitJob = false;
										// A split job counts as handled only if its combined
										// variant state is HANDLED and its main job is absent or
										// matches the HANDLED list; in that case only a full
										// selection deletes it.
										if (combinedState == ABSplitJob.CombinedJobState.HANDLED) {
											if (mainJob == null || mainJob.getmState().mMatchingJobList == JobListType.HANDLED) {
												isHandledSplitJob = true;
											}
										} else if (combinedState == ABSplitJob.CombinedJobState.NEW) {
											if (mainJob == null || mainJob.getmState() == StateType.NEW) {
												isEligibleForTwoVariantRule = true;
											}
										}
										// For any other combined state nothing is queued and no
										// error is recorded, so those selected variants are
										// silently left in place.
										if (isEligibleForTwoVariantRule || isHandledSplitJob) {
											MailJob job;
											Vector<String> selectedVariantJobIDs = new Vector<String>();
											variantJobs = abSplitJob.getJobs();
											boolean selected, allSelected = true;
											while (variantJobs.hasNext()) {
												job = variantJobs.next();
												// Variants are checked against the original
												// selection; in AB_SPLIT_VARIANT_JOB mode that
												// selection holds only the one requested ID.
												selected = mSelectedJobIDs.contains(job.getmID());
												if (selected) {
													selectedVariantJobIDs.add(job.getmID());
												}
												allSelected = allSelected & selected;
											}
											
											// When every variant is selected, the whole split job
											// is queued instead of the individual variants.
											if (allSelected) {
												jobToDelete.add(parentABSplitJobID);
											} else {
												// A partial selection is queued only for a NEW split
												// job whose main job is not selected and which keeps
												// at least two variants: for example, 4 variants
												// with 2 selected gives 4 - 2 = 2, so both are
												// queued, but with 3 selected none are queued.
												if (isEligibleForTwoVariantRule
														&& (mainJob == null	|| !selectedVariantJobIDs.contains(mainJob.getmID()))
														&& (abSplitJob.getVariantJobCount() - selectedVariantJobIDs.size() >= 2)) {
													jobToDelete.addAll(selectedVariantJobIDs);
												}
											}
										}
									}
									// The parent is marked as decided whatever the outcome, so
									// later selected variants of the same split job are skipped.
									listedABSplitJobIDs.add(parentABSplitJobID);
								}
							} else {
								// A job that is not a variant is queued as is.
								jobToDelete.add(jobID);
							}
						}
					} catch (InternalServerException ise) {
						rememberJobIDAfterException(jobID, ise);
					}
				}
			}
			
			// The cast relies on performAction creating a SimpleCompletionReporter only for
			// ALL_SELECTED_IN_JOBLIST.
			if (mDeleteType == DeleteType.ALL_SELECTED_IN_JOBLIST) {
				((SimpleCompletionReporter)mReporter).setmTotalSteps(jobToDelete.size());
			}
			// From here on the field holds only IDs that passed the checks above.
			mSelectedJobIDs = jobToDelete;
			for (Iterator<String> iter = mSelectedJobIDs.iterator(); iter.hasNext();) {
				jobID = iter.next();
				try {
					// An ID that is not a job but was recorded as a parent is a split job queued
					// whole, so it is deleted as a split job.
					if (!jobCache.existsJob(jobID) && listedABSplitJobIDs.contains(jobID)) {
						// The flag passed is true when there is no user or the user is an admin.
						jobCache.deleteABSplitJob(jobID, mCurrentUser == null || mCurrentUser.isAdmin(), mCurrentUser);
					} else {
						parentABSplitJobID = ABSplitJob.getParentABSplitJobID(jobID);
						if (parentABSplitJobID == null) {
							jobCache.deleteJob(jobID, mCurrentUser == null || mCurrentUser.isAdmin(), mCurrentUser);
						} else {
							ABSplitJob abSplitJob = null;
							try {
								abSplitJob = jobCache.getABSplitJob(parentABSplitJobID);
							} catch (InternalServerException ise) {
								// Load failures are rethrown for non-admins; for admins they are
								// swallowed, which leaves abSplitJob null, so the variant is
								// skipped without an error being recorded.
								if (!mCurrentUser.isAdmin()) {
									throw ise;
								}
							} catch (Throwable ex) {
								if (!mCurrentUser.isAdmin()) {
									throw new InternalServerException("Error getting job from cache", ex);
								}
							}
							if (abSplitJob != null) {
								// The multi-job lock is taken before the split job's write lock,
								// and try-with-resources releases them in reverse order.
								try (Sync.Lock multiJobLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, mCurrentUser);
									 Sync.Lock lock = Sync.getWriteLock(abSplitJob)) {
									// temporarily locking over ABSplitJob, here
									if (abSplitJob.isVisibleToDisabledScope()) {
										ActionErrors errors = new ActionErrors();
										errors.add("errors", new ActionError("explorer/jobList.err.jobInMigrationDuringDelete", parentABSplitJobID));
										errors.add("header", new ActionError("explorer/jobList.err.deleteSingle.header"));
										errors.add("footer", new ActionError("explorer/jobList.err.deleteSingle.footer"));
										mReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, errors);
										mReporter.fail();
									} else {
										// The variant-count rule is checked again under the lock;
										// the exception it throws is caught below and recorded
										// against this job.
										if (!abSplitJob.isDeleteVariantJobAllowed(jobID)) {
											throw new ABSplitJob.MinimumVariantJobCountReachedException(parentABSplitJobID, 2);
										}
										// The variant is deleted first, then removed from the
										// split job, journalled, and the split job is stored.
										jobCache.deleteJob(jobID, false, mCurrentUser);
										abSplitJob.removeVariantJob(jobID);
										abSplitJob.addEntryToJournal(mCurrentUser, MailJobComponentLifeCycleEvent.AB_SPLIT_VARIANT_DELETED, jobID, null);
										abSplitJob.store(mCurrentUser, true);
									}
								}
							}
						}
					}
				} catch (MailJobUtil.IncorrectJobStateException iise) {
					// A wrong job state is recorded without logging, because a null exception
					// skips the log call.
					rememberJobIDAfterException(jobID, null);
				} catch (ZXObjectStoreException | SQLException | ExceptionAwareIterator.IteratorException 
						| InternalServerException | ABSplitJob.MinimumVariantJobCountReachedException e) {
					rememberJobIDAfterException(jobID, e);					
				} 
				// The step advances after each ID whether or not it failed; a cancellation is
				// ignored, so the loop does not stop early.
				try {
					if (mDeleteType == DeleteType.ALL_SELECTED_IN_JOBLIST) {
						((SimpleCompletionReporter)mReporter).nextStepCancelAware();
					}
				} catch (SimpleCompletionReporter.ProgressCancelledException pce) {}
			}
			// Failures and migrating jobs are reported together as one multi-job error after all
			// IDs have been tried.
			if (mJobsWithError != null || mJobsInMigration != null) {
				ActionErrors errors = new ActionErrors();
				if (mJobsWithError != null) {
					errors.add("errors", new ActionError("explorer/jobList.err.jobsWithErrorDuringDelete", mJobsWithError.toString()));
				} 
				if (mJobsInMigration != null) {
					errors.add("errors", new ActionError("explorer/jobList.err.jobsInMigrationDuringDelete", mJobsInMigration.toString()));
				}
				errors.add("header", new ActionError("explorer/jobList.err.deleteMulti.header"));
				errors.add("footer", new ActionError("explorer/jobList.err.deleteMulti.footer"));
				mReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, errors);
				mReporter.fail();
			}
		}

		/**
		 * Deletes the whole split job named in mSelectedABSplitJobID under the same locks and
		 * migration check that variant deletion uses.
		 */
		private void deleteABSplitJob() {
		    try {
				final JobCache jobCache = LUIMain.getJobCache();
				ABSplitJob abSplitJob = null;
				try {
					abSplitJob = jobCache.getABSplitJob(mSelectedABSplitJobID);
				} catch (InternalServerException ise) {
					// As in deleteSelectedJobs, an admin's failed load leaves abSplitJob null, so
					// nothing is deleted and no failure is reported.
					if (!mCurrentUser.isAdmin()) {
						throw ise;
					}
				} catch (Throwable ex) {
					if (!mCurrentUser.isAdmin()) {
						throw new InternalServerException("Error getting job from cache", ex);
					}
				}
				if (abSplitJob != null) {
					try (Sync.Lock multiJobLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, mCurrentUser);
						 Sync.Lock lock = Sync.getWriteLock(abSplitJob)) {
						// temporarily locking over ABSplitJob, here
						if (abSplitJob.isVisibleToDisabledScope()) {
							ActionErrors errors = new ActionErrors();
							errors.add("errors", new ActionError("explorer/jobList.err.jobInMigrationDuringDelete", mSelectedABSplitJobID));
							errors.add("header", new ActionError("explorer/jobList.err.deleteSingle.header"));
							errors.add("footer", new ActionError("explorer/jobList.err.deleteSingle.footer"));
							mReporter.setAttribute(ProgressReporter.FAILURE_ERRORS_KEY, errors);
							mReporter.fail();
						} else {
							jobCache.deleteABSplitJob(mSelectedABSplitJobID, mCurrentUser == null
									|| mCurrentUser.isAdmin(), mCurrentUser);
						}
					}
				}
			} catch (MailJobUtil.IncorrectJobStateException ex) {
				// A job in the wrong state becomes a user-facing "being processed" error instead
				// of a logged internal failure.
				mReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, new ActionException(new ActionError("explorer/jobList.err.unableToDeleteJobBeingProcessed")));
				mReporter.fail();
			} catch (InternalServerException isrvex) {
				failReporterAfterException(isrvex);
			}
		}

		/**
		 * Used only by deleteABSplitJob; it attaches a log message and the exception before
		 * failing the reporter.
		 */
		private void failReporterAfterException(Exception ex) {
			mReporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error deleting selected job");
			mReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, ex);
			mReporter.fail();
		}

		/**
		 * Logs and notifies only when an exception is given; IDs are appended comma-separated, so
		 * "a" followed by "b" becomes "a, b".
		 */
		private void rememberJobIDAfterException(String jobID, Exception ex) {
			if (ex != null) {
				LUIMain.sLogger.logAndNotify("Error during deletion of job " + jobID + ": " + Util.getStackTrace(ex));
			}
			if (mJobsWithError == null) {
				mJobsWithError = new StringBuilder(jobID);
			} else {
				mJobsWithError.append(", ").append(jobID);
			}
		}

		/**
		 * Logged against the user without notification; the ID is added to the same error list
		 * used for exceptions.
		 */
		private void rememberJobIDAfterInabilityToDelete(String jobID, User user) {
			LUIMain.sLogger.log(user, "Error during deletion of job " + jobID+ ": Unable to delete due to insufficient user rights or active auto-repeat delivery");
			if (mJobsWithError == null) {
				mJobsWithError = new StringBuilder(jobID);
			} else {
				mJobsWithError.append(", ").append(jobID);
			}
		}
		
		/**
		 * Collects migrating job IDs separately, so they get their own message in the final error
		 * report.
		 */
		private void rememberJobIDIfJobIsBeingMigrated(String jobID) {
			LUIMain.sLogger.log("Job '" + jobID + "' is being migrated - job not deleted");
			if (mJobsInMigration == null) {
				mJobsInMigration = new StringBuilder(jobID);
			} else {
				mJobsInMigration.append(", ").append(jobID);
			}
		}
	}
	
	/** 
	 * Checks if the given user is allowed to delete a job or A/B split job with respect to the following criteria:
	 * <br>1) user rights - depending on if job or variant job has already been mailed (NEW, HANDLED_OK, ...)
	 * <br>2) it is not a job with active auto-repeat delivery
	 * 
	 * @param jobID ID of the job or A/B split job
	 * @param forceABSplitCheckAsVariant if true, a variant job only requires the right to manage variants
	 * @param aUser the user to check; null or an admin user is always allowed
	 * @return true if the user is allowed to delete the job specified by <code>jobID</code>,
	 * false otherwise
	 */
	public static boolean isJobDeleteAllowed(String jobID,  boolean forceABSplitCheckAsVariant, User aUser) throws InternalServerException {
		// Null or admin users are allowed without any lookup.
		boolean deleteAllowed = true;
		if (aUser != null && !aUser.isAdmin()) {
			final JobCache jobCache = LUIMain.getJobCache();
			final MailJob job = jobCache.getJob(jobID);
			// A MailJob under the ID means a plain job or a split variant; otherwise the ID is
			// treated as a split job.
			if (job != null) {
				final StateType state = job.getmState();
				final ABSplitJob parentABSplitJob = jobCache.getParentABSplitJob(job);
				if (parentABSplitJob == null) {
					// Jobs in the UNHANDLED list can never be deleted by non-admins.
					if (state.mMatchingJobList == JobListType.UNHANDLED) {
						deleteAllowed = false;
					} else if (state.mMatchingJobList == JobListType.HANDLED) {
						deleteAllowed = aUser.hasRightForJob(jobID, UserRightType.DELETE_HANDLED) && !job.isActiveAutoRepeatDelivery();
					} else {
						deleteAllowed = aUser.hasRightForJob(jobID, UserRightType.DELETE_NEW);
					}
				} else {
					// With forceABSplitCheckAsVariant set, a variant needs only the
					// MANAGE_VARIANTS right, whatever its state or the variant count.
					if (forceABSplitCheckAsVariant) {
						deleteAllowed = aUser.hasRightForJob(jobID, UserRightType.MANAGE_VARIANTS);
					} else if (state != StateType.NEW){
						deleteAllowed = false;							
					} else {
						// Otherwise a variant must be NEW and not the main job, and more than two
						// variants must exist: 3 variants allows the delete, leaving 2, while 2
						// variants refuses it.
						deleteAllowed = aUser.hasRightForJob(jobID, UserRightType.MANAGE_VARIANTS)
									&& (parentABSplitJob.getmMainJob() == null 
										|| !jobID.equals(parentABSplitJob.getmMainJob().getmID()))
							&& parentABSplitJob.getVariantJobCount() > 2;
						}
				}
			} else {
				// Split-job rights are checked against the first variant's ID; any job in an
				// unhandled substate blocks the delete, handled jobs require DELETE_HANDLED, and
				// NEW jobs require DELETE_NEW.
				ABSplitJob abSplitJob = jobCache.getABSplitJob(jobID);
				String firstVariantJobID = abSplitJob.getFirstVariantJob().getmID();
				deleteAllowed = !abSplitJob.hasJobInSubstateOfUnhandled()
				      && (!abSplitJob.hasJobInSubstateOfHandled() || aUser.hasRightForJob(firstVariantJobID, UserRightType.DELETE_HANDLED))
				      && (!abSplitJob.hasJobInState(StateType.NEW) || aUser.hasRightForJob(firstVariantJobID, UserRightType.DELETE_NEW));
			}				
		}
		return deleteAllowed;
	}	
}
