package com.mitevik.lui.form;

import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.action.WizardPage;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-wizard-page tab state: which tab is selected, and which tab IDs still need their display
 * refreshed.
 */
public class TabStateForm
{
	/**
	 * Map from wizard page to the ID of the currently selected tab for that wizard page (if any).
	 */
	private Hashtable<WizardPage, Integer> mSelectedTabIDs = new Hashtable<WizardPage, Integer>();

	/**
	 * Map from wizard page to the Vector of tab ID's which need to be refreshed.
	 */
	private Hashtable<TabbedWizardPage, Vector<Integer>> mTabsNeedingRefresh = new Hashtable<TabbedWizardPage, Vector<Integer>>();

	public TabStateForm()
	{
	}

	private TabStateForm(TabStateForm orig)
	{
		// Perform (sort of) deep clones of the hashmaps

		mSelectedTabIDs = (Hashtable<WizardPage, Integer>) orig.mSelectedTabIDs.clone();

		// The map clone shares its Vector values with the original, so the loop below gives each
		// page its own copy; otherwise refresh flags set on the clone would show up in the
		// original. Integer values in mSelectedTabIDs cannot change, so a plain clone is enough
		// for that map.
		mTabsNeedingRefresh = (Hashtable<TabbedWizardPage, Vector<Integer>>) orig.mTabsNeedingRefresh.clone();

		// Replacing the value of an existing key is not a structural change, so putting while
		// iterating keySet is allowed.
		for (TabbedWizardPage page : mTabsNeedingRefresh.keySet())
		{
			Vector<Integer> vTabIDs = orig.mTabsNeedingRefresh.get(page);
			if (vTabIDs != null)
			{
				mTabsNeedingRefresh.put(page, (Vector<Integer>) vTabIDs.clone());
			}
		}
	}

	/**
	 * Performs a deep clone of this tab state
	 *
	 * @return new TabStateForm that is a deep clone of this TabStateForm
	 */
	@Override
	public synchronized Object clone()
	{
		return new TabStateForm(this);
	}

	/**
	 * Returns the ID of the currently selected tab for a particular page.
	 *
	 * @param page WizardPage for which to fetch selected tab ID
	 *
	 * @return selected tab ID, or -1 if this information is not known.
	 */
	public int getIDOfSelectedTab(WizardPage page)
	{
		Integer selectedTabID = mSelectedTabIDs.get(page);
		
		if (selectedTabID == null)
		{
			return -1;
		}

		return selectedTabID;
	}

	/**
	 * Sets the selected tab ID for a particular wizard page.
	 *
	 * @param page WizardPage to set
	 * @param tabID tab ID to set on page as selected
	 */
	public void setSelectedTabID(WizardPage page, int tabID)
	{
		mSelectedTabIDs.put(page, tabID);
	}

	/**
	 * Sets the selected tab ID for a particular page if the current tab ID is invalid
	 *
	 * @param page WizardPage to set
	 * @param tabID tab ID to set on page as selected
	 */
	public void setDefaultSelectedTabIDIfCurrentInvalid(TabbedWizardPage page, int tabID)
	{
		if (!page.isValidSelectedTabId(getIDOfSelectedTab(page)))
		{
			setSelectedTabID(page, tabID);
		}
	}

	/**
	 * Indicates whether or not a tab of the supplied wizard page needs to be refreshed.
	 *
	 * @param page wizard page which contains the tab in question
	 * @param tabID ID of tab in question
	 *
	 * @return true if the tab needs to be refreshed; false otherwise
	 */
	public boolean isRefreshDisplayNeededForTab(TabbedWizardPage page,
																				int tabID)
	{
		Vector<Integer> vTabIDs = mTabsNeedingRefresh.get(page);

		return ((vTabIDs != null) &&
						(vTabIDs.contains(tabID)));
	}

	/**
	 * Sets whether or not a tab of the supplied wizard page needs to be refreshed.
	 *
	 * @param page wizard page which contains the tab in question
	 * @param tabID ID of tab in question
	 * @param fNeedRefresh true if the tab needs to be refreshed; false otherwise
	 */
	public void setRefreshDisplayNeededForTab(TabbedWizardPage page,
																						int tabID,
																						boolean fNeedRefresh)
	{
		Vector<Integer> vTabIDs = mTabsNeedingRefresh.get(page);

		if (vTabIDs != null)
		{
			// Boxed so the Vector removes by value; remove(int) would remove by index instead.
			// Removing before adding keeps each tab ID listed at most once.
			vTabIDs.remove(Integer.valueOf(tabID));
		}

		if (fNeedRefresh == true)
		{
			if (vTabIDs == null)
			{
				vTabIDs = new Vector<Integer>();

				mTabsNeedingRefresh.put(page, vTabIDs);
			}

			vTabIDs.add(tabID);
		}
	}
}
