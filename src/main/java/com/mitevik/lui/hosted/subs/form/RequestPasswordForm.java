/*
 * Validates a request to set a new subscriber password from an address, a new password and its
 * confirmation. validateForm throws InvalidUsageException if any field is null, and otherwise
 * returns the errors instead of throwing them. Empty checks run for all three fields first; only
 * if none is empty are length, then equality, then characters checked, so at most one of these
 * later errors is reported. The character check runs only for a container linked to WA whose owner
 * has an interface link defined.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ListservConnection;

public class RequestPasswordForm extends ListBaseForm
{
	public static final String NAME = "requestPasswordForm";

	private String mAddress;
	private String mNewPassword;
	private String mNewPasswordConfirmed;

	public RequestPasswordForm()
	{
		super(null);
	}

	public String getmAddress()
	{
		return mAddress;
	}

	public void setmAddress(String iAddress)
	{
		mAddress = iAddress;
	}

	public String getmNewPassword()
	{
		return mNewPassword;
	}

	public void setmNewPassword(String iNewPassword)
	{
		mNewPassword = iNewPassword;
	}

	public String getmNewPasswordConfirmed()
	{
		return mNewPasswordConfirmed;
	}

	public void setmNewPasswordConfirmed(String iNewPasswordConfirmed)
	{
		mNewPasswordConfirmed = iNewPasswordConfirmed;
	}


	public SubscriberInputErrors validateForm(
		ListContainer iContainer)
		throws InvalidUsageException
	{
		//all parameters must be non-null
		if (mAddress == null
			|| mNewPassword == null
			|| mNewPasswordConfirmed == null)
		{
			// A null field means the parameter was not submitted at all, which is treated as
			// misuse instead of a user input error.
			throw new InvalidUsageException();
		}

		SubscriberInputErrors errors = new SubscriberInputErrors();

		try
		{
			if (mAddress.isEmpty())
			{
				errors.add(new SubscriberInputError(
					"mAddress",
					SubscriberInputErrorType.REQUEST_PASSWORD_EMPTY_ADDRESS));
			}

			if (mNewPassword.isEmpty())
			{
				errors.add(new SubscriberInputError(
					"mNewPassword",
					SubscriberInputErrorType.REQUEST_PASSWORD_EMPTY_NEW_PASSWORD));
			}

			if (mNewPasswordConfirmed.isEmpty())
			{
				errors.add(new SubscriberInputError(
					"mNewPasswordConfirmed",
					SubscriberInputErrorType.REQUEST_PASSWORD_EMPTY_NEW_PASSWORD_CONFIRMED));
			}

			if (errors.isEmpty())
			{
				// The minimum length of 6 is also passed to the error as its argument; "abc12" (5
				// characters) fails here.
				if (mNewPassword.length() < 6)
				{
					errors.add(new SubscriberInputError(
						"mNewPassword",
						SubscriberInputErrorType.REQUEST_PASSWORD_NEW_PASSWORD_TOO_SHORT,
						String.valueOf(6)));
				}
				else if (!mNewPassword.equals(mNewPasswordConfirmed))
				{
					// A mismatch belongs to both fields, so both are marked instead of giving one
					// property name.
					SubscriberInputError error = new SubscriberInputError(
						SubscriberInputErrorType.REQUEST_PASSWORD_NEW_PASSWORDS_NOT_EQUAL);
					error.setmPropertyNamesForFieldMarkers("mNewPassword",
														   "mNewPasswordConfirmed");

					errors.add(error);
				}
				else if (iContainer.isLinkedToWA() && WAAccessManager.isInterfaceLinkDefined(getOwner()))
				{
					// Throws PasswordWithInvalidCharsException on a bad character, caught below
					// and turned into an error.
					ListservConnection.verifyNoIllegalCharsInPassword(mNewPassword);
				}
			}
		}
		catch (ListservConnection.PasswordWithInvalidCharsException ex)
		{
			// The character-set text is passed to the error as its argument.
			errors.add(new SubscriberInputError(
				SubscriberInputErrorType.REQUEST_PASSWORD_ILLEGAL_CHARS_IN_LISTSERV_PASSWORD,
				"A-Z a-z 0-9 !#$%&+-.:;<>?@[]^_{|}~"));
		}

		// An empty list means the input passed; the caller decides what to do with the errors.
		return errors;
	}
}
