/*
 * Edits who may send or edit for the list, through the distribution-options nested form. The tab
 * is hidden for moderated discussions, and its label depends on the list type. Its completeness
 * checks always return true, so only populateForm can reject input. populateForm checks the
 * address lists and reports every problem together in one ActionUserInputException.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class PostingRestrictionsPageEditorsOrSendersTab extends ListservListPageNestedSettingsTabBase implements
		ListservListWizardAction.TypeDependentWizardPage {
	/**
	 * Equals this tab's index in PostingRestrictionsPage's mTabs, which getTabs selects by
	 * position.
	 */
	public static final int TAB_ID = 0;
	private static Vector<ListservListSettingsSection> sSections = new Vector<ListservListSettingsSection>();

	static {
		sSections.add(ListservListSettingsSection.DISTRIBUTION_OPTIONS);
	}

	public PostingRestrictionsPageEditorsOrSendersTab(TabbedWizardPage page) {
		super(page);
	}

	@Override
	public int getTabID() {
		return TAB_ID;
	}

	@Override
	public ListservListNestedSettingsFormBase getNestedForm(
			HostedListservListForm form, ListservListSettingsSection section) {
		return form.getmDistributionOptionsForm();
	}

	@Override
	public Iterator<ListservListSettingsSection> getSectionsOnPage() {
		return sSections.iterator();
	}

	@Override
	public boolean isTabPageComplete(TabStateProvider form) {
		HostedListservListForm listForm = (HostedListservListForm)form;
		// Delegates to isPageComplete, which returns true, so this tab never blocks completion.
		return isPageComplete(listForm, listForm.getmListservListHeader().getmListType());
	}

	@Override
	public boolean isTabPageVisible(TabStateProvider form) {
		HostedListservListForm listForm = (HostedListservListForm)form;
		// Matches PostingRestrictionsPage.getTabs, which leaves this tab out for moderated
		// discussions.
		return listForm.getmListservListHeader().getmListType() != ListservListType.MODERATED_DISCUSSION;
	}

	@Override
	public String getTabLabelResourceKey(TabAwareWizardForm form) {
		HostedListservListForm listForm = (HostedListservListForm)form;
		// An advanced list gets the "editors" label; every other type gets "senders".
		if (listForm.getmListservListHeader().getmListType() ==
			ListservListType.ADVANCED) {
			return "hosted/listservList/postingRestrictions.label.editorsTab";
		}
		return "hosted/listservList/postingRestrictions.label.sendersTab";
	}

	@Override
	public boolean isPageComplete(HostedListservListForm form, ListservListType listType) {
		return true;
	}

	@Override
	public boolean isPageEnabled(HostedListservListForm form, ListservListType listType) {
		return true;
	}

	@Override
	public void populateForm(TabStateProvider form, HttpServletRequest request)
			throws ActionUserInputException {
		ListservListHeaderWrapper listHeader = ((HostedListservListForm)form).getmListservListHeader();
		ListservListType listType = listHeader.getmListType();
		ActionErrors errors = null;
		// Passed to both address checks, so both lists are validated with empty input not allowed.
		final boolean emptyAllowed = false;

		// The additional senders are skipped for moderated discussions. An announcement list
		// reports the error under the "allowed senders" key, and other types under "additional
		// senders".
		if (listType != ListservListType.MODERATED_DISCUSSION &&
				!MailUtil.isValidMailAddressList(listHeader.getmAdditionalSenders(), emptyAllowed)) {
			errors = new ActionErrors();
			errors.add("errors",
					new ActionError(listType == ListservListType.ANNOUNCEMENT?
							"hosted/listservList/postingRestrictions.err.invalidAllowedSenders" :
							"hosted/listservList/postingRestrictions.err.invalidAdditionalSenders"));
		}
		// Editor addresses are checked for every list type, with ", " as the separator argument.
		// The senders check above uses the overload without a separator.
		if (!MailUtil.isValidMailAddressList(listHeader.getmEditorAddresses(), ", ", emptyAllowed)) {
			// The error collection is created lazily, so a failure here adds to any senders error
			// and both messages reach the user.
			if (errors == null) {
				errors = new ActionErrors();
			}
			errors.add("errors",
					new ActionError("hosted/listservList/postingRestrictions.err.invalidEditorAddresses"));
		}
		// Throws only when at least one check failed; valid input returns normally.
		if (errors != null) {
			throw new ActionUserInputException(errors);
		}
	}
}
