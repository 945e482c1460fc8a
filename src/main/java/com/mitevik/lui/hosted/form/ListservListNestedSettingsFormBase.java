/*
 * Base for nested sub-forms that each handle part of a LISTSERV list header. The header, name
 * column indexes, container columns, change and visibility listeners, and section state all come
 * from a settings provider given at construction.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import org.apache.struts.action.ActionErrors;

public abstract class ListservListNestedSettingsFormBase
{
	protected ListservListSettingsProvider mListservListSettingsProvider;

	protected ListservListNestedSettingsFormBase(final ListservListSettingsProvider listservListSettingsProvider)
	{
		mListservListSettingsProvider = listservListSettingsProvider;
	}
	/**
	 * Each sub-form implements this to fill in and check its part, returning the errors found.
	 */
	public abstract ActionErrors populateAndValidate();
	public ListservListHeaderWrapper getmListservListHeader()
	{
		return mListservListSettingsProvider.getmListservListHeader();
	}

	/**
	 * Supplies the shared header and columns, lets sub-forms register for header changes and
	 * section visibility, and shows, hides or queries settings sections.
	 */
	static public interface ListservListSettingsProvider
	{
		public ListservListHeaderWrapper getmListservListHeader();
		public int[] getmNameColumnIndexes();
		public UserColumnDefinition getUserColumn(final int nameColIndex);
		public void setmNameColumnIndexes(int[] nameColumnIndexes);
		public UserColumns getmContainerUserColumns();
		public void registerListHeaderChangeListener(ListservListHeaderChangeListener listener);
		public void registerSectionVisibilityListener(ListservListSettingsSectionVisibilityListener listener);
		public boolean isSettingsSectionVisible(final ListservListSettingsSection section);
		public void showSettingsSection(final ListservListSettingsSection section);
		public void hideSettingsSection(final ListservListSettingsSection section);
		public boolean isSettingsSectionAdvanced(final ListservListSettingsSection section);
	}
}
