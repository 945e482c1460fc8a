/*
 * Decides whether the input-layout step is enabled: it is for itself, and for other pages only
 * once the parameters step is complete and, for a subscribers filter, only if that filter has
 * changeable conditions.
 */
package com.mitevik.lui.targetGroups.action.hostedRecipientList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.InputLayoutPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;

import javax.servlet.http.HttpSession;

public class InputLayoutPage
    extends InputLayoutPageBase
{

    @Override
    public boolean checkIfPageIsEnabled(
        HttpSession aSession,
        WizardForm aForm,
        WizardPage aPage
        ) throws InternalServerException
    {
        if (aPage == this)
        {
            return true;
        }

        // lDisabled is true when the parameters page is complete, which is the case that can keep
        // this page enabled.
        boolean lDisabled = TargetGroupHostedRecipientListWizardAction.PARAMETERS_PAGE.isPageComplete(aSession, aForm, aPage);
        if (!lDisabled)
        {
            return false;
        }

        TargetGroupHostedObjectForm form = (TargetGroupHostedObjectForm) aForm;
        // Only the subscribers-filter condition type has this further check; other types rely on
        // the parameters step alone.
        if (form.getConditionType() == TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER)
        {
            SubscribersFilterParameterSettings pSet =
                (SubscribersFilterParameterSettings) form.getmParameterSettings();
            // A subscribers filter without changeable conditions disables the page even when the
            // parameters step is complete.
            if (!pSet.hasChangeableConditions())
            {
                return false;
            }
        }

        // Only reached with lDisabled true, so this returns true.
        return lDisabled;
    }

}
