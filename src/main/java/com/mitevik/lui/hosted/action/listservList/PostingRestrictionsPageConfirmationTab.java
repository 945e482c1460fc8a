/*
 * Confirmation tab of the posting-restrictions page, always marked advanced and always complete,
 * so it never blocks the page.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;

public class PostingRestrictionsPageConfirmationTab extends TabPageOnTabbedWizardPage {
    /**
     * Equals this tab's index in PostingRestrictionsPage's mTabs.
     */
    public static final int TAB_ID = 3;

    public PostingRestrictionsPageConfirmationTab(TabbedWizardPage page) {
        super(page);
    }

    @Override
    public int getTabID()
    {
        return TAB_ID;
    }

	@Override
	public String getTabLabelResourceKey(TabAwareWizardForm form) {
		return "hosted/listservList/postingRestrictions.label.confirmationTab";
	}

	@Override
	public boolean isTabPageAdvanced(TabAwareWizardForm form) {
		return true;
	}

	@Override
	public boolean isTabPageComplete(TabStateProvider form) {
		return true;
	}
}
