/*
 * Adds an organization name and notification addresses to the id and name held by the group base,
 * and orders groups by their lower-cased name rather than by id.
 */
package com.mitevik.hub.adminui;

import com.mitevik.lib.logging.LoggingAwareObject;

/**
 * Represents a group (scope) with organization name and notification addresses.
 */
public class GroupInfo extends GroupInfoBase implements Comparable<GroupInfo>, LoggingAwareObject {

	private static final long serialVersionUID = -6852032629723155280L;

	private String mOrganizationName;

	private String mNotificationAddresses;
	
	/**
	 * @param id  any String identifying this entity uniquely; case-insensitive
	 * @param name  human-readable name
	 */
	public GroupInfo(String id, String name, String organizationName, String notificationAddresses) {
		super(id, name);
		mOrganizationName = organizationName;
		mNotificationAddresses = notificationAddresses;
	}

	public String getmOrganizationName() {
		return mOrganizationName;
	}

	public void setmOrganizationName(String mOrganizationName) {
		// Null or blank input clears the field to null and other input is trimmed, so "  Sales "
		// is stored as "Sales"; the constructor, by contrast, stores its argument unchanged.
		String value = mOrganizationName == null ? "" : mOrganizationName.trim();
		this.mOrganizationName = value.isEmpty() ? null : value;
	}

	public String getmNotificationAddresses()	{
		return mNotificationAddresses;
	}

	public void setmNotificationAddresses(String aNotificationAddresses)	{
		mNotificationAddresses = aNotificationAddresses;
	}

	@Override
	public int compareTo(final GroupInfo aOther) {
		return mName.compareTo(aOther.mName);
	}

}
