/*
 * Finish page of the database-list wizard. It is enabled exactly when the summary page is enabled,
 * with the same session, form and successor passed through.
 */
package com.mitevik.lui.recipients.action.DBList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.FinishPageBase;

import javax.servlet.http.HttpSession;

public class FinishPage extends FinishPageBase
{
	@Override
	public boolean checkIfPageIsEnabled(HttpSession ipSession,
			WizardForm ipForm, WizardPage ipSuccessorPage)
			throws InternalServerException
		{
			return
				DBListRecipientsWizardAction.SUMMARY_PAGE.isPageEnabled(ipSession, ipForm, ipSuccessorPage);
		}
}
