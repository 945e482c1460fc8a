/*
 * Checks a text component's current text with PasswordUtil's complexity rule, and can let an empty
 * field pass.
 */
package com.mitevik.setup.common.validation;

import com.mitevik.lib.util.PasswordUtil;

import javax.swing.text.JTextComponent;

public class PasswordComplexityValidator extends TextComponentValidatorBase
{
	private boolean mAcceptEmptyInput;

	public PasswordComplexityValidator(final boolean acceptEmptyInput, final JTextComponent textComponent)
	{
		super(textComponent);

		// If TRUE, accepts empty passwords
		mAcceptEmptyInput = acceptEmptyInput;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.mitevik.setup.common.validation.FieldInputValidator#isValid()
	 */
	public boolean isValid()
	{
		final String input = mTextComponent.getText();

		// An empty field passes only when allowed; otherwise even empty text goes to
		// PasswordUtil.isComplexPassword.
		return (input.isEmpty() && mAcceptEmptyInput) || PasswordUtil.isComplexPassword(input);
	}
}
