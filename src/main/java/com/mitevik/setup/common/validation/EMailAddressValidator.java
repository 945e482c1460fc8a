package com.mitevik.setup.common.validation;

import com.mitevik.lib.net.NetUtil;

import javax.swing.text.JTextComponent;

/**
 * Ensures that the value entered in a text component contains a valid e-mail address
 *
 */
public class EMailAddressValidator extends TextComponentValidatorBase
{
	private boolean mEmptyIsAllowed;

	public EMailAddressValidator(final JTextComponent textComponent, final boolean emptyIsAllowed)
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

		// Empty input passes only when this is allowed. Otherwise it fails the full check, because
		// it contains no '@'.
		return (mEmptyIsAllowed && input.isEmpty()) || isValidMailAddress(input);
	}


	/**
	 * List of characters which indicate that the email address does not conform to RFC 822.
	 * Note that some characters (white space and '@') are checked for elsewhere, so they are
	 * not in this array.
	 */
	private final static char ILLEGAL_INTERNET_ADDRESS_CHARS[] =
		{ '*', '(', ')', '[', ']', '<', '>', ',', ';', ':', '\\', '"' };

	/**
	 * Checks whether a given string is a valid, Internet (SMTP compliant) mail address.
	 * A valid mail address consists of a local part (user name) and a host part (domain name)
	 * separated by a '@' sign (see RFC 822 specification). Spaces or "tagging" (delimiting)
	 * characters as well as path specifications are not allowed.
	 */
	public static boolean isValidMailAddress(final String mailAddrToCheck)
	{
		// This is the first '@'. Any later '@' becomes part of the host and is judged by NetUtil.
		final int at = mailAddrToCheck.indexOf('@');

		// Need a '@' somewhere in the middle of the address
		if (at < 1 || at >= mailAddrToCheck.length() - 1 ||
			mailAddrToCheck.charAt(0) == '.' || mailAddrToCheck.charAt(at-1) == '.')
		{
			// Rejects "@x" and "a@", and any local part that starts or ends with '.'.
			return false;
		}

		// Before the '@' ensure valid subset of characters is used
		for (int j = 0 ; j < at; ++j)
		{
			final char c = mailAddrToCheck.charAt(j);

			// Only printable ASCII from '!' to '~' is allowed, so spaces and control characters
			// fail.
			if (c<'!' || c>'~')
			{
				return false;
			}

			for (final char c2 : ILLEGAL_INTERNET_ADDRESS_CHARS)
	    	{
	    		if (c2 == c)
	    		{
	    			return false;
	    		}
	    	}
		}

		final int lastPos = mailAddrToCheck.length();

		// Character after the @ needs to be either a valid DNS name or an IP address surrounded by '[' and ']'
		if (mailAddrToCheck.charAt(at+1) == '[')
		{
			return mailAddrToCheck.charAt(lastPos-1) == ']' &&
				   NetUtil.isValidIPAddress(mailAddrToCheck, at+2, lastPos-1);
		}
		else
		{
			return NetUtil.isValidHostName(mailAddrToCheck, at+1, lastPos);
		}
	}
}
