/*
 * Validates the attributes of the subscription type placeholder. It supplies the default type, the
 * allowed dropdown and radio button types, and the supported attribute set to
 * ExposedListOptionAttributeValidator, which does the parsing.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

/**
 * Attribute validator for {@link SubscriptionTypeControlPlaceholder}.
 */
public class SubscriptionTypeControlPlaceholderAttributeValidator
		extends ExposedListOptionAttributeValidator
{
	/** indicates whether the "Index" option can be used or not */
	protected final boolean mIndexAvailable;

	public SubscriptionTypeControlPlaceholderAttributeValidator(
		String placeholderName,
		UserColumnInputType inputType,
		boolean disabled,
		boolean variableDisabledState,
		boolean indexAvailable)
	{
		super(placeholderName, inputType, disabled, variableDisabledState);
		// The flag comes from the placeholder, which holds the same value.
		mIndexAvailable = indexAvailable;
	}

	@Override
	public CustomizableControlType getDefaultType()
	{
		return SubscriptionTypeControlPlaceholder.DEFAULT_TYPE;
	}

	@Override
	protected EnumSet<CustomizableControlType> getAllowedTypes()
	{
		return SubscriptionTypeControlPlaceholder.ALLOWED_TYPES;
	}

	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
	{
		// Unlike the status validator, this lookup uses both the current type mType and the index
		// flag, so the supported set can vary with index availability.
		return ExposedListOption.SUBSCRIPTION_TYPE.getAllowedAttributes(mType, mIndexAvailable);
	}
}
