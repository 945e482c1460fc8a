/*
 * Orders user entries by group name, then by user name, both ignoring case, with a null name
 * placed before any non-null one; callers pass entries through the nested provider interface to
 * the static compare, since the class cannot be instantiated.
 */
package com.mitevik.hub.adminui;

public class UsernameGroupnameComparator
{
	public interface UsernameAndGroupnameProvider
	{
		public String getmUserName();
		public String getmGroupName();
	}

	private UsernameGroupnameComparator()
	{
	}


	public static int compare(UsernameAndGroupnameProvider userA, UsernameAndGroupnameProvider userB)
	{
		if(userA.getmGroupName() == null && userB.getmGroupName() == null)
			if(userA.getmUserName() == null && userB.getmUserName() == null)
				return 0;
			else if(userA.getmUserName() == null)
				return -1;
			else if(userB.getmUserName() == null)
				return 1;
			else
				return userA.getmUserName().compareToIgnoreCase(userB.getmUserName());
		else if(userA.getmGroupName() == null)
			return -1;
		else if(userB.getmGroupName() == null)
			return 1;
		else
		{
			int result = userA.getmGroupName().compareToIgnoreCase(userB.getmGroupName());
			if(result == 0)
				if(userA.getmUserName() == null || userB.getmUserName() == null)
					result = (userA.getmUserName() == null ? 0 : 1) - (userB.getmUserName() == null ? 0 : 1);
				else
					result = userA.getmUserName().compareToIgnoreCase(userB.getmUserName());
			return result;
		}

	}
}
