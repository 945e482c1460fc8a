/*
 * Defines the default-values tab of the mapping-details page. Its requests go to one shared
 * UserColumnsDefaultValuesEditor, which works on the upload form's default-values sub-form and
 * returns to the mappingDetails forward. Its completeness check blocks the wizard while a
 * required, unmapped, non-derived user column has no default value. That check applies only when
 * the modification inserts data and the upload is not creating new columns.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.UserColumnsDefaultValuesEditor;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MappingDetailsPageDefaultValuesTab
    extends TabPageOnTabbedWizardPage
{
    public static final int TAB_ID = 0;

    /**
     * Static, so every tab object and every concurrent request use the same editor instance.
     */
    private static UserColumnsDefaultValuesEditor sDefaultValuesEditor = new UserColumnsDefaultValuesEditor();   //not supposed to be a per-tab object

    public MappingDetailsPageDefaultValuesTab(
        TabbedWizardPage parentPage)
    {
        super(parentPage);
    }

    @Override
    public int getTabID()
    {
        return TAB_ID;
    }

    @Override
    public String getTabLabelResourceKey(
        TabAwareWizardForm formWithInfoAboutDisabledTabs)
    {
        return "hosted/upload/mappingDetails.label.defaultValuesTab";
    }

    @Override
    public ActionForward processRequest(
        HttpServletRequest request,
        HttpServletResponse response,
        WizardForm form,
        ActionMapping mapping)
            throws
                ActionUserInputException,
                InternalServerException
    {
        return
            sDefaultValuesEditor.processRequest(
                request,
                ((UploadSubscribersForm)form).getmDefaultValuesForm(),
                mapping.findForward("mappingDetails"));
    }

    @Override
    public boolean isTabPageComplete(
        TabStateProvider tabStateProvider)
    {
        UploadSubscribersForm form = (UploadSubscribersForm)tabStateProvider;

        if (form.isCreateNewUserColumnsByUpload())
        {
            return true;    //this case does not use this tab
        }

        if (form.getmModificationType().mInsertsData)
        {
            int startIndex = 0;

            // For a LIST target outside explorer single-list mode, where container inserts are
            // unavailable or not allowed, the leading container columns are skipped. For example,
            // with 3 container columns and 8 user columns, only indexes 3 to 7 are checked.
            if (form.getmImportType(false).mImportTargetType == ImportTargetType.LIST
                && !form.isExplorerSingleListMode()
                && (
                    !form.isContainerInsertsAllowedOptionAvailable()
                    || !form.ismContainerInsertsAllowed()
                    )
                )
            {
                startIndex = form.getmContainerUserColumnCount();
            }

            for (int userColumnIndex = startIndex; userColumnIndex < form.getUserColumnCount(); ++userColumnIndex)
            {
                // A column makes the tab incomplete only when all four conditions hold. A mapped,
                // derived or optional column, or one with a non-null default, passes.
                if (!form.isColumnMapped(userColumnIndex)
                    && !form.isDerivedColumn(userColumnIndex)
                    && form.getUserColumnInputType(userColumnIndex) == UserColumnInputType.REQUIRED
                    && form.getmDefaultValuesForm().getmDefaultValue(userColumnIndex) == null)
                {
                    return false;
                }
            }
        }

        // Modifications that do not insert data never need defaults, so they reach this line and
        // are complete.
        return true;
    }
}
