package com.mitevik.lui.hosted.action.listContainer;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.GeneralPageBase;
import com.mitevik.lui.hosted.form.ListContainerForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class GeneralPage
    extends GeneralPageBase
{
    @Override
    public void resetForm(HttpServletRequest pRequest, WizardForm pForm, ActionMapping pMapping)
        throws ActionUserInputException
        {
            // An unchecked checkbox is not submitted, so a missing parameter means false. Only
            // applies when the advanced part is shown; otherwise the stored value is kept.
            if (((ListContainerForm)pForm).ismShowAdvancedOnGeneralPage())
            {
                if (pRequest.getParameter("containerSettings.mMailLimitEnabled") == null)
                {
                    //OK so the checkbox wasn't checked, let's default it to unchecked
                    ((ListContainerForm)pForm).getContainerSettings().setmMailLimitEnabled(false);
                }
            }
            //else the mail limit was hidden so there's nothing to reset
            super.resetForm(pRequest,pForm, pMapping);
        }
}
