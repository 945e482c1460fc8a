/*
 * Shared base for recipients-details pages: it registers them under the "recipientDetails" local
 * forward and reports them incomplete unless a subclass overrides the check.
 */
package com.mitevik.lui.recipients.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;

import javax.servlet.http.HttpSession;

public class RecipientsDetailsPageBase extends RecipientsWizardPageBase
{
	public static final String LOCAL_FORWARD_NAME = "recipientDetails";
	
	public RecipientsDetailsPageBase()
	{
		super(LOCAL_FORWARD_NAME);
	}

	public boolean checkIfPageIsComplete( HttpSession inSession, WizardForm inForm, WizardPage inPage ) throws InternalServerException
	{
		return false;
	}
}
