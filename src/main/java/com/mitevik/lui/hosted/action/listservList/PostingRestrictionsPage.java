/*
 * Shows the posting-restriction settings as a tabbed wizard page whose visible tabs and their
 * order depend on the list type. The page is enabled once the list options page is complete. It
 * counts as complete only when every tab reports complete, and tabs that implement
 * TypeDependentWizardPage are asked with the list type.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class PostingRestrictionsPage extends TabbedWizardPage implements
		ListservListWizardAction.TypeDependentWizardPage {
	public static final String LOCAL_FORWARD_NAME = "postingRestrictions";

	public PostingRestrictionsPage() {
		super(LOCAL_FORWARD_NAME);
	}

	@Override
	public String getLocalForwardName() {
		return LOCAL_FORWARD_NAME;
	}

	@Override
	protected Vector<TabPageOnTabbedWizardPage> initTabs() {
		Vector<TabPageOnTabbedWizardPage> tabs = new Vector<TabPageOnTabbedWizardPage>();

		// The position in mTabs follows the add order: 0 editors or senders, 1 attachments, 2
		// limits, 3 confirmation, 4 moderation. getTabs relies on these indexes, so reordering the
		// adds changes which tabs it picks.
		tabs.add(new PostingRestrictionsPageEditorsOrSendersTab(this));
		tabs.add(new PostingRestrictionsPageAttachmentsTab(this));
		tabs.add(new PostingRestrictionsPageLimitsTab(this));
		tabs.add(new PostingRestrictionsPageConfirmationTab(this));
		tabs.add(new PostingRestrictionsPageModerationTab(this));

		return tabs;
	}

	@Override
	public Iterator<TabPageOnTabbedWizardPage> getTabs(TabAwareWizardForm form) {
		// A moderated discussion gets moderation, attachments, limits and confirmation, with no
		// editors or senders tab. An advanced list gets editors first, then moderation and the
		// rest. Any other type falls back to the inherited tab order.
		ListservListType listType = ((HostedListservListForm) form)
				.getmListservListHeader().getmListType();
		Vector<TabPageOnTabbedWizardPage> tabs = new Vector<TabPageOnTabbedWizardPage>();

		if (listType == ListservListType.MODERATED_DISCUSSION) {
			tabs.add(mTabs.elementAt(4));
			tabs.add(mTabs.elementAt(1));
			tabs.add(mTabs.elementAt(2));
			tabs.add(mTabs.elementAt(3));

			return tabs.iterator();
		}
		if (listType == ListservListType.ADVANCED) {
			tabs.add(mTabs.elementAt(0));
			tabs.add(mTabs.elementAt(4));
			tabs.add(mTabs.elementAt(1));
			tabs.add(mTabs.elementAt(2));
			tabs.add(mTabs.elementAt(3));

			return tabs.iterator();
		}
		return super.getTabs(form);
	}

	@Override
	protected boolean isWizardPageEnabled(HttpSession session, WizardForm form, WizardPage page)
			throws InternalServerException {
		// The page is reachable in the wizard only after the list options page is complete.
		return ListservListWizardAction.LIST_OPTIONS_PAGE.isPageComplete(session, form, page);
	}

	@Override
	public boolean isPageComplete(HostedListservListForm form, ListservListType listType) {
		// Walks all tabs from the no-argument getTabs, not the type-filtered list, and returns
		// false at the first incomplete tab.
		Iterator tabs = getTabs();
		TabPageOnTabbedWizardPage tab;

		while (tabs.hasNext()) {
			tab = (TabPageOnTabbedWizardPage) tabs.next();
			if (tab instanceof ListservListWizardAction.TypeDependentWizardPage) {
				ListservListWizardAction.TypeDependentWizardPage typeDependentTab =
						(ListservListWizardAction.TypeDependentWizardPage)tab;
				if (!typeDependentTab.isPageComplete(form, listType)) {
					return false;
				}
			} else if (!tab.isTabPageComplete(form)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isPageEnabled(HostedListservListForm form, ListservListType listType) {
		// When the list options page applies to this type, that page must be complete. Otherwise
		// only the list type page must be complete.
		if (ListservListWizardAction.LIST_OPTIONS_PAGE.isPageEnabled(form, listType)) {
			return (ListservListWizardAction.LIST_OPTIONS_PAGE.isPageComplete(form, listType));
		}
		return ListservListWizardAction.LIST_TYPE_PAGE.isPageComplete(form, listType);
	}
}
