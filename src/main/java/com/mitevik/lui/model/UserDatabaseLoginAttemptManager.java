package com.mitevik.lui.model;

import com.mitevik.lib.servlet.LoginAttemptManager;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.model.it019.User;

import java.util.Vector;

/**
 * UserDatabaseLoginAttemptManager limits the number of unsuccessful logins against the user
 * database. The allowed number of attempts and the lock time are read from the user's HUB
 * registry settings, falling back to the application settings (-1 if neither is set).
 */
public
class UserDatabaseLoginAttemptManager
	extends LoginAttemptManager<UserDatabaseLoginAttemptManager.UserDatabaseLoginKey>
	{
	public
	UserDatabaseLoginAttemptManager()
		{
		initLoginAttemptInfo();
		}

	@Override
	public
	int
	getAllowedLoginAttempts(
		UserDatabaseLoginKey aLoginKey)
		{
		// Admins skip the user lookup and use only the application setting. The result is -1 when
		// neither setting is present.
		Integer noOfAllowedAttempts = null;
		User currentUser = aLoginKey.getCurrentUser();
		// Attempts to fetch the limit number of unsuccessful login attempts from the user preferences
		User user = (currentUser.isAdmin() ? null : currentUser);
		if(user != null)
			{
			// A null value means the user has no own setting, so the application setting is read
			// below.
			noOfAllowedAttempts = (Integer)LUIMain.getHubRegistry().
										   get(LUIMain.getHubRegKey(user),
											   HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS);
			}
		// check the application preferences if there is no user specific preference
		if(noOfAllowedAttempts == null)
			{
			noOfAllowedAttempts = LUIMain.getHubRegistry().
								  get(HUBReg.Key.APPLICATION,
									  HUBReg.Entry.USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS,
									  Integer.valueOf(-1));
			}

		// Unboxed on return.
		return noOfAllowedAttempts;
		}

	@Override
	public
	int
	getLoginLockTimeMinutes(
		UserDatabaseLoginKey aLoginKey)
		{
		// Same lookup order as getAllowedLoginAttempts: user setting unless admin, then
		// application setting, then -1.
		Integer loginLockTimeMinutes = null;
		User currentUser = aLoginKey.getCurrentUser();
		User user = (currentUser.isAdmin() ? null : currentUser);
		if(user != null)
			{
			loginLockTimeMinutes = (Integer)LUIMain.getHubRegistry().
											get(LUIMain.getHubRegKey(user),
												HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES);
			}
		// check the application preferences if there is no user specific preference
		if(loginLockTimeMinutes == null)
			{
			loginLockTimeMinutes = LUIMain.getHubRegistry().
								   get(HUBReg.Key.APPLICATION,
									   HUBReg.Entry.USER_DATABASE_LOGIN_LOCK_TIME_MINUTES,
									   Integer.valueOf(-1));
			}

		return loginLockTimeMinutes;
		}

	/**
	 * Login key made of the current user's ref followed by the login key components
	 * of the plugin parameters.
	 */
	public static
	class UserDatabaseLoginKey
		{
		/**
		 * equals and hashCode use only these components. mCurrentUser is not compared.
		 */
		private final Vector<String> mLoginKeyComponents;
		private final User mCurrentUser;

		/**
		 * Constructs a new key; the user's ref is inserted as the first component.
		 */
		public UserDatabaseLoginKey(User currentUser,
									JDBCPluginParameters parameters)
			{
			// The user's ref is inserted at index 0 of the vector returned by
			// getLoginKeyComponents. Keys of different users therefore differ even when their
			// plugin components are equal.
			mLoginKeyComponents = parameters.getLoginKeyComponents();
			mLoginKeyComponents.insertElementAt(String.valueOf(currentUser.getmRef()), 0);
			mCurrentUser = currentUser;
			}

		public User getCurrentUser()
			{
			return mCurrentUser;
			}

		// Overridden from Object

		@Override
		public
		int
		hashCode()
			{
			// Matches equals. The components must not change once the key is used for lookups.
			return mLoginKeyComponents.hashCode();
			}

		@Override
		public
		boolean
		equals(
			Object aObject)
			{
			if( !(aObject instanceof UserDatabaseLoginKey) )
				{
				return false;
				}
			UserDatabaseLoginKey otherLoginKey = (UserDatabaseLoginKey)aObject;
			return Util.areObjectsEqual(mLoginKeyComponents, otherLoginKey.mLoginKeyComponents);
			}

		}
	}
