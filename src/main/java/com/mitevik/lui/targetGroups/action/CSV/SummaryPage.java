/*
 * Makes the CSV wizard's summary step available only once the duplicate-elimination page reports
 * complete for the same form; all other behaviour comes from the base summary page.
 */
package com.mitevik.lui.targetGroups.action.CSV;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.SummaryPageBase;

import javax.servlet.http.HttpSession;

public class SummaryPage extends SummaryPageBase {

	@Override
	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form,
			WizardPage page) throws InternalServerException {

		return TargetGroupCSVWizardAction.DUPLICATE_ELIMINATION_PAGE.isPageComplete(session, form, page);
	}

}
