/*
 * Decides when the summary step of the hosted recipient list wizard becomes available, based on
 * the pages before it. If the parameters page is enabled, the form's condition type picks which
 * page must be ready: the parameters page when filtering subscribers, or the input preview page
 * for a condition tree. Otherwise completion of the source details page decides.
 */
package com.mitevik.lui.targetGroups.action.hostedRecipientList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.SummaryPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;

import javax.servlet.http.HttpSession;

public class SummaryPage extends SummaryPageBase
{
    protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException
    {
        TargetGroupHostedObjectForm hostedForm = (TargetGroupHostedObjectForm) form;
        
        if (TargetGroupHostedRecipientListWizardAction.PARAMETERS_PAGE.isPageEnabled(session, form, page))
        {
            TargetGroupHostedObjectForm.ConditionType conditionType = hostedForm.getConditionType();
            switch (conditionType)
            {
                case SUBSCRIBERS_FILTER:
                    return TargetGroupHostedRecipientListWizardAction.PARAMETERS_PAGE.isPageComplete(session, form, page);

                case CONDITION_TREE:
                    return TargetGroupHostedRecipientListWizardAction.INPUT_PREVIEW_PAGE.isPageEnabled(session, form, page);

                default:
                    // Any condition type other than the two handled above ends in an Error.
                    throw new Error();
            }
        }
        else
        {
            return TargetGroupHostedRecipientListWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(session, form, page);
        }
    }
}
