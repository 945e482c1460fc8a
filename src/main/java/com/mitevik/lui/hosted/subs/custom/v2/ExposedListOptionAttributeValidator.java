/*
 * Abstract attribute validator for exposed list options that reports an empty value as an error
 * for every attribute except type. The constructors pass their arguments straight to
 * AttributeValidator.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;

import java.util.ResourceBundle;

public abstract class ExposedListOptionAttributeValidator extends AttributeValidator {

	protected ExposedListOptionAttributeValidator(
		String accessKeySuggestion, 
		UserColumnInputType allowedValuesInputType,
		boolean mustBeSynchronizedWithListOptionCount, 
		boolean isValueOptional 
	)
	{
		super(
			accessKeySuggestion, 
			allowedValuesInputType,
			mustBeSynchronizedWithListOptionCount, 
			isValueOptional 
		);
	}

	protected ExposedListOptionAttributeValidator(
		String accessKeySuggestion
	)
	{
		super(accessKeySuggestion);
	}

	@Override
	protected void validateValue(
		CustomizableControlStyleAttributeBase attribute, 
		String value,
		ResourceBundle attributeNames
	)
	{
		// The type attribute is exempt, so an empty string for it passes. value must be non-null
		// here, because isEmpty is called on it directly.
		if (attribute != CustomizableControlStyleAttribute.type && value.isEmpty()) {
			addError(ILLEGAL_EMPTY_VALUE, attribute.toString());
		}
	}

}
