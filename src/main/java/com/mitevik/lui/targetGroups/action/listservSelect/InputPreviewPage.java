/*
 * Enables the input preview step only when the input layout page is complete, or when this page is
 * itself the parent being checked, so the pages unlock in order: parameters, then layout, then
 * preview.
 */
package com.mitevik.lui.targetGroups.action.listservSelect;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.InputPreviewPageBase;

import javax.servlet.http.HttpSession;

public class InputPreviewPage extends InputPreviewPageBase
{
	@Override
	protected boolean checkIfPageIsEnabled(
		HttpSession pSession,
		WizardForm pForm,
		WizardPage pParentPage
	)
	throws InternalServerException
	{
		return ((this == pParentPage) || (TargetGroupListservSelectWizardAction.INPUT_LAYOUT_PAGE.isPageComplete(pSession, pForm, pParentPage)));
	}		
}
