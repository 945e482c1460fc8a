package com.mitevik.lui.tracking.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStateType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

// Belongs to the tracking wizard (Link and Tracking Wizard)
// Object of this class represents the "Mode" page
public class ModePage extends WizardPage
{
	public static final String LOCAL_FORWARD_NAME = "trackingMode";

	//----------------------- constructor -------------------

	public ModePage()
	{
		super(LOCAL_FORWARD_NAME);
	}

	//----------------------- check for enabled/completed -------------------

	@Override
	protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
		User user = (User) session.getAttribute(User.SESSION_KEY);
		// A missing job or user in the session disables the page instead of failing. The tracking
		// step must not be DISABLED, and the user needs the TRACKING right for this job.
		return (job != null) && (user != null) && !(job.getWorkflowStepState(WorkflowStepType.TRACKING) == WorkflowStateType.DISABLED)
				&& (user.hasRightForJob(job.getmID(), UserRightType.TRACKING));
	}

	@Override
	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// Because this is always true, Summary is enabled from the mode alone whenever the type
		// details page is disabled.
		return true;   // page is always considered as completed
	}

	//----------------------- leaving the page to the right -------------------

	@Override
	public WizardNavigationTarget leaveToRight(WizardPage rightwardPage, WizardForm formJustLeft, ActionMapping mapping, HttpSession session, String servletPath)
			throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
	{
        MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
        // The read lock is held only while the form reads the job. It is released before the base
        // navigation runs.
        try (Sync.Lock lock = Sync.getReadLock(job))
        {
            ((TrackingInfoForm) formJustLeft).applyTrackingModeAndResetIfNecessary(job);     // if tracking was turned on and we're now off, dependent form fields have to be reset to their defaults
        }
        return super.leaveToRight(rightwardPage, formJustLeft, mapping, session, servletPath);
	}
}
