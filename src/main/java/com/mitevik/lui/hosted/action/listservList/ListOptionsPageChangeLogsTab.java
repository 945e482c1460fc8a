/*
 * Defines the change-log tab, marked as advanced. Its single settings section, CHANGE_LOG, is
 * backed by the nested change-log settings form. As a type-dependent wizard page it reports itself
 * complete and enabled for every list type, so it never blocks the wizard.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import java.util.Iterator;
import java.util.Vector;

/**
 * Manages the &quot;Change Logs&quot; tab page on the ListServ List wizard's
 * first page (List Options). 
 */
public class ListOptionsPageChangeLogsTab extends ListservListPageNestedSettingsTabBase implements ListservListWizardAction.TypeDependentWizardPage
{
	public static final int TAB_ID = 9;
	/**
	 * Holds only CHANGE_LOG, added once by the static block; getSectionsOnPage iterates over it.
	 */
	private static Vector<ListservListSettingsSection> sSections = new Vector<ListservListSettingsSection>();
	
	static
	{
		sSections.add(ListservListSettingsSection.CHANGE_LOG);
	}
	
	public ListOptionsPageChangeLogsTab(TabbedWizardPage pParent) 
	{
		super(pParent);
	}



	public int getTabID() 
	{
		return TAB_ID;
	}



	public String getTabLabelResourceKey(TabAwareWizardForm pForm) 
	{
		return "hosted/listservList/listOptions.label.changeLogsTab";
	}



	public boolean isTabPageAdvanced(TabAwareWizardForm pForm) 
	{
		return true;
	}



	/**
	 * Ignores the section argument and always returns the change-log settings form.
	 */
	public ListservListNestedSettingsFormBase getNestedForm(
			HostedListservListForm pForm,
			ListservListSettingsSection pSection) 
	{
		return pForm.getmChangeLogSettingsForm();
	}


	public Iterator<ListservListSettingsSection> getSectionsOnPage()
	{
		return sSections.iterator();
	}


	/**
	 * No field on this tab is required, so this check and isPageComplete return true whatever the
	 * form or list type.
	 */
	public boolean isTabPageComplete(TabStateProvider pForm)
	{
		return true;
	}



	public boolean isPageComplete(HostedListservListForm pForm, ListservListType pListType) 
	{
		return true;
	}



	public boolean isPageEnabled(HostedListservListForm pForm, ListservListType pListType) 
	{
		// page and tab are always enabled
		return true;
	}
}
