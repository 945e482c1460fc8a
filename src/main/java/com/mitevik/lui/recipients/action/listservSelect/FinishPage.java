/*
 * Decides when the listserv-select recipients wizard may reach its finish step: the finish page
 * counts as enabled exactly when the shared summary page instance reports itself complete for the
 * same session, form and navigation page.
 */
package com.mitevik.lui.recipients.action.listservSelect;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.FinishPageBase;

import javax.servlet.http.HttpSession;

public class FinishPage
	extends FinishPageBase
{
	//
	//	==================================================================================================================
	//

	//
	//	methods required by superclass
	//

	//	==================================================================================================================

	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage navigationPage) throws InternalServerException
	{
		// Delegating to the static SUMMARY_PAGE ties finishing to whatever the summary page
		// requires, so a change to the summary rules changes this too.
		return ListservSelectRecipientsWizardAction.SUMMARY_PAGE.isPageComplete(session, form, navigationPage);
	}

	//	==================================================================================================================
	//
}
