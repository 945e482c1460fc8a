/*
 * Base for the profile fields details page of the hosted object wizards, a tabbed page bound to a
 * single local forward name. A request that carries the select parameter picks a user column on
 * the form for editing and shows this page again; any other request goes to the tabbed page logic.
 * Entering from the previous page first prepares the form's default-values details tab.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for the profile fields details page of the hosted object wizards.
 *
 */
public abstract class ProfileFieldsDetailsPageBase
    extends TabbedWizardPage
{
    /**
     * Name of the local forward.
     */
    public static final String LOCAL_FORWARD_NAME = "profileFieldsDetails";

    /**
     * Request parameter that holds the index of the user column to edit.
     */
    public static final String SELECT = "select";

    protected ProfileFieldsDetailsPageBase()
    {
        super(LOCAL_FORWARD_NAME);
    }

    @Override
    public ActionForward processRequest(HttpServletRequest pReq, HttpServletResponse pResponse, WizardForm pForm, ActionMapping pMapping)
        throws ActionUserInputException, InvalidUsageException, InternalServerException, ActionException
    {
        // Every wizard using this page must supply a HostedObjectBaseForm; any other form type
        // fails here with a ClassCastException.
        final HostedObjectBaseForm tForm = (HostedObjectBaseForm)pForm;

        String param = pReq.getParameter(SELECT);

        if ( param != null )
            {
            // Reads the parameter a second time; a value that is not a number makes
            // Integer.parseInt throw NumberFormatException.
            final int selectedCol = Integer.parseInt(pReq.getParameter(SELECT));

            tForm.selectUserColumnForEdit(selectedCol);
            // Shows this same page again so that the chosen column can be edited.
            return pMapping.findForward(LOCAL_FORWARD_NAME);
            }
        else
            return super.processRequest(pReq, pResponse, pForm, pMapping);
    }

    @Override
    public WizardNavigationTarget enterFromLeft(WizardPage pFromPage, WizardPage pTargetPage, WizardForm pForm, ActionMapping pMapping, HttpSession pSession,
        String pLocalForward, MultiCompletionReporter pCompletionReporter)
        throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException
    {
        ((HostedObjectBaseForm)pForm).prepareForDefaultValuesDetailsTab();
        // The form is prepared before the parent's navigation logic runs, so the default-values
        // details tab is set up by the time the page is shown.
        return super.enterFromLeft(pFromPage, pTargetPage, pForm, pMapping, pSession, pLocalForward, pCompletionReporter);
    }

    @Override
    public String getLocalForwardName()
    {
        return LOCAL_FORWARD_NAME;
    }
}
