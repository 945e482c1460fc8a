/*
 * Tabbed wizard step for per-column parsing details: default values, date format, boolean values
 * and multi-value parsing. Its enabled and complete states are chained to MAP_COLUMNS_PAGE and
 * PARSE_DETAILS_PAGE, and also to isEmpty, which decides whether any column still needs these
 * settings. On entry in new-column mode, a saved tab selection pointing at a tab with nothing to
 * show is moved back to tab 0. Leaving to the right in existing-list mode checks the secondary
 * quote and separator settings.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.TabStateForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.form.UserColumnsCreateInfo;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.it030.ModificationType;

import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class MappingDetailsPage extends TabbedWizardPage {

    public static final String LOCAL_FORWARD_NAME = "mappingDetails";

    public MappingDetailsPage() {
        super(LOCAL_FORWARD_NAME);
    }

    public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException {

        if (page == this) {
            return true;
        }
        UploadSubscribersForm dataForm = (UploadSubscribersForm) form;
        // Enabled when new columns are being created or column mapping is complete, and only if
        // isEmpty finds something to set.
        return ((dataForm.isCreateNewUserColumnsByUpload() || ImportWizardActionBase.MAP_COLUMNS_PAGE.isPageComplete(session, form, page)) && !isEmpty(dataForm));
    }

    public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException {
        if (page == this) {
            return true;
        }
        UploadSubscribersForm dataForm = (UploadSubscribersForm) form;
        // An empty page in new-column mode takes its completeness from the parse-details page.
        if (dataForm.isCreateNewUserColumnsByUpload() && isEmpty(dataForm)) {
            return ImportWizardActionBase.PARSE_DETAILS_PAGE.checkIfPageIsComplete(session, form, page);
        }

        // An incomplete column mapping makes this page incomplete regardless of its tabs.
        if (!ImportWizardActionBase.MAP_COLUMNS_PAGE.checkIfPageIsComplete(session, form, page)) {
            return false;
        }

        // A disabled page counts as complete so the wizard can pass over it; an enabled page also
        // needs the base tab check.
        return !checkIfPageIsEnabled(session, form, page) || super.checkIfPageIsComplete(session, form, page);
    }

    public String getLocalForwardName() {
        return LOCAL_FORWARD_NAME;
    }

    protected Vector<TabPageOnTabbedWizardPage> initTabs() {
        // Tab order; the numeric tab IDs used in this class (0, 1, 3 and the boolean TAB_ID 2)
        // must match the IDs these tabs report.
        Vector tabs = new Vector();
        tabs.add(new MappingDetailsPageDefaultValuesTab(this));
        tabs.add(new MappingDetailsPageDateFormatTab(this));
        tabs.add(new MappingDetailsPageBooleanValuesTab(this));
        tabs.add(new MappingDetailsPageParseMultiValuesTab(this));
        return tabs;
    }

    /**
     * Hook the base class calls; it shares the same enabled rule.
     */
    protected boolean isWizardPageEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException {
        return checkIfPageIsEnabled(session, form, page);
    }

    public WizardNavigationTarget leaveToRight(WizardPage myWizardPage, WizardForm form, ActionMapping mapping, HttpSession user, String localForwardName)
        throws ActionException, ActionUserInputException {
        UploadSubscribersForm dataForm = (UploadSubscribersForm) form;
        // New-column mode skips the quote and separator checks.
        if (dataForm.isCreateNewUserColumnsByUpload()){
            return null;
        }
        else {
            ActionErrors errors = new ActionErrors();

            if (!dataForm.isSecondaryQuoteCorrect()) {
                errors.add("errors", new ActionError("hosted/upload/mappingDetails.err.invalidQuoteSettings"));
            }

            if (!dataForm.isSecondarySeparatorConsistentWithSecondaryQuote()) {
                errors.add("errors", new ActionError("hosted/upload/mappingDetails.err.invalidSeparatorSettings"));
            }

            if (!errors.empty()) {
                // Tab 3 is selected before throwing, so the page reopens with the errors on that
                // tab.
                dataForm.getTabState().setSelectedTabID(this, 3);
                throw new ActionUserInputException("hosted.err", errors, mapping.findForward(LOCAL_FORWARD_NAME));
            }

            return null;
        }
    }

    /**
     * Returns true when no column needs detail settings, which disables the page.
     */
    public boolean isEmpty(UploadSubscribersForm dataForm) {
        if (dataForm.isCreateNewUserColumnsByUpload()){
            // Example: with one not-ignored column the page is empty; it needs at least two.
            return dataForm.getmUserColumnsCreateInfo().getNotIgnoredColumnCount() <= 1;
        }
        else {
            ModificationType modificationType = dataForm.getmModificationType();

            /*
             * u smazavaciho importu nejsou zadne importovatelne sloupce
             */
            if (modificationType == ModificationType.REMOVE) {
                return true;
            }

            /*
             * seznam nema zadne jine sloupce krome emailoveho
             */
            int importableColumns = dataForm.getUserColumnCount() - dataForm.getDerivedUserColumnCount();

            if (importableColumns == 1) {
                return true;
            }

            /*
             * pri importu do kontejneru neni stranka nikdy prazdna
             */
            if (dataForm.getmImportType(false).mImportTargetType == ImportTargetType.CONTAINER) {
                return false;
            }

            /*
             * seznam ma vice importovatelnych sloupcu nez kontejner
             */
            if (dataForm.getmContainerUserColumnCount() - dataForm.getmContainerDerivedUserColumnCount() < importableColumns) {
                return false;
            }

            /*
             * mimo single list mode je mapovaci stranka potreba pouze pokud je povolena aktualizace nebo insert kontejneru
             */
            if (modificationType == ModificationType.INSERT) {
                // INSERT depends only on container inserts, and UPDATE only on container updates;
                // any other modification type needs both to be disallowed before the page counts
                // as empty.
                return !dataForm.isExplorerSingleListMode() && !dataForm.ismContainerInsertsAllowed();
            }

            if (modificationType == ModificationType.UPDATE) {
                return !dataForm.isExplorerSingleListMode() && !dataForm.ismContainerUpdatesAllowed();
            }

            return !dataForm.isExplorerSingleListMode() && !dataForm.ismContainerInsertsAllowed() && !dataForm.ismContainerUpdatesAllowed();
        }
    }

    public WizardNavigationTarget enterFromLeft(
        WizardPage enteredPage
        , WizardPage previousPage
        , WizardForm form
        , ActionMapping mapping
        , HttpSession session
        , String localForwardName
        , MultiCompletionReporter mcr
    )
        throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException
    {
        /*
            Pokud by se mela zobrazit zalozka boolean nebo datumu, ale zadny takovy sloupec neni,
            tak prenastavit zalozku na tab obecnych nastaveni
         */


        UploadSubscribersForm dataForm = (UploadSubscribersForm) form;
        if (dataForm.isCreateNewUserColumnsByUpload()){
            UserColumnsCreateInfo ucs = dataForm.getmUserColumnsCreateInfo();

            TabStateForm tabForm = dataForm.getTabState();
            // The selected ID is read once, so both checks below test the selection as it was on
            // entry.
            int selectedTabId = tabForm.getIDOfSelectedTab(this);

            /*
             * Jestlize posledne aktivni zalozka byla zalozka datumu ale neobsahuje zadne sloupce
             * vyber zalozku standardu
             */
            if (selectedTabId == 1 && !ucs.hasDateColumnsRequiringUserChoice()) {
                tabForm.setSelectedTabID(this, 0);
            }
            /*
             * Jestlize posledne aktivni zalozka byla zalozka booleanu ale neobsahuje zadne sloupce
             * vyber zalozku standardu
             */
            if (selectedTabId == MappingDetailsPageBooleanValuesTab.TAB_ID && !ucs.hasBooleanColumn()) {
                tabForm.setSelectedTabID(this, 0);
            }
        }

        // The base entry logic runs after any tab correction.
        return super.enterFromLeft(enteredPage, previousPage, form, mapping, session, localForwardName, mcr);
    }



}
