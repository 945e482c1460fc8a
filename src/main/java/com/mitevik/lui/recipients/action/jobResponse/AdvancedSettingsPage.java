/*
 * Advanced-settings step of the job-response recipients wizard, whose prerequisites and
 * availability the summary step queries to decide whether it is enabled.
 */
package com.mitevik.lui.recipients.action.jobResponse;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.AdvancedSettingsPageBase;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;

import javax.servlet.http.HttpSession;

/**
 * Advanced settings page.
 */
public class AdvancedSettingsPage
	extends AdvancedSettingsPageBase
{
	/**
	 * Only the source-details step is checked as the prerequisite here.
	 */
	public boolean arePagesToTheLeftComplete(HttpSession inSession, WizardForm inForm, WizardPage inRequestedPage)
		throws InternalServerException 
	{
		return JobResponseRecipientsWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(inSession, inForm, inRequestedPage);
	}

	/**
	 * The step is offered only when the form reports that staggered sending is supported. When it
	 * is not, the summary step skips this step's completeness check.
	 */
	public boolean isAdvancedSettingsPageAvailable(WizardForm inForm)
	{
		return ((JobResponseRecipientsForm) inForm).isStaggeredSendingSupported();
	}

}
