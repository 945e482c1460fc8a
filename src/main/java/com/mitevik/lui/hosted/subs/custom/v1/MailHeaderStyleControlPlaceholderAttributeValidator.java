/*
 * Validates the attributes of the mail header style control by supplying its allowed control
 * types, its default type and the attributes supported for its type. Parsing and checking are
 * inherited from the base validator.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

public class MailHeaderStyleControlPlaceholderAttributeValidator extends ExposedListOptionAttributeValidator
{
	public MailHeaderStyleControlPlaceholderAttributeValidator(String placeholderName, UserColumnInputType inputType, boolean isDisabled, boolean isDisabledVariable)
	{
		super(placeholderName, inputType, isDisabled, isDisabledVariable);
	}

	public MailHeaderStyleControlPlaceholderAttributeValidator(String placeholderName)
	{
		super(placeholderName);
	}

	@Override
	protected EnumSet<CustomizableControlType> getAllowedTypes()
	{
		return MailHeaderStyleControlPlaceholder.ALLOWED_TYPES;
	}

	@Override
	public CustomizableControlType getDefaultType()
	{
		return MailHeaderStyleControlPlaceholder.DEFAULT_TYPE;
	}

	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
	{
		// Supported attributes are looked up for mType, the type field of the base validator,
		// through the mail header layout option.
		return ExposedListOption.MAIL_HEADER_LAYOUT.getSupportedAttributes(mType);
	}

}
