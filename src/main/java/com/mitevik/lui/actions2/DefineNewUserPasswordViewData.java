/*
 * Holds the state of the define-new-password form: account name, group, password and confirmation,
 * the hide-group flag, and the Referer header captured when the object is created. getLoginURL
 * finds a cache scope for the entered account so the login link uses the matching login context.
 * getAccountInfoText formats the account for messages.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class DefineNewUserPasswordViewData extends Struts2ViewData
{
	/**
	 * The key is the simple class name followed by ".sessionKey".
	 */
	public static final String SESSION_KEY = DefineNewUserPasswordViewData.class.getSimpleName() + ".sessionKey";

	private String mAccountName;
	private boolean mHideGroupName;
	private String mGroupName;
	private String mPassword;
	private String mPasswordConfirmation;
	private String mRefererURL;

	public DefineNewUserPasswordViewData(final ResourceBundle bundle, HttpServletRequest request)
	{
		super(bundle);

		String refererHeader = request.getHeader("Referer");
		// A missing or empty Referer leaves mRefererURL null.
		if (refererHeader != null && !refererHeader.isEmpty())
		{
			mRefererURL = refererHeader;
		}
	}

	public String getLoginURL()
	{
		// Stays null when no name was entered or the lookup fails, and getLoginContext then gets a
		// null scope.
		CacheScope cacheScope = null;
		if (mAccountName != null)
		{
			if (isGroupAccount())
			{
				// For a group account, the scope comes from the group name alone, without a
				// lookup.
				cacheScope = new CacheScope(mGroupName);
			}
			else
			{
				try
				{
					// Without a group, the account is looked up by name alone, and the cached User
					// for its sequence number serves as the scope.
					UserAccount account = LUIMain.getAccountValidator().getAccountByName(mAccountName, null);
					if (account != null)
					{
						cacheScope = LUIMain.getUserCache().getUser(account.getmSeqNo());
					}
				}
				catch (ZXObjectStoreException | ZXRemoteException ex)
				{
					// ignore, scope cannot be determined, login anyway
				}
			}
		}
		return LUIMain.getLoginContext(cacheScope);
	}

	public boolean isGroupAccount()
	{
		// An empty group name counts as no group, matching how the action treats it.
		return mGroupName != null && !mGroupName.isEmpty();
	}

	public String getAccountInfoText()
	{
		if (isGroupAccount())
		{
			// For example, account "jo" with group "team" gives "jo/team". Without a group the
			// result is "jo", or "" when no name is set.
			return mAccountName + "/" + mGroupName;
		}
		else
		{
			return mAccountName == null ? "" : mAccountName;
		}
	}

	public String getAccountName()
	{
		return mAccountName;
	}

	public void setAccountName(final String accountName)
	{
		mAccountName = accountName;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(final String password)
	{
		mPassword = password;
	}

	public String getPasswordConfirmation()
	{
		return mPasswordConfirmation;
	}

	public void setPasswordConfirmation(final String passwordConfirmation)
	{
		mPasswordConfirmation = passwordConfirmation;
	}

	public String getGroupName()
	{
		return mGroupName;
	}

	public void setGroupName(final String groupName)
	{
		mGroupName = groupName;
	}

	public boolean isHideGroupName()
	{
		return mHideGroupName;
	}

	public void setHideGroupName(final boolean hideGroupName)
	{
		mHideGroupName = hideGroupName;
	}

	public String getRefererURL()
	{
		return mRefererURL;
	}
}
