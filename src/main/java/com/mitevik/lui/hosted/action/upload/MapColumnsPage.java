/*
 * Runs the wizard page where the columns of an uploaded import are matched to list columns. The
 * page works in one of two modes: creating new user columns from the upload (the form's
 * UserColumnsCreateInfo) or mapping file columns onto existing ones (ImportColumnMappingDefinition
 * entries). processRequest first tries three ajax requests that drive a column-edit popup, and
 * only falls through to normal wizard processing when none of them matches. Entering from the left
 * rebuilds the preview or the column guesses, and leaving to the right validates the mapping
 * before the wizard moves on.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.actions2.AjaxSettingsValidator;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadColumn;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.form.UserColumnsCreateInfo;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ImportColumnMappingEditBuffer;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappingDefinition;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappings;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MapColumnsPage extends WizardPage implements AjaxSettingsValidator
{

    /**
     * Passed to the WizardPage constructor as this page's local forward name.
     */
    public static final String LOCAL_FORWARD_NAME = "mapColumns";

    /**
     * Request parameter names for the popup's ajax actions; the value of SELECT_COLUMN_FOR_EDIT
     * carries the file column index as a decimal integer.
     */
    public static final String SELECT_COLUMN_FOR_EDIT = "selectColumnForEdit";
    public static final String RELOAD_POPUP_CONTENT = "reloadPopupContent";
    public static final String APPLY_COLUMN_EDIT = "applyColumnEdit";


    /**
     * Key under which the rendered popup HTML is written into the ajax result.
     */
    public static final String COLUMN_EDIT_POPUP_CONTENT = "columnEditPopupContent";


    /**
     Zpracuje ajaxove pozadavky editace sloupce; vrati null, pokud nejde o takovy pozadavek.
     */
    private DataAjaxResult getResultForColumnEditRequest(HttpServletRequest request, WizardForm form) throws InternalServerException {

        // The cast requires the wizard to hand in an UploadSubscribersForm; any other form type
        // fails here with ClassCastException.
        UploadSubscribersForm uploadSubscribersForm = (UploadSubscribersForm)form;

        // Apply branch: validates the edit buffer and either reports errors or copies the buffer
        // into the column being edited.
        if (request.getParameter(APPLY_COLUMN_EDIT) != null){
            DataAjaxResult results = new DataAjaxResult();

            request.setAttribute("doAjax", "true");

            LUIResources bundle = LUIMain.getBundle(request.getSession());

            UserColumnsCreateInfo uc = uploadSubscribersForm.getmUserColumnsCreateInfo();

            // A non-null UserColumnsCreateInfo selects the new-columns mode; otherwise the
            // existing-column mapping buffer is used.
            if(uc != null) {
                try {
                    // The database plugin's reserved-word set is passed to validation; a
                    // SQLException from this lookup is rethrown as InternalServerException.
                    TreeSet recipientColumnNames = LUIMain.getMainDBPlugin().getReservedWords();

                    StringBuilder buf=uc.getmColumnEditBuffer().validateInput(recipientColumnNames, bundle);

                    // A non-empty buffer holds validation messages; they are written into the
                    // result with the intro key, and the column is left untouched.
                    if (buf!=null && !buf.isEmpty()) {
                        completeErrorInfoAndWriteToAjaxResult(bundle::getString, results, buf, new TreeSet<>(), "hosted/upload/importColumnSettings.err.intro");
                    } else {
                        // The index was stored by an earlier SELECT_COLUMN_FOR_EDIT request, so
                        // applying depends on a prior select in the same form.
                        UploadColumn uploadColumn = uc.getmColumn(uploadSubscribersForm.getFileColumnEditIndex());
                        // The ignored flag is always copied, but name, display name, type and
                        // required only when the column is not ignored, so ignoring a column keeps
                        // its previous settings.
                        uploadColumn.setIgnored(uc.getmColumnEditBuffer().isIgnored());

                        if (!uploadColumn.isIgnored()) {
                            // Names are stored upper-cased, e.g. "email" becomes "EMAIL".
                            uploadColumn.setmName(uc.getmColumnEditBuffer().getmName().toUpperCase());
                            uploadColumn.setmDisplayName(uc.getmColumnEditBuffer().getmDisplayName());
                            uploadColumn.setType(uc.getmColumnEditBuffer().getmType());
                            uploadColumn.setmRequired(uc.getmColumnEditBuffer().ismRequired());
                        }

                    }
                } catch (SQLException e) {
                    throw new InternalServerException(e);
                }
            }
            else {
                ImportColumnMappingEditBuffer editBuffer = uploadSubscribersForm.getImportColumnMappingEditBuffer();
                StringBuilder buf=editBuffer.validateInput(bundle);

                if (buf!=null && !buf.isEmpty()) {
                    completeErrorInfoAndWriteToAjaxResult(bundle::getString, results, buf, new TreeSet<>(), "hosted/upload/importColumnSettings.err.intro");
                } else {
                    ImportColumnMappingDefinition columnMapping = uploadSubscribersForm.getmFileColumns(uploadSubscribersForm.getFileColumnEditIndex());
                    // A user column index of -1 means no target column, and index 0 is the one
                    // used for the email mapping; the default case changes nothing.
                    switch (editBuffer.getUsageType()) {
                        case IGNORED:
                            // IGNORED clears the target but leaves the previous merge field name
                            // in place.
                            columnMapping.setUserColumnIndex(-1);
                            columnMapping.setUsedAsAdditionalMergeField(false);
                            break;
                        case MAPPED_TO_FIELD:
                            columnMapping.setUserColumnIndex(editBuffer.getUserColumnIndex());
                            columnMapping.setUsedAsAdditionalMergeField(false);
                            columnMapping.setMergeFieldName(uploadSubscribersForm.getUserColumnName(editBuffer.getUserColumnIndex()));
                            break;
                        case MAPPED_TO_EMAIL:
                            // Email mapping always targets user column 0 and takes that column's
                            // name as the merge field name.
                            columnMapping.setUserColumnIndex(0);
                            columnMapping.setUsedAsAdditionalMergeField(false);
                            columnMapping.setMergeFieldName(uploadSubscribersForm.getUserColumnName(0));
                            break;
                        case ADDITIONAL_MERGE_FIELD:
                            columnMapping.setUserColumnIndex(-1);
                            columnMapping.setUsedAsAdditionalMergeField(true);
                            columnMapping.setMergeFieldName(editBuffer.getMergeFieldName());
                            break;
                        default:
                    }
                }
            }

            // The result is marked OK even when validation errors were written above, so errors
            // travel inside an OK response.
            results.writeOk();
            return results;
        }
        else if (request.getParameter(SELECT_COLUMN_FOR_EDIT) != null) {
            request.setAttribute("doAjax", "true");
            DataAjaxResult results = new DataAjaxResult();
            // The form is put into the session before the popup JSP is rendered below.
            request.getSession().setAttribute("editImportColumnForm", form);

            // A missing or non-numeric value is not caught here; parseInt throws
            // NumberFormatException.
            int fileColumnIndex = Integer.parseInt(request.getParameter(SELECT_COLUMN_FOR_EDIT));
            uploadSubscribersForm.setFileColumnEditIndex(fileColumnIndex);
            UserColumnsCreateInfo uc = uploadSubscribersForm.getmUserColumnsCreateInfo();
            if(uc != null){
                // Prepares the edit state for the chosen column in whichever mode is active,
                // before the popup is rendered.
                uc.selectColumnForEdit(fileColumnIndex);
            }
            else{
                uploadSubscribersForm.selectImportColumnMappingForEdit(fileColumnIndex);
            }

            // The JSP output is captured as a string and returned under COLUMN_EDIT_POPUP_CONTENT
            // rather than written to the response directly.
            results.writeString(COLUMN_EDIT_POPUP_CONTENT, NetUtil.getResultFromJSP("/JSP/hosted/upload/importColumnSettings.jsp", null, request, LUIMain.getContext(), IconTag.SVGWriter.SPRITE));

            results.writeOk();
            return results;
        }
        else if (request.getParameter(RELOAD_POPUP_CONTENT) != null) {
            // Reload re-renders the popup for the current edit state without changing the selected
            // column index.
            request.setAttribute("doAjax", "true");
            DataAjaxResult results = new DataAjaxResult();
            request.getSession().setAttribute("editImportColumnForm", form);

            results.writeString(COLUMN_EDIT_POPUP_CONTENT, NetUtil.getResultFromJSP("/JSP/hosted/upload/importColumnSettings.jsp", null, request, LUIMain.getContext(), IconTag.SVGWriter.SPRITE));

            results.writeOk();
            return results;
        }
        // Null tells processRequest that this was not a column-edit request.
        return null;
    }

    public MapColumnsPage() {
        super(LOCAL_FORWARD_NAME);
    }

    public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException {

        // The page is always enabled relative to itself; for any other page it is enabled once the
        // source page is complete.
        if (page == this) {
            return true;
        }

        return ImportWizardActionBase.SOURCE_PAGE.isPageComplete(session, form, page);
    }

    public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException {
        if (page == this) {
            return true;
        }
        UploadSubscribersForm uploadSubscribersForm = (UploadSubscribersForm)form;


        /*
         * nove zalozeny list je ihned kompletni
         */
        if (uploadSubscribersForm.isCreateNewUserColumnsByUpload()){
            // In new-columns mode the page counts as complete without checking any mapping.
            return true;
        }

        // Otherwise the mapping must be valid and the page enabled, i.e. the source page complete.
        return uploadSubscribersForm.isColumnMappingValid() && checkIfPageIsEnabled(session, form, page);
    }

    public WizardNavigationTarget enterFromLeft(
        WizardPage enteredPage,
        WizardPage previousPage,
        WizardForm form,
        ActionMapping mapping,
        HttpSession session,
        String localForwardName,
        MultiCompletionReporter mcr
    )
        throws ActionUserInputException, ActionException, InternalServerException
    {
        UploadSubscribersForm scf = (UploadSubscribersForm) form;

        User u = (User)session.getAttribute(User.SESSION_KEY);


        // A database source starts an asynchronous preview and navigates with its progress
        // reporter to the source page.
        if (scf.getmImportSourceType() == ImportSourceType.DB)
        {
            ProgressReporter prc = scf.createDBPreviewAsynchronously(u, false);

            return new WizardNavigationTarget(prc, ImportWizardActionBase.SOURCE_PAGE);
        }
        else
        {
            if (scf.isCreateNewUserColumnsByUpload()){
                // The same User.SESSION_KEY attribute is read again here, this time cast to
                // CacheScope.
                CacheScope cs = (CacheScope) session.getAttribute(User.SESSION_KEY);
                HostedListBase hlb = (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
                ListContainer lc = hlb.getListContainer();
                // Column names are refreshed and types guessed asynchronously; the wizard then
                // goes to the parse details page.
                ProgressReporterContainer prc = scf.refreshUploadColumnNamesAndGuessColumnTypes(cs, lc);

                return new WizardNavigationTarget(prc,  ImportWizardActionBase.PARSE_DETAILS_PAGE);
            }
            else{
                // In mapping mode the file column mapping is refreshed synchronously, and the
                // method returns null.
                scf.refreshFileColumnMapping();
            }

        }

        return null;
    }

    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form, ActionMapping mapping)
        throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException
    {
        // Ajax column-edit requests are answered directly, and a null forward stops further Struts
        // forwarding.
        DataAjaxResult dar = getResultForColumnEditRequest(request, form);
        if (dar != null) {
            AjaxActionBase.writeResultToResponse(response, dar);
            return null;
        }
        else{
            return super.processRequest(request, response, form, mapping);
        }
    }

    @Override
    public void populateForm(HttpServletRequest request, WizardForm form, ActionMapping mapping) throws ActionUserInputException, InternalServerException, InvalidUsageException {
        UploadSubscribersForm uploadSubscribersForm = (UploadSubscribersForm) form;

        // When an incompatible boolean type is selected, boolean guessing is switched off for the
        // form.
        if (uploadSubscribersForm.hasIncompatibleTypeBooleanSelected()){
            uploadSubscribersForm.setmBooleanGuessingUsed(false);
        }
    }

    public WizardNavigationTarget leaveToRight(WizardPage myWizardPage, WizardForm form, ActionMapping mapping, HttpSession user, String localForwardName)
        throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException{

        UploadSubscribersForm castForm = (UploadSubscribersForm) form;



        if (castForm.isCreateNewUserColumnsByUpload()){
            // New-columns mode: mapping errors stop navigation; otherwise the initial user columns
            // are created using the subscriber page bundle of the session's list container.
            ActionErrors ae = castForm.getmUserColumnsCreateInfo().validateColumnMapping(LUIMain.getBundle(user));
            if (ae!=null && !ae.empty()){
                throw new ActionUserInputException("hosted.err", ae);
            }

            ListContainer lc = (ListContainer) LUIMain.getFromSessionSafely(user, ListContainer.SESSION_KEY);
            ResourceBundle rb = HostedUtil.getSubscriberPageBundle(lc);
            castForm.createAndMapInitialUserColumns(rb);
        }
        else {

            ImportColumnMappings mCols = castForm.getmImportColumnMappings();

            /*
             * Two different columns can't have same merge field name
             */

            TreeSet mismatchingNames = new TreeSet();
            // Created lazily, so it stays null when no duplicates are found.
            ActionErrors localErrors = null;

            // Pairwise case-insensitive check for duplicate merge field names among non-ignored
            // columns. For three columns all named "City", the pair i=0, j=1 adds one error and
            // records "City"; j=2 and every later i with "City" are then skipped, so only one
            // error is reported. The set is case-sensitive, so names differing only in case may
            // each be reported.
            for (int i = 0; i < mCols.size(); i++) {
                ImportColumnMappingDefinition cnm = mCols.get(i);
                if (!cnm.isIgnored() && mCols.size() > 1) {
                    for (int j = i + 1; j < mCols.size(); j++) {
                        if (!mismatchingNames.contains(cnm.getMergeFieldName())) {
                            ImportColumnMappingDefinition cnmj = mCols.get(j);
                            if (!cnmj.isIgnored() && cnm.getMergeFieldName().equalsIgnoreCase(cnmj.getMergeFieldName())) {
                                if (localErrors == null) {
                                    localErrors = new ActionErrors();
                                }
                                localErrors.add("errors", new ActionError("recipients.err.illegalDuplicateHeaderName", cnm.getMergeFieldName()));
                                mismatchingNames.add(cnm.getMergeFieldName());
                            }
                        }
                    }
                }
            }

            if (localErrors!=null && !localErrors.empty()){
                // Any duplicate blocks navigation; the superclass leaveToRight is only reached
                // when no errors were collected.
                throw new ActionUserInputException("hosted.err",  localErrors);
            }
        }

        return super.leaveToRight(myWizardPage, form, mapping, user, localForwardName);
    }

}
