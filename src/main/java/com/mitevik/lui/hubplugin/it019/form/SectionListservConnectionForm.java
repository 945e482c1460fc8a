/*
 * Backs the Listserv connection settings section of a Struts form at application, group or user
 * scope, and moves those settings between the form fields and the hub registry. readFromRegistry
 * loads each field from the main registry and puts an empty string or a level-dependent default
 * where no entry exists. The JSP setters trim the submitted text, and validate checks it.
 * storeInRegistry then compares each field with the main registry, writes only the differences
 * through a proxy registry, and notifies the plugin callback. getDefaultText builds the bracketed
 * placeholder text that shows which value a user or group inherits.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;
import com.mitevik.lui.hubplugin.it019.model.WAMappings;
import com.mitevik.lui.hubplugin.it019.model.ZListOwnerAddressesInfo;

import java.rmi.RemoteException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * The code treats mGroup and mUserSeqNo both null as application level, a user number as user
 * level inside mGroup, and mGroup alone as group level.
 */
public class SectionListservConnectionForm extends SettingsSectionBaseForm
{
	/**
	 * These are Integer codes stored under USE_EXTERNAL_LISTSERV_HOST. The archive codes further
	 * down also use 0 for inheritance, so both tri-state choices share USE_INHERITED_SETTINGS.
	 */
	public static final int USE_INHERITED_SETTINGS = 0; // Only for group- or user-level Listserv settings
	public static final int USE_NO_EXTERNAL_HOST_NAME = 1;
	public static final int USE_EXTERNAL_HOST_NAME = 2;

	/**
	 * Applied only when the registry holds no entry: readFromRegistry picks the application
	 * default when both scope fields are null and the group/user default otherwise, and
	 * getDefaultText uses the application default.
	 */
	public static final int USE_EXTERNAL_HOST_DEFAULT_FOR_APPLICATION_LEVEL = USE_NO_EXTERNAL_HOST_NAME;
	public static final int USE_EXTERNAL_HOST_DEFAULT_FOR_GROUP_OR_USER = USE_INHERITED_SETTINGS;

	public static final int USE_NO_LISTSERV_ARCHIVES = 1;
	public static final int USE_LISTSERV_ARCHIVES = 2;

	public static final int USE_LISTSERV_ARCHIVES_DEFAULT_FOR_APPLICATION_LEVEL = USE_NO_LISTSERV_ARCHIVES;
	public static final int USE_LISTSERV_ARCHIVES_DEFAULT_FOR_GROUP_OR_USER = USE_INHERITED_SETTINGS;

	/**
	 * INHERIT makes storeInRegistry delete the LIST_OWNER_ADDRESSES entry, USE_DISTRIBUTE_ADDRESS
	 * stores an info built with no arguments, and USE_CUSTOM stores one built from
	 * mListOwnerAddresses.
	 */
	public enum ListOwnerAddressesType
	{
		INHERIT,
		USE_DISTRIBUTE_ADDRESS,
		USE_CUSTOM,
	}

	/**
	 * String fields start empty, and readFromRegistry and the trimming setters never leave them
	 * null, so validate and storeInRegistry call isEmpty on them without a null check.
	 */
	private String mHost = "";
	private String mPoolLetter = "";
	private String mPoolLetterTestSend = "";
	private int mUseExternalHostType = USE_INHERITED_SETTINGS;
	private String mExternalHost = "";
	private String mTCPGUIPort = "";
	private String mClientAccount = "";
	private String mClientPassword = "";
	/**
	 * Null until readFromRegistry or setListOwnerAddressesType_String runs, and
	 * getListOwnerAddressesType_String dereferences it.
	 */
	private ListOwnerAddressesType mListOwnerAddressesType;
	/**
	 * Null means no custom list. It is loaded from the registry only in the USE_CUSTOM case, or it
	 * is split from the text area input.
	 */
	private Vector<String> mListOwnerAddresses;
	/**
	 * Comma-separated owner addresses of the next level up, for display only. It is set only at
	 * group or user level, so at application level it stays null.
	 */
	private String mInheritedListOwnerAddresses;
	private String mPostmasterAccount = "";
	private String mPostmasterPassword = "";
	private int mUseLISTSERVArchivesType = USE_INHERITED_SETTINGS;
	private String mArchiveFolder = "";

