/*
 * Names the eight kinds of user parameter as BaseType constants. Each parameter class reports its
 * kind; for example, ExpressionParameterBoolean returns BOOLEAN. getTypeByName turns a stored name
 * such as "multiChoice" back into its constant.
 */
package com.mitevik.lui.targetGroups.model;

import com.mitevik.lib.util.BaseType;

/**
 * Type of a user parameter. Each parameter subclass reports its type through getType().
 */
public class UserParameterType extends BaseType
{
	public static final UserParameterType SINGLE_INPUT			= new UserParameterType("singleInput");
	public static final UserParameterType DATE_TIME				= new UserParameterType("dateTime");
	public static final UserParameterType BOOLEAN				= new UserParameterType("boolean");
	public static final UserParameterType SINGLE_CHOICE			= new UserParameterType("singleChoice");
	public static final UserParameterType MULTI_CHOICE			= new UserParameterType("multiChoice");
	public static final UserParameterType MULTI_INPUT			= new UserParameterType("multiInput");
	public static final UserParameterType LINK_CHOICE			= new UserParameterType("linkChoice");
	public static final UserParameterType ACTION_CHOICE			= new UserParameterType("actionChoice");

	/**
	 * Private, so only the constants above exist.
	 */
	private UserParameterType(String pName)
	{
		super(pName);
	}

	/**
	 * The base lookup returns a BaseType, so the result is cast back to this class.
	 */
	public static UserParameterType getTypeByName(String pName)
	{
		return (UserParameterType) getTypeByName(UserParameterType.class, pName);
	}
}
