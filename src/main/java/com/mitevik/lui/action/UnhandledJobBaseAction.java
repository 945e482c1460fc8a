package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for actions applied to unhandled jobs. Extending the class means that
 * the base action searches for and executes a given action.
 * <p/>
 * Parameters:
 * <ul>
 *	<li>If 'job' is set, the action is executed on the job with given ID
 *	<li>If 'useJobInSession' is set, the action is executed on the session's standard job
 *  <li>If 'useParentOfJobInSession' is set, the action is executed on the A/B split job
 * 		which is the parent of session mail-job variant
 *  <li>If 'useAbSplitJobInSession' is set, the action is executed on session's A/B split job
 *	<li>In other cases, invalid usage exception is thrown
 * </ul>
 */
public abstract class UnhandledJobBaseAction extends ExceptionAwareAction
{
	public static final String JOB_ID = "job";
	public static final String AB_SPLIT_JOB_ID = "abSplitJob";
	public static final String USE_JOB_IN_SESSION = "useJobInSession";
	public static final String USE_PARENT_OF_JOB_IN_SESSION = "useParentOfJobInSession";
	public static final String USE_ABSPLIT_JOB_IN_SESSION = "useAbSplitJobInSession";

	private final UnhandledMailJobActionExecutor mMailJobActionExecutor;
	private final UnhandledABSplitJobActionExecutor mABSplitJobActionExecutor;

	/**
	 * Creates new base action with executors performing operation(s) on mail job and/or A/B split job.
	 *
	 * @param pMailJobActionExecutor Required executor, used when a mail job is referenced by 'job'
	 * 								 or 'useJobInSession'
	 * @param pABSplitJobActionExecutor Optional executor, used when a parameter referencing
	 * 								    an A/B split job is set
	 */
	protected UnhandledJobBaseAction(
		@NotNull	UnhandledMailJobActionExecutor	pMailJobActionExecutor,
		@Nullable	UnhandledABSplitJobActionExecutor	pABSplitJobActionExecutor
	)
	{
		mMailJobActionExecutor = pMailJobActionExecutor;
		mABSplitJobActionExecutor = pABSplitJobActionExecutor;
	}

	/**
	 * Returns the message which will be displayed in log to say, 'X action was successfully executed.'
	 */
	abstract protected String getExecutionSuccessMessage();

	/**
	 * Base class tries to execute an action on given job and then it need to know to where to redirect. This
	 * depends on fact if the action was successfully executed and if it has been executed manually or from
	 * unhandled jobs explorer.
	 *
	 * @param pSuccessfullyExecuted True when the execution went well
	 */
	abstract protected ActionForward getForward(
			boolean							pSuccessfullyExecuted,
			ActionMapping 					pMapping,
			HttpServletRequest 				pRequest,
			User							pUser);

