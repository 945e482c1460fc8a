/*
 * Defines the advanced list visibility tab, which has no logic beyond its id, its label key and an
 * always-true completeness check, so it never blocks the wizard.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;

/**
 * Manages the &quot;List Visibility&quot; tab on the ListServ List wizard's
 * first page (List Options). 
 */
public class ListOptionsPageListVisibilityTab extends TabPageOnTabbedWizardPage 
{
	/**
	 * Identifier the tabbed wizard page uses to tell this tab from the others on it, such as 0 for
	 * General and 10 for Delivery Options.
	 */
	public static final int TAB_ID = 6;

	
	
	
	
	public ListOptionsPageListVisibilityTab(TabbedWizardPage pParent) 
	{
		super(pParent);
	}

	
	@Override
	public int getTabID() 
	{
		return TAB_ID;
	}


	@Override
	public String getTabLabelResourceKey(TabAwareWizardForm pForm) 
	{
		return "hosted/listservList/listOptions.label.listVisibilityTab";
	}


	@Override
	public boolean isTabPageAdvanced(TabAwareWizardForm pForm) 
	{
		return true;
	}


	public boolean isTabPageComplete(TabStateProvider pForm)
	{
		return true;
	}
}
