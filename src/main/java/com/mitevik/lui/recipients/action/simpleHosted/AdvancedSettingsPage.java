/*
 * Advanced-settings step of the simple hosted recipients wizard. It treats the earlier steps as
 * done when both the source and source-details pages are complete, and it offers the page
 * depending on how recipients are selected and posted.
 */
package com.mitevik.lui.recipients.action.simpleHosted;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.recipients.action.AdvancedSettingsPageBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;

import javax.servlet.http.HttpSession;

public class AdvancedSettingsPage extends AdvancedSettingsPageBase
{
	//	==================================================================================================================

	public boolean arePagesToTheLeftComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException
	{
		// Uses the two-argument isPageComplete, so no current page is passed; the check
		// short-circuits, so source details are tested only after the source page passes.
		return SimpleHostedRecipientsRecipientsWizardAction.SOURCE_PAGE.            isPageComplete(session, form) &&
			   SimpleHostedRecipientsRecipientsWizardAction.SOURCE_DETAILS_PAGE.    isPageComplete(session, form);
	}

	//	==================================================================================================================

	public boolean isAdvancedSettingsPageAvailable(WizardForm form)
	{
		SimpleHostedRecipientsForm shForm = (SimpleHostedRecipientsForm)form;
		// && binds tighter than ||, so this reads listImport || (!standardPosting && subset !=
		// ON_DEMAND). Example: list import off, standard posting off and an ON_DEMAND subset gives
		// false.
		return shForm.isSelectionByListImport() ||
			   ! shForm.isStandardPostingToHLL() &&
				 shForm.getSubsetType() != HostedListFilteredSubsetType.ON_DEMAND;
	}

	//	==================================================================================================================
	//
}
