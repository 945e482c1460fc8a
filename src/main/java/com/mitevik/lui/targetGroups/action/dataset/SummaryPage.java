/*
 * Decides for the dataset wizard when the summary page is enabled, depending on whether the
 * parameters page is enabled and on the condition type.
 */
package com.mitevik.lui.targetGroups.action.dataset;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.SummaryPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;

import javax.servlet.http.HttpSession;

/**
 * Dataset-specific enabling logic of the summary page
 *
 */
public class SummaryPage extends SummaryPageBase {

	/**
	 * If the parameters page is enabled, a subscribers filter needs that page complete, while a
	 * condition tree needs the input preview page enabled. Otherwise the source details page must
	 * be complete. Any other condition type throws an Error.
	 */
	@Override
	protected boolean checkIfPageIsEnabled(
			HttpSession session,
			WizardForm form,
			WizardPage thePage
	) throws InternalServerException {
		TargetGroupHostedObjectForm hForm = (TargetGroupHostedObjectForm)form;
		if(TargetGroupDatasetMembersWizardAction.PARAMETERS_PAGE.isPageEnabled(session, form, thePage)) {
			TargetGroupHostedObjectForm.ConditionType conditionType = hForm.getConditionType();
			switch(conditionType) {
				case SUBSCRIBERS_FILTER:
					return TargetGroupDatasetMembersWizardAction.PARAMETERS_PAGE.
							isPageComplete(session, form, thePage);
				case CONDITION_TREE:
					return TargetGroupDatasetMembersWizardAction.INPUT_PREVIEW_PAGE.
							isPageEnabled(session, form, thePage);
				default:
					throw new Error();
			}
		} else {
			return TargetGroupDatasetMembersWizardAction.SOURCE_DETAILS_PAGE.
					isPageComplete(session, form, thePage);
		}
	}
}
