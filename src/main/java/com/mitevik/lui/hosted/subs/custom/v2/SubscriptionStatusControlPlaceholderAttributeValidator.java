/*
 * Validates the attributes of the subscription status control placeholder. It supplies the default
 * control type, the allowed control types and the supported attribute set to
 * ExposedListOptionAttributeValidator, which does the parsing and checking itself and calls these
 * overrides.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

/**
 * Attribute validator for {@link SubscriptionStatusControlPlaceholder}.
 */
public class SubscriptionStatusControlPlaceholderAttributeValidator
        extends ExposedListOptionAttributeValidator
{
	public SubscriptionStatusControlPlaceholderAttributeValidator(
		String placeholderName,
		UserColumnInputType inputType,
		boolean disabled,
		boolean variableDisabledState)
	{
		super(placeholderName, inputType, disabled, variableDisabledState);
	}

	@Override
	public CustomizableControlType getDefaultType()
	{
		return SubscriptionStatusControlPlaceholder.DEFAULT_TYPE;
	}

	@Override
	protected EnumSet<CustomizableControlType> getAllowedTypes()
	{
		return SubscriptionStatusControlPlaceholder.ALLOWED_TYPES;
	}

	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
	{
		// The supported set is looked up for mType, the control type held by the superclass, so
		// the answer can differ with the chosen type.
		return ExposedListOption.SUBSCRIPTION_STATUS.getSupportedAttributes(mType);
	}
}
