package com.mitevik.setup.common.validation;

/**
 * Implemented by classes managing validation of a single field which may or may not be displayed to the
 * end user. Such fields must only be considered for validation if they are enabled or visible, meaning
 * the user has to input a value for them.
 *
 */
public interface FieldInputValidator
{
	/**
	 * Evaluates whether the field to validate contains a valid value.
	 *
	 * @return	TRUE if the value is valid, otherwise FALSE
	 */
	boolean isValid();
}
