/*
 * Enables the input-preview step when it is the page being asked about, or otherwise when the
 * input-layout step reports itself complete, chaining it behind that step.
 */
package com.mitevik.lui.targetGroups.action.hostedRecipientList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.InputPreviewPageForHostedObjectBase;

import javax.servlet.http.HttpSession;

public class InputPreviewPage
    extends InputPreviewPageForHostedObjectBase
{

    @Override
    protected boolean checkIfPageIsEnabled(
        HttpSession aSession,
        WizardForm aForm,
        WizardPage aPage
        ) throws InternalServerException
    {
        return aPage == this
            || TargetGroupHostedRecipientListWizardAction.INPUT_LAYOUT_PAGE.isPageComplete(aSession, aForm, aPage);
    }

}
