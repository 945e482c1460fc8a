/*
 * Lets a user choose a data file and turns it into list data. The file is either uploaded or, when
 * the view data is in just-in-time mode, named on the server. Each prepare* entry point stores a
 * usage type in view data that lives in the session under getModelSessionKey. selectFile checks
 * the choice and sends it down the spreadsheet path or the text path. Both paths do their heavy
 * work on a background thread that holds LUIMain.GATEKEEPER, while a ProgressReporterContainer in
 * the session carries progress and the success and failure URLs. A document with several sheets
 * comes back through handleSelectedSpreadsheet to selectSheet, and cancel or a completed selection
 * removes the view data from the session.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.CompletionReportingInputStream;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.struts.StrutsUtil;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.SpreadsheetDocumentReader;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.ZSpreadsheetDocumentDetails;
import com.mitevik.lui.servlet.FileUploadErrorAwareAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SelectCSVFileAction extends LUIStruts2ModelDrivenAction<SelectCSVFileViewData> implements FileUploadErrorAwareAction {
    /**
     * Result names returned to the framework; SPREADSHEET is passed to getCompletionResult only by
     * handleSpreadsheetDocument, and SELECT_SHEET is returned only by handleSelectedSpreadsheet.
     */
    private static final String CANCEL = "cancel";
    private static final String SPREADSHEET = "spreadsheet";
    private static final String SELECT_SHEET = "selectSheet";
    private static final String SUCCESS = "success";

    protected SelectCSVFileViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException {
        return new SelectCSVFileViewData(mBundle);
    }

    /**
     * The view data survives between requests under this key; cancel, selectFile,
     * handleSelectedSpreadsheet and selectSheet remove it to end the flow, so the next prepare
     * call starts from fresh view data.
     */
    protected String getModelSessionKey() {
        return SelectCSVFileViewData.SESSION_KEY;
    }

    /**
     * Receives the errorMsg request parameter: the background threads put an encoded message into
     * the showInput failure URL, and this turns it back into an action error on the redisplayed
     * form.
     */
    public void setErrorMsg(String invalidUsageMsg) {
        addActionError(invalidUsageMsg);
    }

    /**
     * Dropping the view data discards any usage type and file chosen so far.
     */
    public String cancel() {
        mSession.removeAttribute(getModelSessionKey());
        return CANCEL;
    }

    /**
     * Each prepare method differs only in the usage type stored in the session-held view data,
     * which later steps such as selectFile read back; all of them show the input form.
     */
    public String prepareForRecipients() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.RECIPIENTS);
            return "input";
        });
    }

    public String prepareImporterSourceFile() {
        return execute(() -> {
            this.mViewData.prepare(this.mSession, SelectCSVFileViewData.ContentUsageType.IMPORT_SUBSCRIBERS_AS_RECIPIENTS);
            return "input";
        });
    }

    public String prepareForTargetGroup() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.TARGET_GROUP_RECIPIENTS);
            return "input";
        });
    }

    public String prepareForTestRecipients() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.TEST_RECIPIENTS);
            return "input";
        });
    }

    public String prepareForImportSubscribersNow() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.IMPORT_SUBSCRIBERS_NOW);
            return "input";
        });
    }

    public String prepareForResumeImportSubscribersForCreateHRL() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.RESUME_SUBSCRIBER_FILE_UPLOAD_CREATE_HRL);
            return "input";
        });
    }

    public String prepareForImportMembersNow() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.IMPORT_MEMBERS_NOW);
            return "input";
        });
    }

    public String prepareForSubscriberFileUploadHRLWizard() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.SUBSCRIBER_FILE_UPLOAD_HRL_WIZARD);
            return "input";
        });
    }

    public String prepareForSubscriberFileUploadHLLWizard() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.SUBSCRIBER_FILE_UPLOAD_HLL_WIZARD);
            return "input";
        });
    }

    public String prepareForEditSubscribersImporter() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.EDIT_SUBSCRIBERS_IMPORTER);
            return "input";
        });
    }

    public String prepareForEditMembersImporter() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.EDIT_MEMBERS_IMPORTER);
            return "input";
        });
    }

    public String prepareForLaunchSubscribersImporter() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.LAUNCH_SUBSCRIBERS_IMPORTER);
            return "input";
        });
    }

    public String prepareForLaunchMembersImporter() {
        return execute(() -> {
            mViewData.prepare(mSession, SelectCSVFileViewData.ContentUsageType.LAUNCH_MEMBERS_IMPORTER);
            return "input";
        });
    }

    /**
     * Validates the chosen file and dispatches it by type; the private checked exceptions are
     * turned into action errors plus StepFailedException, so execute treats the step as failed.
     */
    public String selectFile() {
        return execute(() -> {
            try {
                String fileName;
                // A server file name must pass CSVFile.isAllowedServerFileName for the current
                // user and the just-in-time data usage; an uploaded file must instead have a name
                // and a non-zero length.
                if (mViewData.isJustInTime()) {
                    fileName = mViewData.getServerFileName();
                    if (fileName == null || fileName.isEmpty()) {
                        throw new NoFileSelectedException();
                    }
                    if (!CSVFile.isAllowedServerFileName(mCurrentUser, fileName, mViewData.getJustInTimeDataUsage())) {
                        throw new CSVFile.AccessDeniedException(fileName);
                    }
                } else {
                    fileName = mViewData.getUploadedFileFileName();
                    if (fileName == null || fileName.isEmpty()) {
                        throw new NoFileSelectedException();
                    }
                    // A zero-length upload is rejected before any parsing; server-side files get
                    // no size check here.
                    if (mViewData.getUploadedFile().length() == 0) {
                        throw new EmptyFileException();
                    }
                }

                // Lower-casing the name first makes upper- and lower-case names resolve alike; a
                // null type means the file goes down the text path.
                SpreadsheetDocumentType spreadsheetDocumentType = SpreadsheetDocumentType.getByFileName(fileName.toLowerCase());
                // An importer launch requires exactly the type configured for the launch, so a
                // text file (null type) against a spreadsheet launch type also fails.
                if (mViewData.isImporterLaunch() && mViewData.getLaunchFileType() != spreadsheetDocumentType) {
                    throw new IncompatibleFileException();
                }

                // The type must be stored before dispatching, because the spreadsheet thread reads
                // it back from the view data to get its reader.
                mViewData.setSpreadsheetDocumentType(spreadsheetDocumentType);
                if (spreadsheetDocumentType != null) {
                    return handleSpreadsheetDocument(mSession);
                } else {
                    if (!mViewData.isJustInTime()) {
                        return uploadTextFile(mSession);
                    } else {
                        // A just-in-time text file is applied synchronously with no progress page;
                        // try-with-resources releases the gatekeeper even if applying throws.
                        try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {
                            mViewData.applyJustInTimeTextFile(mCurrentUser, mSession);
                        }
                        mSession.removeAttribute(getModelSessionKey());
                        return SUCCESS;
                    }
                }
            } catch (ExternalDataAccessException e) {
                // The exception builds its own message from this action and the selectCSVFile.err
                // key.
                addActionError(e.getErrorMessage(this, "selectCSVFile.err"));
                throw new Struts2Action.StepFailedException();
            } catch (NoFileSelectedException e) {
                addActionError(getText("selectCSVFile.err.noFile"));
                throw new Struts2Action.StepFailedException();
            } catch (IncompatibleFileException e) {
                addActionError(getText(mViewData.getIncompatibleFileErrorKey()));
                throw new Struts2Action.StepFailedException();
            } catch (EmptyFileException e) {
                // The message includes the file name so the user sees which upload was empty.
                addActionError(getText("selectCSVFile.err.emptyFile", mViewData.getFileName()));
                throw new Struts2Action.StepFailedException();
            }
        });
    }

    /**
     * Reached through the spreadsheet reporter's success URL once the background read has
     * finished. With several sheets the user must pick one; otherwise the sheet was already
     * applied in the thread, so the flow ends.
     */
    public String handleSelectedSpreadsheet() {
        if (mViewData.isMultiSheetDocument()) {
            return SELECT_SHEET;
        } else {
            mSession.removeAttribute(getModelSessionKey());
            return SUCCESS;
        }
    }

    /**
     * Applies the sheet the user picked, synchronously and inside the gatekeeper, and ends the
     * flow only if applying succeeds.
     */
    public String selectSheet() {
        return execute(() -> {
            try {
                try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {
                    mViewData.applySpreadsheetFile(mCurrentUser);
                    mSession.removeAttribute(getModelSessionKey());
                    return SUCCESS;
                }
            } catch (ExternalDataAccessException e) {
                addActionError(e.getErrorMessage(this, "selectCSVFile.err"));
                throw new Struts2Action.StepFailedException();
            }
        });
    }

    /**
     * Target of the failure URLs built by the background threads; the errorMsg parameter arrives
     * through setErrorMsg.
     */
    public String showInput() {
        return "input";
    }

    public String getSuccessURL() {
        return mViewData.getSuccessPageURL();
    }

    public String getCancelURL() {
        return mViewData.getCancelPageURL();
    }

    /**
     * Opens the upload with byte-order-mark detection and wraps it in a stream that reports
     * progress against the file length. It publishes a reporter in the session and persists the
     * data on a new thread, so the request returns without waiting for the copy.
     */
    private String uploadTextFile(final HttpSession session) throws ExternalDataAccessException {
        File uploadedFile = mViewData.getUploadedFile();
        final String fileName = uploadedFile.getAbsolutePath();
        StrutsUtil.UTFBOMDetectingInputStream UTFBOMDetectingInputStream;
        try {
            UTFBOMDetectingInputStream = StrutsUtil.getInputStreamDetectUTFViaBOM(fileName);
            // A detected BOM overrides the file encoding; without one the view data keeps the
            // encoding it already has.
            if (UTFBOMDetectingInputStream.getDetectedEncoding() != null) {
                mViewData.setFileEncoding(UTFBOMDetectingInputStream.getDetectedEncoding().mName);
            }
        } catch (final FileNotFoundException e) {
            throw new CSVFile.UploadFileNotFoundException(fileName);
        } catch (final IOException e) {
            throw new CSVFile.FileNotReadableException(fileName, e);
        }

        // The stream counts bytes read against uploadedFile.length(). It can also be cancelled,
        // which shows up as IOCancelledException in the thread.
        final CompletionReportingInputStream in =
                new CompletionReportingInputStream(UTFBOMDetectingInputStream, uploadedFile.length(), mViewData.getProgressInfoKey(), false);
        final ProgressReporterContainer reporter = new ProgressReporterContainer("hosted/upload/launch.msg.uploadInProgress", false);
        reporter.replaceProgressReporter(in.getmCompletionReporter());
        reporter.setAttribute(ProgressReporter.SUCCESS_URL_KEY, getSuccessURL());
        // The default failure route goes to the error page, with the encoded cancel URL as the
        // confirm target; the thread replaces it with the showInput URL on known failures.
        reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/JSP/error.jsp?errorConfirmUrl=" + Util.encodeURLString(getCancelURL()));
        // The reporter is in the session before the thread starts, so it is in place from the
        // moment work begins.
        session.setAttribute(ProgressReporter.SESSION_KEY, reporter);

        // The thread runs beyond this request, using the session, reporter, view data and current
        // user captured here.
        new Thread("UploadCSVFile") {
            public void run() {
                try {
                    LUIMain.GATEKEEPER.enter();
                    // Reading the stream into the persistent object drives the progress reporting
                    // and can end in cancellation.
                    PersistentLargeObject persistentLargeObject =
                            new PersistentLargeObject(in, false, CSVFile.class.getName());
                    mViewData.applyUploadedTextFile(persistentLargeObject, mCurrentUser, session);
                    // For an importer launch, processSubscribers continues with the same reporter
                    // and owns its completion; otherwise the upload alone completes the reporter.
                    if (mViewData.isImporterLaunch()) {
                        mViewData.processSubscribers(session, mCurrentUser, reporter);
                    } else {
                        reporter.finish();
                        reporter.setExternalComplete();
                    }
                } catch (CompletionReportingInputStream.IOCancelledException e) {
                    LUIMain.sLogger.logSessionActivity(session, "CSV file upload cancelled upon user request");
                    reporter.setExternalComplete();
                } catch (ExternalDataAccessException e) {
                    String errorMsg = Util.encodeURLString(e.getErrorMessage(SelectCSVFileAction.this, "selectCSVFile.err"));
                    reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to upload CSV file");
                    reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/selectCSVFile_showInput.action?errorMsg=" + errorMsg);
                    reporter.fail();
                } catch (TriggerableAction.ActionNotExecutableException e) {
                    // The exception's own error key wins when set; otherwise the generic
                    // not-readable message, with the file name, is used.
                    String errorMsg = Util.encodeURLString(getText(e.mErrorKey != null ? e.mErrorKey : "selectCSVFile.err.fileNotReadable",
                            mViewData.getFileName()));
                    reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to upload CSV file");
                    reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/selectCSVFile_showInput.action?errorMsg=" + errorMsg);
                    reporter.fail();
                } catch (Throwable e) {
                    String errorMsg = Util.encodeURLString(getText("selectCSVFile.err.fileNotReadable", mViewData.getFileName()));
                    reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to upload CSV file");
                    reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/selectCSVFile_showInput.action?errorMsg=" + errorMsg);
                    reporter.fail();
                } finally {
                    // Close and delete run whatever the outcome, each with its errors swallowed,
                    // so the gatekeeper exit below is always reached.
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        uploadedFile.delete();
                    } catch (Exception ignored) {
                    }
                    LUIMain.GATEKEEPER.exit();
                }
            }
        }.start();
        // Returns SUCCESS or "progress" as chosen by the reporter.
        return reporter.getCompletionResult(SUCCESS, "progress");
    }

    /**
     * Reads the sheet list on a background thread with an ActivityReporter as the inner progress
     * source; the success URL leads to handleSelectedSpreadsheet.
     */
    private String handleSpreadsheetDocument(final HttpSession session) {
        final ProgressReporterContainer reporter = new ProgressReporterContainer("hosted/upload/launch.msg.uploadInProgress", false);
        final ActivityReporter innerReporter = new ActivityReporter(mViewData.getProgressInfoKey(), true);
        reporter.replaceProgressReporter(innerReporter);
        reporter.setAttribute(ProgressReporter.SUCCESS_URL_KEY, "/selectCSVFile_handleSelectedSpreadsheet.action");
        reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY,
                "/JSP/error.jsp?errorConfirmUrl=" + Util.encodeURLString(getCancelURL()));
        session.setAttribute(ProgressReporter.SESSION_KEY, reporter);

        new Thread("ReadSpreadsheetDocument") {
            public void run() {
                try {
                    LUIMain.GATEKEEPER.enter();
                    Vector sheetInfos = mViewData.getSpreadsheetDocumentType().getReader().getSheetInfos(mViewData.getFileName(),
                            mViewData.getUploadedFile());

                    // An importer launch picks its sheet without asking the user: by the
                    // configured launch sheet name, or else the single non-empty sheet.
                    if (mViewData.isImporterLaunch()) {
                        SpreadsheetDocumentSheetInfo sheetInfo = null;
                        String sheetNameToLaunch = mViewData.getLaunchSheetName();
                        int SheetsFound = 0;

                        // Takes the first sheet whose name matches exactly; if none matches,
                        // sheetInfo stays null and the null check below fails the launch.
                        if (sheetNameToLaunch != null) {
                            Iterator iterator = sheetInfos.iterator();

                            while (iterator.hasNext()) {
                                SpreadsheetDocumentSheetInfo candidateSheetInfo = (SpreadsheetDocumentSheetInfo) iterator.next();
                                if (sheetNameToLaunch.equals(candidateSheetInfo.getmSheetName())) {
                                    sheetInfo = candidateSheetInfo;
                                    break;
                                }
                            }

                        } else {
                            // Without a sheet name, the document must contain exactly one non-empty sheet
                            for (SpreadsheetDocumentSheetInfo spreadsheetDocumentSheetInfo : (Vector<SpreadsheetDocumentSheetInfo>) sheetInfos) {
                                if (!spreadsheetDocumentSheetInfo.isEmpty()) {
                                    // The first non-empty sheet is kept but counting continues.
                                    // For example, sheets [empty, A, B] give a count of 2 and
                                    // fail, while [empty, A] picks A.
                                    if (SheetsFound == 0) {
                                        sheetInfo = spreadsheetDocumentSheetInfo;
                                    }
                                    SheetsFound++;
                                }
                            }

                            if (SheetsFound != 1) {
                                throw new IncompatibleFileException();
                            }
                        }

                        if (sheetInfo == null) {
                            throw new IncompatibleFileException();
                        }

                        // The inner reporter is completed before processSubscribers takes over the
                        // outer reporter.
                        mViewData.applySpreadsheetFile(sheetInfo, mCurrentUser);
                        innerReporter.setInternalComplete();
                        mViewData.processSubscribers(session, mCurrentUser, reporter);
                    } else {
                        SpreadsheetDocumentSheetInfo singleSheetInfo;
                        // With exactly one sheet, its document details are rebuilt with the same
                        // type and null as the second value, and then applied at once.
                        if (sheetInfos.size() == 1) {
                            singleSheetInfo = (SpreadsheetDocumentSheetInfo) sheetInfos.firstElement();
                            SpreadsheetDocumentType spreadsheetDocumentType =
                                    singleSheetInfo.getmCSVFile().getmSpreadsheetDocumentDetails().mType;
                            singleSheetInfo.getmCSVFile().setmSpreadsheetDocumentDetails(
                                    new ZSpreadsheetDocumentDetails(spreadsheetDocumentType, null));
                            mViewData.applySpreadsheetFile(singleSheetInfo, mCurrentUser);
                        } else if (sheetInfos.size() > 1) {
                            // With several sheets, the list is stored in the view data and the
                            // user picks one through handleSelectedSpreadsheet and selectSheet.
                            mViewData.prepareForSheetSelection(sheetInfos);
                        } else {
                            // An empty sheet list is an error that names the uploaded file's path,
                            // or the file name when there is no uploaded file.
                            throw new SpreadsheetDocumentReader.NoSheetFoundException(
                                    mViewData.getUploadedFile() != null ? mViewData.getUploadedFile().getPath() : mViewData.getFileName());
                        }
                        // The inner reporter, then the outer one, is finished and marked complete
                        // internally and externally, so the progress page can follow the success
                        // URL.
                        innerReporter.setInternalComplete();
                        reporter.finish();
                        reporter.setInternalComplete();
                        reporter.setExternalComplete();
                    }
                } catch (ExternalDataAccessException e) {
                    String errorMsg = Util.encodeURLString(e.getErrorMessage(SelectCSVFileAction.this, "selectCSVFile.err"));
                    reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to read spreadsheet document");
                    reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/selectCSVFile_showInput.action?errorMsg=" + errorMsg);
                    reporter.fail();
                } catch (IncompatibleFileException e) {
                    // Uses the same incompatible-file message as selectFile.
                    String errorMsg = Util.encodeURLString(getText(mViewData.getIncompatibleFileErrorKey()));
                    reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to read spreadsheet document");
                    reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/selectCSVFile_showInput.action?errorMsg=" + errorMsg);
                    reporter.fail();
                } catch (Throwable e) {
                    // Only this generic case logs the stack trace; the user sees the not-readable
                    // message.
                    LUIMain.sLogger.log("Error reading uploaded file: " + Util.getStackTrace(e));
                    String errorMsg = Util.encodeURLString(getText("selectCSVFile.err.fileNotReadable", mViewData.getFileName()));
                    reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to read spreadsheet document");
                    reporter.setAttribute(ProgressReporter.FAILURE_URL_KEY, "/selectCSVFile_showInput.action?errorMsg=" + errorMsg);
                    reporter.fail();
                } finally {
                    // In just-in-time mode the file is a server file named by the user, so it is
                    // left in place; uploads are deleted after reading.
                    if (!mViewData.isJustInTime()) {
                        try {
                            mViewData.getUploadedFile().delete();
                        } catch (Exception ignored) {
                        }
                    }
                    LUIMain.GATEKEEPER.exit();
                }
            }
        }.start();
        return reporter.getCompletionResult(SPREADSHEET, "progress");
    }

    /**
     * Ignores the field and file names, and prefixes "<li>" to each message.
     */
    public void addFileUploadError(String inputFieldName, String fileName, String errorKey, String additionalErrorText) {
        addActionError("<li>" + getText(errorKey, additionalErrorText));
    }

    /**
     * Always false, so the caller is told not to continue with the action after an upload error.
     */
    public boolean isContinueExecutingActionAfterError() {
        return false;
    }

    /**
     * Private marker exceptions used only for control flow: EmptyFileException and
     * NoFileSelectedException are thrown only in selectFile, and IncompatibleFileException there
     * and in the spreadsheet thread, each mapped to its own message.
     */
    private static class EmptyFileException extends Exception {
    }

    private static class NoFileSelectedException extends Exception {
    }

    private static class IncompatibleFileException extends Exception {
    }
}
