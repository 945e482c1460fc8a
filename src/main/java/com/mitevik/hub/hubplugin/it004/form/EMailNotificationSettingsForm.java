/*
 * Holds the administrator e-mail notification settings for a Struts page and moves them between
 * the registry and the submitted form. readDataFromRegistry fills every field from the adminNotify
 * keys; Struts then calls reset, copies the request values in through the setters and calls
 * validate; storeDataInRegistry writes the values back. Host and port go to the HUB, LUI and TRK
 * domains, where LUI and TRK either inherit the shared values or use their own. Sender, recipients
 * and flags go to the given registry path and to each plugin domain that differs from it. After
 * storing, the notifier is reinitialised and an optional test message is sent.
 */
package com.mitevik.hub.hubplugin.it004.form;

import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.NotificationAddressList;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.TreeSet;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class EMailNotificationSettingsForm extends ActionForm
{
	public static final String NAME = "hub4EMailNotificationSettingsForm";

	private boolean mSendNotifications;
	private String mSMTPHost;
	/**
	 * Ports are kept as text. An empty string means no port is configured, and the store step then
	 * deletes the registry key instead of writing it.
	 */
	private String mSMTPPort;
	/**
	 * When false, storeDataInRegistry gives the LUI domain the shared mSMTPHost and mSMTPPort
	 * instead of the LUI values. readDataFromRegistry sets it true whenever either stored LUI
	 * value differs from the shared one.
	 */
	private boolean mUseCustomSMTPSettingsForLUI;
	/**
	 * Same inherit-or-custom switch as the LUI flag, applied to the TRK domain.
	 */
	private boolean mUseCustomSMTPSettingsForTRK;
	private String mSMTPHostForLUI;
	private String mSMTPHostForTRK;
	private String mSMTPPortForLUI;
	private String mSMTPPortForTRK;
	private String mSenderAddress;
	private String mAdministratorAddresses;  //comma separated list

	private boolean mStartupMessage;

	/**
	 * Never loaded from the registry. It is written as the sendTest key on every save and, when
	 * notifications are on, triggers one test message.
	 */
	private boolean mSendTestEMail;

	/**
	 * Unchecked HTML checkboxes are not submitted, so these checkbox flags are cleared before
	 * population to read an unticked box as false.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		mStartupMessage = false;
		mSendNotifications = false;
		mUseCustomSMTPSettingsForLUI = false;
		mUseCustomSMTPSettingsForTRK = false;
		mSendTestEMail = false;
	}

	/**
	 * Adds two entries for each problem: a message under "errors" and a marker under the field's
	 * property name. The string fields are dereferenced directly, so they must be non-null;
	 * readDataFromRegistry ensures this by mapping missing keys to empty strings. The shared host
	 * and port are checked whatever the notification flag is. Everything else, including the
	 * header and footer entries, is checked only when notifications are enabled.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		ActionErrors errors = new ActionErrors();

		// An empty shared host is accepted, and saving it removes the key.
		if (!mSMTPHost.isEmpty() && !NetUtil.isValidHostName(mSMTPHost))
		{
			errors.add("errors", new ActionError("plugin/HUB4/emailNotification.err.illegalSMTPHostName"));
			errors.add("mSMTPHost", new ActionError("plugin/HUB4/app.err.fieldMarker"));
		}

		if (!mSMTPPort.isEmpty())
		{
			try
			{
				// Non-numbers and non-positive values share one error path: "25" passes, "abc"
				// fails to parse, and "0" or "-5" rethrow into the same catch.
				if (Integer.parseInt(mSMTPPort) <= 0)
					throw new NumberFormatException();
			}
			catch (NumberFormatException nfe)
			{
				errors.add("errors", new ActionError("plugin/HUB4/emailNotification.err.illegalSMTPPort"));
				errors.add("mSMTPPort", new ActionError("plugin/HUB4/app.err.fieldMarker"));
			}
		}

		if (mSendNotifications)
		{
			// Per-component values are checked only when that component uses its own server.
			// Unlike the shared host, an empty custom host is an error here.
			if (mUseCustomSMTPSettingsForLUI)
			{
				if (mSMTPHostForLUI.isEmpty())
				{
					errors.add("errors",
							new ActionError("plugin/HUB4/emailNotification.err.emptySMTPHostNameForLUI"));
					errors.add("mSMTPHostForLUI",
							new ActionError("plugin/HUB4/app.err.fieldMarker"));
				}
				else if (!NetUtil.isValidHostName(mSMTPHostForLUI))
				{
					errors.add("errors",
							new ActionError("plugin/HUB4/emailNotification.err.illegalSMTPHostNameForLUI"));
					errors.add("mSMTPHostForLUI",
							new ActionError("plugin/HUB4/app.err.fieldMarker"));
				}

				if (!mSMTPPortForLUI.isEmpty())
				{
					try
					{
						if (Integer.parseInt(mSMTPPortForLUI) <= 0)
							throw new NumberFormatException();
					}
					catch (NumberFormatException nfe)
					{
						errors.add(
								"errors",
								new ActionError("plugin/HUB4/emailNotification.err.illegalSMTPPortForLUI"));
						errors.add(
									"mSMTPPortForLUI",
									new ActionError("plugin/HUB4/app.err.fieldMarker"));
					}
				}
			}

			if (mUseCustomSMTPSettingsForTRK)
			{
				if (mSMTPHostForTRK.isEmpty())
				{
					errors.add("errors",
							new ActionError("plugin/HUB4/emailNotification.err.emptySMTPHostNameForTRK"));
					errors.add("mSMTPHostForTRK",
							new ActionError("plugin/HUB4/app.err.fieldMarker"));
				}
				else if (!NetUtil.isValidHostName(mSMTPHostForTRK))
				{
					errors.add("errors",
							new ActionError("plugin/HUB4/emailNotification.err.illegalSMTPHostNameForTRK"));
					errors.add("mSMTPHostForTRK",
							new ActionError("plugin/HUB4/app.err.fieldMarker"));
				}

				if (!mSMTPPortForTRK.isEmpty())
				{
					try
					{
						if (Integer.parseInt(mSMTPPortForTRK) <= 0)
							throw new NumberFormatException();
					}
					catch (NumberFormatException nfe)
					{
						errors.add(
								"errors",
								new ActionError("plugin/HUB4/emailNotification.err.illegalSMTPPortForTRK"));
						errors.add(
									"mSMTPPortForTRK",
									new ActionError("plugin/HUB4/app.err.fieldMarker"));
					}
				}
			}

			if (mSenderAddress.isEmpty())
			{
				errors.add("errors", new ActionError("plugin/HUB4/emailNotification.err.emptySenderAddress"));
				errors.add("mSenderAddress", new ActionError("plugin/HUB4/app.err.fieldMarker"));
			}
			else
			{
				try
				{
					// Two independent checks feed the same catch: MailUtil's test and the JavaMail
					// parser, whose constructor throws AddressException on text it cannot parse.
					if (!MailUtil.isValidMailAddress(mSenderAddress))
						throw new AddressException();
					new InternetAddress(mSenderAddress);
				}
				catch (AddressException exc)
				{
					errors.add("errors", new ActionError("plugin/HUB4/emailNotification.err.illegalSenderAddress"));
					errors.add("mSenderAddress", new ActionError("plugin/HUB4/app.err.fieldMarker"));
				}
			}

			// The returned string replaces the field, so the later save stores the helper's result
			// and not the raw input. Passing null as the existing set and a non-null empty message
			// makes an empty recipient list an error.
			mAdministratorAddresses = validateNotificationAddresses(
					mAdministratorAddresses,
					null,
					errors,
					"mAdministratorAddresses",
					"plugin/HUB4/app.err.fieldMarker",
					"plugin/HUB4/emailNotification.err.illegalAdministratorAddress",
					"plugin/HUB4/emailNotification.err.emptyAdministratorAddresses");

			// Header and footer are added once, and only if a check above failed, so they frame
			// the error list on the page.
			if (errors.size() > 0)
			{
				errors.add("header", new ActionError("plugin/HUB4/app.err.header"));
				errors.add("footer", new ActionError("plugin/HUB4/app.err.footer"));
			}
		}

		return errors;
	}

	/**
	 * Runs the address list through NotificationAddressList, reports problems into errors and
	 * returns the string from the pair's first slot. The fourth parameter is the property key that
	 * the field marker is attached to. If the set of bad addresses is non-empty, one marker is
	 * added plus one message per address, each taking the address as its argument, in the set's
	 * sorted order. An empty result is reported only when there are no bad addresses and
	 * messageEmptyAddress is non-null.
	 */
	public static String validateNotificationAddresses(
			String allCommaSeparatedEmailAddressList,
			TreeSet<String> allExistingEmailAddressesTreeSet,
			ActionErrors errors,
			String mAdministratorAddresses,
			String messageFieldMarker,
			String messageIllegalAddress,
			String messageEmptyAddress)
	{
		Pair<String, TreeSet<String>> addrPair = NotificationAddressList.trimAndValidateAddresses(
				allCommaSeparatedEmailAddressList,
				allExistingEmailAddressesTreeSet);
		String emailAddrs = addrPair.mFirst;
		TreeSet<String> errorAddrs = addrPair.mSecond;
		if (!errorAddrs.isEmpty())
		{
			errors.add(mAdministratorAddresses, new ActionError(messageFieldMarker));
			for (String errorAddr: errorAddrs)
				errors.add("errors", new ActionError(messageIllegalAddress, errorAddr));
		}
		else if (emailAddrs.isEmpty() && messageEmptyAddress != null)
		{
			errors.add(mAdministratorAddresses, new ActionError(messageFieldMarker));
			errors.add("errors", new ActionError(messageEmptyAddress));
		}
		return emailAddrs;
	}

	/**
	 * Accessor names keep the m prefix, so the bean property names are mSMTPHost and so on, the
	 * same keys validate uses for its field markers.
	 */
	public boolean ismUseCustomSMTPSettingsForLUI()
	{
		return mUseCustomSMTPSettingsForLUI;
	}

	public void setmUseCustomSMTPSettingsForLUI(boolean mUseCustomSMTPSettingsForLUI)
	{
		this.mUseCustomSMTPSettingsForLUI = mUseCustomSMTPSettingsForLUI;
	}

	public boolean ismUseCustomSMTPSettingsForTRK()
	{
		return mUseCustomSMTPSettingsForTRK;
	}

	public void setmUseCustomSMTPSettingsForTRK(boolean mUseCustomSMTPSettingsForTRK)
	{
		this.mUseCustomSMTPSettingsForTRK = mUseCustomSMTPSettingsForTRK;
	}

	public String getmSMTPHostForLUI()
	{
		return mSMTPHostForLUI;
	}

	public void setmSMTPHostForLUI(String mSMTPHostForLUI)
	{
		this.mSMTPHostForLUI = mSMTPHostForLUI;
	}

	public String getmSMTPPortForLUI()
	{
		return mSMTPPortForLUI;
	}

	public void setmSMTPPortForLUI(String mSMTPPortForLUI)
	{
		this.mSMTPPortForLUI = mSMTPPortForLUI;
	}

	public String getmSMTPHostForTRK()
	{
		return mSMTPHostForTRK;
	}

	public void setmSMTPHostForTRK(String mSMTPHostForTRK)
	{
		this.mSMTPHostForTRK = mSMTPHostForTRK;
	}

	public String getmSMTPPortForTRK()
	{
		return mSMTPPortForTRK;
	}

	public void setmSMTPPortForTRK(String mSMTPPortForTRK)
	{
		this.mSMTPPortForTRK = mSMTPPortForTRK;
	}

	public boolean ismSendNotifications()
	{
		return mSendNotifications;
	}

	public void setmSendNotifications(boolean mSendNotifications)
	{
		this.mSendNotifications = mSendNotifications;
	}

	public String getmSMTPHost()
	{
		return mSMTPHost;
	}

	public void setmSMTPHost(String mSMTPHost)
	{
		this.mSMTPHost = mSMTPHost;
	}

	public String getmSMTPPort()
	{
		return mSMTPPort;
	}

	public void setmSMTPPort(String mSMTPPort)
	{
		this.mSMTPPort = mSMTPPort;
	}

	public String getmSenderAddress()
	{
		return mSenderAddress;
	}

	public void setmSenderAddress(String mSenderAddress)
	{
		this.mSenderAddress = mSenderAddress;
	}

	public String getmAdministratorAddresses()
	{
		return mAdministratorAddresses;
	}

	public void setmAdministratorAddresses(String mAdministratorAddresses)
	{
		this.mAdministratorAddresses = mAdministratorAddresses;
	}

	public boolean ismStartupMessage()
	{
		return mStartupMessage;
	}

	public void setmStartupMessage(boolean mStartupMessage)
	{
		this.mStartupMessage = mStartupMessage;
	}

	public boolean ismSendTestEMail()
	{
		return mSendTestEMail;
	}

	public void setmSendTestEMail(boolean mSendTestEMail)
	{
		this.mSendTestEMail = mSendTestEMail;
	}

	/**
	 * Loads the shared settings from registryPath and the LUI and TRK host and port from their
	 * plugin domains, all through the main registry. Each absent key becomes an empty string or
	 * false, so later isEmpty and equals calls never meet null.
	 */
	public void readDataFromRegistry(String registryPath) throws ZXObjectStoreException
	{
		MainRegistry mainRegistry = RegistryHub.getMainRegistry();
		mSMTPHost = (String)mainRegistry.get(registryPath,"adminNotify","smtpHost");
		if (mSMTPHost == null)
			mSMTPHost = "";
		mSMTPPort = (String)mainRegistry.get(registryPath,"adminNotify","smtpPort");
		if (mSMTPPort == null)
			mSMTPPort = "";

		Boolean sendNotifications = (Boolean)mainRegistry.get(registryPath,"adminNotify","enabled");
		if (sendNotifications == null)
			mSendNotifications = false;
		else
			mSendNotifications = sendNotifications;

		String luiRegistryPath = SessionAwarePluginServlet.getPluginDomain("LUI");
		mSMTPHostForLUI = (String)mainRegistry.get(luiRegistryPath,"adminNotify","smtpHost");
		if (mSMTPHostForLUI == null)
			mSMTPHostForLUI = "";
		mSMTPPortForLUI = (String)mainRegistry.get(luiRegistryPath,"adminNotify","smtpPort");
		if (mSMTPPortForLUI == null)
			mSMTPPortForLUI = "";
		String trkRegistryPath = SessionAwarePluginServlet.getPluginDomain("TRK");
		mSMTPHostForTRK = (String)mainRegistry.get(trkRegistryPath,"adminNotify","smtpHost");
		if (mSMTPHostForTRK == null)
			mSMTPHostForTRK = "";
		mSMTPPortForTRK = (String)mainRegistry.get(trkRegistryPath,"adminNotify","smtpPort");
		if (mSMTPPortForTRK == null)
			mSMTPPortForTRK = "";

		// A component counts as custom when either its host or its port differs from the shared
		// value. Example: shared host smtp1 with an empty port, and LUI host smtp1 with port 587,
		// gives true. If both values match, the box starts unticked, and saving copies the shared
		// values back.
		mUseCustomSMTPSettingsForLUI = (!Util.areObjectsEqual(mSMTPHost, mSMTPHostForLUI)
				|| !Util.areObjectsEqual(mSMTPPort,mSMTPPortForLUI));
		mUseCustomSMTPSettingsForTRK = (!Util.areObjectsEqual(mSMTPHost, mSMTPHostForTRK)
				|| !Util.areObjectsEqual(mSMTPPort,mSMTPPortForTRK));

		mSenderAddress = (String)mainRegistry.get(registryPath,"adminNotify","senderAddress");
		if (mSenderAddress == null)
			mSenderAddress = "";
		mAdministratorAddresses = (String)mainRegistry.get(registryPath,"adminNotify","addresses");
		if (mAdministratorAddresses == null)
			mAdministratorAddresses = "";

		Boolean startupMessage = (Boolean)mainRegistry.get(registryPath,"adminNotify","startupMessage");
		if (startupMessage == null)
			mStartupMessage = false;
		else
			mStartupMessage = startupMessage;

		// The test box always starts unticked, so a test message goes out only when the user ticks
		// it on this submission.
		mSendTestEMail = false;
	}

	/**
	 * Steps run in order: host and port first, then the settings at registryPath in the main
	 * registry, then the other plugin domains. The notifier is reinitialised last so that it uses
	 * the freshly stored values before the test message is logged.
	 */
	public void storeDataInRegistry(String registryPath) throws ZXObjectStoreException,ZXRemoteException
	{
		setNotificationHostAndPortSettingsInRegistry();

		try
		{
			// A failure writing the main registry is rethrown as ZXRemoteException and stops the
			// save before any plugin domain is updated.
			MainRegistry mainRegistry = RegistryHub.getMainRegistry();
			setNotificationSettingsInRegistry(mainRegistry, registryPath);
		}
		catch (RemoteException exc)
		{
			throw new ZXRemoteException(exc);
		}

		Iterator<MitevikProperties> iterator = SessionAwarePluginServlet.getPlugins().iterator();
		while (iterator.hasNext())
		{
			MitevikProperties prop = iterator.next();
			String regPath = prop.getIniString("RegistryDomain", "");
			try
			{
				// The domain already written through the main registry is skipped; every other
				// plugin gets the same settings through its own registry proxy.
				if (!regPath.equals(registryPath))
				{
					RemoteRegistry remreg = RegistryHub.getRegistryProxy(regPath,
							prop.getIniString("RegistryProxyKey", ""),
							prop.getIniString("RegistryProxyEntry", ""));
					setNotificationSettingsInRegistry(remreg, regPath);
				}
			}
			catch (RemoteException | ZXRemoteException exc)
			{
				// A plugin that cannot be reached is logged and skipped, so one stopped component
				// does not block the rest of the loop.
				RegistryHub.sLogger.log("Could not set e-mail notification settings for component "
						+prop.getIniString("DisplayName", "")
						+". This might be because the component is not running. Exception was: "
						+Util.getStackTrace(exc));
			}
		}

		RegistryHub.initEMailNotify(RegistryHub.getMainRegistry(), registryPath, RegistryHub.sLogger);

		if (mSendNotifications)
		{
			RegistryHub.sLogger.log("Administrative e-mail notifications have been enabled");
			// A ticked test box only sends a message when notifications are enabled; otherwise its
			// only effect is the sendTest key.
			if (mSendTestEMail)
			{
				RegistryHub.sLogger.logAndNotifyInformationMessage(
						"This message is for testing that administrative e-mail notifications have been enabled correctly, there is no problem with the application!",
						"Test Notification");
			}
		}
		else
			RegistryHub.sLogger.log("Administrative e-mail notifications have been disabled");
	}

	/**
	 * Writes host and port into three domains. The HUB domain is resolved through getPluginDomain
	 * and does not use the path given to storeDataInRegistry. For each key, an empty value deletes
	 * an existing entry and a non-empty value is written only when it differs, so unchanged
	 * settings cause no writes. Errors from the main registry propagate. Errors reaching LUI or
	 * TRK are logged, and the other component is still tried.
	 */
	private void setNotificationHostAndPortSettingsInRegistry() throws ZXObjectStoreException
	{
		MainRegistry mainRegistry = RegistryHub.getMainRegistry();
		String registryPath = SessionAwarePluginServlet.getPluginDomain("HUB");
		String oldSMTPHost = (String)mainRegistry.get(registryPath,"adminNotify","smtpHost");
		if (mSMTPHost.isEmpty() && oldSMTPHost != null)
			mainRegistry.delete(registryPath,"adminNotify","smtpHost");
		else if (!mSMTPHost.isEmpty() && !mSMTPHost.equals(oldSMTPHost))
			mainRegistry.put(registryPath,"adminNotify","smtpHost",mSMTPHost);
		String oldSMTPPort = (String)mainRegistry.get(registryPath,"adminNotify","smtpPort");
		if (mSMTPPort.isEmpty() && oldSMTPPort != null)
			mainRegistry.delete(registryPath,"adminNotify","smtpPort");
		else if (!mSMTPPort.isEmpty() && !mSMTPPort.equals(oldSMTPPort))
			mainRegistry.put(registryPath,"adminNotify","smtpPort",mSMTPPort);

		try
		{
			registryPath = SessionAwarePluginServlet.getPluginDomain("LUI");
			MitevikProperties prop = SessionAwarePluginServlet.getPluginProperties("LUI");
			RemoteRegistry remreg = RegistryHub.getRegistryProxy(registryPath,
					prop.getIniString("RegistryProxyKey", ""),
					prop.getIniString("RegistryProxyEntry", ""));
			// With the custom box unticked, LUI takes the shared value, so an empty shared host
			// also clears LUI's host key.
			String smtpHost = (mUseCustomSMTPSettingsForLUI ? mSMTPHostForLUI : mSMTPHost);
			String oldSMTPHostForLUI = (String)remreg.get(registryPath,"adminNotify","smtpHost");
			if (smtpHost.isEmpty() && oldSMTPHostForLUI != null)
				remreg.delete(registryPath,"adminNotify","smtpHost");
			else if (!smtpHost.isEmpty() && !smtpHost.equals(oldSMTPHostForLUI))
				remreg.put(registryPath,"adminNotify","smtpHost",smtpHost);

			String smtpPort = (mUseCustomSMTPSettingsForLUI ? mSMTPPortForLUI : mSMTPPort);
			String oldSMTPPortForLUI = (String)remreg.get(registryPath,"adminNotify","smtpPort");
			if (smtpPort.isEmpty() && oldSMTPPortForLUI != null)
				remreg.delete(registryPath,"adminNotify","smtpPort");
			else if (!smtpPort.isEmpty() && !smtpPort.equals(oldSMTPPortForLUI))
				remreg.put(registryPath,"adminNotify","smtpPort",smtpPort);
		}
		catch (RemoteException | ZXRemoteException exc)
		{
			RegistryHub.sLogger.log("Could not set e-mail notification settings for the LUI component. This might be because the component is not running. Exception was: "
				+ Util.getStackTrace(exc));
		}

		try
		{
			registryPath = SessionAwarePluginServlet.getPluginDomain("TRK");
			MitevikProperties prop = SessionAwarePluginServlet.getPluginProperties("TRK");
			RemoteRegistry remreg = RegistryHub.getRegistryProxy(registryPath,
					prop.getIniString("RegistryProxyKey", ""),
					prop.getIniString("RegistryProxyEntry", ""));
			// TRK follows the same inherit-or-custom rule as LUI.
			String smtpHost = (mUseCustomSMTPSettingsForTRK ? mSMTPHostForTRK : mSMTPHost);
			String oldSMTPHostForTRK = (String)remreg.get(registryPath,"adminNotify","smtpHost");
			if (smtpHost.isEmpty() && oldSMTPHostForTRK != null)
				remreg.delete(registryPath,"adminNotify","smtpHost");
			else if (!smtpHost.isEmpty() && !smtpHost.equals(oldSMTPHostForTRK))
				remreg.put(registryPath,"adminNotify","smtpHost",smtpHost);

			String smtpPort = (mUseCustomSMTPSettingsForTRK ? mSMTPPortForTRK : mSMTPPort);
			String oldSMTPPortForTRK = (String)remreg.get(registryPath,"adminNotify","smtpPort");
			if (smtpPort.isEmpty() && oldSMTPPortForTRK != null)
				remreg.delete(registryPath,"adminNotify","smtpPort");
			else if (!smtpPort.isEmpty() && !smtpPort.equals(oldSMTPPortForTRK))
				remreg.put(registryPath,"adminNotify","smtpPort",smtpPort);
		}
		catch (RemoteException | ZXRemoteException exc)
		{
			RegistryHub.sLogger.log("Could not set e-mail notification settings for the TRK component. This might be because the component is not running. Exception was: "
				+ Util.getStackTrace(exc));
		}
	}

	/**
	 * Sender and recipient keys are written only when they change. A missing startupMessage key
	 * counts as false, so a false value then causes no write. The enabled and sendTest flags are
	 * written on every call, so each component sees a fresh sendTest value on each save.
	 */
	private void setNotificationSettingsInRegistry(RemoteRegistry remreg, String registryPath)
			throws RemoteException, ZXObjectStoreException, ZXRemoteException
	{
		String oldSenderAddress = (String)remreg.get(registryPath,"adminNotify","senderAddress");
		if (!mSenderAddress.equals(oldSenderAddress))
			remreg.put(registryPath,"adminNotify","senderAddress",mSenderAddress);
		String oldAdminAddrs = (String)remreg.get(registryPath,"adminNotify","addresses");
		if (!mAdministratorAddresses.equals(oldAdminAddrs))
			remreg.put(registryPath,"adminNotify","addresses",mAdministratorAddresses);
		Boolean oldStartupMessageObj = (Boolean)remreg.get(registryPath, "adminNotify", "startupMessage");
		boolean oldStartupMessage = (oldStartupMessageObj != null ? oldStartupMessageObj : false);
		if (mStartupMessage != oldStartupMessage)
			remreg.put(registryPath,"adminNotify","startupMessage",mStartupMessage);
		remreg.put(registryPath,"adminNotify","enabled",mSendNotifications);
		remreg.put(registryPath,"adminNotify","sendTest",mSendTestEMail);
	}
}
