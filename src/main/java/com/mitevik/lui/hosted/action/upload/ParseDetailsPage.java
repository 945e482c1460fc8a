/*
 * Implements the CSV parse-details step of the upload wizard, where separator, quote and header
 * settings are adjusted and a preview of the parsed file is refreshed. populateForm re-reads a
 * stale preview after a form change when the settings pass the checks. processRequest handles the
 * toggle and refresh buttons. leaveToRight re-validates the settings and refuses to move on until
 * an up-to-date preview exists. The enabled and complete checks both depend on the source page
 * being complete.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.form.UserColumnsCreateInfo;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ParseDetailsPage
    extends WizardPage
{
    public static final String PARAM_TOGGLE_DETAILS = "toggleDetails";
    public static final String PARAM_REFRESH_PREVIEW = "refreshPreview";
    public static final String LOCAL_FORWARD_NAME = "parseDetails";

    public ParseDetailsPage()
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
        // A page asking about itself is always enabled. Otherwise && binds tighter than ||, so the
        // page needs both a CSV source and a complete source page.
        return
            requestingPage == this
            || ((UploadSubscribersForm)form).getmImportSourceType() == ImportSourceType.CSV
                && ImportWizardActionBase.SOURCE_PAGE.isPageComplete(session, form, requestingPage);
    }

    @Override
    protected boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage requestingPage)
            throws InternalServerException
    {
        // Self-requests are treated as complete, so the page's own preview state does not gate it.
        if (requestingPage == this)
        {
            return true;
        }

        UploadSubscribersForm importForm = (UploadSubscribersForm)form;
        // A database source skips parsing entirely. For a file, the preview must hold more than
        // one row (a single-row preview fails), and the CSV file must report its preview as up to
        // date.
        return
            importForm.getmImportSourceTypeForPage() == UploadSubscribersForm.ImportSourceTypeForPage.DB
            || (
                ImportWizardActionBase.SOURCE_PAGE.isPageComplete(session, form, requestingPage)
                && importForm.getmPreview() != null
                && importForm.getmPreview().size() > 1
                    // if there is no preview after refresh we cannot
                    // go next with file yet
                    // todo:1 this should be checked in leaveToRight method instead (perhaps)
                && importForm.getmCSVFile().isPreviewUpToDate()
                );
    }

    @Override
    public ActionForward processRequest(
        HttpServletRequest request,
        HttpServletResponse response,
        WizardForm form,
        ActionMapping mapping)
            throws ActionUserInputException, InternalServerException
    {
        UploadSubscribersForm impForm = (UploadSubscribersForm)form;

        // Toggling flips the CSVFile guessable flag and redisplays the page without touching the
        // preview.
        if (request.getParameter(PARAM_TOGGLE_DETAILS) != null)
        {
            CSVFile csvFile = impForm.getmCSVFile();
            csvFile.setmGuessable(!csvFile.ismGuessable());
            return mapping.findForward(LOCAL_FORWARD_NAME);
        }
        else if (request.getParameter(PARAM_REFRESH_PREVIEW) != null)
        {
            // Invalid quote or separator settings throw here, before column names are rebuilt from
            // the preview.
            verifySeparatorAndQuote(form, mapping);

            UserColumnsCreateInfo userColumnsCreateInfo = impForm.getmUserColumnsCreateInfo();
            // Display names are rebuilt only when the form carries column-creation info; otherwise
            // the refresh just redisplays the page.
            if (userColumnsCreateInfo != null)
            {
                //the preview is already refreshed here (just now) - we can create/refresh the columns
                userColumnsCreateInfo.
                    createOrRefreshInitialColumnDisplayNames(
                        impForm.getmCSVFile().ismHeaderRowInFile(),
                        impForm.getmPreview(),
                        (User)request.getSession().getAttribute(User.SESSION_KEY));
            }
            return mapping.findForward(LOCAL_FORWARD_NAME);
        }
        else
        {
            // Null means neither button parameter was present in the request.
            return null;
        }
    }

    @Override
    public WizardNavigationTarget leaveToRight(
        WizardPage fromPage,
        WizardForm form,
        ActionMapping mapping,
        HttpSession session,
        String paramName)
            throws ActionUserInputException, InternalServerException
    {
        // Settings are validated before completeness, so bad quote or separator settings produce
        // their own errors instead of the generic preview error.
        verifySeparatorAndQuote(form, mapping);

        // Passing null as the requesting page makes checkIfPageIsComplete skip its self-shortcut
        // and run the real preview checks.
        if (!checkIfPageIsComplete(session, form, null))
        {
            //there is no complete preview when user wants to go next -> stay on this page
            throw
                new ActionUserInputException(
                    new ActionError("hosted/upload/parseDetails.err.createPreviewBeforeLeaveFailed"));
        }

        return null;    //no higher level navigation
    }

    /**
     * Collects both the quote error and the separator error before throwing, so every problem is
     * shown at once on this page.
     */
    private void verifySeparatorAndQuote(
        WizardForm form,
        ActionMapping mapping)
            throws ActionUserInputException
    {
        ActionErrors errors = new ActionErrors();
        CSVFile csvFile = ((UploadSubscribersForm)form).getmCSVFile();

        if (!csvFile.isQuoteCorrect())
        {
            errors.add(
                "errors",
                new ActionError("hosted/upload/parseDetails.err.invalidQuoteSettings"));
        }
        if (!csvFile.isSeparatorConsistentWithQuote())
        {
            errors.add(
                "errors",
                new ActionError("hosted/upload/parseDetails.err.invalidSeparatorSettings"));
        }

        if (!errors.empty())
        {
            throw
                new ActionUserInputException(
                    "hosted.err",
                    errors,
                    mapping.findForward(LOCAL_FORWARD_NAME));
        }
    }

    @Override
    public void populateForm(
        HttpServletRequest request,
        WizardForm form,
        ActionMapping mapping)
            throws ActionUserInputException, InternalServerException
    {
        UploadSubscribersForm gSForm = (UploadSubscribersForm)form;
        if (gSForm.isChanged())
        {
            // The preview is re-read only when it is stale and either spreadsheet details already
            // exist or both quote and separator checks pass. Otherwise invalid settings are left
            // for verifySeparatorAndQuote to report.
            CSVFile csvFile = gSForm.getmCSVFile();
            //CSVFile.populateForm may invalidate already refreshed preview - we need to get fresh one

            if (!csvFile.isPreviewUpToDate()
                && (
                    csvFile.getmSpreadsheetDocumentDetails() != null //already refreshed spreadsheet or already passed quote checks
                    || (
                        csvFile.isQuoteCorrect()
                        && csvFile.isSeparatorConsistentWithQuote()
                        )
                    )
                )
            {
                // A failing refresh redirects to the source page rather than this one, using the
                // selectCSVFile.err error key.
                try
                {
                    User user = (User)request.getSession().getAttribute(User.SESSION_KEY);
                    UploadSubscribersForm impForm = gSForm;
                    impForm.refreshCSVPreview(user, false);
                }
                catch (ExternalDataAccessException ed)
                {
                    //e.g. separator contains illegal character -
                    //we have to go back to SourcePage and show the error message there

                    throw
                        new ActionUserInputException(
                            "selectCSVFile.err",
                            ed.getActionError("selectCSVFile.err"),
                            mapping.findForward(SourcePage.LOCAL_FORWARD_NAME));
                }
            }
        }
    }
}
