package com.mitevik.lui.report.model;

import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;

import java.util.Collection;

/**
 * Read access to a report's data source results, their visibility and their sort order, as needed
 * for displaying them.
 */
public interface ReportResultInfoProvider {

	/**
	 * @return the collection of all event data source results or null if not existent so far
	 */
	public Collection<ReportDataSourceResults> getEventDataSourceResults();
	
	public int getDataSourceCount();
	
	public int getCountOfHiddenDataSources();

	public boolean isDataSourceVisible(final String eventDataSourceId);
	
	/**
	 * Returns the sort order the user had desired to see result displayed in
	 */
	public DataSourceSortOrder getDisplaySortOrder(final PreferencesUser userPrefs);
}
