package com.mitevik.setup.common.validation;

import com.mitevik.lib.net.NetUtil;

import javax.swing.text.JTextComponent;

/**
 * Ensures that the entry in a text component may be parsed as an IP address or valid host name
 *
 */
public class HostNameValidator extends TextComponentValidatorBase
{
	private boolean mEmptyIsAllowed;

	public HostNameValidator(final JTextComponent textComponent, final boolean emptyIsAllowed)
	{
		super(textComponent);

		mEmptyIsAllowed = emptyIsAllowed;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.mitevik.setup.common.validation.FieldInputValidator#isValid()
	 */
	public boolean isValid()
	{
		final String input = mTextComponent.getText();

		// Empty text passes only when allowed. Any other text, including surrounding spaces, goes
		// to NetUtil.isValidHostName unchanged.
		return (mEmptyIsAllowed && input.isEmpty()) || NetUtil.isValidHostName(input);
	}
}
