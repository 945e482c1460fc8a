/*
 * Serves as the base for the list-option validators: both constructors pass straight through to
 * AttributeValidator, and validateValue adds the rule that only the type attribute may be empty.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;

import java.util.ResourceBundle;

public abstract class ExposedListOptionAttributeValidator
	extends
		AttributeValidator {

	protected ExposedListOptionAttributeValidator(
		String iv_masterURI,
		UserColumnInputType iv_userColumnInputType,
		boolean iv_dataFieldRequired,
		boolean iv_nonEmpty
		) {
		super(iv_masterURI, iv_userColumnInputType, iv_dataFieldRequired,
			iv_nonEmpty);
	}

	protected ExposedListOptionAttributeValidator(
		String iv_namespace
		) {
		super(iv_namespace);
	}


	/**
	 * Short-circuit evaluation lets a null value pass for type, but a null value for any other
	 * attribute throws NullPointerException; an empty value for such an attribute records
	 * ILLEGAL_EMPTY_VALUE with the attribute's name.
	 */
	@Override
	protected void validateValue(
		CustomizableControlStyleAttributeBase attribute,
		String value,
		ResourceBundle rb
		) {

		//
		// every attribute except type must have a non-empty value
		//
		if (attribute!=CustomizableControlStyleAttribute.type && value.isEmpty()) {
			addError(ILLEGAL_EMPTY_VALUE, attribute.toString());
		}

	}

}
