/*
 * Validates acknowledgement-style control attributes by giving the shared exposed-list-option
 * validator this control's allowed types, its dropdown default and its supported attribute set.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class AcknowledgeStyleControlPlaceholderAttributeValidator extends ExposedListOptionAttributeValidator {

	public AcknowledgeStyleControlPlaceholderAttributeValidator(
			String fieldName, UserColumnInputType inputType, boolean disabled,
			boolean variableDisabledState)
	{
		super(fieldName, inputType, disabled, variableDisabledState);
	}

	@Override
	protected EnumSet<CustomizableControlType> getAllowedTypes()
	{
		return AcknowledgeStyleControlPlaceholder.ALLOWED_TYPES;
	}

	@Override
	public CustomizableControlType getDefaultType()
	{
		return AcknowledgeStyleControlPlaceholder.DEFAULT_TYPE;
	}

	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
	{
		// The supported set depends on mType, the control type held by the base validator, so it
		// can differ between dropdown and radio buttons.
		return ExposedListOption.ACKNOWLEDGE_STYLE.getSupportedAttributes(mType);
	}

} // end of class AcknowledgeStyleControlPlaceholderAttributeValidator