	/**
	 * Joins host and pool letter in getDefaultText, so host "h1" with pool letter "B" shows as
	 * "h1#B".
	 */
	private final static char POOL_LETTER_SEPARATOR = '#';

	public SectionListservConnectionForm()
	{
	}

	/**
	 * Reads through the main registry at the key for the form's current scope. A missing Integer
	 * entry turns into a default code and a missing String entry into "".
	 */
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg registry = new HUBReg(RegistryHub.getMainRegistry());
		HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();

		// Skipped only when both group and user are set, so a user-level form loads just the
		// client account, client password and owner-address settings.
		if (mGroup == null || mUserSeqNo == null)
		{
			mHost = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_HOST);
			if (mHost == null)
				mHost = "";

			mPoolLetter = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_POOL_LETTER);
			if (mPoolLetter == null)
				mPoolLetter = "";

			mPoolLetterTestSend = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_POOL_LETTER_TEST_SEND);
			if (mPoolLetterTestSend == null)
				mPoolLetterTestSend = "";

			Integer externalHostType = (Integer) registry.get(regKeyForCurrentFormState, HUBReg.Entry.USE_EXTERNAL_LISTSERV_HOST);
			if (externalHostType == null)
			{
				// This branch sees at most one scope field set: both null gives the application
				// default (no external host), and a group alone gives inheritance.
				if (mUserSeqNo == null && mGroup == null)
					mUseExternalHostType = USE_EXTERNAL_HOST_DEFAULT_FOR_APPLICATION_LEVEL;
				else
					mUseExternalHostType = USE_EXTERNAL_HOST_DEFAULT_FOR_GROUP_OR_USER;
			}
			else
				mUseExternalHostType = externalHostType.intValue();

			mExternalHost = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.EXTERNAL_LISTSERV_HOST);
			if (mExternalHost == null)
				mExternalHost = "";

			mTCPGUIPort = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_TCPGUI_PORT);
			if (mTCPGUIPort == null)
				mTCPGUIPort = "";

			mPostmasterAccount = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT);
			if (mPostmasterAccount == null)
				mPostmasterAccount = "";

			mPostmasterPassword = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD);
			if (mPostmasterPassword == null)
				mPostmasterPassword = "";

			Integer archivesType = (Integer) registry.get(regKeyForCurrentFormState, HUBReg.Entry.USE_LISTSERV_ARCHIVES);
			if (archivesType == null)
			{
				if (mUserSeqNo == null && mGroup == null)
					mUseLISTSERVArchivesType = USE_LISTSERV_ARCHIVES_DEFAULT_FOR_APPLICATION_LEVEL;
				else
					mUseLISTSERVArchivesType = USE_LISTSERV_ARCHIVES_DEFAULT_FOR_GROUP_OR_USER;
			}
			else
				mUseLISTSERVArchivesType = archivesType.intValue();

			mArchiveFolder = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_ARCHIVE_FOLDER);
			if (mArchiveFolder == null)
				mArchiveFolder = "";
		}

		// The client account is read at every level and also serves as the inherited owner address
		// when no higher level stores any.
		mClientAccount = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_CLIENT_ACCOUNT);
		if (mClientAccount == null)
			mClientAccount = "";
		mClientPassword = (String) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LISTSERV_CLIENT_PASSWORD);
		if (mClientPassword == null)
			mClientPassword = "";

		ZListOwnerAddressesInfo ownerAddressesInfo = (ZListOwnerAddressesInfo) registry.get(regKeyForCurrentFormState, HUBReg.Entry.LIST_OWNER_ADDRESSES);
		// No stored entry means the level inherits, and an info flagged for the distribute address
		// needs no address list.
		if (ownerAddressesInfo == null)
			mListOwnerAddressesType = ListOwnerAddressesType.INHERIT;
		else if (ownerAddressesInfo.isUseDistributeAddress())
			mListOwnerAddressesType = ListOwnerAddressesType.USE_DISTRIBUTE_ADDRESS;
		else
		{
			mListOwnerAddressesType = ListOwnerAddressesType.USE_CUSTOM;
			// For a custom list, "" is passed where the inheritance lookup below passes the client
			// account.
			mListOwnerAddresses = ownerAddressesInfo.getListOwnerAddresses("");
		}

		// Get group-level and application-level info only if form is used for group-level or user-level
		if (mGroup != null || mUserSeqNo != null)
		{
			ZListOwnerAddressesInfo applicationInfo = (ZListOwnerAddressesInfo) registry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.LIST_OWNER_ADDRESSES);
			// A group without its own entry falls back to the application entry, so a user under
			// such a group sees the application addresses.
			ZListOwnerAddressesInfo groupInfo = (ZListOwnerAddressesInfo) registry.get(HUBReg.Key.GROUP.subkey(mGroup), HUBReg.Entry.LIST_OWNER_ADDRESSES);
			if (groupInfo == null)
				groupInfo = applicationInfo;

			// If used for user-level, the next-level settings are the group-level
			// settings. Otherwise, they are the application-level settings!
			ZListOwnerAddressesInfo inheritedInfo;
			// A group-level form has no user number and inherits from the application, while a
			// user-level form inherits from its group.
			if (mUserSeqNo == null)
				inheritedInfo = applicationInfo;
			else
				inheritedInfo = groupInfo;

			// With no entry at either level, the client account alone is shown as the inherited
			// owner address.
			if (inheritedInfo == null)
				mInheritedListOwnerAddresses = mClientAccount;
			else
				mInheritedListOwnerAddresses = Util.collectionToSeparatedList(inheritedInfo.getListOwnerAddresses(mClientAccount), ", ");
		}
	}

	/**
	 * Returns without writing when the form is for a group the user list does not contain.
	 * RemoteException from the proxy is rethrown as ZXRemoteException.
	 */
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException
	{
		// If this object is used for group-level settings and the group does
		// not exist, do nothing.
		if (isForGroupLevel()
			&& RegistryHub.getUserList().getGroup(mGroup) == null)
			return;

		// Current values are read from the main registry, but every put and delete goes through
		// the proxy for mRegDomain, whose wrapped registry is also cast to the plugin callback.
		HUBReg registry = new HUBReg(RegistryHub.getMainRegistry());
		HUBReg proxyRegistry =
			new HUBReg(
				RegistryHub.getRegistryProxy(
					mRegDomain,
					"application",
					"HubRegProxy"));

		// changed collects whether any connection entry was written or deleted, and the host flags
		// are kept for the final notification.
		boolean changed = false;
		boolean hostRemoved = false, hostChanged = false;
		HUBReg.Key regKeyForCurrentFormState = getRegKeyForCurrentFormState();

		try
		{
			// Some settings are not stored for user-level
			if (mUserSeqNo == null || mGroup == null)
			{
				// First store WebAccess-specific settings
				String currentHost =
					(String) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_HOST);
				// Example: stored host "h1" with empty input gives hostRemoved, input "h2" gives
				// hostChanged, and input "h1" gives neither.
				hostRemoved = mHost.isEmpty() && currentHost != null;
				hostChanged = !mHost.isEmpty() && !mHost.equals(currentHost);
				if (hostRemoved || hostChanged)
				{
					// The callback hears about the host change before the entry is written, and
					// WAMappings hears about it afterwards with the new value, which is empty when
					// the host is removed.
					HUBPluginCallbackForLUI callback =
						(HUBPluginCallbackForLUI) proxyRegistry.getWrappedRegistry();
					callback.notifyLISTSERVHostAboutToChange(mUserSeqNo, mGroup);
				}
				if (hostRemoved)
				{
					proxyRegistry.delete(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_HOST);
					changed = true;
				}
				else if (hostChanged)
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_HOST,
						mHost);
					changed = true;
				}
				if (hostRemoved || hostChanged)
					WAMappings.notifyListservHostChange(
						mHost,
						mUserSeqNo,
						mGroup,
						proxyRegistry,
						mRegDomain);

				// Every string entry follows the same rule: empty input deletes an existing entry,
				// non-empty input that differs from the stored value is written, and anything else
				// leaves the entry untouched.
				String currentPoolLetter =
					(String) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POOL_LETTER);
				if (mPoolLetter.isEmpty() && currentPoolLetter != null)
				{
					proxyRegistry.delete(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POOL_LETTER);
					changed = true;
				}
				else if (
					!mPoolLetter.isEmpty() && !mPoolLetter.equals(currentPoolLetter))
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POOL_LETTER,
						mPoolLetter);
					changed = true;
				}

				String currentPoolLetterTestSend =
					(String) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POOL_LETTER_TEST_SEND);
				if (mPoolLetterTestSend.isEmpty() && currentPoolLetterTestSend != null)
				{
					proxyRegistry.delete(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POOL_LETTER_TEST_SEND);
					changed = true;
				}
				else if (
					!mPoolLetterTestSend.isEmpty()
						&& !mPoolLetterTestSend.equals(currentPoolLetterTestSend))
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POOL_LETTER_TEST_SEND,
						mPoolLetterTestSend);
					changed = true;
				}

				Integer externalHostType =
					(Integer) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.USE_EXTERNAL_LISTSERV_HOST);
				// Integer codes are written when missing or different, so the first save always
				// stores the current choice even if it equals the default.
				if (externalHostType == null
					|| mUseExternalHostType != externalHostType.intValue())
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.USE_EXTERNAL_LISTSERV_HOST,
						mUseExternalHostType);
					changed = true;
				}

				String currentExternalHost =
					(String) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.EXTERNAL_LISTSERV_HOST);
				if (mExternalHost.isEmpty() && currentExternalHost != null)
				{
					proxyRegistry.delete(
						regKeyForCurrentFormState,
						HUBReg.Entry.EXTERNAL_LISTSERV_HOST);
					changed = true;
				}
				else if (
					!mExternalHost.isEmpty() && !mExternalHost.equals(currentExternalHost))
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.EXTERNAL_LISTSERV_HOST,
						mExternalHost);
					changed = true;
				}

				String currentTcpguiPort =
					(String) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_TCPGUI_PORT);
				if (mTCPGUIPort.isEmpty() && currentTcpguiPort != null)
				{
					proxyRegistry.delete(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_TCPGUI_PORT);
					changed = true;
				}
				else if (
					!mTCPGUIPort.isEmpty() && !mTCPGUIPort.equals(currentTcpguiPort))
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_TCPGUI_PORT,
						mTCPGUIPort);
					changed = true;
				}

				String currentPostmasterAccount =
					(String) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT);
				if (mPostmasterAccount.isEmpty() && currentPostmasterAccount != null)
				{
					proxyRegistry.delete(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT);
					changed = true;
				}
				else if (
					!mPostmasterAccount.isEmpty()
						&& !mPostmasterAccount.equals(currentPostmasterAccount))
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT,
						mPostmasterAccount);
					changed = true;
				}

				String currentPostmasterPassword =
					(String) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD);
				if (mPostmasterPassword.isEmpty() && currentPostmasterPassword != null)
				{
					proxyRegistry.delete(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD);
					changed = true;
				}
				else if (
					!mPostmasterPassword.isEmpty()
						&& !mPostmasterPassword.equals(currentPostmasterPassword))
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD,
						mPostmasterPassword);
					changed = true;
				}

				Integer archivesType =
					(Integer) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.USE_LISTSERV_ARCHIVES);
				if (archivesType == null
					|| mUseLISTSERVArchivesType != archivesType.intValue())
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.USE_LISTSERV_ARCHIVES,
						mUseLISTSERVArchivesType);
					changed = true;
				}

				String currentArchiveFolder =
					(String) registry.get(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_ARCHIVE_FOLDER);
				// The folder is deleted when it is blank or when archives are inherited. Otherwise
				// a folder kept from an earlier explicit choice would stay stored under an
				// inheriting level.
				if (currentArchiveFolder != null
					&& (mArchiveFolder.isEmpty()
						|| mUseLISTSERVArchivesType == USE_INHERITED_SETTINGS))
				{
					proxyRegistry.delete(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_ARCHIVE_FOLDER);
					changed = true;
				}
				else if (
					!mArchiveFolder.isEmpty() && !mArchiveFolder.equals(currentArchiveFolder))
				{
					proxyRegistry.put(
						regKeyForCurrentFormState,
						HUBReg.Entry.LISTSERV_ARCHIVE_FOLDER,
						mArchiveFolder);
					changed = true;
				}
			}

			// Store WebAccess client settings
			String currentClientAccount =
				(String) registry.get(
					regKeyForCurrentFormState,
					HUBReg.Entry.LISTSERV_CLIENT_ACCOUNT);
			if (mClientAccount.isEmpty() && currentClientAccount != null)
			{
				proxyRegistry.delete(
					regKeyForCurrentFormState,
					HUBReg.Entry.LISTSERV_CLIENT_ACCOUNT);
				changed = true;
			}
			else if (
				!mClientAccount.isEmpty() && !mClientAccount.equals(currentClientAccount))
			{
				proxyRegistry.put(
					regKeyForCurrentFormState,
					HUBReg.Entry.LISTSERV_CLIENT_ACCOUNT,
					mClientAccount);
				changed = true;
			}

			String currentClientPassword =
				(String) registry.get(
					regKeyForCurrentFormState,
					HUBReg.Entry.LISTSERV_CLIENT_PASSWORD);
			if (mClientPassword.isEmpty() && currentClientPassword != null)
			{
				proxyRegistry.delete(
					regKeyForCurrentFormState,
					HUBReg.Entry.LISTSERV_CLIENT_PASSWORD);
				changed = true;
			}
			else if (
				!mClientPassword.isEmpty()
					&& !mClientPassword.equals(currentClientPassword))
			{
				proxyRegistry.put(
					regKeyForCurrentFormState,
					HUBReg.Entry.LISTSERV_CLIENT_PASSWORD,
					mClientPassword);
				changed = true;
			}

			// Written or deleted on every call and never counted in changed, so editing only the
			// owner addresses sends no connection-settings notification.
			if (mListOwnerAddressesType == ListOwnerAddressesType.INHERIT)
			{
				proxyRegistry.delete(
					regKeyForCurrentFormState,
					HUBReg.Entry.LIST_OWNER_ADDRESSES);
			}
			else if (mListOwnerAddressesType == ListOwnerAddressesType.USE_DISTRIBUTE_ADDRESS)
			{
				proxyRegistry.put(
					regKeyForCurrentFormState,
					HUBReg.Entry.LIST_OWNER_ADDRESSES,
					new ZListOwnerAddressesInfo());
			}
			else
			{
				proxyRegistry.put(
					regKeyForCurrentFormState,
					HUBReg.Entry.LIST_OWNER_ADDRESSES,
					new ZListOwnerAddressesInfo(mListOwnerAddresses));
			}

			// One notification covers all changes, and its last argument tells the callback
			// whether the host itself moved.
			if (changed)
			{
				HUBPluginCallbackForLUI callback =
					(HUBPluginCallbackForLUI) proxyRegistry.getWrappedRegistry();
				callback.notifyLISTSERVConnectionSettingsChanged(
					mUserSeqNo,
					mGroup,
					hostRemoved || hostChanged);
			}
		}
		catch (RemoteException re)
		{
			throw new ZXRemoteException(re);
		}
	}

	/**
	 * Helper method for getting for WebAccess-specific settings of user or group the
	 * text which should be used as default for the respective input field in the JSP.
	 * If the form is for the application level, the second parameter is used. In
	 * case of user level, the value stored for the respective group is used. If the
	 * group has no value set (or the form is for the group level), the
	 * Webaccess-specific value for the application is used, otherwise the given
	 * default value (or "" if it is null).
	 * 
	 * @param entry
	 *           The entry which should be used
	 * @param defaultValue
	 *           the value which should be used for application level
	 * @param prefix
	 *           string printed before the value
	 * @param emptyText
	 *           string returned if no values can be found, ready to be inserted in HTML
	 *           code
	 * @return the string to use for the JSP placeholder or emptyText, ready to be
	 *         inserted in HTML code
	 */
	public String getDefaultText(
		HUBReg.Entry entry,
		String defaultValue,
		String prefix,
		String emptyText)
		throws ZXObjectStoreException, ZXRemoteException
	{
		// At group or user level the value ends up non-null, because each fallback below ends in
		// defaultValue or "".
		String value = null;

		if (mUserSeqNo == null && mGroup == null)
			value = defaultValue;
		else
		{
			// The group lookup lowercases mGroup, while readFromRegistry uses it unchanged.
			HUBReg registry = new HUBReg(RegistryHub.getMainRegistry());

			// First check whether there's a group-level value for the respective key
			if (mUserSeqNo != null && mGroup != null && !mGroup.isEmpty())
				value =
					(String) registry.get(HUBReg.Key.GROUP.subkey(mGroup.toLowerCase()), entry);

			// If there was no such value, try to get the application-level value
			if (value == null)
			{
				// For the external Listserv host, use the standard Listserv host if
				// the application settings use no external host name
				if (entry == HUBReg.Entry.EXTERNAL_LISTSERV_HOST)
				{
					// For example, when the application stores no external-host type, the code 1
					// is assumed, the plain host entry is read instead, and the pool-letter step
					// below then applies to it.
					Integer externalHostType =
						(Integer) registry.get(
							HUBReg.Key.APPLICATION,
							HUBReg.Entry.USE_EXTERNAL_LISTSERV_HOST);
					if (externalHostType == null)
						externalHostType =
							new Integer(USE_EXTERNAL_HOST_DEFAULT_FOR_APPLICATION_LEVEL);
					// The Integer is unboxed for this comparison, and replacing entry also changes
					// which masking and pool-letter rules apply further down.
					if (externalHostType == USE_NO_EXTERNAL_HOST_NAME)
						entry = HUBReg.Entry.LISTSERV_HOST;
				}

				value = (String) registry.get(HUBReg.Key.APPLICATION, entry);

				// If no application-level value is set, use the fixed default value
				if (value == null)
				{
					if (defaultValue != null)
						value = defaultValue;
					else
						value = "";
				}
			}

			// Add the pool letter to the Listserv host, if defined
			if (entry.equals(HUBReg.Entry.LISTSERV_HOST) && !value.isEmpty())
			{
				// The recursive call returns the bracketed form with no prefix, so "<B>" is
				// stripped to "B" by the substring. It returns null (its emptyText) when no pool
				// letter exists at any level.
				String defaultText = getDefaultText(
					HUBReg.Entry.LISTSERV_POOL_LETTER, null, null, null);
				if (defaultText != null)
					value += POOL_LETTER_SEPARATOR + defaultText.substring(1, defaultText.length() - 1);
			}
		}

		// An empty result returns emptyText unchanged, which may be null as in the recursive call
		// above.
		if (value.isEmpty())
			return emptyText;

		String prefixWithSpace =
			((prefix == null) || prefix.isEmpty() ? "" : (prefix + " "));

		// Password entries never reveal the stored value; they only show that one exists.
		if (entry.equals(HUBReg.Entry.LISTSERV_CLIENT_PASSWORD)
			|| entry.equals(HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD))
			return "<" + prefixWithSpace + "*****>";
		else
			return "<" + prefixWithSpace + value + ">";
	}

	public void validate(
		ActionErrors errors,
		ActionMapping mapping,
		HttpServletRequest request)
		throws InternalServerException, ActionException
	{
		// Field checks run only when the OK button was submitted, but super.validate runs in every
		// case.
		if (request.getParameter("OK") != null)
		{
			// Each failed check adds the message under "errors" and a marker under the field's
			// property name so the JSP can highlight that input.
			if (!mClientAccount.isEmpty()
				&& !MailUtil.isValidMailAddress(mClientAccount))
			{
				errors.add(
					"errors",
					new ActionError(
						"plugin/LUI19/include/listservConnection.err.invalidClientAddressForDelivery",
						Util.encodeHTMLString(mClientAccount)));
				errors.add(
					"mListservConnection.mClientAccount",
					new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}
			if (!mPostmasterAccount.isEmpty()
				&& !MailUtil.isValidMailAddress(mPostmasterAccount))
			{
				errors.add(
					"errors",
					new ActionError(
						"plugin/LUI19/include/listservConnection.err.invalidPostmasterAddress",
						Util.encodeHTMLString(mPostmasterAccount)));
				errors.add(
					"mListservConnection.mPostmasterAccount",
					new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}

			if (!mHost.isEmpty() && !NetUtil.isValidHostName(mHost))
			{
				errors.add(
					"errors",
					new ActionError(
						"plugin/LUI19/include/listservConnection.err.invalidLISTSERVHostName",
						Util.encodeHTMLString(mHost)));
				errors.add(
					"mListservConnection.mHost",
					new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}

			if (!mTCPGUIPort.isEmpty())
			{
				try
				{
					// "0" and negative numbers fail like non-numeric text, and no upper bound is
					// checked.
					if (Integer.parseInt(mTCPGUIPort) < 1)
					{
						errors.add(
							"errors",
							new ActionError(
								"plugin/LUI19/include/listservConnection.err.invalidTCPGUIPort",
								Util.encodeHTMLString(mTCPGUIPort)));
						errors.add(
							"mListservConnection.mTCPGUIPort",
							new ActionError("plugin/LUI19/app.err.fieldMarker"));
					}
				}
				catch (NumberFormatException nfe)
				{
					errors.add(
						"errors",
						new ActionError(
							"plugin/LUI19/include/listservConnection.err.invalidTCPGUIPort",
							Util.encodeHTMLString(mTCPGUIPort)));
					errors.add(
						"mListservConnection.mTCPGUIPort",
						new ActionError("plugin/LUI19/app.err.fieldMarker"));
				}
			}

			if (!mExternalHost.isEmpty() && !NetUtil.isValidHostName(mExternalHost))
			{
				errors.add(
					"errors",
					new ActionError(
						"plugin/LUI19/include/listservConnection.err.invalidExternalLISTSERVHostName",
						Util.encodeHTMLString(mExternalHost)));
				errors.add(
					"mListservConnection.mExternalHost",
					new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}

			// A pool letter is empty or exactly one uppercase ASCII letter, so "b" and "AB" are
			// both rejected.
			if (mPoolLetter.length() > 1
				|| (mPoolLetter.length() == 1
					&& (mPoolLetter.charAt(0) < 'A' || mPoolLetter.charAt(0) > 'Z')))
			{
				errors.add(
					"errors",
					new ActionError(
						"plugin/LUI19/include/listservConnection.err.invalidLISTSERVPoolLetter",
						Util.encodeHTMLString(mPoolLetter)));
				errors.add(
					"mListservConnection.mPoolLetter",
					new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}

			if (mPoolLetterTestSend.length() > 1
				|| (mPoolLetterTestSend.length() == 1
					&& (mPoolLetterTestSend.charAt(0) < 'A'
						|| mPoolLetterTestSend.charAt(0) > 'Z')))
			{
				errors.add(
					"errors",
					new ActionError(
						"plugin/LUI19/include/listservConnection.err.invalidLISTSERVPoolLetterTestSend",
						Util.encodeHTMLString(mPoolLetterTestSend)));
				errors.add(
					"mListservConnection.mPoolLetterTestSend",
					new ActionError("plugin/LUI19/app.err.fieldMarker"));
			}

			// The folder is checked only when archives are explicitly enabled: it must be present,
			// within the header's maximum length, and free of spaces and tabs.
			if (mUseLISTSERVArchivesType == USE_LISTSERV_ARCHIVES)
			{
				if (mArchiveFolder.isEmpty())
				{
					errors.add(
						"errors",
						new ActionError("plugin/LUI19/include/listservConnection.err.missingArchiveFolder"));
					errors.add(
						"mListservConnection.mArchiveFolder",
						new ActionError("plugin/LUI19/app.err.fieldMarker"));
				}
				else if (
					mArchiveFolder.length() > ListservListHeaderWrapper.ARCHIVE_FOLDER_MAX_LENGTH)
				{
					errors.add(
						"errors",
						new ActionError(
							"plugin/LUI19/include/listservConnection.err.archiveFolderNameTooLong",
							Integer.valueOf(ListservListHeaderWrapper.ARCHIVE_FOLDER_MAX_LENGTH)));
					errors.add(
						"mListservConnection.mArchiveFolder",
						new ActionError("plugin/LUI19/app.err.fieldMarker"));
				}
				else if (
					mArchiveFolder.contains(" ") || mArchiveFolder.contains("\t"))
				{
					errors.add(
						"errors",
						new ActionError(
							"plugin/LUI19/include/listservConnection.err.archiveFolderNameContainsSpaces"));
					errors.add(
						"mListservConnection.mArchiveFolder",
						new ActionError("plugin/LUI19/app.err.fieldMarker"));
				}
			}

			// Each bad address gets its own message, but the field marker is added once.
			if (mListOwnerAddresses != null)
			{
				boolean invalidAddressFound = false;

				for (String ownerAddress : mListOwnerAddresses)
				{
					if (!MailUtil.isValidMailAddress(ownerAddress))
					{
						errors.add(
							"errors",
							new ActionError(
								"plugin/LUI19/include/include/listservConnection.err.invalidListOwnerAddress",
								Util.encodeHTMLString(ownerAddress)));
						invalidAddressFound = true;
					}
				}

				if (invalidAddressFound)
					errors.add(
						"mListservConnection.mListOwnerAddresses",
						new ActionError("plugin/LUI19/app.err.fieldMarker"));

			}
		}

		super.validate(errors, mapping, request);
	}

	// ================ getters / setters for values from the JSP ==========

	public String getmHost()
	{
		return mHost;
	}

	public void setmHost(String host)
	{
		// Input is trimmed, so a null argument throws NullPointerException, and blank input
		// becomes "", which storeInRegistry treats as a deletion.
		mHost = host.trim();
	}

	public String getmPoolLetter()
	{
		return mPoolLetter;
	}

	public void setmPoolLetter(String poolLetter)
	{
		mPoolLetter = poolLetter.trim();
	}

	public String getmPoolLetterTestSend()
	{
		return mPoolLetterTestSend;
	}

	public void setmPoolLetterTestSend(String poolLetterTestSend)
	{
		mPoolLetterTestSend = poolLetterTestSend.trim();
	}

	public int getmUseExternalHostType()
	{
		return mUseExternalHostType;
	}

	public void setmUseExternalHostType(int useExternalHost)
	{
		mUseExternalHostType = useExternalHost;
	}

	public String getmExternalHost()
	{
		return mExternalHost;
	}

	public void setmExternalHost(String host)
	{
		mExternalHost = host.trim();
	}

	public String getmTCPGUIPort()
	{
		return mTCPGUIPort;
	}

	public void setmTCPGUIPort(String tcpguiPort)
	{
		mTCPGUIPort = tcpguiPort.trim();
	}

	public String getmClientAccount()
	{
		return mClientAccount;
	}

	public void setmClientAccount(String clientAccount)
	{
		mClientAccount = clientAccount.trim();
	}

	public String getListOwnerAddresses_String()
	{
		// Joined with CRLF so that each address appears on its own line of the text area, which
		// the setter splits again.
		return mListOwnerAddresses == null? "" : Util.collectionToSeparatedList(mListOwnerAddresses, "\r\n");
	}

	public String getInheritedListOwnerAddresses()
	{
		return mInheritedListOwnerAddresses;
	}

	public void setListOwnerAddresses_String(String ownerAddresses)
	{
		if (ownerAddresses == null || ownerAddresses.isEmpty())
			mListOwnerAddresses = null;
		else
		{
			mListOwnerAddresses = new Vector<String>();
			// StringTokenizer splits on whitespace only, so "a@x b@y\r\nc@z" yields three
			// addresses, while commas remain part of an address.
			StringTokenizer st = new StringTokenizer(ownerAddresses);
			while (st.hasMoreTokens())
				mListOwnerAddresses.add(st.nextToken());
		}
	}

	public String getListOwnerAddressesType_String()
	{
		return mListOwnerAddressesType.toString();
	}

	public void setListOwnerAddressesType_String(String listOwnerExtraAddressesType)
	{
		// INHERIT is passed as the fallback for text that names no enum constant.
		mListOwnerAddressesType =
			Util.safeValueOf(
				ListOwnerAddressesType.class, listOwnerExtraAddressesType, ListOwnerAddressesType.INHERIT);
	}

	public ListOwnerAddressesType getListOwnerAddressesType()
	{
		return mListOwnerAddressesType;
	}

	public String getmClientPassword()
	{
		return mClientPassword;
	}

	public void setmClientPassword(String clientPassword)
	{
		mClientPassword = clientPassword.trim();
	}

	public String getmPostmasterAccount()
	{
		return mPostmasterAccount;
	}

	public void setmPostmasterAccount(String postmasterAccount)
	{
		mPostmasterAccount = postmasterAccount.trim();
	}

	public String getmPostmasterPassword()
	{
		return mPostmasterPassword;
	}

	public void setmPostmasterPassword(String postmasterPassword)
	{
		mPostmasterPassword = postmasterPassword.trim();
	}

	public int getmUseLISTSERVArchivesType()
	{
		return mUseLISTSERVArchivesType;
	}

	public void setmUseLISTSERVArchivesType(int useListservArchives)
	{
		mUseLISTSERVArchivesType = useListservArchives;
	}

	public String getmArchiveFolder()
	{
		return mArchiveFolder;
	}

	public void setmArchiveFolder(String archiveFolder)
	{
		mArchiveFolder = archiveFolder.trim();
	}
}
