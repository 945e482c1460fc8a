/*
 * Queues the confirmation mail for a user's password change request. prepareForDelivery loads the
 * request from the registry by user reference and skips expired requests unless they are marked
 * for retry. It also skips when the user or the notification address is missing; otherwise it
 * builds the mail through the inherited defineMailContent and flags the delivery for processing.
 * After delivery the request is marked as successfully retried; after a failure it is deleted when
 * the delivery was canceled, or marked for retry otherwise.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserPasswordChangeRequest;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;

public class QueuableUserPasswordChangeRequestConfirmationMailDelivery
		extends QueuableUserAccountNotificationMailDelivery
{

	private UserPasswordChangeRequest mChangeRequest;

	public QueuableUserPasswordChangeRequestConfirmationMailDelivery(int pUserRef)
	{
		super(pUserRef);
	}


	@Override
	public void prepareForDelivery(Connection pConnection)
			throws InternalServerException
	{
		// A null request, or any early return below, leaves mDeliveryToBeProcessed untouched by
		// this method, so no mail is flagged here.
		mChangeRequest = UserPasswordChangeRequest.getFromRegistry(mUserRef);
		if (mChangeRequest != null)
		{
			// An expired request still gets its mail when it is marked for delivery retry.
			if (!mChangeRequest.isMarkedForDeliveryRetry() &&
				(mChangeRequest.getExpireTimestamp() < System.currentTimeMillis()))
			{
				// change request is expired--no need to prepare a notification
				return;
			}

			mUser = LUIMain.getUserCache().getUser(mUserRef);
			if (mUser == null)
			{
				// user is not found
				return;
			}

			String msgFullName = mUser.getmName();
			if (mUser.isGroupScope())
			{
				msgFullName += "/" + mUser.getmGroupName();
			}

			// Null and empty addresses are both treated as "no recipient".
			mToAddress =
				mUser.getNotificationMailAddress(false);
			if (mToAddress == null || mToAddress.isEmpty())
			{
				return;
			}

			try
			{
				// The image exception is wrapped so callers only handle InternalServerException.
				defineMailContent();
			}
			catch (InvalidImageException ex)
			{
				throw new InternalServerException(ex);
			}

			// Reached only after mail content was defined without error.
			mDeliveryToBeProcessed = true;
		}
	}

	@Override
	protected String getMailSubject(LUIResources pResourceBundle, User pUser)
	{
		return Util.format(
			pResourceBundle, "defineNewPassword.msg.notificationMailSubject",
			new Object[]{pUser.getmUserName()});

	}

	@Override
	protected String getPlainTextJSP()
	{
		return "/JSP/defineNewPasswordEmailContentBodyPlain.jsp";
	}

	@Override
	protected String getMailBodyJSP()
	{
		return "/JSP/defineNewPasswordEmailContentBody.jsp";
	}

	@Override
	public void doAfterDelivery()
			throws InternalServerException
	{
		mChangeRequest.markDeliveryRetriedSuccessfully();
	}

	/**
	 * Cleanup errors are logged rather than thrown, so a failure while handling a failed delivery
	 * does not propagate.
	 */
	@Override
	public void doAfterDeliveryFailure(boolean pDeliveryCanceled)
	{
		try
		{
			if (mChangeRequest != null)
			{
				if (pDeliveryCanceled)
				{
					mChangeRequest.delete();
				}
				else
				{
					mChangeRequest.markForDeliveryRetry();
				}
			}
		}
		catch (InternalServerException ex)
		{
			ex.logException(
				LUIMain.sLogger, "Unable to cleanup after notification delivery error");
		}
	}

}
