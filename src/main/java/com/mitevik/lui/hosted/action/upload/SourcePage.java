/*
 * Implements the wizard step that chooses and loads the upload source, either a CSV file or a
 * database connection. processRequest dispatches on the optional action parameter. File uploads
 * forward to the list or container upload actions, and connection changes are applied to the form.
 * Source refreshes build a preview synchronously for CSV, or asynchronously through a session
 * progress reporter for a database. Enabling depends on the type-details page, plus the general
 * page when not uploading now, while removals need no source.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ModificationType;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourcePage
    extends WizardPage
{
    public static final String LOCAL_FORWARD_NAME = "source";
    /**
     * Name of the request parameter that is parsed into ActionType; its presence also makes
     * populateForm fall back to the default population.
     */
    public static final String ACTION_TYPE = "action";
    public enum ActionType
    {
        UPLOAD_CSV_FILE,
        SELECT_CONNECTION_TYPE,
        REFRESH_SOURCE,
        UPLOAD_CSV_FILE_INITIAL_IMPORT;
    };

    public SourcePage()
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
        UploadSubscribersForm uForm = (UploadSubscribersForm)form;
        // Upload-now imports depend only on the type-details page. Other imports also need the
        // general page, and need the type-details page complete only when it is enabled.
        if (uForm.getmImportType(false).mUploadNow)
        {
            return
                uForm.getmModificationType() == ModificationType.REMOVE    // if we are doing removing we do not need source information
                || ImportWizardActionBase.TYPE_DETAILS_PAGE.isPageComplete(session, form, requestingPage);
        }
        else
        {
            // && binds tighter than ||, so a removal is enabled regardless of the other pages.
            return
                uForm.getmModificationType() == ModificationType.REMOVE    // if we are doing removing we do not need source information
                || ImportWizardAction.GENERAL_PAGE.isPageComplete(session, form, requestingPage)
                    && (
                        !ImportWizardActionBase.TYPE_DETAILS_PAGE.isPageEnabled(session, form, requestingPage)
                        || ImportWizardActionBase.TYPE_DETAILS_PAGE.isPageComplete(session, form, requestingPage)
                        );
        }
    }

    @Override
    public boolean checkIfPageIsComplete(
        HttpSession session,
        WizardForm form,
        WizardPage requestingPage)
            throws InternalServerException
    {
        if (requestingPage == this)
        {
            return true;
        }
        else if (!ImportWizardActionBase.TYPE_DETAILS_PAGE.isPageComplete(session, form, requestingPage))
        {
            return false;
        }

        UploadSubscribersForm uForm = (UploadSubscribersForm)form;
        if (uForm.getmImportSourceTypeForPage() == UploadSubscribersForm.ImportSourceTypeForPage.DB)
        {
            User user = (User)session.getAttribute(User.SESSION_KEY);

            // An empty connection sequence number fails at once. The database source must also
            // report itself complete for the session user.
            return
                //not selected yet
                !uForm.getDatabaseConnectionSeqNo().isEmpty()
                && uForm.getmDatabaseSource().isComplete(user);
        }
        else
        {
            //when refresh source happens, completeness is checked using preview of subscribers
            // (which is populated from CSV file or DB table)
            return
                uForm.getmPreview() != null
                && !uForm.getmPreview().isEmpty();
        }
    }

    @Override
    public ActionForward processRequest(
        HttpServletRequest request,
        HttpServletResponse response,
        WizardForm form,
        ActionMapping mapping)
            throws
                InvalidUsageException,
                InternalServerException,
                ActionUserInputException
    {
        // When no action type is given, the method returns null without touching the form.
        ActionType type = ServletUtil.getRequestEnumOptional(ActionType.class, ACTION_TYPE, request);
        if (type == null)
        {
            return null;
        }

        UploadSubscribersForm uForm = (UploadSubscribersForm)form;
        switch (type)
        {
            case UPLOAD_CSV_FILE:
            {
                // The target type chooses the forward: LIST goes to uploadToList and anything else
                // to uploadToContainer. The initial-import variant always goes to uploadToList.
                if (uForm.getmImportType(false).mImportTargetType == ImportTargetType.LIST)
                {
                    return mapping.findForward("uploadToList");
                }
                else
                {
                    return mapping.findForward("uploadToContainer");
                }
            }
            case UPLOAD_CSV_FILE_INITIAL_IMPORT:
            {
                return mapping.findForward("uploadToList");
            }
            case SELECT_CONNECTION_TYPE:
            {
                // The session user object serves as the cache scope for applying the connection
                // change.
                CacheScope cacheScope = (CacheScope)LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY);
                uForm.applyDirectoryConnectionSeqNoChange(cacheScope);
                return mapping.findForward(LOCAL_FORWARD_NAME);
            }
            case REFRESH_SOURCE:
            {
                HttpSession session = request.getSession();

                if (uForm.getmImportSourceType() == ImportSourceType.DB)
                {
                    // The reporter sends the user back to this page on both success and failure.
                    // It is stored in the session, and the response goes to the progress forward.
                    ProgressReporter reporter =
                        uForm.createDBPreviewAsynchronously(
                            (CacheScope)LUIMain.getFromSessionSafely(session, User.SESSION_KEY),
                            true //load preview with headers
                            );
                    reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, mapping.findForward(LOCAL_FORWARD_NAME));
                    reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, mapping.findForward(LOCAL_FORWARD_NAME));
                    session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
                    return mapping.findForward("progress");
                }
                else //CSV
                {
                    // Failures are reported under a key suffixed with the import target type and
                    // are shown on this page.
                    try
                    {
                        User user = (User)session.getAttribute(User.SESSION_KEY);
                        uForm.refreshCSVPreview(user, true);
                        // The success flag is set only after refreshCSVPreview returns without
                        // throwing.
                        uForm.setmImportSourceRefreshedSuccessfully(true);

                        return mapping.findForward(LOCAL_FORWARD_NAME);
                    }
                    catch (ExternalDataAccessException ed)
                    {
                        //e.g. separator contains illegal character -
                        //we have to back to this page and show the error message here

                        throw
                            new ActionUserInputException(
                                "hosted/upload/source.err." + uForm.getmImportType(false).mImportTargetType,
                                ed.getActionError("selectCSVFile.err"),
                                mapping.findForward(LOCAL_FORWARD_NAME));
                    }
                }
            }
            default:
                throw new Error("not supposed to happen");
        }
    }

    @Override
    public void populateForm(
        HttpServletRequest request,
        WizardForm form,
        ActionMapping mapping)
            throws ActionUserInputException, InternalServerException, InvalidUsageException
    {
        // Requests carrying an action get only the default population, so database source setup
        // and column remapping happen only on plain form submits.
        if (request.getParameter(ACTION_TYPE) != null)
        {
            super.populateForm(request, form, mapping);
            return;
        }

        UploadSubscribersForm impForm = (UploadSubscribersForm)form;
        // A database source object is created lazily the first time the DB source type is seen
        // without one.
        if (impForm.getmImportSourceType() == ImportSourceType.DB
            && impForm.getmDatabaseSource() == null)
        {
            impForm.setmDatabaseSource(new DatabaseSourceJDBC());
        }
        if (form.isChanged())
        {
            // Column mapping is refreshed only when the form reports a change.
            impForm.refreshFileColumnMapping(false);
        }
    }

    /**
     * Moving right resets the form's upload source settings before the default navigation runs.
     */
    @Override
    public WizardNavigationTarget leaveToRight(
        WizardPage fromPage,
        WizardForm form,
        ActionMapping mapping,
        HttpSession session,
        String paramName)
            throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
    {
        ((UploadSubscribersForm)form).resetUploadSourceSettings();
        return super.leaveToRight(fromPage, form, mapping, session, paramName);
    }
}
