/*
 * Wraps a cache scope with a user name and a group name so that scopes can be sorted by
 * UsernameGroupnameComparator. A group scope gets an empty user name and a single-user scope gets
 * an empty group name.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.adminui.UsernameGroupnameComparator;
import com.mitevik.lui.model.it019.CacheScope;

public class ComparableCacheScope
		implements Comparable<ComparableCacheScope>, UsernameGroupnameComparator.UsernameAndGroupnameProvider
{
	/*****************************************************************************
	*							Instance Fields									*
	*****************************************************************************/

	private CacheScope mScope;
	private String mUserName;
	private String mGroupName;

	/*****************************************************************************
	*							Instance Constructor Methods					*
	*****************************************************************************/

	public ComparableCacheScope(CacheScope pScope)
	{
		// With a null scope, every field stays null.
		if (pScope != null)
		{
			mScope = pScope;

			if (mScope.isGroupScope())
			{
				mGroupName = mScope.getGroupNameOfGroupScope();
				mUserName = "";
			}
			else
			{
				mUserName = mScope.getUserNameOfSingleUserScope();
				mGroupName = "";
			}
		}
	}

	/*****************************************************************************
	*							Instance Access Methods							*
	*****************************************************************************/

	public CacheScope getmScope()
	{
		return mScope;
	}

	public String getmUserName()
	{
		return mUserName;
	}

	public String getmGroupName()
	{
		return mGroupName;
	}

	/*****************************************************************************
	*							Comparable Interface							*
	*****************************************************************************/

	/**
	Compares by user and group name using the UsernameGroupnameComparator.
	*/

	public int compareTo(ComparableCacheScope pOther)
	{
		// The ordering comes from UsernameGroupnameComparator, which gets this object as a
		// provider of its user and group names.
		return UsernameGroupnameComparator.compare(this, pOther);
	}
}//ComparableCacheScope
