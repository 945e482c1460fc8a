/*
 * Parameters step of this wizard, registered under the local forward "parameters", whose link back
 * points to this wizard's source-details page.
 */
package com.mitevik.lui.targetGroups.action.hostedRecipientList;

import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.targetGroups.action.ParametersPageForHostedObject;

public class ParametersPage
    extends ParametersPageForHostedObject
{

    public ParametersPage()
    {
        super("parameters");
    }

    @Override
    protected WizardPage getSourceDetailsPage()
    {
        return TargetGroupHostedRecipientListWizardAction.SOURCE_DETAILS_PAGE;
    }

}
