/*
 * Summary page of the CSV wizard. Whether it is enabled depends on which earlier pages apply. With
 * the recipients type disabled, only the source page must be complete. Otherwise the pages left of
 * advanced settings must be complete, and the advanced settings page must be complete too when it
 * is available. On entry, staggered sending settings are cleared unless the headers are used for
 * mail merge.
 */
package com.mitevik.lui.recipients.action.CSV;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.SummaryPageBase;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class SummaryPage extends SummaryPageBase
{
	@Override
	public boolean checkIfPageIsEnabled(HttpSession ipSession, WizardForm ipForm, WizardPage ipSuccessorPage)
		throws InternalServerException
	{
		// When the recipients type is disabled, the CSV source page's completion alone decides,
		// and every advanced settings check is skipped.
		if (!((RecipientsFormBase)ipForm).ismRecipientsTypeEnabled())
		{
			return CSVListRecipientsWizardAction
				.SOURCE_PAGE
				.isPageComplete(ipSession, ipForm, ipSuccessorPage);
		}
		
		if (!CSVListRecipientsWizardAction
			.ADVANCED_SETTINGS_PAGE
			.arePagesToTheLeftComplete(
				ipSession, 
				ipForm, 
				ipSuccessorPage)
		)
		{
			return false;
		}

		// When the advanced settings page is not available for this form, passing the earlier
		// left-pages check is enough and the method returns true.
		if (CSVListRecipientsWizardAction
			.ADVANCED_SETTINGS_PAGE
			.isAdvancedSettingsPageAvailable(ipForm)
		)
		{
			return CSVListRecipientsWizardAction
				.ADVANCED_SETTINGS_PAGE
				.isPageComplete(ipSession, ipForm, ipSuccessorPage);
		}

		return true;
	}

	@Override
	public WizardNavigationTarget enterFromLeft(WizardPage ipSuccessorPage, WizardPage ipActivePage, WizardForm ipForm, ActionMapping mapping, HttpSession ipSession, String ipEncParentPageID, MultiCompletionReporter ipMCR) throws ActionUserInputException, ActionException, InternalServerException,
			InvalidUsageException, ZXObjectStoreException
	{
		CSVListRecipientsForm form = (CSVListRecipientsForm) ipForm;
		// Any header usage other than MAILMERGE drops the staggered sending settings before the
		// base entry runs. getmListHeaders() must return non-null here.
		if (form.getmListHeaders().getmHeaderUsageType()!=HeaderUsageType.MAILMERGE)
		{
			form.setmStaggeredSendingSettings(null);
		}
		return super.enterFromLeft(ipSuccessorPage, ipActivePage, ipForm, mapping, ipSession, ipEncParentPageID, ipMCR);
	}
}
