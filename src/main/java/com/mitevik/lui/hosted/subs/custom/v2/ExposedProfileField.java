/*
 * Lists the profile fields a page can expose, each carrying the resource key of its admin
 * description. getValidator supplies a validator chosen by field kind: text placeholders for the
 * two address fields and the full name, password placeholders for the three password fields, and a
 * subscription status validator for the status field. Each is... predicate tests identity against
 * one constant, so exactly one of them is true for any field.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;

public enum ExposedProfileField
	implements ExposedProfileFieldBase 
{

	SUBSCRIBE_ADDRESS("hosted/editCustomizableControlDisplayDetails.msg.subscribeAddress"),
	LOGIN_ADDRESS("hosted/editCustomizableControlDisplayDetails.msg.loginAddress"),
	SUBSCRIBE_PASSWORD("hosted/editCustomizableControlDisplayDetails.msg.subscribePassword"),
	LOGIN_PASSWORD("hosted/editCustomizableControlDisplayDetails.msg.loginPassword"),
	PASSWORD_CONFIRMATION("hosted/editCustomizableControlDisplayDetails.msg.passwordConfirmation"),
	FULL_NAME("hosted/editCustomizableControlDisplayDetails.msg.fullName"),
	SUBSCRIPTION_STATUS("hosted/editCustomizableControlDisplayDetails.msg.subscriptionStatus");

	/**
	 * Public and final, so callers can also read it directly; getAdminDescriptionResourceKey
	 * returns the same value.
	 */
	public final String mAdminDescriptionResourceKey;

	private ExposedProfileField(String adminDescriptionResourceKey)
	{

		mAdminDescriptionResourceKey = adminDescriptionResourceKey;

	}

	@Override 
	public AttributeValidatorBase getValidator() 
	{
	
		// Every call builds a new validator, so no validator state is shared between calls or
		// between fields.
		switch(this) {
		case LOGIN_ADDRESS: case SUBSCRIBE_ADDRESS: case FULL_NAME:
			return new TextPlaceholderAttributeValidator(
				null,
				UserColumnInputType.OPTIONAL,
				false,
				true
			);
		case LOGIN_PASSWORD: case SUBSCRIBE_PASSWORD: case PASSWORD_CONFIRMATION:
			return new PasswordPlaceholderAttributeValidator(null);
		case SUBSCRIPTION_STATUS:
			return new SubscriptionStatusControlPlaceholderAttributeValidator(
				null,
				UserColumnInputType.OPTIONAL,
				false,
				true
			);
		}

		// Java needs a terminating statement after a switch with no default branch, even though
		// the seven cases cover all seven constants. A constant added without a matching case
		// would end up here.
		throw new Error("invalid type");

	}
	
	@Override
	public boolean isSubscriptionStatus() {

		return (this == SUBSCRIPTION_STATUS);

	}

	@Override
	public boolean isSubscribeAddress() {

		return (this == SUBSCRIBE_ADDRESS);

	}

	@Override
	public boolean isFullName() {

		return (this == FULL_NAME);

	}
	
	@Override
	public boolean isLoginAddress() {

		return (this == LOGIN_ADDRESS);

	}

	@Override
	public boolean isLoginPassword() {

		return (this == LOGIN_PASSWORD);

	}

	@Override
	public boolean isSubscribePassword() {

		return (this == SUBSCRIBE_PASSWORD);

	}
	
	@Override
	public boolean isPasswordConfirmation() {

		return (this == PASSWORD_CONFIRMATION);

	}
	
	@Override
	public String getAdminDescriptionResourceKey() {

		return mAdminDescriptionResourceKey;

	}

}
