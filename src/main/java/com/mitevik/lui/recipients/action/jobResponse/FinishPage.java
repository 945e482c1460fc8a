/*
 * Final step of the job-response recipients wizard, gated by the same condition as the summary
 * step.
 */
package com.mitevik.lui.recipients.action.jobResponse;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.FinishPageBase;

import javax.servlet.http.HttpSession;

/**
 * Finish page.
 */
public class FinishPage
	extends FinishPageBase
{
	public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inRequestedPage)
		throws InternalServerException 
	{
		// Delegates entirely to the summary step, so finish is reachable whenever summary is.
		return JobResponseRecipientsWizardAction.SUMMARY_PAGE.isPageEnabled(inSession, inForm, inRequestedPage);
	}

}
