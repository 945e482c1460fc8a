package com.mitevik.lui.recipients.model.it019;

/**
 * Used to distinct various recipients types portions for restriction for example signature usage
 */
public enum RecipientsRestriction
{
	AVAILABLE(true, true),
	AVAILABLE_IN_TARGET_GROUP_ONLY(false, true),
	NOT_AVAILABLE(false, false);


	public final boolean mAlwaysAllowed;
	public final boolean mAllowedForTargetGroup;

	private RecipientsRestriction(boolean i_alwaysAllowed, boolean i_allowedForTargetGroup)
	{
		assert i_alwaysAllowed && i_allowedForTargetGroup || ! i_alwaysAllowed;  //always allowed means allowed also for target group
		// The conjunction keeps the rule even with assertions off: arguments (true, false) give
		// mAlwaysAllowed false.
		mAlwaysAllowed = i_alwaysAllowed && i_allowedForTargetGroup;
		mAllowedForTargetGroup = i_allowedForTargetGroup;
	}
}
