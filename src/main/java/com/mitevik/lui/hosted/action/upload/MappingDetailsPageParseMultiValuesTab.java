/*
 * Defines the multi-value parsing tab of the mapping-details page, visible only when multi-value
 * columns are mapped. It is complete when no secondary separator is used. It is also complete when
 * a nonzero separator is set and, if a secondary quote is used, a nonzero quote is set too.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;

public class MappingDetailsPageParseMultiValuesTab
    extends TabPageOnTabbedWizardPage
{
    public static final int TAB_ID = 3;

    public MappingDetailsPageParseMultiValuesTab(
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
        return "hosted/upload/mappingDetails.label.parseMultiValuesTab";
    }

    @Override
    public boolean isTabPageComplete(
        TabStateProvider tabStateProvider)
    {
        UploadSubscribersForm form = (UploadSubscribersForm)tabStateProvider;
        // Zero counts as not chosen: a used separator set to 0 makes the tab incomplete whatever
        // the quote settings.
        return
            !form.ismSecondarySeparatorUsed()
            || (
                form.getmSecondarySeparator() != 0
                && (!form.ismSecondaryQuoteUsed() || form.getmSecondaryQuote() != 0)
                );
    }

    @Override
    public boolean isTabPageVisible(
        TabStateProvider tabStateProvider)
    {
        UploadSubscribersForm form = (UploadSubscribersForm)tabStateProvider;
        return form.areMultiValueColumnsMapped();
    }
}
