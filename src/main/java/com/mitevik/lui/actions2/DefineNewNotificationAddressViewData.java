/*
 * Holds the notification address form for one user: load reads the current address and clears the
 * entered one, validate checks the entered value and reports errors through the calling action.
 * The constructor calls load, so a new instance starts with the stored address and an empty input.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.model.it019.User;
import com.opensymphony.xwork2.ActionSupport;

import java.util.ResourceBundle;

public class DefineNewNotificationAddressViewData
extends Struts2ViewData
{
	/**
	 * Resolves to "DefineNewNotificationAddressViewData.sessionKey"; the action uses it to keep
	 * this object in the session.
	 */
	public static final String	SESSION_KEY = DefineNewNotificationAddressViewData.class.getSimpleName()+
			".sessionKey";

	private User	mCurrentUser;
	private String	mOldNotificationAddress;
	private String	mNotificationAddress;

	public DefineNewNotificationAddressViewData(
		ResourceBundle	inBundle,
		User			inCurrentUser) throws InternalServerException
	{
		super(inBundle);
		mCurrentUser = inCurrentUser;
		load();
	}

	public void load() throws InternalServerException
	{
		// Null or empty here means no address is defined, as isNotificationAddressDefined checks.
		mOldNotificationAddress = mCurrentUser.getNotificationMailAddress(false);
		mNotificationAddress = null;
	}

	/**
	 * The two checks exclude each other, so at most one message is added per call.
	 */
	public void validate(
		ActionSupport	i18nProvider) throws InternalServerException
	{
		/* Check if new notification address was supplied */
		if (mNotificationAddress == null || mNotificationAddress.isEmpty())
		{
			addActionError(i18nProvider, "userSettings/pushService/defineNewNotificationAddress.err.addressNotSupplied");
		}
		/* Check if notification address is a valid mail address */
		else if (!MailUtil.isValidMailAddress(mNotificationAddress))
		{
			addActionError(i18nProvider, "userSettings/pushService/defineNewNotificationAddress.err.invalidAddress",
					mNotificationAddress);
		}
		// Checks all action errors on the provider, not only those added here, so any earlier
		// error also marks the address field.
		if (i18nProvider.hasActionErrors())
		{
			addFieldErrorMarker(i18nProvider, "notificationAddress");
		}
	}

	private void addActionError(
		ActionSupport	inI18nProvider,
		String			inMessageKey)
	{
		inI18nProvider.addActionError(inI18nProvider.getText(inMessageKey));
	}

	private void addActionError(
		ActionSupport	inI18nProvider,
		String			inMessageKey,
		String			inMsgArg)
	{
		inI18nProvider.addActionError(inI18nProvider.getText(inMessageKey, inMsgArg));
	}

	private void addFieldErrorMarker(
		ActionSupport	inI18nProvider,
		String			inFieldName)
	{
		// The field error carries only a generic marker text; the actual message is the action
		// error.
		inI18nProvider.addFieldError(inFieldName, inI18nProvider.getText("app.err.fieldMarker"));
	}

	public boolean isNotificationAddressDefined()
	{
		return mOldNotificationAddress != null && !mOldNotificationAddress.isEmpty();
	}

	public String getOldNotificationAddress()
	{
		return mOldNotificationAddress;
	}

	public String getNotificationAddress()
	{
		return mNotificationAddress;
	}

	public void setNotificationAddress(String inNotificationAddress)
	{
		mNotificationAddress = inNotificationAddress;
	}
}
