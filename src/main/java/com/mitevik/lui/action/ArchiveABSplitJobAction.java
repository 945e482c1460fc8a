/*
 * Archives the single A/B split job held in the session, reusing the parent's archiving setup but
 * not its job-list selection. The user must hold the delete-handled right on the first variant
 * job. A progress reporter expecting one completion is stored in the session, and an
 * ArchivationThread is started with it. The request returns at once while archiving continues in
 * the background.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ArchivationThread;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Archives the A/B split job held in the session in a background thread.
 */
public class ArchiveABSplitJobAction extends ArchiveJobAction {
    @Override
    public ActionForward performAction(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws ActionException, InvalidUsageException {
        HttpSession session = request.getSession();

        User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(session, ABSplitJob.SESSION_KEY);
        // Rights are checked against the first variant job's ID before any reporter or thread is
        // created, so a refusal starts no work.
        if (!user.hasRightForJob(abSplitJob.getFirstVariantJob().getmID(), UserRightType.DELETE_HANDLED)) {
            throw new ActionException(
                    "selectedJobsToArchive.err",
                    new ActionError("app.err.insufficientRights")
                    );
        }
        //create the archiving progress reporter
        ProgressReporter reporter = new SimpleCompletionReporter("selectedJobsToArchive.msg.archivationInProgress", 1, false);
        // These forwards are handed to the reporter so the outcome of the background thread can
        // lead to the explorer on success or the error page on failure.
        reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, mapping.findForward("explorer"));
        reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward("error"));
        // The reporter is placed in the session before the thread starts, so later requests of the
        // same session can find it.
        session.setAttribute(ProgressReporter.SESSION_KEY, reporter);

        //start archivation in a separate thread
        new ArchivationThread(abSplitJob, reporter).start();
        // The reporter chooses the returned forward and is given the progress forward; archiving
        // may still be running when this returns.
        return reporter.getCompletionForward(mapping.findForward("progress"));
    }
}
