/*
 * Abstract wizard page for the target group source step, registered under the local forward
 * "source". It counts as enabled once the general page is complete, and as complete once the
 * target group's source is complete for the session user. Before normal processing, processRequest
 * lets the type-switch logic move the request to another target group type.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class SourcePageBase extends WizardPage implements TargetGroupTypeSwitchPage
{
	public static final String LOCAL_FORWARD_NAME = "source";
	
    protected SourcePageBase()
    {
    	super(LOCAL_FORWARD_NAME);
    }

    public boolean checkIfPageIsEnabled(
    	HttpSession		session,
    	WizardForm		form,
    	WizardPage		page)
	throws InternalServerException
	{
	    // Asked about itself, the page is always enabled. For any other page, the general page
	    // itself is enabled, and the rest only after the general page is complete.
	    if (page == this)
	    {
	        return true;
	    }
	    else
	    {
	        return
	        	(page == TargetGroupWizardActionBase.GENERAL_PAGE) ||
	        	TargetGroupWizardActionBase.GENERAL_PAGE.isPageComplete(session, form);
	    }
	}

    public boolean checkIfPageIsComplete(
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
	        return
	        	isPageEnabled(session, form, page) &&
	        	(((TargetGroupForm)form).getmTargetGroup().getSource().isComplete((User)session.getAttribute(User.SESSION_KEY)));
	    }
	}

	public ActionForward processRequest(
		HttpServletRequest request,
		HttpServletResponse response,
		WizardForm form,
		ActionMapping mapping)
	throws
		ActionException,
		ActionUserInputException,
		InvalidUsageException,
		InternalServerException,
		ZXObjectStoreException
	{
		// performSwitchIfNeeded runs first, so a type switch bypasses the regular wizard
		// processing entirely.
		final ActionForward switchResult = performSwitchIfNeeded(request, form, mapping);
		if (switchResult != null)
		{
			// we switched away, so now we finish
			return switchResult;
		}

		// we stayed within the same type, so this is just an ordinary go-around
		return super.processRequest(request, response, form, mapping);
	}
}
