/*
 * Validates the subscription type placeholder's attributes. It limits the control style to the
 * placeholder's allowed types and default, and takes the supported attribute set from the
 * subscription type list option for the current type and index setting.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class SubscriptionTypeControlPlaceholderAttributeValidator
	extends ExposedListOptionAttributeValidator
{
	protected final boolean mIndexAvailable;
	
	public SubscriptionTypeControlPlaceholderAttributeValidator(String name, UserColumnInputType inputType, boolean disabled, boolean variableDisabledState, boolean indexAvailable)
	{
		super(name, inputType, disabled, variableDisabledState);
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
		// mType comes from the superclass; passing the index flag lets the permitted text
		// attributes depend on whether index types are offered.
		return ExposedListOption.SUBSCRIPTION_TYPE.getAllowedAttributes(mType, mIndexAvailable);
	}
}
