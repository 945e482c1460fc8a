/*
 * Sets up the simple hosted recipients wizard. It holds static page singletons, registers five
 * navigation pages in order plus a separate finish page, and provides a static helper that
 * publishes wizard-bar links to the session. Its checks accept only a session whose recipientsForm
 * is a SimpleHostedRecipientsForm. The page classes refer to one another through these static
 * fields to chain their enabled and complete checks.
 */
package com.mitevik.lui.recipients.action.simpleHosted;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.recipients.action.RecipientsWizardActionBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SimpleHostedRecipientsRecipientsWizardAction
	extends RecipientsWizardActionBase
{
	//	==================================================================================================================
	//
	public static final SourcePage				SOURCE_PAGE					= new SourcePage					();
	/**
	 * Read by AdvancedSettingsPage and RecipientsDetailsPage, whose enabled and left-side checks
	 * depend on this page being complete.
	 */
	public static final SourceDetailsPage		SOURCE_DETAILS_PAGE			= new SourceDetailsPage				();
	public static final RecipientsDetailsPage	RECIPIENTS_DETAILS_PAGE		= new RecipientsDetailsPage			();
	public static final AdvancedSettingsPage	ADVANCED_SETTINGS_PAGE		= new AdvancedSettingsPage			();
	public static final SummaryPage				SUMMARY_PAGE				= new SummaryPage					();
	public static final FinishPage				FINISH_PAGE					= new FinishPage					();

	//	==================================================================================================================

	public SimpleHostedRecipientsRecipientsWizardAction()
	{
		//
		//	initialize navigation page references
		//
		addNavigationPage(	SOURCE_PAGE					);
		addNavigationPage(	SOURCE_DETAILS_PAGE			);
		addNavigationPage(	RECIPIENTS_DETAILS_PAGE		);
		addNavigationPage(	ADVANCED_SETTINGS_PAGE		);
		addNavigationPage(	SUMMARY_PAGE				);

		// Registered through setFinishPage rather than addNavigationPage, so it stays out of the
		// five-step list.
		setFinishPage		(FINISH_PAGE				);
	}

	//
	//	==================================================================================================================
	//

	public static void prepareSessionForWizardBar(HttpSession session, String helpTopicPrefix)
	{
		Vector wizardPageLinks = new Vector();
		// Each of the five bar entries carries its page, in the same order in which the
		// constructor registers them.
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.source",			SOURCE_PAGE			));
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.sourceDetails",	SOURCE_DETAILS_PAGE	));
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.headers",			RECIPIENTS_DETAILS_PAGE	));
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.advancedSettings",	ADVANCED_SETTINGS_PAGE	));
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.summary",			SUMMARY_PAGE		));

		// Replaces whatever descriptor is already stored under the shared session key with one for
		// this wizard.
		session.setAttribute(
			WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
			new WizardAction.WizardBarContentDescriptor(
				wizardPageLinks,
				session,
				"simpleHostedRecipientsForm",								// formKey
				helpTopicPrefix,
				false
			)
		);
	}

	//	==================================================================================================================

	public void verifyValidWizardUsage(HttpSession session) throws ActionException, InvalidUsageException, InternalServerException
	{
		super.verifyValidWizardUsage(session);
		// Runs after the base checks and reuses isEnabled, so both isEnabledPage and the form-type
		// test apply; a missing form fails instanceof and is rejected.
		if (!isEnabled(session))
		{
			throw new InvalidUsageException();
		}
	}

	//	==================================================================================================================

	public static boolean isEnabled(HttpSession session) throws InvalidUsageException
	{
		// Short-circuits, so the form type is not inspected when isEnabledPage is false;
		// isEnabledPage may itself throw InvalidUsageException.
		return	isEnabledPage(session) &&
				session.getAttribute("recipientsForm") instanceof SimpleHostedRecipientsForm;
	}

	//	==================================================================================================================
}
