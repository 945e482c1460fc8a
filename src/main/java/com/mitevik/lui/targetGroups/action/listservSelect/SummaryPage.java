package com.mitevik.lui.targetGroups.action.listservSelect;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.SummaryPageBase;

import javax.servlet.http.HttpSession;

public class SummaryPage extends SummaryPageBase
{
	@Override
	protected boolean checkIfPageIsEnabled(
		HttpSession pSession,
		WizardForm pForm,
		WizardPage pParentPage
	)
	throws InternalServerException
	{
		// Enabled only once the recipients details page is complete, which in turn depends on the
		// earlier pages.
		return TargetGroupListservSelectWizardAction.RECIPIENTS_DETAILS_PAGE.isPageComplete(pSession, pForm, pParentPage);
	}
}
