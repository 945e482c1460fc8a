/*
 * Attribute validator for the subscription-status control, built on
 * ExposedListOptionAttributeValidator. It supplies dropdown as the default type, the dropdown and
 * radiobuttons set as allowed types, and the supported attributes that
 * ExposedListOption.SUBSCRIPTION_STATUS reports. Both type constants come from
 * SubscriptionStatusControlPlaceholder, so the placeholder and the validator use the same values.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class SubscriptionStatusControlPlaceholderAttributeValidator
extends ExposedListOptionAttributeValidator
{
	public SubscriptionStatusControlPlaceholderAttributeValidator(
		String pPlaceholderName, 
		UserColumnInputType pInputType,
		boolean pDisabled,
		boolean pVariableDisabledState
	) {
		super(pPlaceholderName, pInputType, pDisabled, pVariableDisabledState);
	}

	@Override
	public CustomizableControlType getDefaultType() {
		return SubscriptionStatusControlPlaceholder.DEFAULT_TYPE;
	}
	
	@Override
	protected EnumSet<CustomizableControlType> getAllowedTypes() {
		return SubscriptionStatusControlPlaceholder.ALLOWED_TYPES;
	}

	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes() {
		// mType is passed through, so the supported set may vary with the chosen control type.
		return ExposedListOption.SUBSCRIPTION_STATUS.getSupportedAttributes(mType);
	}
}
