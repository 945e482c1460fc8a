package com.mitevik.lui.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipientsBase;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements action which can be executed on variants or parent of A/B split job.
 * <p/>
 * This class can be extended free form or use the default standard style which defines
 * if the action will be executed on all or main variant.
 */
public abstract class UnhandledABSplitJobActionExecutor extends UnhandledJobActionExecutor<ABSplitJob>
{
	public enum VariantType
	{
		ALL,		//all jobs
		MAIN,		//main variant
		SAMPLINGS	//sampling variants
	}

	/**
	 * Thrown by executeOnVariantJob when the action failed on a variant; the overall
	 * execution is then reported as not successful.
	 */
	public static final class ExecuteOnVariantFailedException extends Exception
	{
	}

	/**
	 * Constructs new executor with set of rules for execution of the action.
	 *
	 * @param pRequiredJobRight	Required user right on the job in order the action can be executed
	 */
	protected UnhandledABSplitJobActionExecutor(@NotNull UserRightType pRequiredJobRight)
	{
		super(pRequiredJobRight);
	}

	/**
	 * Executes the A/B split job action if it is executable.
	 *
	 * @param pJobId	ID of the A/B job
	 * @param pUser		User who is executing the action
	 * @return	Unhandled job model to which action was applied
	 * @throws com.mitevik.lui.model.JobCache.JobNotFoundException
	 *			If the job no longer exists
	 * @throws com.mitevik.lui.model.MailJobUtil.IncorrectJobStateException
	 *			If job's state limit the action from being executed
	 * @throws com.mitevik.lui.action.UnhandledJobActionExecutor.InsufficientRightsException
	 *			If user has no right to access the job
	 * @throws com.mitevik.lib.struts.InternalServerException
	 *			Unhandled job data isn't valid/ready or it is any bug in this code
	 */
	@Override
	public @NotNull Result<ABSplitJob> execute(
			@NotNull String				pJobId,
			@NotNull User				pUser,
			@NotNull HttpServletRequest	pRequest)
		throws
			JobCache.JobNotFoundException,
			MailJobUtil.IncorrectJobStateException,
			InsufficientRightsException,
			InternalServerException,
			TriggerableAction.ActionNotExecutableException
	{
		ABSplitJob	lConcreteJob	= null;

		boolean		lAllActionsSucceeded	= true;

		//enter gatekeeper zone
		try (Gatekeeper	lG	= LUIMain.GATEKEEPER.enter())
		{
			//first check that the A/B job still exists - get it from the cache
			lConcreteJob = LUIMain.getJobCache().getABSplitJob(pJobId);
			if (lConcreteJob == null)
			{
				throw new JobCache.JobNotFoundException(pJobId);
			}

			//job must be concurrently locked while it is being processed
			try (Sync.Lock l1 = Sync.getLock(JobCache.MULTI_JOB_LOCK, pUser);
				 Sync.Lock l2 = Sync.getWriteLock(lConcreteJob))
			{
				// Execute on main or variant jobs ? Depends on concrete executor
				VariantType lExecuteOnVariant = getExecuteOnVariantType(lConcreteJob);

				//get the main job
				MailJob		lMainJob		= lConcreteJob.getmMainJob();

				if (lExecuteOnVariant == VariantType.MAIN)
				{
					assert lMainJob != null;
					// Check user right on the main job

					if (pUser.hasRightForJob(lMainJob.getmID(), mRequiredJobRight) == false)
					{
						throw new UnhandledJobActionExecutor.InsufficientRightsException();
					}

					if (isExecutableOnVariantJob(lConcreteJob, lMainJob, true) == false)
					{
						throw new MailJobUtil.IncorrectJobStateException(lMainJob, lMainJob.getmState());
					}
					executeOnVariantJob(lConcreteJob, lMainJob, pUser, pRequest);
				}
				else
				{
					// Using the default implementation for standard style executors
					String lMainJobID = null;
					if (lExecuteOnVariant == VariantType.ALL && lMainJob != null)
					{
						lMainJobID = lMainJob.getmID();
					}

					Iterator<MailJob>	lJobIter	= lExecuteOnVariant == VariantType.ALL ? lConcreteJob.getJobs(): lConcreteJob.getVariantJobs();
					boolean				lRightsChecked	= false;
					Vector<MailJob> lExecutableJobs = new Vector<MailJob>();

					while (lJobIter.hasNext())
					{
						MailJob	lVarJob	= lJobIter.next();

						if (lRightsChecked == false)
						{
							// user rights are checked on the first job only
							if (pUser.hasRightForJob(lVarJob.getmID(), mRequiredJobRight) == false)
							{
								throw new UnhandledJobActionExecutor.InsufficientRightsException();
							}
							lRightsChecked = true;
						}

						// If particular variant is executable on
						if (isExecutableOnVariantJob(lConcreteJob, lVarJob, lVarJob.getmID().equals(lMainJobID)))
						{
							lExecutableJobs.add(lVarJob);
						}
					}

					// clear previously set split exception of the recipients

					ABSplitRecipientsBase lJobRecipients = lConcreteJob.getmRecipients();

					if (lJobRecipients instanceof ABSplitRecipients)
					{
						((ABSplitRecipients) lJobRecipients).clearPreviousSplitException();
					}

					// execute on all
					for (Iterator<MailJob> i = lExecutableJobs.iterator(); i.hasNext(); )
					{
						MailJob lVarJob = i.next();

						executeOnVariantJob(lConcreteJob, lVarJob, pUser, pRequest);
					}
				}

				executeOnParentJob(lConcreteJob, pUser, pRequest);

				// reset main job selection in the summary form
				ABSplitJobSummaryForm summaryForm = (ABSplitJobSummaryForm) pRequest.getSession().getAttribute("abSplitJobForm");
				if (summaryForm != null)
				{
					summaryForm.setmMainJobSelected(false);
				}
			}
		}
		catch (ExecuteOnVariantFailedException eOVFE)
		{
			lAllActionsSucceeded = false;
		}

		return new Result<ABSplitJob>(lConcreteJob, lAllActionsSucceeded);
	}

