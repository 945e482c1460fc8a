/*
 * Holds the address and password a visitor enters to unsubscribe from a list, and checks them
 * before the unsubscribe goes ahead. validateForm checks the address first, then checks the
 * password against the list's container, but only for hosted lists. It collects every problem
 * before throwing one SubscriberInputException. On success, mSubscriberSeqNo holds the matched
 * subscriber.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class OutsideUnsubscribeListForm extends UnsubscribeBaseForm
{
	public static final String NAME = "unsubscribeListForm";

	public static final String ADDRESS_PARAM = "mAddress";



	private String mPassword;



	public OutsideUnsubscribeListForm(HostedListBase iList)
	{
		super(iList);
	}

	@Override
	public void reset(ActionMapping iMapping,
					  HttpServletRequest iRequest)
	{
		// Only the password is cleared here; the address keeps whatever value it already has.
		mPassword = null;
	}

	public String getmPassword()
	{
		return mPassword;
	}

	public void setmPassword(String iPassword)
	{
		mPassword = iPassword;
	}

	public void validateForm(
		ListContainer iContainer)
		throws SubscriberInputException,
			   InternalServerException,
			   InvalidUsageException
	{
		// A value of -1 means no subscriber has been matched. It only changes when verifyPassword
		// returns a match.
		mSubscriberSeqNo = -1;

		SubscriberInputErrors errors = new SubscriberInputErrors();

		errors.verifyEMailAddress(mAddress,
								  ADDRESS_PARAM,
								  iContainer.getmUserColumns().getFromAll(0).getmDisplayName());

		// Other customization types skip the password check and depend on the address check alone.
		if (getmListCustomizationId().mObjectType == CustomizationId.ObjectType.HOSTED_LIST)
		{
			// now check password
			try(Connection connection = LUIMain.getMainDBConnection())
			{
				if (mPassword == null || mPassword.isEmpty())
				{
					errors.add(new SubscriberInputError("mPassword",
														SubscriberInputErrorType.EMPTY_SUBSCRIBER_PASSWORD));
				}
				else
				{
					try
					{
						mSubscriberSeqNo = iContainer.verifyPassword(mAddress,
																	 mPassword,
																	 connection);
						// If the address-not-in-container exception is raised instead, this
						// assignment never runs, so the value stays -1 and no error is added.
						if (mSubscriberSeqNo == -1)
						{
							errors.add(new SubscriberInputError("mPassword",
																SubscriberInputErrorType.INVALID_SUBSCRIBER_PASSWORD));
						}
					}
					catch (HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer ex)
					{
						// ignore (do not return error)
					}
				}
			}
			catch (ListContainer.UnableToVerifyPasswordException ex)
			{
				// Earlier address errors are dropped so that only the "not currently possible"
				// error is reported.
				errors.removeAllElements();
				errors.add(new SubscriberInputError(SubscriberInputErrorType.UNSUBSCRIBE_CURRENTLY_NOT_POSSIBLE));

				throw new SubscriberInputException(errors);
			}
			catch (SQLException ex)
			{
				throw new InternalServerException("Error checking if member is already in container", ex);
			}
		}

		// Address and password errors found above are thrown together in one exception.
		if (!errors.isEmpty())
		{
			throw new SubscriberInputException(errors);
		}
	}
}
