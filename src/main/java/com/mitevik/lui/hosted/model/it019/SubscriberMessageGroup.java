package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Util;

import java.util.EnumSet;

/**
 * higher level grouping similar to page block types, but used for different non-page "messages".
 */
public enum SubscriberMessageGroup
{
	MEMBER_AREA_ACCESS("memberAreaAccessMessages"),
	SUBSCRIPTION_CONFIRMATION("subscriptionConfirmationMessages"),
	QUERY_FOR_CONFIRM("queryForConfirmMessages"),
	FORWARD_TO_FRIEND("forwardToFriendMessages"),
	USER_OR_SYSTEM_ERROR("userOrSystemErrorMessages"),
	;

	/**
	 * The text key name for the end user visible group name.
	 */
	public final String mNameResourceKey;

	/**
	 * The text key name for the end user visible group description.
	 */
	public final String mDescriptionResourceKey;

	/**
	 * Both resource keys share one term. For example, MEMBER_AREA_ACCESS yields
	 * "groupName.memberAreaAccessMessages" and "groupDescription.memberAreaAccessMessages".
	 */
	SubscriberMessageGroup(final String resourceTermBase)
	{
		mNameResourceKey = "groupName." + resourceTermBase;
		mDescriptionResourceKey = "groupDescription." + resourceTermBase;
	}

	/**
	 * Returns the set Util.nonDeprecatedConstants gives, pruned in place. It keeps only pages of
	 * this group whose usage type differs from the one chosen below.
	 */
	public EnumSet<SubscriberMessagePageType> getMessagePagesInGroup(final boolean standardPages)
	{
		EnumSet<SubscriberMessagePageType> all = Util.nonDeprecatedConstants(SubscriberMessagePageType.class);
		final SubscriberMessagePageType.UsageType otherUsageType = standardPages ? SubscriberMessagePageType.UsageType.STANDARD_ONLY : SubscriberMessagePageType.UsageType.SINGLE_ONLY;
		all.removeIf(it -> (it.getmGroup() != this || it.mUsageType == otherUsageType));
		return all;
	}
}
