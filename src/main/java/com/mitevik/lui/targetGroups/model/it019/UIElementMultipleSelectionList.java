package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lui.model.it019.ListEntryProvider;

/**
 * UI elements that allow several entries from a list; the selection is an array of entry indexes.
 */
public interface UIElementMultipleSelectionList
	extends ListEntryProvider
{
	/**
	 * Get the selected entries
	 * 
	 * @return the indexes of the selected entries
	 */
	public long[] getmSelectedEntryIndexes();

	/**
	 * set the indexes of the selected entries
	 * 
	 * @param selectedEntryIndexes indexes to set
	 */
	void setmSelectedEntryIndexes(
		final long[] selectedEntryIndexes
	);

}