	/**
	 * Process the specified HTTP request, and create the
	 * corresponding HTTP response (or forward to another web
	 * component that will create it).
	 *
	 */
	@Override
	public ActionForward performAction(
			ActionMapping		pMapping,
			ActionForm			pForm,
			HttpServletRequest	pRequest,
			HttpServletResponse	pResponse)
		throws
			ActionException,
			SelectedMailJobNotFoundException,
			InvalidUsageException,
			InternalServerException
	{
		HttpSession	lSession			= pRequest.getSession();
		User lUser = (User) LUIMain.getFromSessionSafely(lSession, User.SESSION_KEY);
		JobList lJobList = (JobList) LUIMain.getFromSessionSafely(lSession, JobList.SESSION_KEY);

		UnhandledJobActionExecutor.Result<MailJob> lMailJobResult;
		UnhandledJobActionExecutor.Result<ABSplitJob> lABSplitJobResult = null;

		// If call from unhandledMailJobs action, let try to run on the job in query parameter
		String lJobID = pRequest.getParameter(JOB_ID);
		String lABSplitJobID = null;
		if (lJobID == null)
		{
			if (pRequest.getParameter(USE_JOB_IN_SESSION) != null)
			{
				lJobID = ((MailJob) LUIMain.getFromSessionSafely(lSession, MailJob.SESSION_KEY)).getmID();
			}
		}

		try
		{
	        if (lJobID != null) // Running on a job from unhandled jobs table
	        {
	        	lMailJobResult = mMailJobActionExecutor.execute(lJobID, lUser, pRequest);
    	    	if (lMailJobResult.mSuccess)
    	    	{
    	        	lJobList.reselectJob(lMailJobResult.mJob);
    	    		LUIMain.sLogger.logSessionActivity(lSession, lMailJobResult.mJob, getExecutionSuccessMessage());
    	    	}
	        }
	        else // Running on a job from within 'split jobs summary page' ? Get job ID to perform action on
	        {
	        	if (mABSplitJobActionExecutor == null)
	        	{
	        		throw new InvalidUsageException();
	        	}

	        	// Get the A/B split job ID from the request parameter or from the session
	        	lABSplitJobID = pRequest.getParameter(AB_SPLIT_JOB_ID);
	        	if (lABSplitJobID == null)
	        	{
		        	if (pRequest.getParameter(USE_ABSPLIT_JOB_IN_SESSION) != null)
		        	{
		        		lABSplitJobID = ((ABSplitJob) LUIMain.getFromSessionSafely(lSession, ABSplitJob.SESSION_KEY)).getmID();
		        	}
		        	else if (pRequest.getParameter(USE_PARENT_OF_JOB_IN_SESSION) != null)
		        	{
		        		lABSplitJobID = ABSplitJob.getParentABSplitJobID(
		        				((MailJob) LUIMain.getFromSessionSafely(lSession, MailJob.SESSION_KEY)).getmID());
		        	}
		        	if (lABSplitJobID == null)
		        	{
	        			throw new InvalidUsageException();
		        	}
	        	}
	        	lABSplitJobResult = mABSplitJobActionExecutor.execute(lABSplitJobID, lUser, pRequest);

    	    	if (lABSplitJobResult.mSuccess)
    	    	{
    	    		LUIMain.sLogger.logSessionActivity(lSession, lABSplitJobResult.mJob, getExecutionSuccessMessage());
    	    	}
    	    	else
    	    	{
    	    		LUIMain.sLogger.logSessionActivity(lSession, "Action on unhandled A/B split job not completed successfully");
    	    	}

	    		// according to action performed on A/B split job
	    		if (isActionWithVariantJobSelected(lABSplitJobResult.mJob))
	    		{
	    			return getForward(lABSplitJobResult.mSuccess, pMapping, pRequest, lUser);
	    		}
	    		else
	    		{
		        	if (lSession.getAttribute(ABSplitJob.SESSION_KEY) == null)
		        	{
		        		// no A/B split job in session - store the processed one for the summary page
		    			lSession.setAttribute(ABSplitJob.SESSION_KEY, lABSplitJobResult.mJob);
		    			lSession.removeAttribute(MailJob.SESSION_KEY);
		        	}
	        		return pMapping.findForward("abSplitJobSummary");
	    		}
	        }
	        return getForward(lMailJobResult.mSuccess, pMapping, pRequest, lUser);
		}
		catch (MailJobUtil.IncorrectJobStateException e)
		{
			throw handleIllegalStateException(e.mJob, e.mCurrentState, pMapping, lSession);
		}
		catch (JobCache.JobNotFoundException e)
		{
            // job doesn't exist any more (it has been deleted)
			throw new SelectedMailJobNotFoundException(
            		pMapping.findForward(lJobID != null ? "explorer" : "jobJobs"));
		}
		catch (UnhandledJobActionExecutor.InsufficientRightsException e)
		{
			throw new ActionException("app.err", new ActionError("app.err.insufficientRights"));
		}
		catch(TriggerableAction.ActionNotExecutableException e)
		{
			throw new com.mitevik.lib.struts.ActionException("app.err", new ActionError("ongoingJobs.err.abSplitJob.executeFailed"));
		}
	}

