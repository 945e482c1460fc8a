/*
 * Names the five list options that can be exposed as customizable controls, each tied to a
 * resource key that describes it to admins. The isX predicates let callers test which option a
 * value is through the ExposedListOptionBase interface, and isTopics answers false for every
 * constant because none of them covers topics. The validator, allowed-type and supported-attribute
 * lookups throw UnsupportedOperationException, so these constants serve only for identity checks
 * and for the description key.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

import java.util.EnumSet;
import java.util.HashSet;

@Deprecated
public enum ExposedListOption implements ExposedListOptionBase
{
	SUBSCRIPTION_STATUS( "hosted/editCustomizableControlDisplayDetails.msg.subscriptionStatus" ),
	SUBSCRIPTION_TYPE( "hosted/editCustomizableControlDisplayDetails.msg.subscriptionType" ),
	ACKNOWLEDGE_STYLE( "hosted/editCustomizableControlDisplayDetails.msg.acknowledgeStyle" ),
	MAIL_HEADER_LAYOUT( "hosted/editCustomizableControlDisplayDetails.msg.mailHeaderLayout" ),
	/**
	 * Each constant passes its admin description key to the constructor; SUBSCRIPTION_STATUS uses
	 * the same key as the profile-field constant of that name.
	 */
	CONCEAL( "hosted/editCustomizableControlDisplayDetails.msg.conceal" );

	ExposedListOption(
		String	pAdminDescriptionResourceKey	)
	{
		mAdminDescriptionResourceKey = pAdminDescriptionResourceKey;
	}

	public boolean		isTopics()					{ return false; }
	public boolean		isSubscriptionStatus()		{ return this == SUBSCRIPTION_STATUS; }
	public boolean		isSubscriptionType()		{ return this == SUBSCRIPTION_TYPE; }
	public boolean		isAcknowledgeStyle()		{ return this == ACKNOWLEDGE_STYLE; }
	public boolean		isMailHeaderLayout()		{ return this == MAIL_HEADER_LAYOUT; }
	public boolean		isConceal()					{ return this == CONCEAL; }

	//---------------------------------------------------------------------------
	@Override
	public AttributeValidatorBase getValidator(boolean pDefaultFlag) {
		// Throws for every constant, as do getAllowedTypes and getSupportedAttributes;
		// pDefaultFlag is never read.
		throw new UnsupportedOperationException();
	}

	//---------------------------------------------------------------------------
	@Override
	public String getAdminDescriptionResourceKey() {
		return mAdminDescriptionResourceKey;
	}

	//---------------------------------------------------------------------------
	@Override
	public EnumSet<CustomizableControlType> getAllowedTypes() {
		throw new UnsupportedOperationException();
	}

	//---------------------------------------------------------------------------
	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(
		CustomizableControlType pType
	) {
		throw new UnsupportedOperationException();
	}

	//---------------------------------------------------------------------------
	public final String mAdminDescriptionResourceKey;

}
