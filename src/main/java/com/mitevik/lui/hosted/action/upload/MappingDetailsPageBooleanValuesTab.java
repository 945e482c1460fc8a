/*
 * Tab with ID 2 on the mapping-details page where the true and false values for boolean columns
 * are set. A request carrying applyTo copies the form's boolean mapping onto one file column, or
 * onto every boolean column mapping for -1; while guessing is on, null is applied instead.
 * Completeness requires a valid mapping on every file column mapped to a non-derived boolean user
 * column, or defers to UserColumnsCreateInfo in new-column mode. Before display, the editor is
 * preloaded from the only mapped boolean column when there is exactly one.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.form.UserColumnsCreateInfo;
import com.mitevik.lui.hosted.model.it030.BooleanValueMapping;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappingDefinition;
import com.mitevik.lui.hosted.model.it030.UserColumnMapping;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MappingDetailsPageBooleanValuesTab extends TabPageOnTabbedWizardPage {

    public static final String PARAM_APPLY_TO = "applyTo";
    /**
     * applyTo value meaning every boolean column; any other value is used directly as a file
     * column index.
     */
    public static final int APPLY_TO_ALL = -1;
    /**
     * MappingDetailsPage compares its saved tab selection with this ID.
     */
    public static final int TAB_ID = 2;

    public MappingDetailsPageBooleanValuesTab(TabbedWizardPage tabbedWizardPage) {
        super(tabbedWizardPage);
    }

    public int getTabID() {
        return TAB_ID;
    }

    public String getTabLabelResourceKey(TabAwareWizardForm tabState) {
        return "hosted/upload/mappingDetails.label.booleanValuesTab";
    }

    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form, ActionMapping mapping)
        throws ActionUserInputException {
        int applyTo = -1;

        if (request.getParameter(PARAM_APPLY_TO) != null) {
            applyTo = Integer.parseInt(request.getParameter(PARAM_APPLY_TO));

            UploadSubscribersForm myForm = (UploadSubscribersForm) form;
            // je-li true, pouzije se implicitni boolean mapping
            BooleanValueMapping bvm = myForm.ismBooleanGuessingUsed() ? null : myForm.getmBooleanValueMapping();

            // A null mapping skips the check; an invalid one is rejected and the user is sent back
            // to the mapping-details page.
            if (bvm != null && !bvm.isValid()) {
                throw new ActionUserInputException(new ActionError("hosted/upload/mappingDetails.err.trueEqualsFalseValue"), mapping.findForward(MappingDetailsPage.LOCAL_FORWARD_NAME));
            }

            if (applyTo == APPLY_TO_ALL) {
                /*
                 projdeme vsechny mapovane uzivatelske sloupce jestli jde o boolean, a pokud ano tak nastavime
                 jejich mapping. Mapping, ktery zadal uzivatel v teto zalozce.
                 */
                Vector bcm = myForm.getBooleanColumnMappings();
                // Each boolean column mapping points to its file column, and that file column
                // receives the form's mapping.
                for (int i = 0; i < bcm.size(); i++) {
                    UserColumnMapping cm = (UserColumnMapping) bcm.elementAt(i);
                    ImportColumnMappingDefinition cnm = myForm.getmFileColumns(cm.getmFileColumnIndex());
                    cnm.setmBooleanValueMapping(bvm);
                }
            }
            else {
                // The parameter is used directly as the file column index.
                ImportColumnMappingDefinition cnm = myForm.getmFileColumns(applyTo);
                cnm.setmBooleanValueMapping(bvm);
            }

            return mapping.findForward(MappingDetailsPage.LOCAL_FORWARD_NAME);
        }

        // Null means the request carried no applyTo and was not handled here.
        return null;
    }

    public boolean isTabPageComplete(TabStateProvider myForm) {
        UploadSubscribersForm dataForm = (UploadSubscribersForm) myForm;
        if (dataForm.isCreateNewUserColumnsByUpload()){
            UserColumnsCreateInfo cinfo = dataForm.getmUserColumnsCreateInfo();
            // New-column mode delegates the whole check to the create info.
            return cinfo.areBooleanMappingsComplete(dataForm);
        }
        else{
            // For every non-derived boolean user column, each file column mapped to it must have a
            // valid mapping; the first invalid one makes the tab incomplete.
            for (int c = 0; c < dataForm.getUserColumnCount(); c++) {
                if (dataForm.getUserColumnDataType(c).isBoolean() && !dataForm.isDerivedColumn(c)) {
                    for (int i = 0; i < dataForm.getFileColumnCount(); i++) {
                        // pouze pokud je importni sloupec namapovan na tento sloupec
                        if (dataForm.getmFileColumns(i).getmColumnMapping().getmUserColumnIndex() == c) {
                            // najdi mapovani a over, ze ma nastavene pravdu a nepravdu
                            BooleanValueMapping bvm = dataForm.getmFileColumns(i).getmBooleanValueMapping();
                            if (!dataForm.isBooleanValueMappingValid(bvm)) {
                                return false;
                            }
                        }
                    }
                }
            }
            // Also true when no boolean columns are mapped.
            return true;
        }
    }

    public boolean isTabPageVisible(TabStateProvider tabState) {
        // The tab is shown only while at least one boolean column is mapped.
        return ((UploadSubscribersForm)tabState).areBooleanColumnsMapped();
    }

    public void prepareDisplayForExternalChanges(TabStateProvider tabState) {

        UploadSubscribersForm myForm = (UploadSubscribersForm) tabState;

        /*
            Je-li namapovan jediny boolean sloupec, prevezmi jeho mapovani
        */

        if (myForm.getTabState().getIDOfSelectedTab(mTabbedWizardPage) == TAB_ID
            && myForm.getMappedBooleanColumnsCount() == 1) {
            // Only the first column mapped to a boolean user column is used; init loads its
            // mapping into the form's editable mapping.
            for (ImportColumnMappingDefinition ic : myForm.getmImportColumnMappings()) {
                if (ic.isMappedToBooleanUserColumn()) {
                    myForm.getmBooleanValueMapping().init(ic.getmBooleanValueMapping());
                    break;
                }
            }
        }

        // The base preparation runs after the boolean editor has been preloaded.
        super.prepareDisplayForExternalChanges(tabState);
    }

}
