/*
 * Picks the page to open when a job is double-clicked, from the state of the job stored in the
 * session and the session user's rights.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DoubleClickJobAction extends ExceptionAwareAction {

	@Override
	public ActionForward performAction(ActionMapping pMapping, ActionForm pForm,
								   HttpServletRequest pRequest, HttpServletResponse pResponse)
			throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {
		final HttpSession session = pRequest.getSession();
		final User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		final MailJob mailJob = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);

		ActionForward forward;
		// A successfully handled job redirects to its overview report.
		if(mailJob.getmState() == StateType.HANDLED_OK){
			forward = new ActionForward("/explorerNavigation_viewOverviewReportForJob.action", true);
		}
		else if(mailJob.getmState() == StateType.NEW && user.getRightsForJob(mailJob.getmID()) != null){
			forward = pMapping.findForward("workflow");
		}
		else {
			// Every other state, or a new job without rights, shows the maximized job summary.
			forward = pMapping.findForward("jobSummaryMaximized");
		}

		return forward;
	}
}
