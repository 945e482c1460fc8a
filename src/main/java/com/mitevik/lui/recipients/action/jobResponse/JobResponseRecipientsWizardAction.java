/*
 * Struts wizard action for job-response recipients. It holds one static instance of each step and
 * registers them in order in its constructor. Pages refer to each other through these static
 * fields. Usage checks reject a session whose "recipientsForm" attribute is not a
 * JobResponseRecipientsForm. A static helper stores in the session the descriptor that drives the
 * wizard bar.
 */
package com.mitevik.lui.recipients.action.jobResponse;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.recipients.action.RecipientsWizardActionBase;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;

import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Wizard action for job response recipients.
 */
public class JobResponseRecipientsWizardAction
	extends RecipientsWizardActionBase
{

	/**
	 * Static, so the page objects are shared by every wizard instance and request, and pages can
	 * reach each other without a reference to the action.
	 */
	public final static SourcePage SOURCE_PAGE = new SourcePage();
	public final static SourceDetailsPage SOURCE_DETAILS_PAGE = new SourceDetailsPage();
	public final static AdvancedSettingsPage ADVANCED_SETTINGS_PAGE = new AdvancedSettingsPage();
	public final static SummaryPage SUMMARY_PAGE = new SummaryPage();
	public final static FinishPage FINISH_PAGE = new FinishPage();


	public void verifyValidWizardUsage(HttpSession inSession)
		throws ActionException, InvalidUsageException, InternalServerException 
	{
		// The base checks run first. The session's "recipientsForm" attribute must then be a
		// JobResponseRecipientsForm; a missing attribute also fails instanceof and throws.
		super.verifyValidWizardUsage(inSession);

		/*
			Verify that the session form is a job response recipients form
		 */
		if ( inSession.getAttribute("recipientsForm") instanceof JobResponseRecipientsForm == false )
		{
			throw new InvalidUsageException();
		}
	}

	/**
	 * Unlike verifyValidWizardUsage, this returns false rather than throwing when the form is
	 * missing or of another type.
	 */
	public static boolean isEnabled(HttpSession inSession) throws InvalidUsageException
	{
		return RecipientsWizardActionBase.isEnabledPage(inSession) &&
			inSession.getAttribute("recipientsForm") instanceof JobResponseRecipientsForm;
	}

	/**
	 * Pages are registered in wizard order; the finish page is set apart from the navigation list.
	 */
	public JobResponseRecipientsWizardAction()		
	{
		addNavigationPage(SOURCE_PAGE);
		addNavigationPage(SOURCE_DETAILS_PAGE);
		addNavigationPage(ADVANCED_SETTINGS_PAGE);
		addNavigationPage(SUMMARY_PAGE);
		setFinishPage(FINISH_PAGE);
	}

	/**
	 *	Prepare the session for the wizard bar.
	 */
	public static void prepareSessionForWizardBar(HttpSession inSession, String inLocalizationBundleName)
	{
		// There are four bar links, in the same order as the navigation pages; the finish page
		// gets no link.
		Vector wizardBarPageLinkDataList = new Vector();
		wizardBarPageLinkDataList.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.source"		, SOURCE_PAGE));
		wizardBarPageLinkDataList.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.sourceDetails"		, SOURCE_DETAILS_PAGE));
		wizardBarPageLinkDataList.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.advancedSettings"		, ADVANCED_SETTINGS_PAGE));
		wizardBarPageLinkDataList.add(new WizardAction.ZWizardBarPageLinkData("recipients.link.summary"		, SUMMARY_PAGE));
		// setAttribute replaces any descriptor stored earlier under this key. The descriptor is
		// tied to the form name "jobResponseRecipientsForm" and the given localization bundle.
		inSession.setAttribute(WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY, new WizardAction.WizardBarContentDescriptor(wizardBarPageLinkDataList, inSession, "jobResponseRecipientsForm", inLocalizationBundleName,false));
	}

}