	/**
	 * Returns true if a job selected to show summary details of unhandled jobs page (variant job further
	 * details) depend on processed action.<br>
	 * Can be overridden by subclass
	 *
	 * @return False for standard behaviour
	 */
	public boolean isActionWithVariantJobSelected(@NotNull ABSplitJob pABSplitJob)
	{
		return false;
	}

	/**
	 * Gets exception describing what is wrong with the state of job. Can be
	 * used if caller executes operation (e.g. close) which causes a severe
	 * error if the current state is different from those where the operation
	 * success fully finishes.
	 *
	 * @param pMailJob Job (now in incorrect state)
	 * @param pCurrentState Current state of the job
	 * @param pMapping Prepared forwards (this method setup session attributes
	 *                 before the exception), merged forward is specified too
	 * @param pSession Session of the request
	 * @return Action exception to throw
	 */
	public static ActionException handleIllegalStateException(
			MailJob pMailJob,
			StateType pCurrentState,
			ActionMapping pMapping,
			HttpSession pSession)
	{
		if (pCurrentState == StateType.NEW)
		{
			//reopened again in the meantime
			pSession.setAttribute(MailJob.SESSION_KEY, pMailJob);
			return new ActionException("unhandledJobs/details.err.jobReopened",
					new ActionError("unhandledJobs/details.err.jobReopened"),
					pMapping.findForward("explorerFrameReselectSessionJob"));
		}
		else if (pCurrentState == StateType.AUTHORIZED)
		{
			//authorized for delivery
			pSession.setAttribute(MailJob.SESSION_KEY, pMailJob);
			return new ActionException("unhandledJobs/details.err.jobAuthorized",
					new ActionError("unhandledJobs/details.err.jobAuthorized"),
					pMapping.findForward("explorerFrameReselectSessionJob"));
		}
		else if (pCurrentState == StateType.BEING_PROCESSED)
		{
			//being processed
			pSession.setAttribute(MailJob.SESSION_KEY, pMailJob);
			return new ActionException("unhandledJobs/details.err.beingProcessed",
					new ActionError("unhandledJobs/details.err.jobBeingProcessed"),
					pMapping.findForward("explorerFrameReselectSessionJob"));
		}
		else if (pCurrentState == StateType.SENDING_PAUSED)
		{
			//sending paused
			pSession.setAttribute(MailJob.SESSION_KEY, pMailJob);
			return new ActionException("unhandledJobs/details.err.sendingPaused",
					new ActionError("unhandledJobs/details.err.jobSendingPaused"),
					pMapping.findForward("explorerFrameReselectSessionJob"));
		}
		else if (pCurrentState == StateType.FAILED)
		{
			//delivery failed
			pSession.setAttribute(MailJob.SESSION_KEY, pMailJob);
			return new ActionException("unhandledJobs/details.err.deliveryFailed",
					new ActionError("unhandledJobs/details.err.jobDeliveryFailed"),
					pMapping.findForward("explorerFrameReselectSessionJob"));
		}
		else if (pCurrentState == StateType.HANDLED_OK)
		{
			//delivered correctly
			pSession.setAttribute(MailJob.SESSION_KEY, pMailJob);
			return new ActionException("unhandledJobs/details.err.sendingCompleted",
					new ActionError("unhandledJobs/details.err.jobSendingCompleted"),
					pMapping.findForward("explorerFrameReselectSessionJob"));
		}
		else if (pCurrentState == StateType.HANDLED_FAILED)
		{
			//closed as failed
			pSession.setAttribute(MailJob.SESSION_KEY, pMailJob);
			return new ActionException("unhandledJobs/details.err.closedAsFailed",
					new ActionError("unhandledJobs/details.err.jobClosedAsFailed"),
					pMapping.findForward("explorerFrameReselectSessionJob"));
		}
		// The job was deleted
		return new ActionException("unhandledJobs/details.err.deleted",
				new ActionError("unhandledJobs/details.err.jobDeletedByAnotherUser"),
				pMapping.findForward("explorer"));
	}
}
