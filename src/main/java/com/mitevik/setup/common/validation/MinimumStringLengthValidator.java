package com.mitevik.setup.common.validation;

import javax.swing.text.JTextComponent;

/**
 * Ensures that the entry in a text component has a minimum character length
 *
 */
public class MinimumStringLengthValidator extends TextComponentValidatorBase
{
	private int mMinLength;
	private boolean mAcceptEmptyInput;

	public MinimumStringLengthValidator(final int minLength, final boolean acceptEmptyInput,
										final JTextComponent textComponent)
	{
		super(textComponent);

		mMinLength = minLength;
		mAcceptEmptyInput = acceptEmptyInput;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.mitevik.setup.common.validation.FieldInputValidator#isValid()
	 */
	public boolean isValid()
	{
		final int inputLength = mTextComponent.getText().length();

		// With a minimum of 0 or less, any text passes. With a minimum of 3, "ab" fails, and ""
		// passes only if empty input is accepted.
		return inputLength >= mMinLength || (inputLength == 0 && mAcceptEmptyInput);
	}
}
