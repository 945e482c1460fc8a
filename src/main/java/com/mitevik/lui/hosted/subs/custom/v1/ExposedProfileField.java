/*
 * Lists the profile fields that can be exposed on a customizable control, each carrying the
 * resource key for its admin description. getValidator builds a new validator for each field, and
 * the predicates report which field a constant is.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;

public enum ExposedProfileField
	implements
		ExposedProfileFieldBase {

	ADDRESS("hosted/editCustomizableControlDisplayDetails.msg.subscribeAddress"),
	PASSWORD("hosted/editCustomizableControlDisplayDetails.msg.subscribePassword"),
	FULL_NAME("hosted/editCustomizableControlDisplayDetails.msg.fullName"), // user full name
	/**
	 * Uses the same description key as ExposedListOption.SUBSCRIPTION_STATUS.
	 */
	SUBSCRIPTION_STATUS("hosted/editCustomizableControlDisplayDetails.msg.subscriptionStatus"),
	;

	public final String mAdminDescriptionResourceKey;

	ExposedProfileField(
		String value
		) {
		mAdminDescriptionResourceKey= value;
	}

	@Override
	public AttributeValidatorBase getValidator() {

		// ADDRESS and FULL_NAME get the same kind of text validator, PASSWORD uses the
		// one-argument constructor with null, and SUBSCRIPTION_STATUS is built with the same
		// arguments as in ExposedListOption.
		switch(this) {
			case ADDRESS:
			case FULL_NAME:
				return new TextPlaceholderAttributeValidator(null, UserColumnInputType.OPTIONAL, false, true);
			case PASSWORD:
				return new PasswordPlaceholderAttributeValidator(null);
			case SUBSCRIPTION_STATUS:
				return new SubscriptionStatusControlPlaceholderAttributeValidator(
					null,
					UserColumnInputType.OPTIONAL,
					false,
					true
					);
			default:
				throw new Error("invalid type");

		}
	}

	@Override
	public boolean isSubscriptionStatus() {
		return (this==SUBSCRIPTION_STATUS);
	}

	@Override
	public boolean isSubscribeAddress() {
		return (this==ADDRESS);
	}

	@Override
	public boolean isFullName() {
		return (this==FULL_NAME);
	}

	/**
	 * No constant counts as a login address, login password or password confirmation, so these
	 * three predicates return false for every field.
	 */
	@Override
	public boolean isLoginAddress() {
		return false;
	}

	@Override
	public boolean isLoginPassword() {
		return false;
	}

	@Override
	public boolean isSubscribePassword() {
		return (this==PASSWORD);
	}

	@Override
	public boolean isPasswordConfirmation() {
		return false;
	}

	@Override
	public String getAdminDescriptionResourceKey() {
		return mAdminDescriptionResourceKey;
	}


}
