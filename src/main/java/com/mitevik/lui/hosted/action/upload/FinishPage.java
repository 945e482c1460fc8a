/*
 * Last step of the upload wizard, which saves the importer settings held in the
 * UploadSubscribersForm. The page is enabled once the summary page reports complete, and it is
 * itself always complete. handleExternalChanges looks for an importer that was deleted somewhere
 * else. If it finds one, it sets a form flag and sends the user back to the summary page to
 * confirm recreating it. enterFromLeft then creates, replaces or updates the importer on the list
 * container or hosted list taken from the session, chosen by the form's import target type. It
 * stores the importer together with the header field mappings and hands navigation back to
 * WizardPage.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.v06.HeaderFieldsCatalog;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class FinishPage
extends WizardPage
implements WizardPage.WizardFinishPage
{

    /**
     * Name handed to the WizardPage constructor to identify this page.
     */
    public static final String LOCAL_FORWARD_NAME = "finish";

    public FinishPage() {
        super(LOCAL_FORWARD_NAME);
    }

    @Override
    public boolean checkIfPageIsEnabled(
        HttpSession session,
        WizardForm wizardForm,
        WizardPage selectedPage
    ) throws InternalServerException {
        // The finish step cannot be reached until the summary page, checked against the same
        // selected page, reports itself complete.
        return ImportWizardAction.SUMMARY_PAGE.isPageComplete(session, wizardForm, selectedPage);
    }

    @Override
    public boolean checkIfPageIsComplete(
        HttpSession session,
        WizardForm wizardForm,
        WizardPage checkedPage
    ) throws InternalServerException {
        // The page has no input of its own, so it is complete for any checked page.
        return true;
    }

    @Override
    public void handleExternalChanges(
            WizardPage fromPage,
            WizardPage toPage,
            WizardForm wizardForm,
            ActionMapping mapping,
            HttpSession httpSession)
        throws ActionUserInputException, ActionException, InternalServerException,
            ZXObjectStoreException, InvalidUsageException
    {
        // Both session objects are read, but only one is used below, picked by the form's import
        // target type.
        ListContainer listContainer = (ListContainer)httpSession.getAttribute(ListContainer.SESSION_KEY);
        HostedListBase hostedListBase = (HostedListBase)httpSession.getAttribute(HostedListBase.SESSION_KEY);
        UploadSubscribersForm uploadForm = (UploadSubscribersForm)wizardForm;
        String importerSeqNo = uploadForm.getmImporterSeqNo();
        // A null sequence number means a new importer is being defined, so there is nothing that
        // could have been deleted externally.
        if (importerSeqNo != null) {
            // CONTAINER targets look the importer up on the list container; every other target
            // type looks it up on the hosted list.
            HostedDataImporter importer = uploadForm.getmImportType(false).mImportTargetType == ImportTargetType.CONTAINER
                    ? listContainer.getImporter(importerSeqNo)
                    : hostedListBase.getImporter(importerSeqNo);
            // The importer no longer exists. On the first pass the recreate flag is still false,
            // so it is set and the user is sent to the summary page to confirm. On the next pass
            // the flag is true, no exception is thrown, and enterFromLeft recreates the importer.
            if (importer == null) {
                if (!uploadForm.ismRecreateExternallyDeletedImporter()){
                    uploadForm.setmRecreateExternallyDeletedImporter(true);
                    throw new ActionUserInputException(
                        "hosted.err",
                        new ActionError("hosted/upload/summary.err.confirmRecreatedOfExternallyDeletedImporter"),
                        mapping.findForward("summary")
                    );
                }
            }
        }
        // Base handling runs whenever no confirmation had to be requested.
        super.handleExternalChanges(fromPage, toPage, wizardForm, mapping, httpSession);
    }

    @Override
    public WizardNavigationTarget enterFromLeft(
        WizardPage fromPage,
        WizardPage toPage,
        WizardForm wizardForm,
        ActionMapping mapping,
        HttpSession session,
        String targetForwardName,
        MultiCompletionReporter progressReporter
    ) throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException {
        ListContainer listContainer = (ListContainer)session.getAttribute(ListContainer.SESSION_KEY);
        HostedListBase hostedListBase = (HostedListBase)session.getAttribute(HostedListBase.SESSION_KEY);
        UploadSubscribersForm uploadForm = (UploadSubscribersForm)wizardForm;
        // The gatekeeper is held across the whole read, check and store sequence, and the
        // try-with-resources closes it on return or on any exception.
        try (
            Gatekeeper ltk = LUIMain.GATEKEEPER.enter();
        ) {
            HostedObjectBase hostedObject;
            String containerSeqNo;
            // Stays null for container imports, so the importer is stored with a container number
            // only.
            String hostedListSeqNo = null;
            // Example: a CONTAINER import stores under the container's own sequence number with no
            // list. A list import stores under the list's parent container number plus the list's
            // own sequence number.
            if (uploadForm.getmImportType(false).mImportTargetType == ImportTargetType.CONTAINER) {
                hostedObject = listContainer;
                containerSeqNo = listContainer.getmSeqNo();
            } else {
                hostedObject = hostedListBase;
                containerSeqNo = hostedListBase.getListContainerSeqNo();
                hostedListSeqNo = hostedListBase.getmSeqNo();
            }
            HostedDataImporter importer;
            String importerSeqNo = uploadForm.getmImporterSeqNo();
            if (importerSeqNo == null) {
                // creating new importer; verify that importer with this name doesn't exist
                if (hostedObject.existsImporterWithName(uploadForm.getmImporterName())) {
                    // Two errors are queued: the message with the HTML-encoded user-typed name
                    // under "errors", and a field marker keyed to mImporterName.
                    ActionErrors actionErrors = new ActionErrors();
                    actionErrors.add(
                            "errors",
                            new ActionError(
                                    "hosted/upload/summary.err.importerWithThisNameAlreadyExists",
                                    Util.encodeHTMLString(uploadForm.getmImporterName())));
                    actionErrors.add(
                            "mImporterName",
                            new ActionError("app.err.fieldMarker"));
                    // Sends the user back to the general page, where the importer name is entered.
                    throw new ActionUserInputException(
                        "hosted.err",
                        actionErrors,
                        mapping.findForward(GeneralPage.LOCAL_FORWARD_NAME)
                    );
                }
                // A blank importer; it is filled from the form after the checks below.
                importer = new HostedDataImporter();
            } else {
                // modifying existing importer
                importer = hostedObject.getImporter(importerSeqNo);
                // With the recreate flag that handleExternalChanges sets after asking the user, a
                // blank importer replaces the deleted one; without the flag this state throws
                // Error.
                if (importer == null) {
                    if (!uploadForm.ismRecreateExternallyDeletedImporter()) {
                        throw new Error();
                    }
                    importer = new HostedDataImporter();
                } else {
                    // check that importer with new chosen name doesn't exist
                    if (hostedObject.existsImporterWithName(uploadForm.getmImporterName(), importer)) {
                        ActionErrors actionErrors = new ActionErrors();
                        actionErrors.add(
                                "errors",
                                new ActionError(
                                        "hosted/upload/summary.err.importerWithThisNameAlreadyExists",
                                        Util.encodeHTMLString(uploadForm.getmImporterName())));
                        actionErrors.add(
                                "mImporterName",
                                new ActionError("app.err.fieldMarker"));
                        throw new ActionUserInputException(
                            "hosted.err",
                            actionErrors,
                            mapping.findForward(GeneralPage.LOCAL_FORWARD_NAME)
                        );
                    }
                    // Concurrent-edit check. Example: stored timestamp 2000 and form timestamp
                    // 1500, so the form takes 2000 and the user is asked to confirm the overwrite.
                    // On resubmit, 2000 > 2000 is false, so the save goes ahead.
                    if (importer.getmImporterModificationTimestamp() > uploadForm.getmImporterModificationTimestamp()) {
                        uploadForm.setmImporterModificationTimestamp(importer.getmImporterModificationTimestamp());
                        throw new ActionUserInputException(
                            "hosted.err",
                            new ActionError("hosted/upload/summary.err.confirmOverwriteOfExternallyChangedImporter"),
                            mapping.findForward(GeneralPage.LOCAL_FORWARD_NAME)
                        );
                    }
                }
            }
            // The owner scope is used both to store the importer and to load and store the header
            // fields catalog.
            CacheScope owner = hostedObject.getmOwner();
            // Holding the importer's monitor keeps the running check, the copy from the form and
            // the store together against the handlers in HostedDataImporterAction, which lock the
            // same object.
            synchronized (importer) {
                // Any attached progress reporter blocks saving here, whether or not it reports
                // completion.
                if (importer.getProgressReporter() != null) {
                    throw new ActionException("hosted/upload/importers.err", new ActionError("hosted/upload/importers.err.unableToEditRunningImporter"), mapping.findForward("hostedDataImporters"));
                }
                // Both the main form and its default-values form are copied into the importer
                // model before it is stored.
                importer.beanToModelStrict(uploadForm);
                importer.beanToModelStrict(uploadForm.getmDefaultValuesForm());
                // Complete means the launch page would be enabled for this form. An incomplete
                // importer is also forced to disabled, while a complete one keeps its current
                // enabled state.
                importer.setmComplete(UploadWizardAction.LAUNCH_PAGE.isPageEnabled(session, wizardForm));
                if (!importer.ismComplete()) {
                    importer.setmEnabled(false);
                }
                importer.store(containerSeqNo, hostedListSeqNo, owner);
            }
            // Column mappings chosen in the form are merged into the owner's header fields
            // catalog, which is stored separately from the importer.
            HeaderFieldsCatalog headerFieldsCatalog = HeaderFieldsCatalog.get(owner);
            uploadForm.applyMappingsToHeaderFieldsCatalog(headerFieldsCatalog);
            headerFieldsCatalog.store(owner);
            return super.enterFromLeft(fromPage, toPage, wizardForm, mapping, session, targetForwardName, progressReporter);
        } catch (ZXObjectStoreException e) {
            throw new InternalServerException("Unable to store importer", e);
        }
    }
}
