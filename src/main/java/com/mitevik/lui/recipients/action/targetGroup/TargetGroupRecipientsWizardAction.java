/*
 * Assembles the target-group recipients wizard from five shared page instances: four navigation
 * pages and a finish page. It also provides session helpers for the wizard bar and for checking
 * that the session holds a target-group recipients form. Its static eliminateDuplicates is called
 * from SourcePage.processRequest when the redirect built in SourcePage.leaveToRight comes back. It
 * hands the duplicate removal to a progress reporter stored in the session.
 */
package com.mitevik.lui.recipients.action.targetGroup;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.recipients.action.RecipientsWizardActionBase;
import com.mitevik.lui.recipients.form.TargetGroupDBListRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TargetGroupRecipientsWizardAction extends RecipientsWizardActionBase
{
	/**
	 * Static instances shared across requests; other pages refer to these directly, for example
	 * SummaryPage asking SOURCE_PAGE whether it is complete.
	 */
	public static final SourcePage				SOURCE_PAGE					= new SourcePage();
	public static final SourceDetailsPage		SOURCE_DETAILS_PAGE			= new SourceDetailsPage();
	public static final AdvancedSettingsPage	ADVANCED_SETTINGS_PAGE		= new AdvancedSettingsPage();
	public static final SummaryPage				SUMMARY_PAGE				= new SummaryPage();
	public static final FinishPage				FINISH_PAGE					= new FinishPage();
	
	/**
	 * Request parameter names used in the redirect URL that SourcePage.leaveToRight builds.
	 */
	public static final String		ELIMINATE_DUPLICATES	= "eliminateDuplicates";
	public static final String		PROGRESS_RUNNING		= "progressRunning";
	
	/**
	 * Pages are added as source, source details, advanced settings and summary, and the finish
	 * page is set separately.
	 */
	public TargetGroupRecipientsWizardAction()
	{
		addNavigationPage(SOURCE_PAGE);
		addNavigationPage(SOURCE_DETAILS_PAGE);
		addNavigationPage(ADVANCED_SETTINGS_PAGE);
		addNavigationPage(SUMMARY_PAGE);
		setFinishPage(FINISH_PAGE);
	}
	
	/**
	 * Builds the wizard-bar links in display order and stores their descriptor in the session
	 * under the shared key. The headers link is created without a page.
	 */
	public static void prepareSessionForWizardBar(HttpSession fSession, String fKey)
	{
		Vector links = new Vector();
		links.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.source", SOURCE_PAGE));
		links.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.sourceDetails", SOURCE_DETAILS_PAGE));
		links.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.headers"));
		links.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.advancedSettings", ADVANCED_SETTINGS_PAGE));
		links.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.summary", SUMMARY_PAGE));
		fSession.setAttribute(WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
				new WizardAction.WizardBarContentDescriptor(links, fSession, "targetGroupRecipientsForm", fKey, false));
	}

	@Override
	public void verifyValidWizardUsage(HttpSession fSession) throws ActionException, InvalidUsageException, InternalServerException
	{
		super.verifyValidWizardUsage(fSession);
		// Beyond the base checks, the session's recipientsForm must be a target-group recipients
		// form.
		if (!(fSession.getAttribute("recipientsForm") instanceof TargetGroupRecipientsForm))
		{
			throw new InvalidUsageException();
		}
	}

	public static boolean isEnabled(HttpSession fSession) throws InvalidUsageException
	{
		return RecipientsWizardActionBase.isEnabledPage(fSession) &&
				fSession.getAttribute("recipientsForm") instanceof TargetGroupRecipientsForm;
	}
	
	/**
	 * Expects the details form to be a database-list form, as it is when SourcePage.leaveToRight
	 * builds the redirect. The failure and success forwards are looked up by the currentPage and
	 * linkTarget parameters. So a redirect with currentPage=source and linkTarget=summary falls
	 * back to the source page on failure and goes on to the summary on success.
	 */
	public static ActionForward eliminateDuplicates(ActionMapping fMapping, HttpServletRequest fRequest,
			TargetGroupRecipientsForm fForm) throws InternalServerException
	{
		TargetGroupDetailsForm details = fForm.getmTargetGroupDetails();
		String currentPage = fRequest.getParameter("currentPage");
		ProgressReporter progressReporter = ((TargetGroupDBListRecipientsDetailsForm) details).eliminateDuplicates();
		progressReporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY,
				fMapping.findForward(currentPage));
		progressReporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY,
				fMapping.findForward(fRequest.getParameter("linkTarget")));
		fRequest.getSession().setAttribute(ProgressReporter.SESSION_KEY, progressReporter);
		// The reporter is put in the session for the progress flow, and its completion forward is
		// returned after being given the "progress" forward.
		return progressReporter.getCompletionForward(fMapping.findForward("progress"));
	}
}
