/*
 * Names the four profile fields a subscriber form can expose, each with a resource key describing
 * it to admins. The predicates map the constants onto the roles in ExposedProfileFieldBase:
 * ADDRESS answers true both as the subscribe and the login address, PASSWORD both as the subscribe
 * and the login password, and no constant is a password confirmation. getValidator throws
 * UnsupportedOperationException for every constant.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;

@Deprecated
public enum ExposedProfileField implements ExposedProfileFieldBase
{
	ADDRESS			( "hosted/editCustomizableControlDisplayDetails.msg.subscribeAddress" ),
	PASSWORD		( "hosted/editCustomizableControlDisplayDetails.msg.subscribePassword" ),
	FULL_NAME		( "hosted/editCustomizableControlDisplayDetails.msg.fullName" ),
	/**
	 * Shares its description key with ExposedListOption.SUBSCRIPTION_STATUS.
	 */
	SUBSCRIPTION_STATUS	( "hosted/editCustomizableControlDisplayDetails.msg.subscriptionStatus" );

	ExposedProfileField(
		String	pAdminDescriptionResourceKey	)
	{
		mAdminDescriptionResourceKey = pAdminDescriptionResourceKey;
	}

	//---------------------------------------------------------------------------
	@Override
	public AttributeValidatorBase getValidator() {
		// Throws for every constant, so these fields cannot be validated through this enum.
		throw new UnsupportedOperationException();
	}

	//---------------------------------------------------------------------
	@Override
	public boolean isSubscriptionStatus()	{ return this == SUBSCRIPTION_STATUS; }

	//---------------------------------------------------------------------
	@Override
	public boolean isSubscribeAddress()		{ return this == ADDRESS; }

	//---------------------------------------------------------------------
	@Override
	public boolean isFullName()				{ return this == FULL_NAME; }

	//---------------------------------------------------------------------
	@Override
	public boolean isLoginAddress()			{ return this == ADDRESS; }

	//---------------------------------------------------------------------
	@Override
	public boolean isLoginPassword()		{ return this == PASSWORD; }

	//---------------------------------------------------------------------
	@Override
	public boolean isSubscribePassword()	{ return this == PASSWORD; }

	//---------------------------------------------------------------------
	@Override
	public boolean isPasswordConfirmation()	{ return false; }

	//---------------------------------------------------------------------
	@Override
	public String getAdminDescriptionResourceKey() {
		// Returns the key passed to the constructor for this constant.
		return mAdminDescriptionResourceKey;
	}

	//---------------------------------------------------------------------
	final public String mAdminDescriptionResourceKey;
}
