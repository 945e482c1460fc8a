/*
 * Builds one user's HUB settings from the HUB registry: the LISTSERV send connection and the list
 * owner addresses. It also checks whether a mail job's sender setup can meet DKIM requirements.
 * For group-scope users, the client account, password and list owner addresses are looked up under
 * a group key first and fall back to the user key. Host, external host and port come from the user
 * key only. The job-level validateDKIM gets a connection from the user's LISTSERV connector and
 * passes it to the second overload, which decides whether DKIM support is needed and asks
 * LISTSERV.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hubplugin.it019.model.ZListOwnerAddressesInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservConnectionInfo;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;

import java.io.Serializable;
import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Class instance represents the HUB settings for a specific user: the LISTSERV send
 * connection and the list owner addresses.
 */
public
class UserHubSettings
	extends CacheScopeHubSettings
	{
	/**
	 * Built once in the constructor; the port defaults to 2306 when no value is stored.
	 */
	private final ZListservConnectionInfo mSendConnectionInfo;

	/**
	 * Never null after construction; getListOwnerAddresses hands out copies.
	 */
	private Vector<String> mListOwnerAddresses;


	public
	UserHubSettings(@NotNull User aUser)
		{
		super(aUser);

		HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
		HUBReg.Key userKey = LUIMain.getHubRegKey(aUser);
		HUBReg.Key groupKey = null;
		// Stays null for users without group scope, so readEntryForGroupUser reads only the user
		// key.
		if(aUser.isGroupScope())
			{
			groupKey = HUBReg.Key.USER.subkey(aUser.getmRef());
			}

		String sendAccount = readEntryForGroupUser(hubRegistry,
												   groupKey,
												   userKey,
												   HUBReg.Entry.LISTSERV_CLIENT_ACCOUNT,
												   null);
		// Integer.parseInt throws NumberFormatException if the stored port is not a number.
		mSendConnectionInfo = new ZListservConnectionInfo(
			readEntry(hubRegistry,
					  userKey,
					  HUBReg.Entry.LISTSERV_HOST,
					  null),
			readEntry(hubRegistry,
					  userKey,
					  HUBReg.Entry.EXTERNAL_LISTSERV_HOST,
					  null),
			Integer.parseInt(readEntry(hubRegistry,
									   userKey,
									   HUBReg.Entry.LISTSERV_TCPGUI_PORT,
									   "2306")),
									   sendAccount,
									   readEntryForGroupUser(hubRegistry,
															 groupKey,
															 userKey,
															 HUBReg.Entry.LISTSERV_CLIENT_PASSWORD,
															 null));

		ZListOwnerAddressesInfo listOwnerAddressesInfo = readEntryForGroupUser(hubRegistry,
																			   groupKey,
																			   userKey,
																			   HUBReg.Entry.LIST_OWNER_ADDRESSES,
																			   null);
		// Without stored owner info, the only owner address is the send account, which is null
		// when no account is configured.
		if(listOwnerAddressesInfo == null)
			{
			mListOwnerAddresses = new Vector<String>();
			mListOwnerAddresses.add(sendAccount);
			}
		else
			{
			mListOwnerAddresses = listOwnerAddressesInfo.getListOwnerAddresses(sendAccount);
			}
		}


	private static
	<T extends Serializable> T
	readEntryForGroupUser(HUBRegLocal aHubRegistry,
						  HUBReg.Key   aGroupKey,
						  HUBReg.Key   aUserKey,
						  HUBReg.Entry aEntry,
						  T            aDefaultValue)
		{
		Serializable result = null;
		// The group value is read under whichever entry getActualEntryToRead picks, and that same
		// entry is then used for the user-key fallback.
		if(aGroupKey != null)
			{
			HUBReg.Entry realEntry = getActualEntryToRead(aHubRegistry, aGroupKey, aEntry);
			if(realEntry != null)
				{
				result = aHubRegistry.get(aGroupKey, realEntry);
				aEntry = realEntry;
				}
			}

		// The fallback runs when there is no group key, no actual entry was found, or the group
		// value is null; readEntry then applies the default.
		if(result == null)
			{
			result = readEntry(aHubRegistry, aUserKey, aEntry, aDefaultValue);
			}

		// Unchecked cast, so a stored value of another type fails with ClassCastException where
		// the caller assigns it.
		return (T)result;
		}


	public ZListservConnectionInfo
	getSendConnection()
		{
		return mSendConnectionInfo;
		}

	public
	Vector<String>
	getListOwnerAddresses()
		{
		// Vector.clone returns a shallow copy, so callers can change the returned list without
		// changing the cached one.
		return (Vector<String>)mListOwnerAddresses.clone();
		}

	public
	void
	validateDKIM(User aUser,
				 MailJob   aJob)
			throws DKIMValidationException,
				   ActionException,
				   InternalServerException
		{
		// The connection comes from the user's connector, not from mSendConnectionInfo. Each
		// LISTSERV failure becomes an ActionException with a message key, and every one except
		// NoListservDefinedException is also logged with its stack trace and notified.
		try
			{
			SenderInfo sender = aJob.getmSender();
			validateDKIM(UserLevelListservConnector.getConnector(aUser).getmSendConnection(),
						 aJob.getmRecipients(),
						 sender.getmAddress(),
						 sender.ismUseCustomDKIMSetting(),
						 sender.ismSignForDKIM());
			}

		catch(ListservConnection.NoListservDefinedException e)
			{
			throw e.getActionException();
			}
		catch(ListservConnection.ListservIOException e)
			{
			LUIMain.sLogger.logAndNotify(aUser, "Error when checking DKIM support: " + Util.getStackTrace(e));
			throw new ActionException(new ActionError("app.err.unableToTalkToLISTSERV"));
			}
		catch(ListservConnection.BadListservCommandException e)
			{
			LUIMain.sLogger.logAndNotify(aUser, "Error when checking DKIM support: " + Util.getStackTrace(e));
			throw new ActionException(new ActionError("app.err.unableToTalkToLISTSERV"));
			}
		catch(ListservConnection.MissingListservPasswordException e)
			{
			LUIMain.sLogger.logAndNotify(aUser, "Error when checking DKIM support: " + Util.getStackTrace(e));
			throw new ActionException(new ActionError("app.err.noLISTSERVPassword"));
			}
		catch(ListservConnection.BadListservPasswordException e)
			{
			LUIMain.sLogger.logAndNotify(aUser, "Error when checking DKIM support: " + Util.getStackTrace(e));
			throw new ActionException(new ActionError("app.err.incorrectLISTSERVPassword"));
			}
		}

	/**
	 * Tests whether the specified configuration is DKIM compatible. The call
	 * may contact LISTSERV.
	 */
	public
	void
	validateDKIM(ListservConnection  aListservConnection,
				 RecipientsBase      aRecipients,
				 String              aFromAddress,
				 boolean             aUseCustomDKIMSetting,
				 boolean             aSignForDKIM)							
			throws ListservConnection.NoListservDefinedException,
				   ListservConnection.ListservIOException,
				   ListservConnection.BadListservPasswordException,
				   ListservConnection.BadListservCommandException,
				   ListservConnection.MissingListservPasswordException,
				   InternalServerException,
				   CacheScopeHubSettings.DKIMValidationException
		{
		if(isSignForDKIM(aUseCustomDKIMSetting, aSignForDKIM))
			{

			boolean dkimSupportRequired = false;
			// DKIM support is required only for LISTSERV list recipients with a non-STANDARD
			// contribution type and for hosted recipient lists whose source is not a standard
			// post. Other recipient types pass without contacting LISTSERV.
			if(aRecipients instanceof ListservListRecipients)
				{
				dkimSupportRequired =
					((ListservListRecipients)aRecipients).getmListservList().getmListContributionType() != ListContributionType.STANDARD;
				}
			else if(aRecipients instanceof HostedRecipientListRecipients)
				{
				dkimSupportRequired = !((HostedRecipientListRecipients)aRecipients).getSource().isStandardPost();
				}

			if(dkimSupportRequired)
				{
				// Any answer other than NONE or ADDRESS_UNSUPPORTED passes the check.
				ListservConnection.DKIMSupport dkimSupport = aListservConnection.getDKIMSupportForAddress(aFromAddress);
				if(dkimSupport == ListservConnection.DKIMSupport.NONE)
					{
					throw new CacheScopeHubSettings.DKIMValidationException("app.err.noDKIMSupportAtLISTSERV");
					}
					
				if(dkimSupport == ListservConnection.DKIMSupport.ADDRESS_UNSUPPORTED)
					{
					throw new CacheScopeHubSettings.DKIMValidationException("app.err.noDKIMSupportForAddress",
																			aFromAddress);
					}
				}
			}
		}
	}
