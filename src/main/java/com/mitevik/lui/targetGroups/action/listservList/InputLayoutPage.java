/*
 * Controls the input layout step for listserv list target groups. The step is reachable once the
 * parameters page is complete, and before the base class resets the form, a topics group heading
 * with an empty label has its description blanked as well.
 */
package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.InputLayoutPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.it019.ParameterGroupHeading;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterSettings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class InputLayoutPage extends InputLayoutPageBase
{
    protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException
    {
        // input layout page is enabled when the parameter page is complete.
        return (page == this) || TargetGroupListservListWizardAction.PARAMETERS_PAGE.isPageComplete(session, form, page);
    }
    
    public void resetForm(HttpServletRequest request, WizardForm form, ActionMapping mapping) throws ActionUserInputException
    {
        // clear the description of a heading that has no label.
        TargetGroupParameterSettings parameterSettings = ((TargetGroupWithParameterSettingsForm) form).getmParameterSettings();
        // Only topics parameter settings are touched; other settings types go straight to the base
        // reset.
        if (parameterSettings instanceof TopicsParameterSettings)
        {
            ParameterGroupHeading heading = ((TopicsParameterSettings) parameterSettings).getmGroupHeading();
            // The heading and its label must be non-null here; a label of "" clears the
            // description, while a label such as "News" keeps it.
            if (heading.getmLabel().length() == 0)
            {
                heading.setmDescription("");
            }
        }
        super.resetForm(request, form, mapping);
    }    
}
