/*
 * Defines the admin messages tab of the list options page, which covers the single ADMIN_MESSAGES
 * settings section. The nested admin messages form on the main form backs that section. The tab is
 * flagged as advanced and always reports itself complete. On reset it clears the nested form
 * before the base reset runs.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ListOptionsPageAdminMessagesTab extends ListservListPageNestedSettingsTabBase
{
	/**
	 * Matches this tab's position, index 4, in ListOptionsPage.initTabs.
	 */
	public static final int TAB_ID = 4;

	/**
	 * Static and shared by every instance. The static block below fills it once with one section,
	 * and getSectionsOnPage hands out a new iterator over it on each call.
	 */
	private static Vector<ListservListSettingsSection> sSections = new Vector<ListservListSettingsSection>();
	static
	{
		sSections.add(ListservListSettingsSection.ADMIN_MESSAGES);
	}

	public ListOptionsPageAdminMessagesTab(
		TabbedWizardPage inParentPage)
	{
		super(inParentPage);
	}

	public int getTabID()
	{
		return TAB_ID;
	}

	public String getTabLabelResourceKey(
		TabAwareWizardForm inMainForm)
	{
		return "hosted/listservList/listOptions.label.adminMessagesTab";
	}

	public boolean isTabPageAdvanced(
		TabAwareWizardForm inMainForm)
	{
		return true;
	}

	/**
	 * The section argument is ignored: every section maps to the same admin messages form.
	 */
	public ListservListNestedSettingsFormBase getNestedForm(
		HostedListservListForm inMainForm,
		ListservListSettingsSection inSection)
	{
		return inMainForm.getmAdminMessagesForm();
	}

	public Iterator<ListservListSettingsSection> getSectionsOnPage()
	{
		return sSections.iterator();
	}

	@Override
	public void handleResetForm(
		HttpServletRequest inRequest,
		WizardForm inMainForm,
		ActionMapping inMapping) throws ActionUserInputException
	{
		// The cast assumes the main form is a HostedListservListForm.
		HostedListservListForm listForm = (HostedListservListForm) inMainForm;

		// The nested form is reset before the base class handles the reset of the main form.
		listForm.getmAdminMessagesForm().reset(inRequest);

		super.handleResetForm(inRequest, inMainForm, inMapping);
	}

	/**
	 * No input on this tab can make it incomplete, so the method returns true for any form.
	 */
	public boolean isTabPageComplete(
		TabStateProvider inMainForm)
	{
		return true;
	}
}
