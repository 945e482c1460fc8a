/*
 * Enables the recipients details step once the source page is complete and, if any parameters
 * exist, the input preview page is complete as well.
 */
package com.mitevik.lui.targetGroups.action.listservSelect;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.RecipientsDetailsPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterListForm;

import javax.servlet.http.HttpSession;

public class RecipientsDetailsPage extends RecipientsDetailsPageBase
{
	@Override 					
	protected boolean checkIfPageIsEnabled(
		HttpSession pSession,
		WizardForm pForm,
		WizardPage pParentPage
	)
	throws InternalServerException
	{
		boolean tSourcePageComplete = TargetGroupListservSelectWizardAction.SOURCE_PAGE.isPageComplete(pSession, pForm, pParentPage);
		boolean tInputPreviewPageComplete = TargetGroupListservSelectWizardAction.INPUT_PREVIEW_PAGE.isPageComplete(pSession, pForm, pParentPage);
		boolean tHasParameters = ((TargetGroupWithParameterListForm)pForm).getmParameterSettings().getParameterCount() > 0;
		
		// With zero parameters the preview requirement drops away, so a complete source page alone
		// enables this page even when the preview page is incomplete.
		return (tSourcePageComplete && (!tHasParameters || tInputPreviewPageComplete));
	}
}
