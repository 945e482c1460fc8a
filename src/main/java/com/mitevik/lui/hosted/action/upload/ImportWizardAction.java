/*
 * Drives the hosted data import wizard. The constructor fixes the page order: the general page,
 * the six shared pages from the base class, then the summary, with a separate finish page.
 * prepareSessionForWizardBar builds the clickable wizard bar from the upload form in the session,
 * and the labels and visible steps depend on whether columns are created by the upload.
 * finishWizard takes write locks on the list data before moving on to the finish page.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportWizardAction 
extends ImportWizardActionBase {

    /**
     * Target path the wizard bar links point to.
     */
    public final static String ACTION_NAME = "/hostedList/editHostedDataImporter.do";

    /**
     * Shared single instances; the middle pages are inherited statics from ImportWizardActionBase.
     */
    public final static GeneralPage GENERAL_PAGE = new GeneralPage();
    public final static SummaryPage SUMMARY_PAGE = new SummaryPage();
    public final static FinishPage FINISH_PAGE = new FinishPage();

    /**
     * The order of the addNavigationPage calls is the order the user moves through the wizard, so
     * reordering them changes navigation.
     */
    public ImportWizardAction() {
        super();

        addNavigationPage(GENERAL_PAGE);
        addNavigationPage(TYPE_PAGE);
        addNavigationPage(TYPE_DETAILS_PAGE);
        addNavigationPage(SOURCE_PAGE);
        addNavigationPage(PARSE_DETAILS_PAGE);
        addNavigationPage(MAP_COLUMNS_PAGE);
        addNavigationPage(MAPPING_DETAILS_PAGE);
        addNavigationPage(SUMMARY_PAGE);
        setFinishPage(FINISH_PAGE);

    }

    /**
     * Expects an UploadSubscribersForm under uploadSubscribersForm in the session; it is cast and
     * used without a null check. The resulting descriptor replaces any earlier wizard bar content
     * in the session.
     */
    public static void prepareSessionForWizardBar(HttpSession pSession) {
        Vector<ZWizardBarPageLinkData> lvVector = new Vector<ZWizardBarPageLinkData>();
        UploadSubscribersForm lvForm = (UploadSubscribersForm) pSession
                .getAttribute("uploadSubscribersForm");

        lvVector.add(new ZWizardBarPageLinkData("hosted/upload.link.general",
                GENERAL_PAGE));
        // When columns are created by the upload, the type and type-details links are omitted, so
        // the bar shows six links instead of eight.
        if (!lvForm.isCreateNewUserColumnsByUpload()) {
            lvVector.add(new ZWizardBarPageLinkData(
                    "hosted/upload.link.type", TYPE_PAGE));
            lvVector.add(new ZWizardBarPageLinkData(
                    "hosted/upload.link.typeDetails", TYPE_DETAILS_PAGE));
        }
        lvVector.add(new ZWizardBarPageLinkData("hosted/upload.link.source",
                SOURCE_PAGE));
        lvVector.add(new ZWizardBarPageLinkData(
                "hosted/upload.link.parseDetails", PARSE_DETAILS_PAGE));
        // The same page gets a different label: file columns when new columns come from the
        // upload, column mapping otherwise.
        lvVector.add(new ZWizardBarPageLinkData((lvForm
                .isCreateNewUserColumnsByUpload() ? "hosted/upload.link.fileColumns"
                : "hosted/upload.link.mapColumns"), MAP_COLUMNS_PAGE));
        lvVector.add(new ZWizardBarPageLinkData((lvForm
                .isCreateNewUserColumnsByUpload() ? "hosted/upload.link.fileColumnDetails"
                : "hosted/upload.link.mappingDetails"),
                MAPPING_DETAILS_PAGE));
        lvVector.add(new ZWizardBarPageLinkData("hosted/upload.link.summary",
                SUMMARY_PAGE));

        // The descriptor's flag is the inverse of the import type's mUploadNow, so an upload-now
        // import yields false.
        boolean lvNeverWithinExistingWizard = !lvForm.getmImportType(false).mUploadNow;

        {
            WizardAction.WizardBarContentDescriptor desc =
                new WizardAction.WizardBarContentDescriptor(
                    lvVector, pSession,
                    "uploadSubscribersForm",
                    ImportWizardAction.ACTION_NAME,
                    lvNeverWithinExistingWizard
                );

            pSession.setAttribute(
                WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
                desc
            );
        }
    }


    /**
     * Holds a write lock on the list container plus one on the import target: the container again
     * for CONTAINER targets, otherwise the hosted list. Both locks are held for the whole
     * navigation to the finish page and released in reverse order by try-with-resources.
     */
    @Override
    protected ActionForward finishWizard(
            WizardPage pThisPage,
            ActionMapping pMapping,
            WizardForm pForm,
            HttpServletRequest pRequest,
            HttpServletResponse pResponse) throws ActionUserInputException, ActionException,
            InternalServerException, InvalidUsageException, ZXObjectStoreException {

        HttpSession lvSession = pRequest.getSession();
        ListContainer lvListContainer = (ListContainer)lvSession.getAttribute(ListContainer.SESSION_KEY);
        HostedListBase lvHostedList = (HostedListBase)lvSession.getAttribute(HostedListBase.SESSION_KEY);

        UploadSubscribersForm lvForm = (UploadSubscribersForm) pForm;

        ImportType importType = lvForm.getmImportType( false );

        try (
            Sync.Lock lvContainerLock = Sync.getWriteLock( lvListContainer );
            Sync.Lock lvListLock = Sync.getWriteLock( importType.mImportTargetType == ImportTargetType.CONTAINER ? lvListContainer : lvHostedList); 
        ) {
            // Navigates straight to the finish page without a progress reporter.
            return normalNavigation(pThisPage, getmFinishPage(), pMapping, pForm, pRequest.getSession(), pRequest.getServletPath(), null);
        }
    }

}
