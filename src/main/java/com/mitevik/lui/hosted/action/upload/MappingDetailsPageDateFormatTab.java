/*
 * Defines the date-format tab of the mapping-details wizard page. The tab is visible only when the
 * upload creates new user columns and the column-creation info has date columns that need a user
 * choice. It counts as complete when no columns are being created, or when areDateFormatsComplete
 * reports true.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;

public class MappingDetailsPageDateFormatTab
    extends TabPageOnTabbedWizardPage
{
    public static final int TAB_ID = 1;

    public MappingDetailsPageDateFormatTab(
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
        return "hosted/upload/mappingDetails.label.dateFormatTab";
    }

    @Override
    public boolean isTabPageVisible(
        TabStateProvider tabStateProvider)
    {
        UploadSubscribersForm form = (UploadSubscribersForm)tabStateProvider;
        return form.isCreateNewUserColumnsByUpload()
            && form.getmUserColumnsCreateInfo().hasDateColumnsRequiringUserChoice();
    }

    @Override
    public boolean isTabPageComplete(
        TabStateProvider tabStateProvider)
    {
        UploadSubscribersForm form = (UploadSubscribersForm)tabStateProvider;
        // Without column creation the tab never blocks completion, even though it is hidden in
        // that case.
        return !form.isCreateNewUserColumnsByUpload()
            || form.getmUserColumnsCreateInfo().areDateFormatsComplete();
    }
}
