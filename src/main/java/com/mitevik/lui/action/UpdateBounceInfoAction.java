/*
 * Handles a request to refresh a handled mail job's bounce information and chooses the page to
 * forward to. performAction validates the request parameters, looks the job up in the job cache,
 * checks its list state and visibility and, when needed, the listserv run mode, then calls
 * updateBounceInfo. updateBounceInfo turns listserv and parsing failures into action or server
 * exceptions.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListType;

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
 * Update bounce information of the requested job.
 *
 */
public class UpdateBounceInfoAction extends ExceptionAwareAction
{
	/**
	 * Request parameter names for the job ID and the optional forward name.
	 */
	public static final String JOB_ID = "job";
	public static final String FORWARD = "forward";


	/**
	 * Updates the job's bounce data from its cached job summary, read over the internal
	 * connection; forward is attached to the error raised when the bounced list cannot be read.
	 */
	public static void updateBounceInfo(@NotNull MailJob job, @NotNull User user, ActionForward forward) throws ActionException, InternalServerException
	{
		try
		{
			// Paired with the exit in the finally block, so the gatekeeper is left on success and
			// on every exception.
			LUIMain.GATEKEEPER.enter();
			job.updateBounceInfo(user, LUIMain.getJobCache().getJobSummary(job.getmID(), DummyConnection.GET_INTERNAL_CONNECTION));
		}
		catch (ListservConnection.NoListservDefinedException exc)
		{
			throw exc.getActionException();
		}
		catch (ListservConnection.ListservIOException exc)
		{
			// Notified before rethrowing because the user only sees a generic error key.
			LUIMain.sLogger.logAndNotify(user, "No access to bounced list, problem was: " + Util.getStackTrace(exc));
			throw new ActionException(new ActionError("app.err.noBouncedListAccess"),
					forward);
		}
		catch (BounceProcessor.UnableToParseBounceDataException exc)
		{
			throw new InternalServerException("Severe error when trying to update bounce information", exc);
		}
		finally
		{
			LUIMain.GATEKEEPER.exit();
		}
	}


	@Override
	public ActionForward performAction(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws ServletException, ActionException, InternalServerException, com.mitevik.lib.struts.InvalidUsageException, SelectedMailJobNotFoundException
	{
		String jobID = request.getParameter(JOB_ID);

		HttpSession currentSession = request.getSession();

		String forward = request.getParameter(FORWARD);

		if (forward == null)
		{
			// With no forward parameter, the result goes back to the explorer frame.
			forward = "explorerFrameReselectSessionJob";
		}

		if ((jobID == null))
		{
			throw new com.mitevik.lib.struts.InvalidUsageException();
		}

		User user = (User) currentSession.getAttribute(User.SESSION_KEY);
		MailJob job = LUIMain.getJobCache().getJob(jobID);

		// The requested job must exist
		if (job == null)
		{
			throw new SelectedMailJobNotFoundException(mapping.findForward("explorer"));
		}

		// Only jobs in the HANDLED list that the user can see may be updated; anything else is
		// reported as insufficient rights.
		if (job.getmState().mMatchingJobList == JobListType.HANDLED && user.isJobVisible(jobID))
		{
			if (!User.getBounceHandlerStatus(currentSession).mRunMode.mOKForBounceRetrieval)
			{
				// Retries run-mode detection only when the session's bounce-handler run mode does
				// not allow bounce retrieval.
				ActionErrors errors = user.determineRunMode();

				if (errors != null)
				{
					saveErrors(request, errors);
					// Kept so the error page can resume to the same forward after confirmation.
					request.setAttribute("errorConfirmForward", forward);
					return mapping.findForward("listservConnectionError");
				}
			}

			// User has the needed rights to do this
			updateBounceInfo(job, user, mapping.findForward(forward));
			// The same forward name serves as both the error forward and the success target.
			return mapping.findForward(forward);
		}

		else
		{
			throw new ActionException(new ActionError("revokeJob.err.insufficientRights"));
		}
	}
}
