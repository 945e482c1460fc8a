package com.mitevik.hub.adminui;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.actions2.AdministratorViewData;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.UserAuthenticationType;
import com.mitevik.lui.hubplugin.it019.form.SectionAuthenticationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm;
import com.mitevik.lui.hubplugin.it019.model.UserRightsFacade;
import com.mitevik.lui.hubplugin.it019.model.ZAccountData;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;

public class UserList {

	private final Hashtable<Integer, Administrator> mAdmins = new Hashtable<Integer, Administrator>();
	private final Hashtable<Integer, User> mUsers = new Hashtable<Integer, User>();
	private final Hashtable<String, GroupInfo> mGroups = new Hashtable<String, GroupInfo>();
	private final TreeSet<Administrator> mSortedAdmins = new TreeSet<Administrator>();
	private final TreeSet<User> mSortedUsers = new TreeSet<User>();
	private final TreeSet<GroupInfo> mSortedGroups = new TreeSet<GroupInfo>();
	/** Scopes that are currently being copied and therefore invisible. */
	private final TreeSet<String> mHiddenGroups = new TreeSet<String>();


	/* Registry Data - version 0:
	 *
	 * VERSION_DOMAIN VERSION_ENTRY      ==> not set
	 *
	 * Note: In version 0, no GROUP_MAPPING_ROOT key exists! The account.groupMapping key is used
	 * as of version 1.
	 */

	/* Registry Data - version 1:
	 *
	 * VERSION_DOMAIN VERSION_ENTRY      ==> Value 1
	 *
	 *
	 * GROUP_MAPPING_ROOT   GROUP_NAME_TO_GROUP_KEY        <groupName>  ==> <groupID>
	 * GROUP_MAPPING_ROOT   GROUP_TO_GROUP_NAME_KEY        <groupID>    ==> <groupName>
	 *
	 * SINGLE_USER_ROOT     <userName_lowercased>      REG_ENTRY_SEQ_NO                   <seqNo>
	 * SINGLE_USER_ROOT     <userName_lowercased>      REG_ENTRY_USER_NAME                <userName>
	 * SINGLE_USER_ROOT     <userName_lowercased>      REG_ENTRY_PASSWORD_DIGEST          <hash>                (optional)
	 * SINGLE_USER_ROOT     <userName_lowercased>      REG_ENTRY_PASSWORD_EXPIRATION_DATE <expDate>             (optional)
	 * SINGLE_USER_ROOT     <userName_lowercased>      REG_ENTRY_IDENTITY_SEQ_NO          <seqNo>               (optional)
	 * SINGLE_USER_ROOT     <userName_lowercased>      REG_ENTRY_NOTIFICATION_ADDRESSES   <notify_addr>         (optional)
	 *
	 * GROUP_USER_ROOT      <groupID><c_key><userName> REG_ENTRY_SEQ_NO                   <seqNo>               (c_key: character '\u0006')
	 * GROUP_USER_ROOT      <groupID><c_key><userName> REG_ENTRY_USER_NAME                <userName>
	 * GROUP_USER_ROOT      <groupID><c_key><userName> REG_ENTRY_PASSWORD_DIGEST          <hash>                (optional)
	 * GROUP_USER_ROOT      <groupID><c_key><userName> REG_ENTRY_PASSWORD_EXPIRATION_DATE <expDate>             (optional)
	 * GROUP_USER_ROOT      <groupID><c_key><userName> REG_ENTRY_IDENTITY_SEQ_NO          <seqNo>               (optional)
	 * GROUP_USER_ROOT      <groupID><c_key><userName> REG_ENTRY_NOTIFICATION_ADDRESSES   <notify_addr>         (optional)
	 */

	/* Registry Data - version 2 (salt stored within the password digest)
	 *
	 * - Instead of REG_ENTRY_PASSWORD_SALT (BigInteger), REG_ENTRY_PASSWORD_DIGEST is now being used,
	 *   which holds the password digest as hash string <hash><salt>, and the salt uses the radix of 36.
	 * - If hash and salt are combined to the <hash><salt> string, the salt string must be padded to the
	 *   length of 50 characters.
	 */

	/* Registry Data - version 3 (account keys are based on the seq no instead of the user name).
	 *
	 * The user name is stored in the REG_ENTRY_USER_NAME entry of the account key.
	 */

	private static final String VERSION_DOMAIN = "AccountReg";
	private static final String VERSION_ENTRY = "version";

	private static final String GROUP_MAPPING_ROOT = "account.groupMapping";
	private static final String GROUP_NAME_TO_GROUP_KEY = "nameToGroup";
	private static final String GROUP_TO_GROUP_NAME_KEY = "groupToName";

	public final static String GROUP_USER_ROOT = "account.group";
	public final static String SINGLE_USER_ROOT = "account.single";
	private final static String ADMIN_ROOT = "account.admin";
	public final static String ADMIN_ACCOUNTS_ROOT = "account.admins";
	private static final String REG_ENTRY_NEXT_ACCOUNT_SEQ_NO = "next_seq_no";

	private static final String REG_ENTRY_NEXT_GROUP_SEQ_NO = "nextGroupSeqNo";

	private static final String REG_ENTRY_USER_NAME = "name";
	private static final String REG_ENTRY_ORGANIZATION_NAME = "organizationName";
	private static final String REG_ENTRY_PASSWORD_DIGEST = "password_digest";
	public static final String REG_ENTRY_PASSWORD_EXPIRATION_DATE = "password_expiration_date";
	public static final String REG_ENTRY_LDAP_AUTHENTICATION_ENABLED = "ldapAuthenticationEnabled";
	public static final String REG_ENTRY_LDAP_HOST_NAME = "ldapHostName";
	public static final String REG_ENTRY_LDAP_BASE_ENTRY = "ldapBaseEntry";
	public static final String REG_ENTRY_LDAP_IS_WINDOWS_ACTIVE_DIRECTORY = "ldapIsWindowsActiveDirectory";
	public static final String REG_ENTRY_LDAP_CUSTOM_ACCOUNT_REPLACEMENT = "ldapCustomAccountReplacement";
	private static final String REG_ENTRY_IDENTITY_SEQ_NO = "identity_seq_no";
	public static final String REG_ENTRY_NOTIFICATION_ADDRESSES = "notify_addr";
	public static final String REG_ENTRY_ADMIN_OVERRIDE_LOGIN_ENABLED = "loginDisabled";

	public static final String SECURITY_ROOT = "security";
	public static final String ENTRY_MINIMUM_PASSWORD_LENGTH = "MinimumPasswordLength";
	public static final String ENTRY_MAXIMUM_PASSWORD_AGE = "MaximumPasswordAge";
	public static final String ENTRY_PASSWORD_COMPLEXITY_ENFORCED = "PasswordComplexityEnforced";
	public static final String ENTRY_MAX_NO_OF_UNSUCCESSFUL_LOGINS = "MaxNoOfUnsuccessfullLogins";
	public static final String ENTRY_LOGIN_LOCK_TIME_MINUTES = "LoginLockTimeMinutes";

	public final static long EXPIRATION_DATE_EXPIRED = -1;
	public final static long EXPIRATION_DATE_NEVER = Long.MAX_VALUE;
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	public static final String ADMIN_NAME = "admin";
	public static final int ADMIN_SEQ_NO = -2;
	public final static String ADMIN_PASSWORD_DIGEST = "*3hzi4r81f30g81bo5orq5ddbh3uuqoo28158si9djbh20p0sgo";

	private final static int VERSION = 3;

	/* *********************************************
	 * Setup methods
	 ***********************************************/

	public UserList() throws ZXObjectStoreException {
		final BackupAwareFileObjectStoreRegistry an_accReg =
				RegistryHub.getAccountRegistry();
		assert an_accReg != null : "Registry may not be null";

		Integer a_version = (Integer)an_accReg.get(VERSION_DOMAIN, null, VERSION_ENTRY);

		if (a_version == null) {
			convert0To1(an_accReg);
			a_version = 1;
		}
		if (a_version == 1) {
			convert1To2(an_accReg);
			a_version = 2;
		}
		if (a_version == 2) {
			convert2To3(an_accReg);
			a_version = 3;
		}

		assert a_version == VERSION;
		an_accReg.put(VERSION_DOMAIN, null, VERSION_ENTRY, VERSION);

		addAdministratorsFromRegistryData(an_accReg);

		// Create entries that aren't in groups (group = null)
		for (final String a_userKey : (Vector<String>)(Vector)an_accReg.getSubkeys(SINGLE_USER_ROOT, null)) {
			addUserFromRegistryData(an_accReg, Integer.parseInt(a_userKey), null);
		}

		for (final String aGroup : (Vector<String>)(Vector)an_accReg.getSubkeys(GROUP_USER_ROOT, null)) {
			for (final String a_userKey : (Vector<String>)(Vector)an_accReg.getSubkeys(GROUP_USER_ROOT, aGroup)) {
				// We are looking for "<groupID>\u0006<seqNo>".
				final int a_separatorIndex = a_userKey.indexOf('\u0006');
				if (a_separatorIndex > 0) {
					addUserFromRegistryData(an_accReg, Integer.parseInt(a_userKey.substring(a_separatorIndex+1)), aGroup);
				}
			}
		}

		for (final String aGroup : (Vector<String>)(Vector)an_accReg.getEntryNames(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY)) {
			final GroupInfo a_groupInfo = new GroupInfo(aGroup,
					(String)an_accReg.get(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY, aGroup),
					(String)an_accReg.get(GROUP_USER_ROOT, aGroup, REG_ENTRY_ORGANIZATION_NAME),
					(String)an_accReg.get(GROUP_USER_ROOT, aGroup, REG_ENTRY_NOTIFICATION_ADDRESSES)

			);

			mGroups.put(aGroup, a_groupInfo);
			mSortedGroups.add(a_groupInfo);
		}
	}

