package com.mitevik.lui.action;

import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ArchivationThread;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Archives the selected jobs of the job list in a background thread.
 */
public class ArchiveJobAction extends ExceptionAwareAction {

    /**
     * Archive name prefix
     */
    public static final String ARCHIVE_FILENAME_PREFIX = "archive-";

    /**
     * Separator before the job ID in archive names
     */
    public static final String ARCHIVE_FILENAME_JOB_ID_SEPARATOR = "---";

    /**
     * File separator to separate keys and value, transformed into a filename part by the file object store encoder
     */
    public static final String ARCHIVE_FILENAME_SEPARATOR = FileObjectStore.encodeKeyToFilename(String.valueOf('\u0006'));

    /**
     * events.dat filename
     */
    public static final String EVENTS_FILE_NAME = "events.dat";

    /**
     * deliverystats.dat filename
     */
    public static final String DELIVERY_STATS_FILE_NAME = "deliverystats.dat";

    /**
     * socialSharingStats.dat filename
     */
    public static final String SOCIAL_SHARING_STATS_FILE_NAME = "socialSharingStats.dat";

    /**
     * shorturls.dat filename
     */
    public static final String SHORT_URLS_FILE_NAME = "shorturls.dat";

    /**
     * socialApps.dat filename
     */
    public static final String SOCIAL_APPS_FILE_NAME = "socialApps.dat";

    /**
     * urlinfo.dat filename
     */
    public static final String URL_INFO_FILE_NAME = "urlinfo.dat";

    /**
     * profileinfo.dat filename
     */
    public static final String PROFILE_INFO_FILE_NAME = "profileinfo.dat";

    /**
     * profile.dat filename
     */
    public static final String PROFILE_FILE_NAME = "profile.dat";

    /**
     * Flag indicating that archive has profile attached.
     */
    public static final String HAS_PROFILES = "profiles";

    /**
     * Flag indicating that archive has no profile attached.
     */
    public static final String HAS_NO_PROFILES = "no profiles";

    /**
     * Value marking the selected state
     */
    public static final String SELECTED = "selected";

    /**
     * Starts archiving the jobs selected in the session's job list.
     */
    @Override
    public ActionForward performAction(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException, ActionException, ActionUserInputException, InvalidUsageException {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute(User.SESSION_KEY);
        JobList jobList = (JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY);

        //create the archiving progress reporter
        ProgressReporter reporter = new SimpleCompletionReporter("selectedJobsToArchive.msg.archivationInProgress", jobList.getSelectedJobsCount(), false);
        reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, mapping.findForward("explorer"));
        reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward("error"));
        session.setAttribute(ProgressReporter.SESSION_KEY, reporter);

        //start archivation in a separate thread
        new ArchivationThread((JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY), user, reporter).start();
        return reporter.getCompletionForward(mapping.findForward("progress"));
    }

}
