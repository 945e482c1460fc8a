package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;

import java.util.ResourceBundle;

public class Administrator
	extends User
{
	private static final long serialVersionUID = 3264560549425747496L;

	public Administrator(
		Integer ref,
		String name)
	{
		// An administrator carries only a ref and a name; the two remaining User fields are always
		// null.
		super(ref,name,null,null);
	}

	@Override
	public boolean isAdmin()
	{
		return true;
	}

	/**
	 * Returns programmatic, locale-neutral info about this particular administrator instance for
	 * error messages, logs etc.
	 */
	@Override
	public String getUserInfoTextForLogging()
	{
		return "Administrator '" + mName + "'/'" + mRef + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns human-readable info about this particular administrator instance for messages shown
	 * to the administrator, audit records etc.
	 */
	@Override
	public String getUserInfoTextForDisplay(ResourceBundle bundle)
	{
		return Util.format(bundle,"app.msg.admin",new Object[] {mName});
	}

	/**
	 * Always ADMIN, in line with isAdmin() returning true.
	 */
	@Override
	public UserRightType getmUserRights()
	{
		return UserRightType.ADMIN;
	}
}
