package com.mitevik.lui.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpServletRequest;

/**
 * Executes some actions on a job after loading the job, locking it and checking that the executing user has the needed rights for these actions
 */
public abstract class UnhandledMailJobActionExecutor extends UnhandledJobActionExecutor<MailJob>
{
	protected UnhandledMailJobActionExecutor(@NotNull UserRightType aRequiredJobRight)
	{
		super(aRequiredJobRight);
	}

	/**
	 * Executes some actions on a job after loading the job, locking it and checking that the executing user has the needed rights for these actions
	 *
	 * @param aJobID The ID of the job on which actions must be done.
	 * @param user The user that wants to do the actions.
	 * @param request HttpServletRequest.
	 * @return Result<MailJob> The job read and the object describing what changed.
	 * @throws JobCache.JobNotFoundException If no job with the requested ID was found.
	 * @throws InsufficientRightsException If the user lacks the required right for the job.
	 * @throws MailJobUtil.IncorrectJobStateException If the job was in an unfitting state and could not complete the needed actions in its current state.
	 */
	@Override
	public Result<MailJob> execute(@NotNull String aJobID, @NotNull User user, @NotNull HttpServletRequest request) throws JobCache.JobNotFoundException, InsufficientRightsException, MailJobUtil.IncorrectJobStateException, InternalServerException
	{
		// The gatekeeper is held for the whole lookup, rights check and action, and
		// try-with-resources releases it on every exit, including the exceptions thrown below.
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
		{
			MailJob job = LUIMain.getJobCache().getJob(aJobID);

			// A missing job is reported as not found before any lock is taken or any right is
			// checked.
			if (job == null)
			{
				throw new JobCache.JobNotFoundException(aJobID);
			}

			else
			{
				// The per-user multi-job lock is taken before the job's write lock, and resources
				// close in reverse order, so the job lock is released first.
				try (Sync.Lock lock = Sync.getLock(JobCache.MULTI_JOB_LOCK, user); Sync.Lock wl = Sync.getWriteLock(job))
				{
					// The right is checked against the requested ID while both locks are held, so
					// the action only runs if the user has the right at that moment.
					if (user.hasRightForJob(aJobID, mRequiredJobRight))
					{
						// The result pairs the job with the flag saying whether anything on it
						// changed.
						return new Result<>(job, executeOnMailJob(job, user, request));
					}

					else
					{
						throw new InsufficientRightsException();
					}
				}
			}
		}
	}

	/**
	 * Executes some actions on a job.
	 *
	 * @param job  The MailJob needing some actions.
	 * @param user The user that wants to do the actions.
	 * @param request HttpServletRequest.
	 * @return boolean If any actions were done on the job, this method should return <code>true</code>.
	 * @throws MailJobUtil.IncorrectJobStateException If the job was in an unfitting state and could not complete the needed actions in its current state.
	 */
	public abstract boolean executeOnMailJob(@NotNull MailJob job, @NotNull User user, @NotNull HttpServletRequest request) throws MailJobUtil.IncorrectJobStateException, InternalServerException;
}
