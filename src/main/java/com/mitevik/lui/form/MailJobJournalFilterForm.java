package com.mitevik.lui.form;

import com.mitevik.lui.model.it019.MailJobComponentJournalEntry;
import com.mitevik.lui.model.it019.MailJobComponentType;

import org.apache.struts.action.ActionForm;

/**
 * This form appears in the journal list section of the job details view.
 */
@SuppressWarnings("serial")
public class MailJobJournalFilterForm extends ActionForm
{
	public static final String NAME = "mailJobJournalFilterForm";

	private String mUserInfo;
	private MailJobComponentType mComponentType;

	//////

	/**
	 * @return The filter value (exact match, case-sensitive) for the user info
	 * of the journal entry. A <code>null</code> or empty value matches all entries.
	 */
	public String getmUserInfo() {
		return mUserInfo;
	}

	public void setmUserInfo(final String userInfo) {
		mUserInfo = userInfo;
	}

	//////

	/**
	 * @return The component type enum value for filtering. A <code>null</code> matches
	 * all component types.
	 */
	public MailJobComponentType getmComponentType() {
		return mComponentType;
	}

	public void setmComponentType(final MailJobComponentType componentType) {
		mComponentType = componentType;
	}

	/**
	 * @return The name of the enum value for filtering. <code>null</code> matches all component
	 * types.
	 */
	public String getmComponentType_String() {
		return mComponentType == null ? null : mComponentType.toString();
	}

	/**
	 * An empty string clears the filter. Any other value must exactly match an enum constant name,
	 * or valueOf throws IllegalArgumentException.
	 */
	public void setmComponentType_String(final String componentType) {
		if (componentType.length() == 0) {
			mComponentType = null;
		} else {
			mComponentType = MailJobComponentType.valueOf(componentType);
		}
	}

	//////

	/**
	 * @return <code>true</code> if the full journal is selected, i.e. neither a
	 * component type nor user info has been specified.
	 */
	public boolean isFullJournalSelected()
	{
		// Matches the condition under which isEntryShown passes every entry.
		return ( mUserInfo == null || mUserInfo.length() == 0 ) && ( mComponentType == null );
	}

	public boolean isEntryShown(
			final MailJobComponentJournalEntry entry)
	{
		boolean entryShown = true;

		// Filters combine with AND. An unset filter, with empty user info treated like null, lets
		// every entry pass.
		if (mUserInfo != null && mUserInfo.length() > 0) {
			entryShown &= mUserInfo.equals(entry.mUserInfo);
		}
		if (mComponentType != null) {
			// Enum constants are compared by identity.
			entryShown &= mComponentType == entry.mComponentType;
		}

		return entryShown;
	}
}
