/*
 * Checks a text component's current text against the listserv password rules in PasswordUtil, and
 * can let an empty field pass.
 */
package com.mitevik.setup.common.validation;

import com.mitevik.lib.util.PasswordUtil;

import javax.swing.text.JTextComponent;

public class ListservPasswordValidator extends TextComponentValidatorBase
{
	private boolean mAcceptEmptyInput;

	public ListservPasswordValidator(final boolean acceptEmptyInput, final JTextComponent textComponent)
	{
		super(textComponent);

		// If TRUE, an empty password is considered acceptable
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

		// An empty field passes only when allowed; otherwise the text, empty or not, must satisfy
		// PasswordUtil.
		return (input.isEmpty() && mAcceptEmptyInput) || PasswordUtil.isValidListservPassword(input);
	}
}
