/*
 * Summary step of the database-list recipients wizard. It decides whether it may be opened by
 * querying the shared static source and advanced-settings pages of DBListRecipientsWizardAction.
 * On entry from the previous step it clears staggered-sending settings unless the list headers are
 * used for mail merge, and only then hands over to the base entry logic.
 */
package com.mitevik.lui.recipients.action.DBList;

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
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

/**
 * Summary page.
 */
public class SummaryPage
	extends SummaryPageBase
{

	public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inRequestedPage)
		throws InternalServerException 
	{
		RecipientsFormBase form = (RecipientsFormBase) inForm;
		// With the recipients-type option off, the only condition is that the source step is
		// complete.
		if( form.ismRecipientsTypeEnabled() == false )
		{
			return DBListRecipientsWizardAction.SOURCE_PAGE.isPageComplete(inSession, inForm, inRequestedPage);
		}
		
		// Otherwise the advanced-settings step's prerequisites must be complete first, or the
		// summary stays disabled.
		if( DBListRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.arePagesToTheLeftComplete(inSession, inForm, inRequestedPage) == false )
		{
			return false;
		}

		// Advanced settings must be complete only when that step is available. For example, with
		// prerequisites met and the step unavailable the result is true; with the step available
		// but incomplete it is false.
		return DBListRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.isAdvancedSettingsPageAvailable(inForm) == false ? true : DBListRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.isPageComplete(inSession, inForm, inRequestedPage);
	}

	@Override
	public WizardNavigationTarget enterFromLeft(WizardPage inSourcePage, WizardPage inDestinationPage, WizardForm inForm, ActionMapping inMapping, HttpSession inSession, String inActionClass, MultiCompletionReporter ioClientReporting) throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException
	{
		DBListRecipientsForm rForm = (DBListRecipientsForm) inForm;
		// Any header usage other than MAILMERGE, a null usage type included, discards the
		// staggered-sending settings.
		if( rForm.getmListHeaders().getmHeaderUsageType()!=HeaderUsageType.MAILMERGE)
		{			
			rForm.setmStaggeredSendingSettings(null);
		}
		// The clearing above happens before the base entry runs, so the base sees the updated
		// form.
		return super.enterFromLeft(inSourcePage, inDestinationPage, inForm, inMapping, inSession, inActionClass, ioClientReporting);
	}

}
