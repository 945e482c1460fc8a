package com.mitevik.lui.model.it019;

import java.util.Iterator;

/**
 * Interface for objects providing access to a set of arbitrary ListEntries.
 */
public interface ListEntryProvider {
	Iterator<? extends ListEntry> getEntries();

	/**
	 * Looks up one entry by numeric id. getEntries() yields the whole set.
	 */
	ListEntry getEntry(long entryId);
}
