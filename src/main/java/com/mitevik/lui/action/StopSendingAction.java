/*
 * Stops delivery of a selected mail job for users with the AUTHORIZE right, then forwards to the
 * explorer page. A paused job is removed from the send queue, marked FAILED and journaled. It is
 * also given a failure description naming the user, then stored, and its cache summaries are
 * refreshed. A job in any other state is told to stop sending. Its sender is handed through a
 * request attribute so that performAction can wait for the stop after the base class has run the
 * executor.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.sender.MailJobSender;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class StopSendingAction extends UnhandledJobBaseAction
{
	/**
	 * Request attribute key built from the class's toString form plus "#NAME", so it does not
	 * collide with other attribute names.
	 */
	private static final String MAIL_JOB_SENDER = StopSendingAction.class + "#NAME";

	public StopSendingAction()
	{
		super(getMailJobExecutor(), null);
	}

	public static UnhandledMailJobActionExecutor getMailJobExecutor()
	{
		return new UnhandledMailJobActionExecutor(UserRightType.AUTHORIZE)
		{
			@Override
			public boolean executeOnMailJob(@NotNull MailJob job,@NotNull User user,@NotNull HttpServletRequest request)
				throws MailJobUtil.IncorrectJobStateException, InternalServerException
			{
				// A paused job is finished here by hand instead of through stopSending: it leaves
				// the queue, becomes FAILED and gets a DELIVERY_FAILED journal entry.
				if (job.getmState() == StateType.SENDING_PAUSED)
				{
					try
					{
						LUIMain.getSendQueue().removeJob(job);
						job.setmState(StateType.FAILED);
						job.addEntryToJournal(
							user, MailJobComponentLifeCycleEvent.DELIVERY_FAILED, null, null);
						// Names who aborted: a group-scoped user yields "groupA/user1", any other
						// user just "user1".
						job.setmSendFailureDescription(new ZErrorInfo("app.err.sendingAbortedByUser",
							(user.isGroupScope() ? (user.getmGroupName() + "/") : "") +
							user.getmName()));
						job.store();
	
						// The cache is refreshed only after store(), so the summary reflects the
						// stored FAILED state. For an A/B split variant the parent's summary,
						// found from the job ID, is refreshed too.
						JobCache jobCache = LUIMain.getJobCache();
						jobCache.updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);
						if (job.isABSplitVariantJob())
						{
							jobCache.updateABSplitJobSummary(
								ABSplitJob.getParentABSplitJobID(job.getmID()));
						}
						LUIMain.sLogger.log(job, user, "Sending was aborted by user");
					}
					catch (ZXObjectStoreException ex)
					{
						// Storage failures surface as an internal server error, and the job may
						// already be out of the send queue at that point.
						throw new InternalServerException("Error stopping paused mail job", ex);
					}
				}
				else
				{
					job.stopSending();
					MailJobSender mailJobSender = job.getmMailJobSender();
					// The sender is recorded only when present, so performAction waits only for
					// jobs that actually have one.
					if (mailJobSender != null)
					{
						request.setAttribute(MAIL_JOB_SENDER, mailJobSender);
					}
				}
				// Both branches report success; failures leave only through the declared
				// exceptions.
				return true;
			}
		};
	}

	@Override
	public ActionForward performAction(ActionMapping actionmapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response) throws ActionException,
		InternalServerException, InvalidUsageException, SelectedMailJobNotFoundException
	{
		// The base class runs the executor first, which is what puts the sender into the request.
		ActionForward forward = super.performAction(actionmapping, form, request, response);

		// block until send is stopped actually
		MailJobSender sender = (MailJobSender)request.getAttribute(MAIL_JOB_SENDER);
		if (sender != null)
		{
			sender.waitForSendSuccess();
			// The attribute is removed after waiting so that nothing later in the request sees a
			// stale sender.
			request.removeAttribute(MAIL_JOB_SENDER);
		}

		return forward;
	}

	@Override
	protected String getExecutionSuccessMessage()
	{
		return "Job delivery stopped";
	}

	@Override
	protected ActionForward getForward(boolean success, ActionMapping actionmapping,
		HttpServletRequest request, User user)
	{
		// Success and failure both go to the "explorer" forward.
		return actionmapping.findForward("explorer");
	}

}
