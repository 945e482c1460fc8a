/*
 * Groups of subscriber input errors, each carrying three message resource keys built from one
 * suffix, and able to list the error types belonging to it.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Util;

import java.util.EnumSet;

public enum SubscriberInputErrorGroup {
	EDIT_SUBSCRIBER_PROFILE_VALUES("invalidSubscriptionProfile"),
	OUTSIDE_SUBSCRIBE_ISSUES("outsideSubscribeIssues"),
	CHANGE_SUBSCRIPTION_PASSWORD("unableToChangePassword"),
	REQUEST_SUBSCRIPTION_PASSWORD("unableToRequestPassword"),
	LOGIN("unableToLogin"),
	FORWARD_TO_FRIEND("unableToForwardToFriend");
	
	public final String mGroupNameKey;
	
	public final String mGroupDescriptionKey;
	
	public final String mDefaultErrorGroupTitleKey;

	SubscriberInputErrorGroup (
			final String pSuffix
			)
	{
		// For example, LOGIN gives
		// "hosted/customization/viewErrorGroup.errGroupName.unableToLogin" and the title key
		// "hosted/subs.err.title.unableToLogin".
		this.mGroupNameKey = "hosted/customization/viewErrorGroup.errGroupName." + pSuffix;
		this.mGroupDescriptionKey = "hosted/customization/viewErrorGroup.errGroupDescription." + pSuffix;
		this.mDefaultErrorGroupTitleKey = "hosted/subs.err.title." + pSuffix;
	}
	
	public EnumSet<SubscriberInputErrorType> getErrorsInGroup(
			)
	{
		// Starts from the non-deprecated SubscriberInputErrorType constants and keeps only those
		// whose mErrorGroup is this group.
		final EnumSet<SubscriberInputErrorType> errors = Util.nonDeprecatedConstants(SubscriberInputErrorType.class);
		errors.removeIf( type -> type.mErrorGroup != this );
		return errors;
	}

}
