package com.mitevik.setup.common.validation;

import javax.swing.text.JTextComponent;

/**
 * Ensures that a text component is filled with one or more text characters
 *
 */
public class NotEmptyValidator extends TextComponentValidatorBase
{
	public NotEmptyValidator(final JTextComponent textComponent)
	{
		super(textComponent);
	}

	/*
	 * (non-Javadoc)
	 * @see com.mitevik.setup.common.validation.FieldInputValidator#isValid()
	 */
	public boolean isValid()
	{
		// Only zero length fails, so a single space counts as filled in.
		return !mTextComponent.getText().isEmpty();
	}
}
