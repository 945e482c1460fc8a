/*
 * Holds which users the user list shows: all of them, only users without a group (SINGLE), or one
 * named group. The filter travels as one page string, either a type name or GROUP_ followed by the
 * URL-encoded group name. The display checks combine it with the user list's own isGroupDisplayed.
 */
package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Util;

import org.apache.struts.action.ActionForm;

public class UserListFilterForm extends ActionForm
{

	public enum FilterType
	{
		ALL, SINGLE, GROUP
	}


	public static final String NAME = "userListFilterForm";


	private FilterType mType;
	private UserList mUserList;
	private String mGroup;
	public static final String GROUP_PREFIX = FilterType.GROUP.toString() + "_";


	public UserListFilterForm()
	{
		// The default shows only users who belong to no group.
		mType = FilterType.SINGLE;
		mUserList = RegistryHub.getUserList();
	}


	/**
	 * A value such as GROUP_x sets type GROUP with the decoded x as the group. Any other value
	 * must be ALL or SINGLE. A null value throws from startsWith.
	 */
	public void setmFilter_Page(String value)
	{
		if(value.startsWith(GROUP_PREFIX))
		{
			mType = FilterType.GROUP;
			mGroup = Util.decodeURLString(value.substring(GROUP_PREFIX.length()));
		}
		else
		{
			mType = Util.safeValueOf(FilterType.class, value);
			mGroup = null;
			assert mType != null : "Illegal type";
			assert mType != FilterType.GROUP : "Missing group name";
		}
	}


	@SuppressWarnings("unused")
	public FilterType getmType()
	{
		return mType;
	}


	public String getmFilter_Page()
	{
		// The inverse of setmFilter_Page, so writing this value back restores the same filter.
		return mType == FilterType.GROUP ? GROUP_PREFIX + Util.encodeURLString(mGroup) : mType.toString();
	}


	public String getmGroup()
	{
		return mGroup;
	}


	public void setGroupFilter(String value)
	{
		mType = FilterType.GROUP;
		mGroup = value;
	}


	/**
	 * Returns whether the given user passes the current filter.
	 */
	public boolean isUserDisplayed(User user)
	{
		switch(mType)
		{
			// Users without a group always show under ALL; grouped users show only if their group
			// is displayed.
			case ALL: return user.getmGroup() == null || mUserList.isGroupDisplayed(user.getmGroup());
			case SINGLE: return user.getmGroup() == null;
			case GROUP: return mGroup.equals(user.getmGroup()) && mUserList.isGroupDisplayed(user.getmGroup());
		}
		throw new Error();	// Make compiler happy
	}


	public boolean isGroupDisplayed(String groupName)
	{
		switch(mType)
		{
			case ALL: return mUserList.isGroupDisplayed(groupName);
			case SINGLE: return false;
			case GROUP: return mGroup.equals(groupName) && mUserList.isGroupDisplayed(groupName);
		}
		throw new Error();	// Make compiler happy
	}


	/**
	 * Change filters to stop trying to filter by a now non-existent groupname.
	 */
	public void removeFilterIfNoLongerApplicable(FilterType replacement)
	{
		// Falls back to the given type once the filtered group no longer exists in the user list.
		if(mType == FilterType.GROUP && RegistryHub.getUserList().getGroup(mGroup) == null)
		{
			mType = replacement;
			mGroup = null;
		}
	}
}
