package com.mitevik.setup.common.validation;

import javax.swing.text.JTextComponent;

/**
 * Base class for input field validators backed by text components
 *
 */
public abstract class TextComponentValidatorBase implements FieldInputValidator
{
	/**
	 * Every isValid call reads its text from this component, so it must be set before validation
	 * runs.
	 */
	protected JTextComponent mTextComponent;

	/**
	 * Initializes the member variables
	 *
	 * @param textComponent	Pointer to the text component to validate
	 */
	protected TextComponentValidatorBase(final JTextComponent textComponent)
	{
		mTextComponent = textComponent;
	}
}
