/*
 * Abstract wizard page for the target group summary step, registered under the local forward
 * "summary". It counts as complete whenever it is enabled, and it clears the
 * allowed-for-recipients flag when that checkbox is absent from the request.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public abstract class SummaryPageBase extends WizardPage
{
	public static final String LOCAL_FORWARD_NAME = "summary";
	
    protected SummaryPageBase()
    {
    	super(LOCAL_FORWARD_NAME);
    }

    protected boolean checkIfPageIsComplete(
    	HttpSession		session,
    	WizardForm		form,
		WizardPage		page)
	throws InternalServerException
	{
	    if (page == this)
	    {
	        return true;
	    }
	    else
	    {
	        return (isPageEnabled(session, form, page));
	    }
	}

    public void resetForm(
        HttpServletRequest request,
		WizardForm form,
		ActionMapping mapping)
	throws
		ActionUserInputException
	{
    	// a missing request parameter means the checkbox was cleared
        TargetGroupForm aForm = (TargetGroupForm) form;

        // Only ever sets the flag to false; when the parameter is present, the flag is left
        // unchanged here.
        if (request.getParameter("mTargetGroup.mAllowedForRecipients") == null)
        {
            aForm.getmTargetGroup().setmAllowedForRecipients(false);
        }
    }
}
