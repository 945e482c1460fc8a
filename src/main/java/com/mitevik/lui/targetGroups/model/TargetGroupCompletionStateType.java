/*
 * Defines the three completion states of a target group as named BaseType constants. The cache
 * compares a group's state with ENABLED when only enabled groups are wanted, and getTypeByName
 * turns a stored name such as "enabled" back into its constant.
 */
package com.mitevik.lui.targetGroups.model;

import com.mitevik.lib.util.BaseType;

/**
 * Represents a target group completion state.
 */
public class TargetGroupCompletionStateType extends BaseType
{
	public static final TargetGroupCompletionStateType INCOMPLETE = new TargetGroupCompletionStateType("incomplete");
	public static final TargetGroupCompletionStateType COMPLETE = new TargetGroupCompletionStateType("complete");
	public static final TargetGroupCompletionStateType ENABLED = new TargetGroupCompletionStateType("enabled");

	/**
	 * Private, so these three constants are the only instances.
	 */
	private TargetGroupCompletionStateType(String pName)
	{
		super(pName);
	}

	public static TargetGroupCompletionStateType getTypeByName(String pName)
	{
		return (TargetGroupCompletionStateType)getTypeByName(TargetGroupCompletionStateType.class, pName);
	}
}
