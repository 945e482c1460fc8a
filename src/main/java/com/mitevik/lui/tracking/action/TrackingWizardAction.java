/*
 * Sets up the Link and Tracking Wizard: it creates one shared object for each page, registers them
 * in navigation order, and builds the session-held shortcut bar from the same objects. The pages
 * check each other's enabled and complete state through these static fields; SummaryPage, for
 * example, asks TYPE_DETAILS_PAGE. Before the wizard is used, the job state and the user's
 * tracking right are checked under a read lock on the job. Finishing takes a write lock while
 * navigating to FINISH_PAGE. Cancel and finish both return to the job edit page.
 */
package com.mitevik.lui.tracking.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

// Action class used for the tracking wizard (Link and Tracking Wizard)
public class TrackingWizardAction extends WizardAction
{
	/**
	 * These are static, so every TrackingWizardAction instance and every page class shares the
	 * same page objects.
	 */
	public static final ModePage MODE_PAGE = new ModePage();
	public static final TypePage TYPE_PAGE = new TypePage();
	public static final TypeDetailsPage TYPE_DETAILS_PAGE = new TypeDetailsPage();
	public static final SummaryPage SUMMARY_PAGE = new SummaryPage();
	public static final FinishPage FINISH_PAGE = new FinishPage();

	public TrackingWizardAction()
	{
		// Registration order sets the left-to-right navigation order: Mode, Type, Type Details,
		// Summary. The finish pseudo-page is set apart and is not a navigation page.
		addNavigationPage(MODE_PAGE);
		addNavigationPage(TYPE_PAGE);
		addNavigationPage(TYPE_DETAILS_PAGE);
		addNavigationPage(SUMMARY_PAGE);
		setFinishPage(FINISH_PAGE);
	}

	// This static method sets up the content of the "shortcut bar" (the "Mode, Type, Type Details, Summary" navigation items) for the wizard.
	// The contents are stored in the session.
	// Parameters: session - this Servlet Session object
	//             servletPath - servlet path stored with the wizard bar contents
	// Returns: nothing
	public static void prepareSessionForWizardBar(HttpSession session, String servletPath)
	{
		// Entries follow the constructor's registration order, and the finish page is left out
		// because it has no shortcut.
		Vector<ZWizardBarPageLinkData> wizardBarContents = new Vector<ZWizardBarPageLinkData>();
		wizardBarContents.add(new ZWizardBarPageLinkData("tracking.link.trackingMode", MODE_PAGE));
		wizardBarContents.add(new ZWizardBarPageLinkData("tracking.link.type", TYPE_PAGE));
		wizardBarContents.add(new ZWizardBarPageLinkData("tracking.link.typeDetails", TYPE_DETAILS_PAGE));
		wizardBarContents.add(new ZWizardBarPageLinkData("tracking.link.summary", SUMMARY_PAGE));
		// The descriptor replaces any wizard bar already stored under this session key.
		// "trackingInfoForm" is the form name recorded with it.
		session.setAttribute(WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY, new WizardBarContentDescriptor(wizardBarContents, session, "trackingInfoForm", servletPath, false));
	}

	@Override
	public void verifyValidWizardUsage(HttpSession session) throws ActionException, InvalidUsageException, InternalServerException
	{
		User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
        // Both checks run under the job's read lock, so they see one consistent job state.
        try (Sync.Lock lock = Sync.getReadLock(job))
        {
            LUIMain.verifyNewJobState(job, WorkflowStepType.TRACKING);
            LUIMain.verifyUserJobRight(user, job, UserRightType.TRACKING);
        }
	}

	@Override
	public ActionForward doCancel(HttpServletRequest request, WizardForm form, ActionMapping mapping)
	{
		return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
	}

	@Override
	protected ActionForward finishWizard(WizardPage rightwardPage, ActionMapping mapping, WizardForm formJustLeft,
			HttpServletRequest request, HttpServletResponse response)
		throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException
	{
		// The write lock, not the read lock used elsewhere, is held for the whole navigation to
		// FINISH_PAGE. It is released before the job list is updated.
		HttpSession session = request.getSession();
        MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
        try (Sync.Lock lock = Sync.getWriteLock(job))
        {
            normalNavigation(rightwardPage, FINISH_PAGE, mapping, formJustLeft, session, request.getServletPath(), null);
        }
        ((JobList) LUIMain.getFromSessionSafely(session, JobList.SESSION_KEY)).reselectJob(job);
		// The user goes back to the same place as doCancel after a successful finish.
		return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
	}
}
