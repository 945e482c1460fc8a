/*
 * Supplies the final summary page of the listserv list wizard. The page itself is always complete,
 * but it is enabled only when the last applicable earlier page is complete. Pages are tested in
 * the order topics, posting restrictions, list options and list type. The session-based enablement
 * check also blocks the page while the list options page is enabled but incomplete.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.SummaryPageHostedList;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import javax.servlet.http.HttpSession;

public class SummaryPage extends SummaryPageHostedList
	implements ListservListWizardAction.TypeDependentWizardPage
{
	public boolean isPageComplete(HostedListservListForm inForm, ListservListType inListType)
	{
		return true;
	}

	public boolean checkIfPageIsEnabled(
			HttpSession inSession, WizardForm inForm, WizardPage inPageToCheck)
			throws InternalServerException
    {
		/*
		 * List options page is a bit of a special case - the stuff after it is not enabled if it
		 * is not yet complete.  
		 */
		if (inForm instanceof HostedListservListForm &&
			ListservListWizardAction.LIST_OPTIONS_PAGE.isPageEnabled(inSession, inForm, inPageToCheck) &&
			!ListservListWizardAction.LIST_OPTIONS_PAGE.isPageComplete(inSession, inForm, inPageToCheck))
		{
			return false;
		}
		else
		{
			return super.checkIfPageIsEnabled(inSession, inForm, inPageToCheck);
		}
    }
	
	protected String getKeyForConversionConfirmationErrorMessage()
	{
		return "hosted/listservList/summary.err.unableToSaveWithoutConverting";
	}
	

	@Override
	public boolean isPageEnabled(HostedListservListForm inForm, ListservListType inListType)
	{
		// The first enabled page in this order decides; e.g. if topics is disabled and posting
		// restrictions is enabled but incomplete, the result is false.
		if (ListservListWizardAction.TOPICS_PAGE.isPageEnabled(inForm, inListType))
		{
			return ListservListWizardAction.TOPICS_PAGE.isPageComplete(inForm, inListType);
		}
		else if (ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.isPageEnabled(
			inForm, inListType))
		{
			return ListservListWizardAction.POSTING_RESTRICTIONS_PAGE.isPageComplete(
				inForm, inListType);
		}
		else if (ListservListWizardAction.LIST_OPTIONS_PAGE.isPageEnabled(inForm, inListType))
		{
			return ListservListWizardAction.LIST_OPTIONS_PAGE.isPageComplete(inForm, inListType);
		}
		else
		{
			// When none of the three earlier pages is enabled, only the list type page's
			// completeness counts.
			return ListservListWizardAction.LIST_TYPE_PAGE.isPageComplete(inForm, inListType);
		}
	}
}
