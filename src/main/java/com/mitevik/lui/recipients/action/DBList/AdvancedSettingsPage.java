/*
 * Advanced settings page of the database-list wizard. It replaces the base rule for the pages to
 * its left with a single check that the recipients details page is complete.
 */
package com.mitevik.lui.recipients.action.DBList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.ListRecipientsAdvancedSettingsPage;

import javax.servlet.http.HttpSession;

public class AdvancedSettingsPage extends ListRecipientsAdvancedSettingsPage
{
	public AdvancedSettingsPage()
	{
	}
	
	@Override
	public boolean arePagesToTheLeftComplete(HttpSession ipSession, WizardForm ipForm, WizardPage ipSuccessorPage)
			throws InternalServerException
		{
			// Session, form and successor are passed through to the details page unchanged.
			return 
				DBListRecipientsWizardAction.
					RECIPIENTS_DETAILS_PAGE.
					isPageComplete(ipSession, ipForm, ipSuccessorPage);
		}
}
