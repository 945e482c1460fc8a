/*
 * Defines the type-details step. It is enabled only after the type page is complete, for a
 * modification other than READ_ONLY, when a container insert, container update or manual-change
 * overwrite option is available. Unless uploading now, the general page must also be complete. The
 * step counts as complete whenever the type page is.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.it030.ModificationType;

import javax.servlet.http.HttpSession;

public class TypeDetailsPage
    extends WizardPage
{
    public static final String LOCAL_FORWARD_NAME = "typeDetails";

    public TypeDetailsPage()
    {
        super(LOCAL_FORWARD_NAME);
    }

    @Override
    public boolean checkIfPageIsEnabled(
        HttpSession session,
        WizardForm form,
        WizardPage requestingPage)
            throws InternalServerException
    {
        if (!ImportWizardActionBase.TYPE_PAGE.isPageComplete(session, form, requestingPage))
        {
            return false;
        }

        UploadSubscribersForm uForm = (UploadSubscribersForm)form;

        boolean pageEnabled =
            uForm.getmModificationType() != ModificationType.READ_ONLY
            && (
                uForm.isContainerInsertsAllowedOptionAvailable()
                || uForm.isContainerUpdatesAllowedOptionAvailable()
                || uForm.isOverwriteManualChangesAllowedOptionAvailable()
                );

        if (!uForm.getmImportType(false).mUploadNow)    //if upload now this page needs only previous page completion
        {
            // &= keeps a false result false, so for example a READ_ONLY modification stays
            // disabled even when the general page is complete.
            pageEnabled &= ImportWizardAction.GENERAL_PAGE.isPageComplete(session, form, requestingPage);
        }
        return pageEnabled;
    }

    @Override
    public boolean checkIfPageIsComplete(
        HttpSession session,
        WizardForm form,
        WizardPage requestingPage)
            throws InternalServerException
    {
        return
            requestingPage == this
            || ImportWizardActionBase.TYPE_PAGE.isPageComplete(session, form, requestingPage);
    }
}
