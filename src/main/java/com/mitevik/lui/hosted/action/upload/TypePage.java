/*
 * Decides when the type step of the upload wizard is shown and what happens around it.
 * checkIfPageIsEnabled hides the step in the mode that creates new user columns from the upload.
 * processRequest may short-circuit a request to the upload forward of the import target type.
 * leaveToRight lets the form react to a changed import type before the inherited navigation runs.
 * Completeness is never checked, so this page does not hold navigation back.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.JustInTimeDataUsage;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TypePage extends WizardPage
    {
    public static final String LOCAL_FORWARD_NAME = "type";
    
    public TypePage()
        {
        super(LOCAL_FORWARD_NAME);
        }
    
    @Override
    public boolean checkIfPageIsEnabled(HttpSession session, WizardForm formBase, WizardPage aTargetPage) throws InternalServerException
        {
        // The page is disabled whenever the form creates new user columns by upload. Otherwise it
        // is enabled if the import type uploads immediately, or if the general page of the import
        // wizard is complete.
        return !((UploadSubscribersForm)formBase).isCreateNewUserColumnsByUpload()
               &&
               (
               ((UploadSubscribersForm)formBase).getmImportType(false).mUploadNow
               ||
               ImportWizardAction.GENERAL_PAGE.isPageComplete(session, formBase, aTargetPage)
               );
        }

    @Override
    public boolean checkIfPageIsComplete(HttpSession session, WizardForm formBase, WizardPage aLeavingFromPage)
        {
        return true; //we don't check completness for upload wizard
        }
    
    @Override
    public ActionForward processRequest(HttpServletRequest aRequest, HttpServletResponse aResponse, WizardForm formBase, ActionMapping mapping) throws InternalServerException
        {
        HttpSession session = aRequest.getSession();
        User currentUser = (User) session.getAttribute(User.SESSION_KEY);
        
        ImportType lImportType = ((UploadSubscribersForm)formBase).getmImportType(false);

        final ActionForward lJustInTimeReturn;
        // Four conditions must all hold to redirect: no just-in-time data for the hosted importer,
        // no database import for the user's scope, and an incomplete source page. The fourth is
        // grouped as (type details page disabled and a next parameter present) or a linkTarget of
        // source, because && binds tighter than ||. For example, a request with linkTarget=source
        // redirects even if the type details page is enabled.
        if (
            !CSVFile.isJustInTimeAllowed(currentUser, JustInTimeDataUsage.HOSTED_DATA_IMPORTER)
            &&
            !UploadSubscribersForm.isDBImportAllowedForScope(currentUser)
            &&
            !ImportWizardActionBase.SOURCE_PAGE.isPageComplete(session, formBase)
            &&
            (
            !ImportWizardActionBase.TYPE_DETAILS_PAGE.isPageEnabled(session, formBase, this)
            &&
            aRequest.getParameter("next") != null
            ||
            "source".equals(aRequest.getParameter("linkTarget"))
            )
            )
            lJustInTimeReturn = lImportType.mImportTargetType.getUploadForward(mapping);
        else
            lJustInTimeReturn = null; 
        return lJustInTimeReturn ;
        }
    
    @Override
    public WizardNavigationTarget leaveToRight(
            WizardPage aLeavingFromPage,
            WizardForm aFormBase,
            ActionMapping aMapping,
            HttpSession aSession,
            String aServletPath)
                    throws ActionException,
                    ActionUserInputException,
                    InternalServerException,
                    InvalidUsageException
        {
        ((UploadSubscribersForm)aFormBase).doAfterModificationTypeChanged();
        // The form is updated first, so the inherited navigation sees the state after the type
        // change.
        return super.leaveToRight(aLeavingFromPage, aFormBase, aMapping, aSession, aServletPath);
        }
    }
