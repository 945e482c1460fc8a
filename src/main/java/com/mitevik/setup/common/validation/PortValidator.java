package com.mitevik.setup.common.validation;

import javax.swing.text.JTextComponent;

/**
 * Ensures that the value entered in a text field is a valid TCP/IP port
 *
 */
public class PortValidator extends TextComponentValidatorBase
{
	private boolean mEmptyIsAllowed;

	public PortValidator(final JTextComponent textComponent, final boolean emptyIsAllowed)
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

		try
		{
			// validatePort returns -1 only for empty text, so when empty input is not allowed, ""
			// fails the > -1 test.
			return (mEmptyIsAllowed && input.isEmpty()) || validatePort(mTextComponent.getText()) > -1;
		}
		catch (final NumberFormatException ex)
		{
			// Non-numeric text, out-of-range ports, and values too large for an int all end up
			// here.
			return false;
		}
	}

	/**
	 * Ensures the given string value is a valid, numeric TCP/IP port value (valid range is 1-65535).
	 * If the string is empty, -1 is returned as the resulting port number.
	 */
	public static int validatePort(final String portString) throws NumberFormatException
	{
		if(portString.isEmpty())
		{
			return -1;
		}

		final int port = Integer.parseInt(portString);

		// Accepts 1 to 65535. "0" and "65536" throw, as do numbers with surrounding spaces, which
		// Integer.parseInt rejects.
		if (port <= 0 || port > 0xffff)
		{
			throw new NumberFormatException();
		}
		else
		{
			return port;
		}
	}
}
