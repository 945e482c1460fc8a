/*
 * Starts a background import of the jobs selected in the session's job list, for an admin user
 * only, and sends the browser to a progress page. A completion reporter, sized by the number of
 * selected jobs, carries the "explorer" and "error" forwards and is stored in the session. An
 * import thread then receives an iterator over the selected jobs, the list itself, the reporter
 * and the session.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ImportThread;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Imports a single or multiple jobs from an archive.
 *
 */
public class ImportArchivedJobAction extends ExceptionAwareAction {

	public static final String ARCHIVE_PARAM = "arc";

	public static final String SELECTED_PARAM = "selected";

	/** {@inheritDoc}
	 *
	 * Imports the jobs selected in the job list in the background and forwards to the progress action.
	 *
	 * @see ExceptionAwareAction#performAction(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public ActionForward performAction (ActionMapping inMapping, ActionForm inForm,
			HttpServletRequest inRequest, HttpServletResponse inResponse)

	throws IOException, ServletException, ActionException, ActionUserInputException, InvalidUsageException {
		ActionForward theResult;

		HttpSession session = inRequest.getSession();
		User theUser = (User) session.getAttribute (User.SESSION_KEY);
		// Rejects a missing or non-admin user before anything is started; the later cast of the
		// user to Administrator comes after this check.
		if (theUser == null || !theUser.isAdmin()) {
			throw new ActionException("explorer/jobList.err.multi", new ActionError("app.err.insufficientRights"));
		}
		JobList theEntries = (JobList) LUIMain.getFromSessionSafely (session, JobList.SESSION_KEY);

		// Start the job import as a background activity
		ProgressReporter reporter = new SimpleCompletionReporter(
				"explorer/jobList.msg.multi.importInProgress",
				theEntries.getSelectedJobsCount(),
				false);
		reporter.setAttribute (ProgressReporter.SUCCESS_FORWARD_KEY, inMapping.findForward ("explorer"));
		reporter.setAttribute (ProgressReporter.FAILURE_FORWARD_KEY, inMapping.findForward ("error"));
		// The reporter is placed in the session before the thread starts, so the progress page can
		// find it even if the import finishes quickly.
		session.setAttribute (ProgressReporter.SESSION_KEY, reporter);

		ImportThread import_ = new ImportThread(
				theEntries.getSelectedJobs().iterator(),
				(Administrator) theUser,
				theEntries,
				reporter,
				session
		);
		// The import runs on its own thread, so this request returns without waiting for it to
		// finish.
		import_.start();
		// The returned forward is whatever the reporter derives from the "progress" mapping.
		theResult = reporter.getCompletionForward(inMapping.findForward ("progress"));
		return theResult;
	}
}
