/*
 * Decides whether the summary step of the LISTSERV list wizard may be shown. It checks the steps
 * from the latest back to the general page through the shared page instances in
 * TargetGroupListservListWizardAction.
 */
package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.SummaryPageBase;
import com.mitevik.lui.targetGroups.action.TargetGroupWizardActionBase;

import javax.servlet.http.HttpSession;

/**
 * Summary page for a ListservList WizardForm.
 *
 */
public class SummaryPage
extends
	SummaryPageBase
{
	/**
	 * Checks if the summary page is display-able
	 * 
	 * @param aSession
	 * @param aForm
	 * @param aCurrentPage
	 * @return boolean indicating if the page is enabled
	 * @throws InternalServerException
	 */
	@Override
	protected boolean checkIfPageIsEnabled(HttpSession aSession, WizardForm aForm,
			WizardPage aCurrentPage) throws InternalServerException
	{
		// An enabled recipients-details page is enough on its own. Otherwise the latest enabled
		// earlier page must be complete, ending with the general page. Example: with parameters
		// disabled but source details enabled, the result is whether source details is complete.
		if(TargetGroupListservListWizardAction.RECIPIENTS_DETAILS_PAGE.
			isPageEnabled(aSession, aForm, aCurrentPage))
		{
			return true;
		}
		//else...
		
		if(TargetGroupListservListWizardAction.PARAMETERS_PAGE.
			isPageEnabled(aSession, aForm, aCurrentPage))
		{
			return TargetGroupListservListWizardAction.PARAMETERS_PAGE.
					isPageComplete(aSession, aForm, aCurrentPage);
		}
		//else...
		
		if(TargetGroupListservListWizardAction.SOURCE_DETAILS_PAGE.
				isPageEnabled(aSession, aForm, aCurrentPage))
			{
				return TargetGroupListservListWizardAction.SOURCE_DETAILS_PAGE.
						isPageComplete(aSession, aForm, aCurrentPage);
			}	
			//else...
			
			if(TargetGroupListservListWizardAction.SOURCE_PAGE.
						isPageEnabled(aSession, aForm, aCurrentPage))
			{
				return TargetGroupListservListWizardAction.SOURCE_PAGE.
						isPageComplete(aSession, aForm, aCurrentPage);
			}
			//else...
			
			return TargetGroupWizardActionBase.GENERAL_PAGE.
						isPageComplete(aSession, aForm, aCurrentPage);
	}
}