	/**
	 * Returns where action will be executed - main variant or all jobs. For standard
	 * behaviour it returns MAIN if the job has no auto-select settings and its main job
	 * exists and is not new, otherwise ALL.
	 * Can be overridden by subclasses.
	 *
	 * @param pJob A/B split job
	 * @return Variant type to execute the action on
	 * @throws com.mitevik.lui.model.it019.TriggerableAction.ActionNotExecutableException
	 */
	public @NotNull VariantType getExecuteOnVariantType(@NotNull ABSplitJob pJob) throws TriggerableAction.ActionNotExecutableException
	{
		if (pJob.getmAutoSelectSettings() == null && pJob.getmMainJob() != null && pJob.getmMainJob().getmState() != StateType.NEW)
		{
			return VariantType.MAIN;
		}
		else
		{
			return VariantType.ALL;
		}
	}

	/**
	 * Executes the action on a single variant job.
	 *
	 * @param pParentJob Parent A/B split job
	 * @param pVariantJob Concrete variant to execute the action on
	 * @param pUser User who is executing the action
	 * @param pRequest Servlet request to track session
	 * @throws com.mitevik.lui.model.MailJobUtil.IncorrectJobStateException
	 * @throws com.mitevik.lui.action.UnhandledJobActionExecutor.InsufficientRightsException
	 * @throws com.mitevik.lui.action.UnhandledABSplitJobActionExecutor.ExecuteOnVariantFailedException
	 * @throws com.mitevik.lib.struts.InternalServerException
	 * @throws com.mitevik.lui.model.it019.TriggerableAction.ActionNotExecutableException
	 */
	public abstract void executeOnVariantJob(
			@NotNull ABSplitJob			pParentJob,
			@NotNull MailJob			pVariantJob,
			@NotNull User				pUser,
			@NotNull HttpServletRequest	pRequest)
		throws
			MailJobUtil.IncorrectJobStateException,
			InsufficientRightsException,
			ExecuteOnVariantFailedException,
			InternalServerException,
			TriggerableAction.ActionNotExecutableException;

	/**
	 * This can be overridden by subclass to define which action will be executed on parent
	 * job of an A/B split job.
	 *
	 * @param pParentJob Parent job to execute the action on
	 * @param pUser User who executes the action
	 * @param pRequest Servlet request for session
	 * @throws com.mitevik.lui.model.MailJobUtil.IncorrectJobStateException
	 * @throws com.mitevik.lib.struts.InternalServerException
	 */
	public void executeOnParentJob(
			@NotNull ABSplitJob			pParentJob,
			@Nullable User				pUser,
			@NotNull HttpServletRequest	pRequest)
			throws MailJobUtil.IncorrectJobStateException, InternalServerException
	{
		//do nothing by default
	}

	/**
	 * Indicates whether the action can be executed on the given variant job or not.
	 * Useful in case it is looped though all variants but decision may be made for each one separately.
	 * For standard behaviour it returns always true but may be overridden by a subclass.
	 *
	 * @param pParentJob Parent A/B job to which variant belongs
	 * @param pVariantJob Variant on which the action is executed or not
	 * @param pIsMainVariant True if pVariantJob is the main job of A/B job
	 * @return True if pVariantJob can be executed for the action, false otherwise
	 */
	public boolean isExecutableOnVariantJob(@NotNull ABSplitJob pParentJob, @NotNull MailJob pVariantJob, boolean pIsMainVariant)
	{
		return true;
	}

	/**
	 * Job is handled if it has been handled or deleted.
	 */
	private boolean isHandledOrDeleted(@NotNull MailJob pMailJob)
	{
		return pMailJob.isDeleted() || pMailJob.getmState().mMatchingJobList == JobListType.HANDLED;
	}

}
