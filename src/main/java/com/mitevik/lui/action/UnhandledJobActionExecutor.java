package com.mitevik.lui.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.ArchivableJob;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpServletRequest;

/**
 * Classes which implement an action applied to an unhandled job.
 * <p/>
 * This is abstract class which needs to be extended, see specific
 * subclasses for details.
 *
 * @param <T> Specializes this executor on a job
 */
public abstract class UnhandledJobActionExecutor<T extends ArchivableJob>
{
	public static class Result<T extends ArchivableJob>
	{
		public final	T	mJob;
		public final	boolean	mSuccess;

		public Result(@NotNull T pJob, boolean pSuccess)
		{
			mJob		= pJob;
			mSuccess	= pSuccess;
		}
	}

	public static class InsufficientRightsException extends Exception
	{
	}

	protected final UserRightType mRequiredJobRight;

	/**
	 * Creates new executor with applicability and execution rules for the action.
	 *
	 * @param pRequiredJobRight	Required user right on the job in order the action can be executed
	 */
	protected UnhandledJobActionExecutor(@NotNull UserRightType pRequiredJobRight)
	{
		mRequiredJobRight = pRequiredJobRight;
	}

	/**
	 * Executes the action if it is executable.
	 *
	 * @param pJobId	ID of the job
	 * @param pUser		User who is executing the action
	 * @return	Unhandled job model to which action was applied
	 * @throws com.mitevik.lui.model.JobCache.JobNotFoundException
	 *				If the job no longer exists
	 * @throws com.mitevik.lui.model.MailJobUtil.IncorrectJobStateException
	 *				If job's state limit the action from being executed
	 * @throws com.mitevik.lui.action.UnhandledJobActionExecutor.InsufficientRightsException
	 *				If user has no right to access the job
	 * @throws com.mitevik.lib.struts.InternalServerException
	 *				Unhandled job data isn't valid/ready or it is any bug in this code
	 */
	public abstract Result<T> execute(
			@NotNull String				pJobId,
			@NotNull User				pUser,
			@NotNull HttpServletRequest	pRequest
		)
		throws
			JobCache.JobNotFoundException,
			MailJobUtil.IncorrectJobStateException,
			InsufficientRightsException,
			InternalServerException,
			TriggerableAction.ActionNotExecutableException;
}