	private void addAdministratorsFromRegistryData(BackupAwareFileObjectStoreRegistry an_accReg_p)
		throws ZXObjectStoreException {
		Vector<String> a_adminKeys = (Vector<String>)(Vector)an_accReg_p.getSubkeys(ADMIN_ACCOUNTS_ROOT, null);

		String aPasswordDigest = (String)RegistryHub.getAccountRegistry().get(ADMIN_ROOT, null,REG_ENTRY_PASSWORD_DIGEST);
		if (aPasswordDigest == null || "".equals(aPasswordDigest)) {
			aPasswordDigest = ADMIN_PASSWORD_DIGEST;
		}

		long aPasswordExpirationDate = RegistryHub.getAccountRegistry()
				.get(ADMIN_ROOT, null, REG_ENTRY_PASSWORD_EXPIRATION_DATE, Long.valueOf(EXPIRATION_DATE_NEVER));

		Administrator a_admin = new Administrator(ADMIN_SEQ_NO, ADMIN_NAME,
				aPasswordDigest,
				aPasswordExpirationDate);
		mAdmins.put(ADMIN_SEQ_NO, a_admin);
		mSortedAdmins.add(a_admin);

		for (String aAdminKey : a_adminKeys) {
			String a_adminName = (String)an_accReg_p.get(ADMIN_ACCOUNTS_ROOT, aAdminKey, REG_ENTRY_USER_NAME);

			aPasswordDigest = (String)an_accReg_p.get(ADMIN_ACCOUNTS_ROOT, aAdminKey, REG_ENTRY_PASSWORD_DIGEST);

			aPasswordExpirationDate = an_accReg_p.get(ADMIN_ACCOUNTS_ROOT, aAdminKey, REG_ENTRY_PASSWORD_EXPIRATION_DATE,
					Long.valueOf(EXPIRATION_DATE_NEVER));

			if (a_adminName == null) {
				an_accReg_p.delete(ADMIN_ACCOUNTS_ROOT, aAdminKey);
				RegistryHub.sLogger.log("User name for administrator was missing - administrator has been deleted");
				continue;
			}

			int a_seqNo = Integer.parseInt(aAdminKey);
			a_admin = new Administrator(a_seqNo, a_adminName,
					aPasswordDigest,
					aPasswordExpirationDate
					);
			mAdmins.put(Integer.valueOf(a_seqNo), a_admin);
			mSortedAdmins.add(a_admin);
		}
	}

	/** Creates a new user object from the account registry data.
	 * @param aGroup The group for which the data of the user should be read from, or null for a single user
	 */
	private void addUserFromRegistryData(final @NotNull BackupAwareFileObjectStoreRegistry an_accReg_p, final @NotNull Integer a_seqNo_p,
			final @Nullable String aGroup) throws ZXObjectStoreException {
		final String aDomain = getRegistryRoot(aGroup);
		final String aKey = getRegistryKey(a_seqNo_p, aGroup);

		final String a_userName = (String)an_accReg_p.get(aDomain, aKey, REG_ENTRY_USER_NAME);
		final String a_passwordDigest = (String)an_accReg_p.get(aDomain, aKey, REG_ENTRY_PASSWORD_DIGEST);
		final long a_passwordExpirationDate = an_accReg_p.get(aDomain, aKey, REG_ENTRY_PASSWORD_EXPIRATION_DATE, Long.MAX_VALUE);
		final Integer a_identitySeqNoObject = (Integer)an_accReg_p.get(aDomain, aKey, REG_ENTRY_IDENTITY_SEQ_NO);
		final String a_notificationAddresses = (String)an_accReg_p.get(aDomain, aKey, REG_ENTRY_NOTIFICATION_ADDRESSES);
		final Boolean anAdminOverrideLoginEnabled = (Boolean)an_accReg_p.get(aDomain, aKey, REG_ENTRY_ADMIN_OVERRIDE_LOGIN_ENABLED);


		final String a_organizationName;

		String a_groupName = aGroup==null ? null : (String)an_accReg_p.get(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY, aGroup);
		if (aGroup != null) {
			if (a_groupName == null) {
				final TreeSet<String> a_groupNames = new TreeSet<String>();

				for (String aGrpName : (Vector<String>)(Vector)an_accReg_p.getEntryNames(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY)) {
					a_groupNames.add(aGrpName);
					if (aGroup.equals(an_accReg_p.get(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY, aGrpName))) {
						a_groupName = aGrpName;
						break;
					}
				}
				if (a_groupName == null) {
					int i = 1;
					while (a_groupNames.contains(a_groupName = "RestoredGroup" + (i++))) { };

					an_accReg_p.put(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY, a_groupName, aGroup);
				}
				an_accReg_p.put(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY, aGroup, a_groupName);
			}

			a_organizationName = (String)an_accReg_p.get(GROUP_USER_ROOT, aGroup, REG_ENTRY_ORGANIZATION_NAME);
		}
		else {
			a_organizationName = (String)an_accReg_p.get(aDomain, aKey, REG_ENTRY_ORGANIZATION_NAME);
		}

		final User a_user = new User(a_seqNo_p.intValue(), a_userName,
				aGroup,
				a_groupName,
				a_organizationName,
				a_passwordDigest,
				a_passwordExpirationDate,
				a_identitySeqNoObject == null ? -1 : a_identitySeqNoObject.intValue(),
						a_notificationAddresses,
						anAdminOverrideLoginEnabled);

		mUsers.put(a_user.getmSeqNo(), a_user);
		mSortedUsers.add(a_user);
	}

	/* *********************************************
	 * Methods for saving the UserList data to the registry
	 ***********************************************/

	public synchronized void registerMaxAccountSeqNoDuringImport(BackupAwareFileObjectStoreRegistry an_accReg_p,
			int a_highestSeqNo_p) throws ZXObjectStoreException {
		Integer aNextAccountSeqNo = (Integer)an_accReg_p.get(ADMIN_ROOT, null, REG_ENTRY_NEXT_ACCOUNT_SEQ_NO);
		an_accReg_p.put(ADMIN_ROOT, null, REG_ENTRY_NEXT_ACCOUNT_SEQ_NO,
				aNextAccountSeqNo == null
				? a_highestSeqNo_p + 1
						: Math.max(a_highestSeqNo_p + 1, aNextAccountSeqNo));
	}

	public synchronized int getNextAccountSeqNo(BackupAwareFileObjectStoreRegistry an_accReg_p) throws ZXObjectStoreException {
		Integer an_id = (Integer)an_accReg_p.get(ADMIN_ROOT, null, REG_ENTRY_NEXT_ACCOUNT_SEQ_NO);
		final int an_id_int = an_id == null ? 1 : an_id.intValue();

		an_accReg_p.put(ADMIN_ROOT, null, REG_ENTRY_NEXT_ACCOUNT_SEQ_NO, an_id_int + 1);
		return an_id_int;
	}

	public synchronized void changeAdminPassword(String aPasswordDigest, long aPasswordExpirationDate) throws ZXObjectStoreException {
		RegistryHub.getAccountRegistry().put(ADMIN_ROOT, null, REG_ENTRY_PASSWORD_DIGEST, aPasswordDigest);
		RegistryHub.getAccountRegistry().put(ADMIN_ROOT, null, REG_ENTRY_PASSWORD_EXPIRATION_DATE, aPasswordExpirationDate);

		RegistryHub.sLogger.log("Administrator password changed");
	}

	public synchronized void saveAdminToRegistry(Administrator an_admin_p)
			throws ZXObjectStoreException {

		assert !an_admin_p.isSystemAdministrator();

		final BackupAwareFileObjectStoreRegistry an_accReg = RegistryHub.getAccountRegistry();
		boolean a_newAccount = an_admin_p.checkIfNewAdminAndAssignSeqNo(this);

		an_accReg.put(ADMIN_ACCOUNTS_ROOT, String.valueOf(an_admin_p.getmSeqNo()),
				REG_ENTRY_USER_NAME, an_admin_p.getmUserName());

		RegistryHub.sLogger.log("Data of Administrator with Seq-No " + an_admin_p.getmSeqNo() + " " +
				(a_newAccount ? "created" : "changed") + ".");
	}

	public synchronized void saveUserPasswordSettingsToRegistry(User user_p)
			throws ZXObjectStoreException {
		final BackupAwareFileObjectStoreRegistry anAccReg = RegistryHub.getAccountRegistry();
		final String aKey = getRegistryKey(Integer.valueOf(user_p.getmSeqNo()), user_p.getmGroup());
		final String aDomain = getRegistryRoot(user_p.getmGroup());

		if (user_p.getmPasswordDigest() != null) {
			anAccReg.put(aDomain, aKey, REG_ENTRY_PASSWORD_DIGEST, user_p.getmPasswordDigest());
		}
		else {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_PASSWORD_DIGEST);
		}

