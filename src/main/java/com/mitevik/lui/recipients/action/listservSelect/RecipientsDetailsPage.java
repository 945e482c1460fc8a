/*
 * Recipients-details step of the listserv-select wizard. It is enabled only when the base rules
 * allow it and the shared source page is complete. It counts as complete when it is the page being
 * shown, or when it is enabled and the form reports its recipient details complete.
 */
package com.mitevik.lui.recipients.action.listservSelect;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.RecipientsDetailsPageBase;
import com.mitevik.lui.recipients.form.ListservSelectRecipientsForm;

import javax.servlet.http.HttpSession;

public class RecipientsDetailsPage
	extends RecipientsDetailsPageBase
{

	//	==================================================================================================================

	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		return	super.checkIfPageIsEnabled(session, form, currentPage) &&
				ListservSelectRecipientsWizardAction.SOURCE_PAGE.isPageComplete(session, form, currentPage);
	}

	//	==================================================================================================================

	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// The current-page case returns true before any form check, so the cast to
		// ListservSelectRecipientsForm is reached only for other pages, and only after the enable
		// check passes.
		return 	currentPage == this ||
				(
					isPageEnabled(session, form, currentPage) &&
					((ListservSelectRecipientsForm)form).isRecipientsDetailsComplete()
				);
	}
	
	//	==================================================================================================================
	//
}
