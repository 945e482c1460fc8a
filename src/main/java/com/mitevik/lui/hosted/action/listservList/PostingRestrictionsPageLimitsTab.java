/*
 * Limits tab of the posting-restrictions page, which always reports complete. In leaveToRight it
 * runs the form's size and message limit validation and throws any errors as an
 * ActionUserInputException.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class PostingRestrictionsPageLimitsTab extends
		TabPageOnTabbedWizardPage {
	/**
	 * Equals this tab's index in PostingRestrictionsPage's mTabs.
	 */
	public static final int TAB_ID = 2;

	public PostingRestrictionsPageLimitsTab(TabbedWizardPage page) {
		super(page);
	}

	public int getTabID() {
		return TAB_ID;
	}

	public String getTabLabelResourceKey(TabAwareWizardForm form) {
		return "hosted/listservList/postingRestrictions.label.limitsTab";
	}

	public boolean isTabPageComplete(TabStateProvider form) {
		return true;
	}

	/**
	 * Only leaveToRight is overridden here, so the limits are checked on that transition alone. A
	 * null result from validateSizeAndMessageLimits lets it pass.
	 */
	@Override
	public void leaveToRight(WizardForm form, ActionMapping mapping, HttpSession session)
			throws ActionUserInputException {
		HostedListservListForm listForm = (HostedListservListForm)form;
		ActionErrors errors = listForm.validateSizeAndMessageLimits();

		if (errors != null) {
			throw new ActionUserInputException(errors);
		}
	}
}
