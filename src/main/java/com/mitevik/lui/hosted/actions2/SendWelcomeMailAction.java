/*
 * Struts2 action that lets a user manually start delivery of a list container's welcome email job.
 * The view data is kept in the session and reused only while it still matches the explorer tree
 * selection. sendJob hands the work to the view data and then prepares a message page in the
 * session.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.LUIMessagePageContent;
import com.mitevik.lui.model.it019.MailJob;

import javax.servlet.http.HttpSession;

public class SendWelcomeMailAction extends LUIStruts2ModelDrivenAction<SendWelcomeMailViewData>
{
	@Override
	protected String getModelSessionKey() {
		return SendWelcomeMailViewData.SESSION_KEY;
	}

	/**
	 * A stale instance, such as one built for another list before the user selected a different
	 * tree node, fails isValid, so a fresh one is built from the current session.
	 */
	@Override
	protected boolean isValidViewDataInstance(Object modelInstance, HttpSession session) throws InvalidUsageException
	{
		return (modelInstance instanceof SendWelcomeMailViewData)
				&& ((SendWelcomeMailViewData)modelInstance).isValid(ExplorerTreeUtil.getTreeViewFromSession(session));
	}

	@Override
	protected SendWelcomeMailViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		return new SendWelcomeMailViewData(mBundle, mSession);
	}

	public String sendJob()
	{
		// Runs once the view data has handed the job over. The message shows the job title with
		// its ID and the current time, formatted for the session.
		return execute(() -> {
			MailJob job = mViewData.sendJob();
			LUIMessagePageContent messagePageContent = new LUIMessagePageContent("explorer/hosted/datasets/sendWelcomeMail.title.sendingStarted", "explorer");
			messagePageContent.addMessage(mBundle.getString("explorer/hosted/datasets/sendWelcomeMail.msg.busySendingJob"));
			messagePageContent.beginNewBox();
			LUIMain.sLogger.logSessionActivity(mSession, job, "Manually initiated welcome email delivery started");
			String creationDate = DateUtil.getDateTimeString(System.currentTimeMillis(), mSession);
			messagePageContent.addMessage(Util.format(mBundle, "explorer/hosted/datasets/sendWelcomeMail.msg.sendImmediate", new Object[] {job.getmTitle() + " (ID: " + job.getmID() + ")", creationDate}));
			// The message page is passed on through the session under its own key, not returned.
			mSession.setAttribute(LUIMessagePageContent.SESSION_KEY, messagePageContent);
			return "message";
		});
	}

	public String showInput()
	{
		return "input";
	}
}
