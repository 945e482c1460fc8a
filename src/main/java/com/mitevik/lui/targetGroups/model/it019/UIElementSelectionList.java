package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lui.model.it019.ListEntryProvider;

/**
 * This interface identifies UI elements which represent a selection list.
 */
public interface UIElementSelectionList
	extends ListEntryProvider
{
	/**
	 * Get the selected entry
	 * 
	 * @return the index of the selected entry
	 */
	public long getmSelectedEntryIndex();

	/**
	 * set the index of the selected entry
	 * 
	 * @param selectedEntryIndex index to set
	 */
	void setmSelectedEntryIndex(
		final long selectedEntryIndex
	);

	/**
	 * check whether an additional 'please select entry' is needed.
	 */
	boolean isAdditionalPleaseSelectEntryNeeded();
}