		if (user_p.getPasswordExpirationDate() == Long.MAX_VALUE) {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_PASSWORD_EXPIRATION_DATE);
		}
		else {
			anAccReg.put(aDomain, aKey, REG_ENTRY_PASSWORD_EXPIRATION_DATE, user_p.getPasswordExpirationDate());
		}
	}

	public synchronized void saveUserPasswordSettingsToRegistry(Administrator an_admin_p)
			throws ZXObjectStoreException {
		final BackupAwareFileObjectStoreRegistry an_accReg = RegistryHub.getAccountRegistry();
		final String a_adminSeqNo = String.valueOf(an_admin_p.getmSeqNo());

		if (an_admin_p.getmPasswordDigest() != null) {
			an_accReg.put(ADMIN_ACCOUNTS_ROOT, a_adminSeqNo, REG_ENTRY_PASSWORD_DIGEST, an_admin_p.getmPasswordDigest());
		}
		else {
			an_accReg.delete(ADMIN_ACCOUNTS_ROOT, a_adminSeqNo, REG_ENTRY_PASSWORD_DIGEST);
		}

		if (an_admin_p.getPasswordExpirationDate() == Long.MAX_VALUE) {
			an_accReg.delete(ADMIN_ACCOUNTS_ROOT, a_adminSeqNo, REG_ENTRY_PASSWORD_EXPIRATION_DATE);
		}
		else {
			an_accReg.put(ADMIN_ACCOUNTS_ROOT, a_adminSeqNo, REG_ENTRY_PASSWORD_EXPIRATION_DATE, an_admin_p.getPasswordExpirationDate());
		}
	}

	public synchronized int saveUserToRegistry(User user_p, final boolean aCreateNewGroup, final String aGroupNotificationAddresses)
			throws ZXObjectStoreException, GroupIDAlreadyInUseException, GroupNameAlreadyInUseException {
		final BackupAwareFileObjectStoreRegistry anAccReg =
			RegistryHub.getAccountRegistry();

		final String aDomain = getRegistryRoot(user_p.getmGroup());

		int a_seqNo = user_p.getmSeqNo();
		// If seqNo was omitted, compute new one
		if (a_seqNo == -1) {
			a_seqNo = getNextAccountSeqNo(anAccReg);
		}

		final String aKey = getRegistryKey(Integer.valueOf(a_seqNo), user_p.getmGroup());

		anAccReg.put(aDomain, aKey, REG_ENTRY_USER_NAME, user_p.getmUserName());

		final String a_passwordDigest = user_p.getmPasswordDigest();
		if (a_passwordDigest != null) {
			anAccReg.put(aDomain, aKey, REG_ENTRY_PASSWORD_DIGEST, a_passwordDigest);
		}
		else {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_PASSWORD_DIGEST);
		}

		if (user_p.getPasswordExpirationDate() == EXPIRATION_DATE_NEVER) {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_PASSWORD_EXPIRATION_DATE);
		}
		else {
			anAccReg.put(aDomain, aKey, REG_ENTRY_PASSWORD_EXPIRATION_DATE, user_p.getPasswordExpirationDate());
		}

		if (user_p.getmAdminOverrideLoginEnabled() != null) {
			anAccReg.put(aDomain, aKey, REG_ENTRY_ADMIN_OVERRIDE_LOGIN_ENABLED, user_p.getmAdminOverrideLoginEnabled());
		}
		else {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_ADMIN_OVERRIDE_LOGIN_ENABLED);
		}

		final String a_organizationName = user_p.getmOrganizationName();
		if (user_p.getmGroup() != null || a_organizationName == null) {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_ORGANIZATION_NAME);
		}
		else {
			anAccReg.put(aDomain, aKey, REG_ENTRY_ORGANIZATION_NAME, a_organizationName);
		}

		if (user_p.getmIdentitySeqNo() > -1) {
			anAccReg.put(aDomain, aKey, REG_ENTRY_IDENTITY_SEQ_NO, user_p.getmIdentitySeqNo());
		}
		else {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_IDENTITY_SEQ_NO);
		}

		if (user_p.getmNotificationAddresses() != null && !user_p.getmNotificationAddresses().isEmpty()) {
			anAccReg.put(aDomain, aKey, REG_ENTRY_NOTIFICATION_ADDRESSES, user_p.getmNotificationAddresses());
		}
		else {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_NOTIFICATION_ADDRESSES);
		}

		if (aCreateNewGroup && user_p.getmGroup() != null) {
			addGroup(user_p.getmGroup(), user_p.getmGroupName(),
					user_p.getmOrganizationName(),
					aGroupNotificationAddresses);
		}

		return a_seqNo;
	}

	public synchronized void updateAccountMainContactAddress(User user_p, final String aMainContactAddress)
			throws ZXObjectStoreException {
		if (user_p == null) {
			return;
		}
		String a_notificationAddresses = user_p.getmNotificationAddresses();
		boolean a_reorderAddresses = a_notificationAddresses != null &&
			a_notificationAddresses.contains("\r\n")
			;

		if (a_reorderAddresses) {
			// Keep the additional addresses after the first line
			TreeSet<String> someAdditionalAddresses = Util.separatedListToTreeSet(
					a_notificationAddresses.substring(a_notificationAddresses.indexOf("\r\n") + "\r\n".length()),
					"\r\n");

			if (someAdditionalAddresses != null) {
				someAdditionalAddresses.remove(aMainContactAddress);
			}

			if (someAdditionalAddresses == null || someAdditionalAddresses.isEmpty()) {
				a_reorderAddresses = false;
			}
			else {
				a_notificationAddresses = aMainContactAddress + "\r\n"
					+ Util.collectionToSeparatedList(someAdditionalAddresses, "\r\n");
			}
		}
		if (!a_reorderAddresses) {
			a_notificationAddresses = aMainContactAddress;
		}

		user_p.setmNotificationAddresses(a_notificationAddresses);

		final BackupAwareFileObjectStoreRegistry anAccReg =
			RegistryHub.getAccountRegistry();

		final String aDomain = getRegistryRoot(user_p.getmGroup());
		final String aKey = getRegistryKey(Integer.valueOf(user_p.getmSeqNo()), user_p.getmGroup());

		if (user_p.getmNotificationAddresses() != null && !user_p.getmNotificationAddresses().isEmpty()) {
			anAccReg.put(aDomain, aKey, REG_ENTRY_NOTIFICATION_ADDRESSES, user_p.getmNotificationAddresses());
		}
		else {
			anAccReg.delete(aDomain, aKey, REG_ENTRY_NOTIFICATION_ADDRESSES);
		}
	}

	/* *********************************************
	 * User / group manipulation methods
	 ***********************************************/

	public synchronized Administrator addAdministrator(
			final AdministratorViewData a_input_bean_p,
			final Administrator an_executingUser)
			throws UserDataInputException, InternalServerException {
		Administrator anAdmin = new Administrator();
		anAdmin.applyChanges(a_input_bean_p);
		mAdmins.put(anAdmin.getmSeqNo(), anAdmin);
		mSortedAdmins.add(anAdmin);

		RegistryHub.sLogger.log(anAdmin, "Administrator created by " + an_executingUser.getNameForLogging());

		return anAdmin;
	}

	public User addUserWithoutPassword(final UserDataForm a_input_bean_p,
			Administrator an_executingUser_p)
			throws UserDataInputException, UserDataActionException, InternalServerException {

		User aUser = createUser(a_input_bean_p, null, UserDataValidationType.STANDARD, an_executingUser_p, false);

		return aUser;
	}

	public User addUser(final UserDataForm a_input_bean_p, final String aPasswordDigest, final long aPasswordExpirationDate,
			final Administrator an_executingUser_p)
			throws UserDataInputException, UserDataActionException, InternalServerException {
		User aUser = createUser(a_input_bean_p, null, UserDataValidationType.STANDARD, an_executingUser_p, false);
		synchronized(this) {
			aUser.setPasswordDigest(aPasswordDigest, aPasswordExpirationDate);
		}
		return aUser;
	}

	public synchronized void addGroup(final String aGroupId,
			final String aGroupName,
			final String anOrganizationName,
			final String aNotificationAddresses) throws ZXObjectStoreException, GroupIDAlreadyInUseException, GroupNameAlreadyInUseException {
		final BackupAwareFileObjectStoreRegistry anAccReg =
			RegistryHub.getAccountRegistry();

		if (anAccReg.get(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY, aGroupId) != null) {
			throw new GroupIDAlreadyInUseException();
		}

		if (anAccReg.get(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY, aGroupName) != null) {
			throw new GroupNameAlreadyInUseException();
		}

		final GroupInfo a_groupInfo = new GroupInfo(aGroupId,
				aGroupName,
				anOrganizationName,
				aNotificationAddresses);

		mGroups.put(a_groupInfo.getUniqueGroupId(), a_groupInfo);
		mSortedGroups.add(a_groupInfo);

		anAccReg.put(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY,
				a_groupInfo.getUniqueGroupId(), a_groupInfo.getName());

		if (anOrganizationName != null) {
			anAccReg.put(GROUP_USER_ROOT, a_groupInfo.getUniqueGroupId(), REG_ENTRY_ORGANIZATION_NAME, anOrganizationName);
		}
		else {
			anAccReg.delete(GROUP_USER_ROOT, a_groupInfo.getUniqueGroupId(), REG_ENTRY_ORGANIZATION_NAME);
		}

		anAccReg.put(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY,
				a_groupInfo.getName(), a_groupInfo.getUniqueGroupId());

		anAccReg.put(GROUP_USER_ROOT, a_groupInfo.getUniqueGroupId(), REG_ENTRY_NOTIFICATION_ADDRESSES, a_groupInfo.getmNotificationAddresses());
	}


	public synchronized void startGroupCopy(final String aGroup) {
		mHiddenGroups.add(aGroup);
	}

	public synchronized void finishGroupCopy(final String aGroup) {
		mHiddenGroups.remove(aGroup);
	}

	public synchronized boolean isGroupDisplayed(final String aGroup) {
		return ! mHiddenGroups.contains(aGroup);
	}



	public void importUser(int an_executingUserSeqNo_p,
			final UserDataForm a_input_bean_p, 
			final String aPasswordDigest,
			final long aPasswordExpirationDate,
			final Boolean anAdminOverrideLoginEnabled)
			throws UserDataInputException, UserDataActionException, InternalServerException {

		final Administrator anExecutingUser = getAdministrator(an_executingUserSeqNo_p);
		if (anExecutingUser == null) {
			throw new UserDataActionException(UserDataActionException.Type.EXECUTING_USER_HAS_BEEN_DELETED);
		}

		final User aUser = createUser(a_input_bean_p, null, UserDataValidationType.IMPORT, anExecutingUser, true);
		synchronized(this){
			aUser.setPasswordDigest(aPasswordDigest, aPasswordExpirationDate);
			aUser.setmAdminOverrideLoginEnabled(anAdminOverrideLoginEnabled);
		}
	}

	public synchronized String getNewGroupId() throws ZXObjectStoreException {
		final BackupAwareFileObjectStoreRegistry anAccReg =
			RegistryHub.getAccountRegistry();

		Integer aSeqNo = (Integer)anAccReg.get(ADMIN_ROOT, null, REG_ENTRY_NEXT_GROUP_SEQ_NO);
		if (aSeqNo == null) {
			 aSeqNo = 1;
		}

		anAccReg.put(ADMIN_ROOT, null, REG_ENTRY_NEXT_GROUP_SEQ_NO, aSeqNo + 1);

		return String.valueOf(aSeqNo);
	}

	private User createUser(final @NotNull UserDataForm a_input_bean_p,
			final UserRightsFacade anUserRightsFacade,
			final UserDataValidationType aValidationType,
			final ExecutingUser an_executingUser_p,
			final boolean anImport)
			throws UserDataInputException, UserDataActionException, InternalServerException {


		User anUser;
		synchronized(this) {
			anUser = new User();

			if (anImport) {
				anUser.beanToModel(a_input_bean_p);
			}
			else {
				anUser.beanToModel(aValidationType, a_input_bean_p, anUserRightsFacade, an_executingUser_p);
			}

			mUsers.put(anUser.getmSeqNo(), anUser);
			mSortedUsers.add(anUser);
		}
		AccountValidatorServer.getValidator().accountWasCreated(anUser.getmSeqNo());


		RegistryHub.sLogger.log(anUser, "User created by " + an_executingUser_p.getNameForLogging());

		return anUser;
	}

	public void createUserByGroupAdmin(int an_executingUserType_p,
			ZAccountData anAccountData) throws UserDataInputException, UserDataActionException, InternalServerException {
		try {
			try (Gatekeeper aGatekeeper = RegistryHub.GATEKEEPER.enter()) {
				final User anExecutingUser = getUser(an_executingUserType_p);

				final UserDataForm a_input_bean = new UserDataForm();
				a_input_bean.setmUserName(anAccountData.mUserName);
				a_input_bean.setmGroup(anExecutingUser.getmGroup());
				a_input_bean.setmGroupName(anExecutingUser.getmGroupName());
				a_input_bean.setmNotificationAddresses(anAccountData.mPrimaryNotificationAddress);


				final UserRightsFacade anUserRightsFacade = new UserRightsFacade();
				anUserRightsFacade.initWithDefaults();
				anUserRightsFacade.applyAccountDataByGroupAdmin(anAccountData);

				final User aUser = createUser(a_input_bean, anUserRightsFacade, UserDataValidationType.GROUP_ADMIN, anExecutingUser, false);
				synchronized (this) {
					// Set password
					if (anAccountData.mUserAuthenticationType == UserAuthenticationType.INTERNAL_PASSWORDS &&
							anAccountData.mNewPassword != null
							) {
						aUser.setOneTimePassword(anAccountData.mNewPassword);
					}

					applyAuthenticationSettings(anAccountData, aUser);
				}
			}
		}
		catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		} 
		catch (ZXRemoteException e) {
			throw new InternalServerException(e);
		}
	}

	public void setUserRightsByGroupAdmin(final int aGroupAdminsUserIndex, 
			final Vector<UserRightsManagementForm.UserRights> anUserRights)
	throws InternalServerException {
		try {
			try (Gatekeeper aGatekeeper = RegistryHub.GATEKEEPER.enter()) {
				final String aPluginDomain = SessionAwarePluginServlet.getPluginDomain("LUI");
				final HUBReg aHubReg = new HUBReg(RegistryHub.getRegistryProxy(aPluginDomain, "application", "HubRegProxy"));
				
				User aGroupAdmin = getUser(aGroupAdminsUserIndex);
				String anAdmininistratorName = aGroupAdmin.getNameForLogging();

				synchronized (this) {
					for (Iterator<UserRightsManagementForm.UserRights> aUserRightsIterator = anUserRights.iterator(); aUserRightsIterator.hasNext();) {
						UserRightsManagementForm.UserRights aUserRight = aUserRightsIterator.next();
						
						if (aUserRight.hasChanges()) {
							User aModifiedUser = getUser(aUserRight.getUserSeqNo());
							if (aModifiedUser != null) {
								aUserRight.store(aHubReg);
								RegistryHub.sLogger.log(aModifiedUser, "User rights updated by " + anAdmininistratorName);
							}
						}					
					}
				}
			}
		} 
		catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		} 
		catch (ZXRemoteException e) {
			throw new InternalServerException(e);
		}  

	}
	
	private synchronized void applyAuthenticationSettings(ZAccountData anAccountData, final User user)
	throws ZXObjectStoreException, ZXRemoteException {
		final SectionAuthenticationSettingsForm an_authentication_settings = new SectionAuthenticationSettingsForm();
		an_authentication_settings.initialize(SessionAwarePluginServlet.getPluginProperties("LUI").getIniString("RegistryDomain", ""), user.getmSeqNo());
		an_authentication_settings.readFromRegistry();
		an_authentication_settings.applyAccountData(anAccountData);
		an_authentication_settings.storeInRegistry();
	}

	public void changeAdministrator(final AdministratorViewData aChangeBean,
			final Administrator anExecutingUser)
			throws UserDataInputException, InternalServerException, InvalidUsageException {
		final Administrator anUserToChange;
		final boolean aNameHasNotChanged;
		synchronized(this){
			int aSeqNo = aChangeBean.getSeqNo();
			if (aSeqNo ==  ADMIN_SEQ_NO) {
				throw new InvalidUsageException();
			}
			anUserToChange = mAdmins.get(Integer.valueOf(aSeqNo));

			if (anUserToChange == null) {
				aChangeBean.setSeqNo(-1);
				throw new UserDataInputException(UserDataInputError.Type.USER_DELETED_EXTERNALLY);
			}

			aNameHasNotChanged = anUserToChange.getmUserName().equalsIgnoreCase(aChangeBean.getUserName());


			try {
				mSortedAdmins.remove(anUserToChange);
				anUserToChange.applyChanges(aChangeBean);
			}
			finally {
				mSortedAdmins.add(anUserToChange);
			}

			String aLoggingString = "Administrator changed by " + anExecutingUser.getNameForLogging();
			if (!aNameHasNotChanged) {
				aLoggingString += ", notifying listeners about changes...";
			}
			RegistryHub.sLogger.log(anUserToChange, aLoggingString);
		}
		if (!aNameHasNotChanged) {
			AccountValidatorServer.getValidator().accountHasChanged(anUserToChange.getmSeqNo(), anUserToChange.getmUserName(), null, -1);
			RegistryHub.sLogger.log(anUserToChange, "Administrator change completed, all listeners notified");
		}
	}

	public synchronized void changePassword(Administrator an_admin_p,
			AdminPasswordForm an_admin_password_p)
			throws UserDataInputException, ZXObjectStoreException, ZXRemoteException {
		an_admin_p.applyNewPassword(an_admin_password_p);

		RegistryHub.sLogger.log(an_admin_p, "Password changed");
	}

	public User changeUser(final UserDataForm aChangeBean,
			final ExecutingUser anExecutingUser)
			throws UserDataInputException, UserDataActionException, InternalServerException, UserChangedToNewGroupException {
		return changeUser(aChangeBean, null, null, UserDataValidationType.STANDARD, anExecutingUser);
	}

	/**
	 * @return The changed user object
	 */
	public User changeUser(final UserDataForm aChangeBean,
			@Nullable final String aNewPassword,
			final UserRightsFacade anUserRightsFacade,
			final UserDataValidationType aValidationType,
			final ExecutingUser anExecutingUser)
			throws UserDataInputException, UserDataActionException, InternalServerException, UserChangedToNewGroupException {

		if (aChangeBean == null) {
			throw new IllegalArgumentException("Argument may not be null");
		}

		final User anUserToChange;
		final boolean aNameAndIdentityHaveNotChanged;
		synchronized(this){
			anUserToChange = getUser(aChangeBean.getmSeqNo());

			if (anUserToChange == null) {
				aChangeBean.setmSeqNo(-1);
				throw new UserDataInputException(UserDataInputError.Type.USER_DELETED_EXTERNALLY);
			}

			if (aChangeBean.ismCreateNewGroup()
					|| (anUserToChange.getmGroup() == null && !aChangeBean.getmGroup().isEmpty())
					|| (anUserToChange.getmGroup() != null && !anUserToChange.getmGroup().equalsIgnoreCase(aChangeBean.getmGroup()))) {
				throw new UserChangedToNewGroupException(anUserToChange);
			}

			final String anOldName = anUserToChange.getmUserName();
			final int anOldIdentitySeqNo = anUserToChange.getmIdentitySeqNo();
			try {
				mSortedUsers.remove(anUserToChange);

				synchronized (anUserToChange) {
					anUserToChange.beanToModel(aValidationType, aChangeBean, anUserRightsFacade, anExecutingUser);

					if (aNewPassword != null) {
						anUserToChange.setOneTimePassword(aNewPassword);
					}
				}
			}
			finally {
				mSortedUsers.add(anUserToChange);
			}

			aNameAndIdentityHaveNotChanged =
					(anOldName == null ? aChangeBean.getmUserName().isEmpty() : anOldName.equalsIgnoreCase(aChangeBean.getmUserName()))
					&& anOldIdentitySeqNo == aChangeBean.getmIdentitySeqNo();

			if (aNameAndIdentityHaveNotChanged) {
				RegistryHub.sLogger.log(anUserToChange, "User changed by " + anExecutingUser.getNameForLogging());
			}
			else {
				RegistryHub.sLogger.log(anUserToChange.getNameForLogging() + "/" + aChangeBean.getmIdentitySeqNo() + ": User changed by " + anExecutingUser.getNameForLogging()
						+ ", notifying listeners about changes (old name: " + anOldName + ", old identity: " + anOldIdentitySeqNo + ")");
			}
		}

		if (!aNameAndIdentityHaveNotChanged) {
			AccountValidatorServer.getValidator().accountHasChanged(anUserToChange.getmSeqNo(), anUserToChange.getmUserName(), anUserToChange.getmGroupName(),
					anUserToChange.getmIdentitySeqNo());
			RegistryHub.sLogger.log(anUserToChange, "User change completed, all listeners notified");
		}

		return anUserToChange;
	}

	public void changeUserByGroupAdmin(int an_executingUserType_p,
			ZAccountData anAccountData) throws UserDataActionException, UserDataInputException, InternalServerException {
		try {
			RegistryHub.GATEKEEPER.enter();

			final User anExecutingUser;
			final UserDataForm aChangeBean;
			final UserRightsFacade anUserRightsFacade;

			synchronized (this) {
				anExecutingUser = getUser(an_executingUserType_p);

				final GroupInfo aGroupInfo = getGroup(anExecutingUser.getmGroup());
				if (User.isGroupMigrationActive(aGroupInfo)) {
					throw new UserDataActionException(UserDataActionException.Type.GROUP_MIGRATION_IN_PROGRESS, anExecutingUser.getmGroupName());
				}

				aChangeBean = new UserDataForm();
				if (an_executingUserType_p == anAccountData.mSeqNo) {
					anExecutingUser.modelToBean(aChangeBean);
				}
				else {
					final User aStudentUser = getUser(anAccountData.mSeqNo);
					if (aStudentUser == null ||
							!anExecutingUser.getmGroup().equals(aStudentUser.getmGroup())) {

						throw new UserDataInputException(UserDataInputError.Type.USER_DELETED_EXTERNALLY);
					}
					aStudentUser.modelToBean(aChangeBean);
				}

				aChangeBean.setmLastChangeTime(anAccountData.mLastChangeTime);
				aChangeBean.setmUserName(anAccountData.mUserName);
				aChangeBean.setmPrimaryNotificationAddress_Page(anAccountData.mPrimaryNotificationAddress);

				anUserRightsFacade = new UserRightsFacade();
				anUserRightsFacade.readFromRegistry(anAccountData.mSeqNo);
				anUserRightsFacade.applyAccountDataByGroupAdmin(anAccountData);
			}

			final User aUserToInitAuthenticationSettings = changeUser(
					aChangeBean,
					anAccountData.mNewPassword,
					anUserRightsFacade,
					UserDataValidationType.GROUP_ADMIN,
					anExecutingUser);

			applyAuthenticationSettings(anAccountData, aUserToInitAuthenticationSettings);

		} catch (UserDataInputException e) {
			throw e;
		} catch (UserDataActionException e) {
			throw e;
		} catch (UserChangedToNewGroupException e) {
			// cannot happen since changing to new group disabled
			throw new Error(e);
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		} catch (ZXRemoteException e) {
			throw new InternalServerException(e);
		}
		finally	{
			RegistryHub.GATEKEEPER.exit();
		}
	}

	public synchronized User getUser(int a_seqNo_p) {
		return mUsers.get(Integer.valueOf(a_seqNo_p));
	}

	public synchronized User getUserByName(String a_userName_p, String a_groupName_p) {
		final Iterator<User> anUserIterator = mSortedUsers.iterator();
		while (anUserIterator.hasNext()) {
			final User a_user = anUserIterator.next();
			if (Util.areStringObjectsEqualIgnoreCase(a_groupName_p, a_user.getmGroupName())
					&& Util.areStringObjectsEqualIgnoreCase(a_userName_p, a_user.getmUserName())) {
				return a_user;
			}
		}
		return null;
	}

	public synchronized Administrator getAdministratorByName(String a_adminName_p) {
		final Iterator<Administrator> anAdminIterator = mSortedAdmins.iterator();
		while (anAdminIterator.hasNext()) {
			final Administrator a_adminReference = anAdminIterator.next();
			if (a_adminReference.getmUserName().equalsIgnoreCase(a_adminName_p)) {
				return a_adminReference;
			}
		}
		return null;
	}

	public synchronized Administrator getAdministrator(int a_seqNo_p) {
		return mAdmins.get(Integer.valueOf(a_seqNo_p));
	}

	public static boolean isSystemAdministrator(int aSeqNo) {
		return aSeqNo == UserList.ADMIN_SEQ_NO;
	}

	public synchronized ZAccountData getAccountDataForGroupAdmin(final int an_executingUserType_p,
			final int aUserToReadSeqNo) throws UserDataActionException, InternalServerException {
		try {
			final User anExecutingUser = getUser(an_executingUserType_p);

			final User aUserToRead;
			if (an_executingUserType_p == aUserToReadSeqNo) {
				aUserToRead = anExecutingUser;
			}
			else {
				aUserToRead = getUser(aUserToReadSeqNo);

				if (aUserToRead == null || !anExecutingUser.getmGroup().equals(aUserToRead.getmGroup())) {
					throw new UserDataActionException(UserDataActionException.Type.USER_HAS_BEEN_DELETED);
				}
			}

			String aPrimaryNotifyAddress = null;
			if (aUserToRead.getmNotificationAddresses() != null) {
				final StringTokenizer a_tokenizer = new StringTokenizer(aUserToRead.getmNotificationAddresses(), "\r\n");
				if (a_tokenizer.hasMoreTokens()) {
					aPrimaryNotifyAddress = a_tokenizer.nextToken();
				}
			}

			final UserRightsFacade anUserRights = new UserRightsFacade();
			anUserRights.readFromRegistry(aUserToReadSeqNo);

			final UserAuthenticationSettings userAuthenticationSettings = UserAuthenticationSettings.getForUser(aUserToRead);
			return new ZAccountData(aUserToReadSeqNo,
					aUserToRead.getmUserName(),
					null,
					null,
					aPrimaryNotifyAddress,
					userAuthenticationSettings.isInheritLdapSettings(),
					userAuthenticationSettings.getUserAuthenticationType(),
					userAuthenticationSettings.getLdapCustomAccountReplacement(),
					userAuthenticationSettings.getLdapHostName(),
					userAuthenticationSettings.getLdapBaseEntry(),
					anUserRights,
					aUserToRead.getmLastChangeTime());
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException(e);
		} catch (ZXRemoteException e) {
			throw new InternalServerException(e);
		}
	}

	public synchronized GroupInfo getGroup(String a_groupId_p) {
		return mGroups.get(a_groupId_p.toLowerCase());
	}

	public synchronized String getGroupName(final String aGroupId) throws GroupNotFoundException {
		GroupInfo aGroupInfo;

		if ((aGroupInfo = getGroup(aGroupId)) != null) {
			// Dann liefere den Namen
			return aGroupInfo.getName();
		}
		throw new GroupNotFoundException();
	}

	public synchronized GroupInfo getGroupByName(String a_groupName_p) {
		final Iterator<GroupInfo> aGroupIterator = mSortedGroups.iterator();
		while (aGroupIterator.hasNext()) {
			final GroupInfo a_groupInfo = aGroupIterator.next();
			if (a_groupInfo.getName().equalsIgnoreCase(a_groupName_p)) {
				return a_groupInfo;
			}
		}
		return null;
	}

	public synchronized String getGroupIDByName(final String aGroupName) throws GroupNotFoundException {
		GroupInfo aGroupInfo

		;

		if ((aGroupInfo = getGroupByName(aGroupName)) != null) {
			return aGroupInfo.getUniqueGroupId();
		}
		throw new GroupNotFoundException();
	}

	public synchronized TreeSet<User> getUsersInGroup(String aGroupId) {
		final TreeSet<User> a_userSet = new TreeSet<User>();
		final Iterator<User> anIterator = mSortedUsers.iterator();
		while (anIterator.hasNext()) {
			final User a_user = anIterator.next();
			if (Util.areStringObjectsEqualIgnoreCase(aGroupId, a_user.getmGroup())) {
				a_userSet.add(a_user);
			}
		}
		return a_userSet;
	}

	public synchronized TreeSet<User> getUsersInGroup(GroupIdSupplier aGroupIdSupplier) {
		return getUsersInGroup(aGroupIdSupplier == null ? null : aGroupIdSupplier.getUniqueGroupId());
	}


	public synchronized Iterator<User> userIterator() {
		return userIterator(false);
	}

	public synchronized Iterator<User> userIterator(boolean cloneTree) {
		if (cloneTree) {
			return new TreeSet<User>(mSortedUsers).iterator();
		}
		return mSortedUsers.iterator();
	}

	public synchronized Iterator<Administrator> adminIterator() {
		return mSortedAdmins.iterator();
	}

	public synchronized Iterator<GroupInfo> groupIterator() {
		return groupIterator(false);
	}

	public synchronized Iterator<GroupInfo> groupIterator(boolean aCloneTree) {
		if (aCloneTree) {
			return new TreeSet<GroupInfo>(mSortedGroups).iterator();
		}
		mSortedGroups.iterator();
		return new TreeSet<GroupInfo>(mSortedGroups).iterator();
	}

	public synchronized int getAdminCount() {
		return mAdmins.size();
	}

	public synchronized int getUserCount() {
		return mUsers.size();
	}

	public synchronized int getGroupCount() {
		return mGroups.size();
	}

	public synchronized int getGroupUsersCount(String aGroupID) {
		final Iterator<User> anIterator = mSortedUsers.iterator();
		int a_count = 0;
		while (anIterator.hasNext()) {
			final User a_user = anIterator.next();
			if (Util.areStringObjectsEqualIgnoreCase(aGroupID, a_user.getmGroup())) {
				a_count++;
			}
		}
		return a_count;
	}

	public synchronized boolean containsUser(String a_name_p, String a_group_p) {
		return getUserByName(a_name_p,a_group_p) != null;
	}

	public synchronized boolean isUserNameInUse(final String aUserName) {
		return getUserByName(aUserName, null) != null || getAdministratorByName(aUserName) != null;
	}

	public void changeGroup(final String a_groupId_p, final String a_newGroupName_p,
			final String aNewOrganizationName, final String aNewNotificationAddresses,
			final Administrator an_executingUser)
			throws GroupNameAlreadyInUseException, GroupNotFoundException, ZXObjectStoreException {
		GroupInfo a_groupInfo;

		String a_oldName;
		TreeSet<User> a_users = null;
		boolean aNameHasChanged = false;
		synchronized (this) {
			a_groupInfo = mGroups.get(a_groupId_p);
			// Gruppe nicht gefunden ==> Fehler
			if (a_groupInfo == null) {
				throw new GroupNotFoundException();
			}
			final BackupAwareFileObjectStoreRegistry anAccReg =
				RegistryHub.getAccountRegistry();

			a_oldName = a_groupInfo.getName();
			if (!a_oldName.equalsIgnoreCase(a_newGroupName_p)) {
				if (getGroupByName(a_newGroupName_p) != null) {
					throw new GroupNameAlreadyInUseException();
				}
				a_users = getUsersInGroup(a_groupId_p);

				// Update group names of the users
				for (final User a_user : a_users) {
					a_user.setmGroupName(a_newGroupName_p);
				}

				mSortedGroups.remove(a_groupInfo);
				a_groupInfo.setName(a_newGroupName_p);
				mSortedGroups.add(a_groupInfo);

				anAccReg.put(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY,
						a_groupInfo.getUniqueGroupId(), a_groupInfo.getName());

				anAccReg.delete(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY, a_oldName);

				anAccReg.put(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY,
						a_groupInfo.getName(), a_groupInfo.getUniqueGroupId());
				aNameHasChanged = true;
			}
			if (!Util.areObjectsEqual(a_groupInfo.getmOrganizationName(), aNewOrganizationName)) {
				a_users = getUsersInGroup(a_groupId_p);

				// Update organization names of the users
				for (final User a_user : a_users) {
					a_user.setmOrganizationName(aNewOrganizationName);
				}

				a_groupInfo.setmOrganizationName(aNewOrganizationName);
				if (aNewOrganizationName != null && !aNewOrganizationName.isEmpty()) {
					anAccReg.put(GROUP_USER_ROOT, a_groupId_p, REG_ENTRY_ORGANIZATION_NAME, aNewOrganizationName);
				}
				else {
					anAccReg.delete(GROUP_USER_ROOT, a_groupId_p, REG_ENTRY_ORGANIZATION_NAME);
				}
			}
			a_groupInfo.setmNotificationAddresses(aNewNotificationAddresses);
			if (aNewNotificationAddresses != null && !aNewNotificationAddresses.isEmpty()) {
				anAccReg.put(GROUP_USER_ROOT, a_groupId_p, REG_ENTRY_NOTIFICATION_ADDRESSES, aNewNotificationAddresses);
			}
			else {
				anAccReg.delete(GROUP_USER_ROOT, a_groupId_p, REG_ENTRY_NOTIFICATION_ADDRESSES);
			}
		}

		if (aNameHasChanged) {
			for (final User a_user : a_users) {
				AccountValidatorServer.getValidator().accountHasChanged(a_user.getmSeqNo(), a_user.getmUserName(), a_user.getmGroupName(),
						a_user.getmIdentitySeqNo());
			}
		}

		RegistryHub.sLogger.log(a_groupInfo, "Group changed (old name was: " + a_oldName + ") by " + an_executingUser.getNameForLogging());
	}

	public void deleteAdministrator(final int a_seqNo_p, final Administrator an_executingUser)
	throws InternalServerException {
		final Administrator anAdmin = mAdmins.get(Integer.valueOf(a_seqNo_p));

		if (anAdmin == null) {
			return;
		}

		RegistryHub.sLogger.log(anAdmin, "Starting administrator deleting, notifying listeners");

		try {
			AccountValidatorServer.getValidator().deletingAccount(a_seqNo_p, null, DeleteUserDetails.SINGLE_USER__DELETE_DATA, false);
		} catch (RemoteException e) {
			throw new InternalServerException("Unable to delete administrator", e);
		}

		synchronized (this) {
			try {
				final BackupAwareFileObjectStoreRegistry anAccReg =
					RegistryHub.getAccountRegistry();
				anAccReg.delete(ADMIN_ACCOUNTS_ROOT, String.valueOf(anAdmin.getmSeqNo()));
			}
			catch (final ZXObjectStoreException e) {
				throw new InternalServerException("Unable to read from registry", e);
			}

			anAdmin.markAsDeleted();
			mAdmins.remove(Integer.valueOf(a_seqNo_p));
			mSortedAdmins.remove(anAdmin);

			RegistryHub.sLogger.log(anAdmin, "Administrator deleted by " + an_executingUser.getNameForLogging());
		}
	}

	public void deleteUser(final int aUserToDelete,
			final DeleteUserDetails aDeleteUserDetails,
			final boolean aDeleteCalendarSettings,
			final ExecutingUser an_executingUser)
			throws InternalServerException {

		final User aUser = mUsers.get(Integer.valueOf(aUserToDelete));

		if (aUser == null) {
			return;
		}

		final String aGroupId = aUser.getmGroup();

		RegistryHub.sLogger.log(aUser, "Starting user delete, notifying listeners");

		try {
			AccountValidatorServer.getValidator().deletingAccount(aUserToDelete, aGroupId, aDeleteUserDetails, aDeleteCalendarSettings);
		} catch (RemoteException e) {
			throw new InternalServerException("Unable to delete user", e);
		}

		synchronized (this) {
			final IdentityList anIdentityList = RegistryHub.getIdentityList();
			assert Thread.holdsLock(anIdentityList) : "Must have acquired lock on IdentityList before calling this method";

			try {
				anIdentityList.maintainAccountListsForIdentityChange(aUser, -1);

				final BackupAwareFileObjectStoreRegistry anAccReg =
					RegistryHub.getAccountRegistry();
				anAccReg.delete(getRegistryRoot(aGroupId), getRegistryKey(Integer.valueOf(aUserToDelete), aGroupId));

				if (aGroupId != null && aDeleteUserDetails.mDeleteSettingsOfScope) {
					deleteGroup(aUser, (Administrator) an_executingUser);
				}
			}
			catch (final ZXObjectStoreException e) {
				throw new InternalServerException("Unable to delete user", e);
			}

			mUsers.remove(Integer.valueOf(aUserToDelete));
			mSortedUsers.remove(aUser);

			if (an_executingUser != null) {
				RegistryHub.sLogger.log(aUser, "User deleted by " + an_executingUser.getNameForLogging());
			}
			else {
				RegistryHub.sLogger.log(aUser, "User deleted");
			}
		}
	}

	public synchronized void deleteGroup(final GroupIdSupplier aGroupToDelete,
			final Administrator an_executingUser)
	throws ZXObjectStoreException {
		final GroupInfo aGroupInfo = aGroupToDelete == null ? null : mGroups.get(aGroupToDelete.getUniqueGroupId());

		if (aGroupInfo == null) {
			return;
		}

		final BackupAwareFileObjectStoreRegistry anAccReg =
			RegistryHub.getAccountRegistry();
		anAccReg.delete(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY, aGroupInfo.getUniqueGroupId());
		anAccReg.delete(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY, aGroupInfo.getName());
		anAccReg.delete(GROUP_USER_ROOT, aGroupInfo.getUniqueGroupId(), REG_ENTRY_ORGANIZATION_NAME);
		anAccReg.delete(GROUP_USER_ROOT, aGroupInfo.getUniqueGroupId(), REG_ENTRY_NOTIFICATION_ADDRESSES);

		mGroups.remove(aGroupInfo.getUniqueGroupId());
		mSortedGroups.remove(aGroupInfo);

		if (an_executingUser != null) {
			RegistryHub.sLogger.log(aGroupInfo, "Group deleted by " + an_executingUser.getNameForLogging());
		}
		else {
			RegistryHub.sLogger.log(aGroupInfo, "Group deleted");
		}
	}


	public void resetPreferencesForAccount(final int anAccountSeqNo)
			throws InternalServerException {

		final User aUser = mUsers.get(Integer.valueOf(anAccountSeqNo));

		if (aUser == null) {
			return;
		}

		RegistryHub.sLogger.log(aUser, "Resetting preferences to empty default values");

		try {
			AccountValidatorServer.getValidator().resetPreferencesForAccount(anAccountSeqNo);
		} catch (RemoteException e) {
			throw new InternalServerException("Unable to delete user", e);
		}
	}


	public synchronized void changePassword(User user_p,
			String a_new_password_p,
			HttpSession a_session_p) throws InternalServerException, UserDataActionException {
		user_p.setPasswordDigest(a_new_password_p, null);

		if (a_session_p != null) {
			RegistryHub.sLogger.logSessionActivity(a_session_p, "Password of user '" + user_p + "' changed");
		}
	}

	public synchronized long getPasswordExpirationDate(boolean an_expired_p) throws ZXObjectStoreException {
		if (an_expired_p) {
			return EXPIRATION_DATE_EXPIRED;
		}

		Integer a_maximum_password_age_days = (Integer)RegistryHub.getAccountRegistry().get(SECURITY_ROOT, null, ENTRY_MAXIMUM_PASSWORD_AGE);

		if (a_maximum_password_age_days != null) {
			return System.currentTimeMillis() + a_maximum_password_age_days.intValue() * MILLIS_PER_DAY;
		}
		return Long.MAX_VALUE;
	}

	public synchronized void enablePasswordExpiration(int an_expirationDays_p) throws ZXObjectStoreException {
		final BackupAwareFileObjectStoreRegistry anAccReg =
			RegistryHub.getAccountRegistry();
		final long a_expirationDate = System.currentTimeMillis() + an_expirationDays_p * MILLIS_PER_DAY;

		for (final User a_user : mSortedUsers) {
			enablePasswordExpiration(a_user, a_expirationDate, anAccReg);
		}

		for (final Administrator a_admin : mSortedAdmins) {
			enablePasswordExpiration(a_admin, a_expirationDate, anAccReg);
		}
	}

	private void enablePasswordExpiration(final PasswordExpirationAwareUser a_user_p,
			final long an_expirationDate_p,
			final BackupAwareFileObjectStoreRegistry an_accReg_p) throws ZXObjectStoreException {
		if (a_user_p.getPasswordExpirationDate() == EXPIRATION_DATE_EXPIRED) {
			return;
		}
		a_user_p.setPasswordExpirationDate(an_expirationDate_p);
		an_accReg_p.put(a_user_p.getRegistryRoot(), a_user_p.getRegistryKey(), REG_ENTRY_PASSWORD_EXPIRATION_DATE, an_expirationDate_p);
	}

	public synchronized void changePasswordExpiration(int an_oldExpirationDays_p, int an_newExpirationDays_p) throws ZXObjectStoreException {
		final BackupAwareFileObjectStoreRegistry anAccReg =
			RegistryHub.getAccountRegistry();
		final long a_delta = (an_newExpirationDays_p - an_oldExpirationDays_p) * MILLIS_PER_DAY;

		for (final User a_user : mSortedUsers) {
			changePasswordExpiration(a_user, a_delta, anAccReg);
		}

		for (final Administrator a_admin : mSortedAdmins) {
			changePasswordExpiration(a_admin, a_delta, anAccReg);
		}
	}

	private void changePasswordExpiration(final PasswordExpirationAwareUser a_user_p,
			final long a_delta_p,
			final BackupAwareFileObjectStoreRegistry an_accReg_p) throws ZXObjectStoreException {
		final long a_expirationDate = a_user_p.getPasswordExpirationDate();

		if (a_expirationDate == EXPIRATION_DATE_EXPIRED) {
			return;
		}

		final long a_newExpirationDate = Math.max(0, a_expirationDate + a_delta_p);
		a_user_p.setPasswordExpirationDate(a_newExpirationDate);
		an_accReg_p.put(a_user_p.getRegistryRoot(), a_user_p.getRegistryKey(), REG_ENTRY_PASSWORD_EXPIRATION_DATE, a_newExpirationDate);
	}


	public synchronized void disablePasswordExpiration() throws ZXObjectStoreException {
		final BackupAwareFileObjectStoreRegistry anAccReg =
			RegistryHub.getAccountRegistry();

		for (final User a_user : mSortedUsers) {
			disablePasswordExpiration(a_user, anAccReg);
		}

		for (final Administrator a_admin : mSortedAdmins) {
			disablePasswordExpiration(a_admin, anAccReg);
		}
	}

	private void disablePasswordExpiration(final PasswordExpirationAwareUser a_user_p,
			final BackupAwareFileObjectStoreRegistry an_accReg_p) throws ZXObjectStoreException {
		if (a_user_p.getPasswordExpirationDate() == EXPIRATION_DATE_EXPIRED) {
			return;
		}
		a_user_p.setPasswordExpirationDate(EXPIRATION_DATE_NEVER);
		an_accReg_p.delete(a_user_p.getRegistryRoot(), a_user_p.getRegistryKey(), REG_ENTRY_PASSWORD_EXPIRATION_DATE);
	}

	/* *********************************************
	 * Identity manipulation methods
	 ***********************************************/

	/**
	 * @param aNewIdentitySeqNo The new seq. number of the identity, or -1 to remove the account
	 * 	from the identity relation
	 */
	public void changeUserIdentity(final User anAccount, final int aNewIdentitySeqNo)
	throws ZXObjectStoreException {
		if (aNewIdentitySeqNo != anAccount.getmIdentitySeqNo()) {
			synchronized(this) {
				anAccount.setmIdentitySeqNo(aNewIdentitySeqNo);

				final BackupAwareFileObjectStoreRegistry anAccReg =
					RegistryHub.getAccountRegistry();

				final String aDomain = getRegistryRoot(anAccount.getmGroup());
				final String aKey = getRegistryKey(Integer.valueOf(anAccount.getmSeqNo()), anAccount.getmGroup());

				if (aNewIdentitySeqNo < 0) {
					anAccReg.delete(aDomain, aKey, REG_ENTRY_IDENTITY_SEQ_NO);
				} else {
					anAccReg.put(aDomain, aKey, REG_ENTRY_IDENTITY_SEQ_NO, aNewIdentitySeqNo);
				}
			}
			AccountValidatorServer.getValidator().accountHasChanged(anAccount.getmSeqNo(),
					anAccount.getmUserName(), anAccount.getmGroupName(), anAccount.getmIdentitySeqNo());
		}
	}


	/* *********************************************
	 * Registry conversion methods
	 ***********************************************/

	private static void convert2To3(BackupAwareFileObjectStoreRegistry an_accReg_p)
		throws ZXObjectStoreException {
		RegistryHub.sLogger.log("Converting account reg data from 2 to 3.");

		final String aSeqNoEntry = "seq_no";
		HashMap<String, Serializable> a_backup = new HashMap<String, Serializable>();

		for (String a_userName : (Vector<String>)(Vector)an_accReg_p.getSubkeys(SINGLE_USER_ROOT, null)) {
			Vector<String> a_eList = (Vector<String>)(Vector)an_accReg_p.getEntryNames(SINGLE_USER_ROOT, a_userName);

			int a_seqNo = -1;
			Serializable a_val;
			for (String a_entry : a_eList) {
				a_val = an_accReg_p.get(SINGLE_USER_ROOT, a_userName, a_entry);

				if (aSeqNoEntry.equals(a_entry)) {
					a_seqNo = ((Integer)a_val).intValue();
				}
				else {
					a_backup.put(a_entry, a_val);
				}
			}

			String a_newKey = String.valueOf(a_seqNo);
			an_accReg_p.put(SINGLE_USER_ROOT, a_newKey, REG_ENTRY_USER_NAME, a_userName);

			for (Map.Entry<String, Serializable> a_me : a_backup.entrySet()) {
				an_accReg_p.put(SINGLE_USER_ROOT, a_newKey, a_me.getKey(), a_me.getValue());
			}

			an_accReg_p.delete(SINGLE_USER_ROOT, a_userName);
			a_backup.clear();
		}


		for (String aGroup2 : (Vector<String>)(Vector)an_accReg_p.getSubkeys(GROUP_USER_ROOT, null)) {
			for (final String a_userKey : (Vector<String>)(Vector)an_accReg_p.getSubkeys(GROUP_USER_ROOT, aGroup2)) {
				// We are looking for "<groupID>\u0006<userName>".
				final int a_separatorIndex = a_userKey.indexOf('\u0006');
				if (a_separatorIndex > 0) {
					String a_user = a_userKey.substring(a_separatorIndex+1);

					Vector<String> a_eList = (Vector<String>)(Vector)an_accReg_p.getEntryNames(GROUP_USER_ROOT, a_userKey);
					int a_seqNo = -1;
					Serializable a_val;
					for (String a_entry : a_eList) {
						a_val = an_accReg_p.get(GROUP_USER_ROOT, a_userKey, a_entry);

						if (aSeqNoEntry.equals(a_entry)) {
							a_seqNo = ((Integer)a_val).intValue();
						}
						else {
							a_backup.put(a_entry, a_val);
						}
					}

					String a_newKey = aGroup2 + '\u0006' + a_seqNo;
					an_accReg_p.put(GROUP_USER_ROOT, a_newKey, REG_ENTRY_USER_NAME, a_user);

					for (Map.Entry<String, Serializable> a_me : a_backup.entrySet()) {
						an_accReg_p.put(GROUP_USER_ROOT, a_newKey, a_me.getKey(), a_me.getValue());
					}

					an_accReg_p.delete(GROUP_USER_ROOT, a_userKey);
					a_backup.clear();
				}
			}
		}


		for (String a_aAdminKey : (Vector<String>)(Vector)an_accReg_p.getSubkeys(ADMIN_ACCOUNTS_ROOT, null)) {
			Vector<String> a_eList = (Vector<String>)(Vector)an_accReg_p.getEntryNames(ADMIN_ACCOUNTS_ROOT, a_aAdminKey);

			int a_seqNo = -1;
			Serializable a_val;
			for (String a_entry : a_eList) {
				a_val = an_accReg_p.get(ADMIN_ACCOUNTS_ROOT, a_aAdminKey, a_entry);

				if (aSeqNoEntry.equals(a_entry)) {
					a_seqNo = ((Integer)a_val).intValue();
				}
				else {
					a_backup.put(a_entry, a_val);
				}
			}

			String a_newKey = String.valueOf(a_seqNo);
			an_accReg_p.put(ADMIN_ACCOUNTS_ROOT, a_newKey, REG_ENTRY_USER_NAME, a_aAdminKey);

			for (Map.Entry<String, Serializable> a_me : a_backup.entrySet()) {
				an_accReg_p.put(ADMIN_ACCOUNTS_ROOT, a_newKey, a_me.getKey(), a_me.getValue());
			}

			an_accReg_p.delete(ADMIN_ACCOUNTS_ROOT, a_aAdminKey);
			a_backup.clear();
		}
	}

	private static void convert1To2(BackupAwareFileObjectStoreRegistry an_accReg_p)
	throws ZXObjectStoreException {
		RegistryHub.sLogger.log("Converting account reg data from 1 to 2.");

		BigInteger a_salt;

		// First single users
		for (String a_userName : (Vector<String>)(Vector)an_accReg_p.getSubkeys(SINGLE_USER_ROOT, null)) {
			String a_key = getOldStyleRegistryKey(a_userName, null);
			an_accReg_p.delete(SINGLE_USER_ROOT, a_key, "change_password_forbidden");
			a_salt = (BigInteger)an_accReg_p.get(SINGLE_USER_ROOT, a_key, "password_salt");
			if (a_salt != null) {
				an_accReg_p.put(SINGLE_USER_ROOT, a_key, REG_ENTRY_PASSWORD_DIGEST,
						((String)an_accReg_p.get(SINGLE_USER_ROOT, a_key, REG_ENTRY_PASSWORD_DIGEST)) + convertOldSaltToString(a_salt));
				an_accReg_p.delete(SINGLE_USER_ROOT, a_key, "password_salt");
			}
		}

		for (String aGroup2 : (Vector<String>)(Vector)an_accReg_p.getSubkeys(GROUP_USER_ROOT, null)) {
			for (final String a_userKey : (Vector<String>)(Vector)an_accReg_p.getSubkeys(GROUP_USER_ROOT, aGroup2)) {
				// We are looking for "<groupID>\u0006<userName>".
				final int a_separatorIndex = a_userKey.indexOf('\u0006');
				if (a_separatorIndex > 0) {
					String a_user = a_userKey.substring(a_separatorIndex+1);

					String a_key = getOldStyleRegistryKey(a_user, aGroup2);
					an_accReg_p.delete(GROUP_USER_ROOT, a_key, "change_password_forbidden");
					a_salt = (BigInteger)an_accReg_p.get(GROUP_USER_ROOT, a_key, "password_salt");
					if (a_salt != null) {
						an_accReg_p.put(GROUP_USER_ROOT, a_key, REG_ENTRY_PASSWORD_DIGEST,
								((String)an_accReg_p.get(GROUP_USER_ROOT, a_key, REG_ENTRY_PASSWORD_DIGEST)) + convertOldSaltToString(a_salt));
						an_accReg_p.delete(GROUP_USER_ROOT, a_key, "password_salt");
					}
				}
			}
		}

		a_salt = (BigInteger)an_accReg_p.get(ADMIN_ROOT, null, "password_salt");
		if (a_salt != null) {
			an_accReg_p.put(ADMIN_ROOT, null, REG_ENTRY_PASSWORD_DIGEST,
					((String)an_accReg_p.get(ADMIN_ROOT, null, REG_ENTRY_PASSWORD_DIGEST)) + convertOldSaltToString(a_salt));
			an_accReg_p.delete(ADMIN_ROOT, null, "password_salt");
		}

		for (String a_aAdminKey : (Vector<String>)(Vector)an_accReg_p.getSubkeys(ADMIN_ACCOUNTS_ROOT, null)) {
			a_salt = (BigInteger)an_accReg_p.get(ADMIN_ACCOUNTS_ROOT, a_aAdminKey, "password_salt");
			if (a_salt != null) {
				an_accReg_p.put(ADMIN_ACCOUNTS_ROOT, a_aAdminKey, REG_ENTRY_PASSWORD_DIGEST,
						((String)an_accReg_p.get(ADMIN_ACCOUNTS_ROOT, a_aAdminKey, REG_ENTRY_PASSWORD_DIGEST)) + convertOldSaltToString(a_salt));
				an_accReg_p.delete(ADMIN_ACCOUNTS_ROOT, a_aAdminKey, "password_salt");
			}
		}
	}

	private static void convert0To1(BackupAwareFileObjectStoreRegistry an_accReg_p)
			throws ZXObjectStoreException {
		RegistryHub.sLogger.log("Converting account reg data from 0 to 1.");

		// First add old groupNames to groupIds mapping
		for (final String aGroup : (Vector<String>)(Vector)an_accReg_p.getSubkeys(GROUP_USER_ROOT, null)) {
			if (!an_accReg_p.contains(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY, aGroup)) {
				an_accReg_p.put(GROUP_MAPPING_ROOT, GROUP_TO_GROUP_NAME_KEY, aGroup, aGroup);
				an_accReg_p.put(GROUP_MAPPING_ROOT, GROUP_NAME_TO_GROUP_KEY, aGroup, aGroup);
			}
		}


		SecretKeySpec a_key;
		Cipher a_desC;
		try {
			a_key = new SecretKeySpec("aIfKsPaW".getBytes("ISO8859_1"), "DES");
			a_desC = Cipher.getInstance("DES");
			a_desC.init(Cipher.DECRYPT_MODE, a_key);
		}
		catch (UnsupportedEncodingException a_unexpected) {
			throw new ZXObjectStoreException("Error during plugin data conversion", a_unexpected);
		}
		catch (NoSuchAlgorithmException a_unexpected) {
			throw new ZXObjectStoreException("Error during plugin data conversion", a_unexpected);
		}
		catch (NoSuchPaddingException a_unexpected) {
			throw new ZXObjectStoreException("Error during plugin data conversion", a_unexpected);
		}
		catch (InvalidKeyException a_unexpected) {
			throw new ZXObjectStoreException("Error during plugin data conversion", a_unexpected);
		}
		// Then replace the encrypted trial account passwords by password digests
		for (String a_userName : (Vector<String>)(Vector)an_accReg_p.getSubkeys(SINGLE_USER_ROOT, null)) {
			String a_key__ = getOldStyleRegistryKey(a_userName, null);
			final String aCipher = (String)an_accReg_p.get(SINGLE_USER_ROOT, a_key__, "trialAccountSubscribePasswordCipher");
			if (aCipher != null) {
				try {
					an_accReg_p.put(SINGLE_USER_ROOT, a_key__, "trialAccountSubscribePasswordDigest",
							PasswordUtil.digestPassword(DataConverter.decryptOldStyleHostedRecipientPassword(aCipher, a_desC)));
					an_accReg_p.delete(SINGLE_USER_ROOT, a_key__, "trialAccountSubscribePasswordCipher");
				} catch (InternalServerException e) {
					throw new ZXObjectStoreException("Unable to convert trial account settings", e);
				}
			}
		}
	}

	private static String convertOldSaltToString(BigInteger an_bigInt_p) {
		String a_res = an_bigInt_p.toString(36);

		if (a_res.length() < 50) {
			a_res = Util.getCharSequence('0', 50 - a_res.length()) + a_res;
		}
		return a_res;
	}

	public static String getRegistryRoot(Administrator an_admin_p) {
		return an_admin_p.isSystemAdministrator() ? ADMIN_ROOT : ADMIN_ACCOUNTS_ROOT;
	}


	public static String getRegistryKey(Administrator an_admin_p) {
		return an_admin_p.isSystemAdministrator() ? null : String.valueOf(an_admin_p.getmSeqNo());
	}

	public static String getRegistryRoot(String a_group_p) {
		return a_group_p == null || a_group_p.isEmpty() ? SINGLE_USER_ROOT : GROUP_USER_ROOT;
	}

	@NotNull
	public static String getRegistryKey(@NotNull Integer a_seqNo_p, @Nullable String a_group_p) {
		return (a_group_p == null || a_group_p.isEmpty() ? String.valueOf(a_seqNo_p) : a_group_p + '\u0006' + a_seqNo_p).toLowerCase();
	}

	@NotNull
	private static String getOldStyleRegistryKey(@NotNull String a_userName_p, @Nullable String a_group_p) {
		return (a_group_p == null || a_group_p.isEmpty() ? a_userName_p : a_group_p + '\u0006' + a_userName_p).toLowerCase();
	}


	public static class UserListException extends Exception {

		public UserListException(String message_p) {
			super(message_p);
		}

		public String getMessageKey() {
			return super.getMessage();
		}
	}

	public static class GroupNotFoundException extends Exception {
	}

	public static class GroupNameAlreadyInUseException extends Exception {
	}

	public static class GroupIDAlreadyInUseException extends Exception {
	}


	public static class UserChangedToNewGroupException extends Exception {
		public final User mUser;
		public UserChangedToNewGroupException(User mUser) {
			super();
			this.mUser = mUser;
		}
	}

}
