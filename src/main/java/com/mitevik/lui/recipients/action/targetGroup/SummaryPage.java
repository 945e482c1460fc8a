/*
 * Decides when the summary step of the target-group recipients wizard may be shown, based on
 * whether earlier steps are complete.
 */
package com.mitevik.lui.recipients.action.targetGroup;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.SummaryPageBase;
import com.mitevik.lui.recipients.form.RecipientsFormBase;

import javax.servlet.http.HttpSession;

public class SummaryPage extends SummaryPageBase
{
	@Override
	public boolean checkIfPageIsEnabled(HttpSession fSession, WizardForm fForm, WizardPage fThisPage)
			throws InternalServerException
	{
		// With the recipients type disabled, only the source page's completeness matters.
		// Otherwise every page before advanced settings must be complete, and advanced settings
		// too when that page is available.
		if (!((RecipientsFormBase) fForm).ismRecipientsTypeEnabled())
		{
			return TargetGroupRecipientsWizardAction.SOURCE_PAGE.isPageComplete(fSession, fForm, fThisPage);
		}
		if (!TargetGroupRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.arePagesToTheLeftComplete(fSession, fForm, fThisPage))
		{
			return false;
		}
		if (TargetGroupRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.isAdvancedSettingsPageAvailable(fForm))
		{
			return TargetGroupRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.isPageComplete(fSession, fForm, fThisPage);
		}
		return true;
	}
}
