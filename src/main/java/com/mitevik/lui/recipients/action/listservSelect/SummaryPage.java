/*
 * Summary step of the listserv-select wizard; whether it is enabled depends on one earlier page,
 * chosen by a form flag.
 */
package com.mitevik.lui.recipients.action.listservSelect;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.SummaryPageBase;
import com.mitevik.lui.recipients.form.RecipientsFormBase;

import javax.servlet.http.HttpSession;

public class SummaryPage
	extends SummaryPageBase
{
	//	==================================================================================================================

	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage navigationPage) throws InternalServerException
	{
		// With the recipients-type flag on, the recipients-details page must be complete; with it
		// off, only the source page is checked. Example: flag false and source complete gives true
		// even when the details are unfinished.
		if (((RecipientsFormBase)form).ismRecipientsTypeEnabled())
		{
			return ListservSelectRecipientsWizardAction.RECIPIENTS_DETAILS_PAGE.isPageComplete(session, form, navigationPage);
		}
		else
		{
			return ListservSelectRecipientsWizardAction.SOURCE_PAGE.isPageComplete(session, form, navigationPage);
		}
	}
}
