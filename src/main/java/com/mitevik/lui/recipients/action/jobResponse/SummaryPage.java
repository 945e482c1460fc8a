/*
 * Summary step of the job-response recipients wizard. It judges whether it may be opened from the
 * state of the shared source and advanced-settings pages. On entry from the previous step it
 * clears staggered-sending settings unless the list headers are used for mail merge, before the
 * base entry logic runs.
 */
package com.mitevik.lui.recipients.action.jobResponse;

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
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

/**
 * Summary page. Goes to the finish page after it's done.
 */
public class SummaryPage
	extends SummaryPageBase
{

	public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inRequestedPage)
		throws InternalServerException 
	{
		RecipientsFormBase form = (RecipientsFormBase) inForm;
		// With the recipients-type option off, only the source step must be complete.
		if( form.ismRecipientsTypeEnabled() == false )
		{
			return JobResponseRecipientsWizardAction.SOURCE_PAGE.isPageComplete(inSession, inForm, inRequestedPage);
		}
		else
		{
			// Otherwise the advanced step's prerequisites must be complete, and the advanced step
			// itself too, but only when it is available. With prerequisites met and the step
			// unavailable the result is true; with the step available but incomplete it is false.
			// The && short-circuits, so advanced completeness is not queried when the
			// prerequisites fail.
			return JobResponseRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.arePagesToTheLeftComplete(inSession, inForm, inRequestedPage) && (JobResponseRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.isAdvancedSettingsPageAvailable(inForm) == false ? true : JobResponseRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.isPageComplete(inSession, inForm, inRequestedPage));
		}
	}

	@Override
	public WizardNavigationTarget enterFromLeft(WizardPage inSourcePage, WizardPage inDestinationPage, WizardForm inForm, ActionMapping inMapping, HttpSession inSession, String inActionClass, MultiCompletionReporter ioClientReporting) throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException
	{
		JobResponseRecipientsForm rForm = (JobResponseRecipientsForm) inForm;
		// Every header usage other than MAILMERGE, a null usage type included, discards the
		// staggered-sending settings.
		if( rForm.getmListHeaders().getmHeaderUsageType()!=HeaderUsageType.MAILMERGE)
		{			
			rForm.setmStaggeredSendingSettings(null);
		}
		// The clearing happens before the base entry, so the base sees the updated form.
		return super.enterFromLeft(inSourcePage, inDestinationPage, inForm, inMapping, inSession, inActionClass, ioClientReporting);
	}

}
