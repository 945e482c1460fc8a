/*
 * Base for tab pages of a tabbed wizard page that also let the user pick a display details page
 * for a profile field. Each tab counts as complete at all times, and every request first goes
 * through the display-details selection check before the normal tab processing.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for tab pages on a TabbedWizardPage that implement the CustomizableControlDisplayDetailsSelectorPage
 * interface.
 */
public abstract class ProfileFieldDisplayDetailsTabBase
        extends TabPageOnTabbedWizardPage
    implements CustomizableControlDisplayDetailsSelectorPage
{
    protected ProfileFieldDisplayDetailsTabBase(TabbedWizardPage pParentNode)
    {
        super(pParentNode);
    }

    /**
     * Because this returns true, these tabs never hold back wizard completion, whatever state the
     * tab is in.
     */
    @Override
    public boolean isTabPageComplete(TabStateProvider pTab)
    {
        return true;
    }

    /**
     * When the selection check reports that it handled the request, null is returned and the
     * inherited processing is skipped entirely.
     */
    @Override
    public ActionForward processRequest(HttpServletRequest pReq, HttpServletResponse pResponse, WizardForm pForm,
        ActionMapping pMapping)
        throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException
    {
        // Check whether the selection for a display details page has changed:
        if (this.checkAndProcessRequestForSelectDisplayDetails(pReq, pResponse))
            return null;
        else
            return super.processRequest(pReq, pResponse, pForm, pMapping);
    }
}
