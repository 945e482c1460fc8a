/*
 * Sets up the listserv-select variant of the recipients wizard. The page objects are static
 * singletons that the page classes read directly to chain their enabled and complete checks. The
 * constructor registers three of them in order, plus a separate finish page. A static helper
 * stores wizard-bar link data in the session. Usage is accepted only when the session's
 * recipientsForm attribute is a ListservSelectRecipientsForm.
 */
package com.mitevik.lui.recipients.action.listservSelect;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.recipients.action.RecipientsWizardActionBase;
import com.mitevik.lui.recipients.form.ListservSelectRecipientsForm;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class ListservSelectRecipientsWizardAction
	extends RecipientsWizardActionBase
{
	//
	//	==================================================================================================================
	//
	//	navigation pages
	//
	public static final SourcePage				SOURCE_PAGE					= new SourcePage					();
	/**
	 * Being static, each page object is shared by every instance of this action and is read
	 * directly by SummaryPage and RecipientsDetailsPage.
	 */
	public static final RecipientsDetailsPage	RECIPIENTS_DETAILS_PAGE		= new RecipientsDetailsPage			();
	public static final SummaryPage				SUMMARY_PAGE				= new SummaryPage					();
	public static final FinishPage				FINISH_PAGE					= new FinishPage					();

	//	==================================================================================================================

	public ListservSelectRecipientsWizardAction()
	{
		//
		//	initialize navigation page references
		//
		addNavigationPage(	SOURCE_PAGE				 );
		addNavigationPage(	RECIPIENTS_DETAILS_PAGE	 );
		addNavigationPage(	SUMMARY_PAGE		     );

		// The finish page is registered through its own call rather than addNavigationPage, so it
		// stays out of the three-step navigation list.
		setFinishPage		(FINISH_PAGE		);
	}

	//
	//	==================================================================================================================
	//

	public static void prepareSessionForWizardBar(HttpSession session, String helpTopicPrefix)
	{
		// The bar holds five entries in the same label order as the simple hosted wizard; the
		// source-details and advanced-settings entries carry only a label key, because this wizard
		// registers no such pages.
		Vector wizardPageLinks = new Vector();
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.source",			SOURCE_PAGE				));
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.sourceDetails"								));
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.headers",			RECIPIENTS_DETAILS_PAGE	));
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.advancedSettings"							));
		wizardPageLinks.add(new WizardAction.ZWizardBarPageLinkData(		"recipients.link.summary",			SUMMARY_PAGE			));

		// Replaces any descriptor already stored under the shared session key, and passes
		// listservSelectRecipientsForm as the form key.
		session.setAttribute(
			WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
			new WizardAction.WizardBarContentDescriptor(
				wizardPageLinks,
				session,
				"listservSelectRecipientsForm",
				helpTopicPrefix,
				false
			)
		);
	}

	//	==================================================================================================================

	public void verifyValidWizardUsage(HttpSession session) throws ActionException, InvalidUsageException, InternalServerException
	{
		// The base checks run first; a null recipientsForm attribute also fails the instanceof
		// test and is rejected with InvalidUsageException.
		super.verifyValidWizardUsage(session);
		if (!(session.getAttribute("recipientsForm") instanceof ListservSelectRecipientsForm))
		{
			throw new InvalidUsageException();
		}
	}

	//	==================================================================================================================

	public static boolean isEnabled(HttpSession session) throws InvalidUsageException
	{
		// Short-circuits, so the form type is inspected only when isEnabledPage passes; an absent
		// form gives false here rather than an exception.
		return	isEnabledPage(session) &&
				session.getAttribute("recipientsForm") instanceof ListservSelectRecipientsForm;
	}

	//
	//	==================================================================================================================
	//
}
