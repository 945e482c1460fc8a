/*
 * Keeps a remote account validator usable across one lost connection per call. Each public method
 * calls the inner RemoteWrapper. RemoteWrapper calls the current validator stub in mRemote and
 * turns any RemoteException into ZXRemoteException. When the outer method catches that
 * ZXRemoteException, it calls recover(), which logs the loss and fetches a fresh stub from
 * AccountValidatorServer using the name, host and SSL factory provider stored at construction. It
 * then repeats the same call once. Because the inner class reads mRemote on every call, the repeat
 * goes to the new stub. A second failure, or any other exception, reaches the caller.
 */
package com.mitevik.hub;

import com.mitevik.hub.adminui.AdministratorAccount;
import com.mitevik.hub.adminui.GroupIdSupplier;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.hub.adminui.UserDataInputException;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;
import com.mitevik.lui.hubplugin.it019.model.ZAccountData;

import java.rmi.RemoteException;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Callers use it as a plain AccountValidatorRemote. Reconnection stays hidden: a caller sees a
 * ZXRemoteException only when the reconnect lookup fails, or when the repeated call fails again on
 * the new stub.
 */
public class RecoveringRemoteAccountValidatorWrapper
implements AccountValidatorRemote
{
	/**
	 * Inner delegate, created once in the public constructor. It holds no state of its own and
	 * always reaches the remote through the outer mRemote field, so it need not be rebuilt after a
	 * recovery.
	 */
	private RemoteWrapper mRemoteWrapper;

	/**
	 * Current validator stub, set by the first lookup and reassigned when a recover() lookup
	 * returns. If that lookup throws, the assignment never happens and the old stub stays in
	 * place.
	 */
	private AccountValidatorRemote mRemote;
	/**
	 * Lookup name kept so that recover() can repeat exactly the lookup the constructor made. It
	 * also appears in the recovery log message.
	 */
	private String mRemoteName;
	/**
	 * Host kept for the same repeated lookup and for the recovery log message.
	 */
	private String mRemoteHost;
	/**
	 * SSL factory provider handed to every lookup, the first one and each reconnect alike.
	 */
	private SSLFactoryProvider mFactoryProvider;
	/**
	 * Receives one message per recovery and is not used anywhere else in this class. If it is
	 * null, recover() throws NullPointerException before it reconnects.
	 */
	private EMailNotifyLogger mLogger;

	/**
	 * Builds an instance with no lookup, leaving every field null, mRemoteWrapper and mRemote
	 * included. Only the public constructor connects to a validator.
	 */
	protected RecoveringRemoteAccountValidatorWrapper(
	)
	{
		// intentionally empty
	}
	
	/**
	 * Connects at once: the lookup runs inside the constructor. A failure to reach the validator
	 * surfaces here as ZXRemoteException or ZXObjectStoreException, and no object is created.
	 */
	public RecoveringRemoteAccountValidatorWrapper(
		String remoteName,
		String remoteHost,  
		SSLFactoryProvider factoryProvider,
		EMailNotifyLogger logger
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		// The four settings are stored before the first lookup because recover() later repeats
		// that lookup from these fields rather than from arguments.
		mRemoteName = remoteName;
		mRemoteHost = remoteHost;
		mFactoryProvider = factoryProvider;
		mLogger = logger;

		// First lookup. recover() makes the same call with the same three arguments.
		mRemote = AccountValidatorServer.getValidator(
			mRemoteName,
			mRemoteHost,
			mFactoryProvider
		);

		// Created after the lookup, so a failed lookup aborts construction before the delegate
		// exists.
		mRemoteWrapper = new RemoteWrapper();
	}

	/**
	 * Runs only from the catch blocks below, between a failed first attempt and its single retry.
	 * It logs, then replaces mRemote with a new stub. If the new lookup throws ZXRemoteException,
	 * that exception leaves the calling outer method straight away and no retry is made.
	 */
	private void recover(
	)
		throws ZXRemoteException
	{
		// The message names the validator and host. For example, name "val" on host "h1" logs
		// "Lost connection to val on host h1, recovering...".
		mLogger.log(
			"Lost connection to "
			+ mRemoteName
			+ " on host "
			+ mRemoteHost
			+ ", recovering...");

		// Reassigning this field is what redirects the retry: RemoteWrapper reads mRemote on each
		// call instead of holding its own reference.
		mRemote = AccountValidatorServer.getValidator(
			mRemoteName,
			mRemoteHost,
			mFactoryProvider
		);
	}

	/**
	 * The first attempt and the retry pass identical arguments. So each invocation makes at most
	 * two remote calls and one lookup.
	 */
	public UserAccount getAccountByName(
		String rightName,
		String accountName
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try{
			return mRemoteWrapper.getAccountByName(
				rightName,
				accountName
			);
		}
		catch (ZXRemoteException e)
		{
			// The caught exception is discarded. If the retry also fails, the caller receives the
			// second ZXRemoteException, not the first.
			recover();

			return mRemoteWrapper.getAccountByName(
				rightName,
				accountName
			);
		}
	}

	/**
	 * Only ZXRemoteException triggers recovery. A ZXObjectStoreException from the first attempt
	 * propagates at once, with no reconnect and no second attempt.
	 */
	public AdministratorAccount getAdministratorByName(
		String accountName
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getAdministratorByName(accountName); 
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getAdministratorByName(accountName);
		}
	}

	/**
	 * Looks up by numeric id. The id is forwarded unchanged to both attempts and is not checked
	 * here.
	 */
	public UserAccount getAccount(
		int accountId
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getAccount(accountId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getAccount(accountId);
		}
	}

	/**
	 * Returns the Vector the delegate returns, with no copying or filtering in this class.
	 */
	public Vector<AdministratorAccount> getAdministrators(
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getAdministrators();
		}
		catch (ZXRemoteException ex)
		{
			recover();

			return mRemoteWrapper.getAdministrators();
		}
	}

	/**
	 * The same GroupIdSupplier instance is passed to both attempts, so any state it carries is
	 * seen again by the retry.
	 */
	public Vector<UserAccount> getAccountsInGroup(
		GroupIdSupplier gid
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getAccountsInGroup(gid);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getAccountsInGroup(gid);
		}
	}

	/**
	 * Takes a group id string and returns the remote's String result unchanged.
	 */
	public String getGroupName(
		String groupId
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getGroupName(groupId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getGroupName(groupId);
		}
	}

	/**
	 * Takes a group name rather than an id. Otherwise it follows the same one-retry path as
	 * getGroupName.
	 */
	public String getGroupByName(
		String groupName
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getGroupByName(groupName);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getGroupByName(groupName);
		}
	}

	/**
	 * Takes no arguments, so the retry is an exact repeat of the request against the new stub.
	 */
	public Vector<GroupInfoBase> getGroups(
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getGroups();
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getGroups();
		}
	}

	/**
	 * A failure throws rather than returning, so no default or sentinel number ever comes back
	 * from this method.
	 */
	public int getIdentitySeqNo(
		int identityId
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getIdentitySeqNo(identityId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getIdentitySeqNo(identityId);
		}
	}

	/**
	 * Returns the remote's TreeSet as received. Its ordering comes from the set itself, not from
	 * anything done here.
	 */
	public TreeSet<UserAccount> getPeerAccounts(
		int accountId
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getPeerAccounts(accountId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getPeerAccounts(accountId);
		}
	}

	/**
	 * Keyed by identity id, like getIdentitySeqNo, and forwarded unchanged on the retry.
	 */
	public TreeSet<UserAccount> getAccountsInIdentity(
		int identityId
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getAccountsInIdentity(identityId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getAccountsInIdentity(identityId);
		}
	}

	/**
	 * Forwards both strings. When the first attempt throws, the retry sends the same pair to the
	 * newly looked-up stub, whatever the first attempt may already have done.
	 */
	public void registerLUISystemDatabaseMonitorRMIExportName(
		String hRMIServer,
		String rmiExportName
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.registerLUISystemDatabaseMonitorRMIExportName(
				hRMIServer,
				rmiExportName
			);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.registerLUISystemDatabaseMonitorRMIExportName(
				hRMIServer,
				rmiExportName
			);
		}
	}

	/**
	 * Returns the remote's boolean. When recovery happens, the value returned is the one from the
	 * second attempt, made against the new stub.
	 */
	public boolean checkIfRegisteredAndRegisterLUIUserCacheRMIExportName(
		String hRMIServer,
		String rmiExportName
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.checkIfRegisteredAndRegisterLUIUserCacheRMIExportName(
				hRMIServer,
				rmiExportName
			);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.checkIfRegisteredAndRegisterLUIUserCacheRMIExportName(
				hRMIServer,
				rmiExportName
			);
		}
	}

	/**
	 * The digest and the password argument are forwarded as given to each attempt.
	 * UserDataActionException and InternalServerException are not caught here, so they reach the
	 * caller without a reconnect.
	 */
	public void setPasswordDigestForUser(
		int userId,
		String passwordDigest,
		String password
	)
		throws ZXRemoteException, UserDataActionException, InternalServerException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.setPasswordDigestForUser(
				userId,
				passwordDigest,
				password
			);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.setPasswordDigestForUser(
				userId,
				passwordDigest,
				password
			);
		}
	}

	/**
	 * Writes go through the same single-retry path as reads. Nothing here checks whether the
	 * failed first attempt had already taken effect on the remote side.
	 */
	public void setNotificationAddressForUser(
		int userId,
		String notificationAddress
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.setNotificationAddressForUser(userId, notificationAddress);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.setNotificationAddressForUser(userId, notificationAddress);
		}
	}

	/**
	 * Keyed by group name. It returns the remote's String unchanged, with no parsing or splitting
	 * here.
	 */
	public String getGroupNotificationAddresses(
		String groupName
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getGroupNotificationAddresses(groupName);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getGroupNotificationAddresses(groupName);
		}
	}

	/**
	 * Takes an int user id instead of a group name and otherwise follows the same path.
	 */
	public String getUserNotificationAddresses(
		int userId
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getUserNotificationAddresses(userId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getUserNotificationAddresses(userId);
		}
	}

	/**
	 * The group and user variants here and below differ only in key type: a String group name
	 * versus an int user id.
	 */
	public String getGroupOrganizationName(
		String groupName
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getGroupOrganizationName(groupName);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getGroupOrganizationName(groupName);
		}
	}

	public String getUserOrganizationName(
		int userId
	)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getUserOrganizationName(userId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getUserOrganizationName(userId);
		}
	}

	/**
	 * Three settings lookups follow: by group name, by user id and by admin id. Each returns the
	 * remote's UserAuthenticationSettings object as received.
	 */
	public UserAuthenticationSettings getGroupAuthenticationSettings(String groupName) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getGroupAuthenticationSettings(groupName);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getGroupAuthenticationSettings(groupName);
		}		
	}

	public UserAuthenticationSettings getUserAuthenticationSettings(int userId) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getUserAuthenticationSettings(userId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getUserAuthenticationSettings(userId);
		}		
	}

	public UserAuthenticationSettings getAdminAuthenticationSettings(int adminId) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getAdminAuthenticationSettings(adminId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getAdminAuthenticationSettings(adminId);
		}		
	}

	/**
	 * Sends a group name and an error text. On recovery, the retry sends the same two strings.
	 */
	public void setGroupMigrationError(String groupName, String error) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.setGroupMigrationError(groupName, error); 
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.setGroupMigrationError(groupName, error);
		}
	}

	public void setUserMigrationError(String userName, String error) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.setUserMigrationError(userName, error); 
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.setUserMigrationError(userName, error);
		}
	}

	/**
	 * Reads the value back through the remote. This class keeps no copy of what
	 * setGroupMigrationError sent.
	 */
	public String getGroupMigrationError(String groupName) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getGroupMigrationError(groupName);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getGroupMigrationError(groupName);
		}	
	}

	public String getUserMigrationError(String userName) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getUserMigrationError(userName);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getUserMigrationError(userName);
		}	
	}

	/**
	 * The boxed Boolean is returned without unboxing, so a null from the remote reaches the caller
	 * without a NullPointerException in this class.
	 */
	public Boolean getAdminOverrideUserLoginEnabled(int adminAccountId) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getAdminOverrideUserLoginEnabled(adminAccountId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getAdminOverrideUserLoginEnabled(adminAccountId);
		}	
	}

	/**
	 * seqNo and useCase are boxed Integers passed on unchanged, so null values are forwarded
	 * rather than unboxed here.
	 */
	public void socialMediaApplicationWasAdded(String name, Integer seqNo, Integer useCase)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.socialMediaApplicationWasAdded(name, seqNo, useCase);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.socialMediaApplicationWasAdded(name, seqNo, useCase);
		}
	}

	/**
	 * The same application object is sent on both attempts.
	 */
	public void socialMediaApplicationWasChanged(SocialMediaSharingApplication app)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.socialMediaApplicationWasChanged(app);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.socialMediaApplicationWasChanged(app);
		}
	}

	/**
	 * Also declares RemoteException. The delegate, however, turns a RemoteException from the stub
	 * into ZXRemoteException, so recovery applies to this call like the others.
	 */
	public void reCreateSocialMediaApplicationDuringImport(String name, int seqNo, String key, SocialMediaApplicationType type, String clientId, String secret,	SocialSharingIcon icon, boolean was) 
			throws RemoteException, ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.reCreateSocialMediaApplicationDuringImport(name, seqNo, key, type, clientId, secret, icon, was);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.reCreateSocialMediaApplicationDuringImport(name, seqNo, key, type, clientId, secret, icon, was);
		}
	}

	/**
	 * UnknownSocialMediaSharingApplicationException from either attempt passes straight to the
	 * caller. Only ZXRemoteException leads to recover() and a second attempt.
	 */
	public SocialMediaSharingApplication getOrCreateSocialMediaApplicationDuringImport(
		String name,
		SocialMediaApplicationType type,
		String oldKey,
		String clientId,
		SocialSharingIcon icon,
		boolean was
	) throws ZXRemoteException, AccountValidatorServer.UnknownSocialMediaSharingApplicationException, ZXObjectStoreException
	{

		try
		{
			return mRemoteWrapper.getOrCreateSocialMediaApplicationDuringImport(
				name,
				type,
				oldKey,
				clientId,
				icon,
				was
			);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getOrCreateSocialMediaApplicationDuringImport(
				name,
				type,
				oldKey,
				clientId,
				icon,
				was
			);
		}
	}

	/**
	 * InternalServerException, UserDataActionException and UserDataInputException bypass the catch
	 * and reach the caller after a single attempt. Only ZXRemoteException causes a repeated create
	 * request.
	 */
	public void createAccountByGroupAdmin(
		int creatingUserId,
		ZAccountData accountData
	)
		throws InternalServerException, UserDataActionException, UserDataInputException, ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.createAccountByGroupAdmin(creatingUserId, accountData);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.createAccountByGroupAdmin(creatingUserId, accountData);
		}
	}

	/**
	 * Declares no ZXObjectStoreException, unlike most methods here. The roles Vector is forwarded
	 * as the same instance to both attempts.
	 */
	public void setUserRightsByGroupAdmin(
		int groupId,
		Vector<UserRightsManagementForm.UserRights> rolesFormVector
	) throws InternalServerException, ZXRemoteException 
	{
		try
		{
			mRemoteWrapper.setUserRightsByGroupAdmin(groupId, rolesFormVector);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.setUserRightsByGroupAdmin(groupId, rolesFormVector);
		}
	}

	/**
	 * The first argument is forwarded unchanged. The inner delegate receives the same value under
	 * the name changingUserId.
	 */
	public void changeAccountByGroupAdmin(
		int groupId,
		ZAccountData accountData
	)
		throws InternalServerException, UserDataActionException, UserDataInputException, ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.changeAccountByGroupAdmin(groupId, accountData);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.changeAccountByGroupAdmin(groupId, accountData);
		}
	}

	/**
	 * After a dropped connection, the retry sends the same group and account ids to the new stub.
	 */
	public void deleteAccountByGroupAdmin(
		int groupId,
		int accountId
	)
		throws UserDataActionException, InternalServerException, ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.deleteAccountByGroupAdmin(groupId, accountId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.deleteAccountByGroupAdmin(groupId, accountId);
		}
	}

	/**
	 * Returns the ZAccountData from whichever attempt succeeds.
	 */
	public ZAccountData getAccountDataForGroupAdmin(
		int groupId,
		int accountId
	)
		throws UserDataActionException, ZXRemoteException, InternalServerException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getAccountDataForGroupAdmin(groupId, accountId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getAccountDataForGroupAdmin(groupId, accountId);
		}
	}

	/**
	 * The getters from here to getLoginLockTimeMinutes take no arguments, except
	 * isPasswordExpired. So each retry repeats the request exactly.
	 */
	public int getMinimumPasswordLength() throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getMinimumPasswordLength();
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getMinimumPasswordLength();
		}
	}

	public int getMaximumPasswordAge() throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getMaximumPasswordAge();
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getMaximumPasswordAge();
		}
	}

	/**
	 * The only method in that group with an argument. The same user id is reused on the retry.
	 */
	public boolean isPasswordExpired(int userId) throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.isPasswordExpired(userId);
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.isPasswordExpired(userId);
		}
	}

	public boolean isPasswordComplexityEnforced() throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.isPasswordComplexityEnforced();
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.isPasswordComplexityEnforced();
		}
	}

	public int getMaxNumberOfUnsuccessfullLogins() throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getMaxNumberOfUnsuccessfullLogins();
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getMaxNumberOfUnsuccessfullLogins();
		}
	}

	public int getLoginLockTimeMinutes() throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			return mRemoteWrapper.getLoginLockTimeMinutes();
		}
		catch (ZXRemoteException e)
		{
			recover();

			return mRemoteWrapper.getLoginLockTimeMinutes();
		}
	}

	/**
	 * Sends one int to the remote. A ZXObjectStoreException from the remote passes through without
	 * a retry.
	 */
	public void registerMaxAccountSeqNoAfterImport(int newVal)
		throws ZXRemoteException, ZXObjectStoreException
	{
		try
		{
			mRemoteWrapper.registerMaxAccountSeqNoAfterImport(newVal);
		}
		catch (ZXRemoteException e)
		{
			recover();

			mRemoteWrapper.registerMaxAccountSeqNoAfterImport(newVal);
		}
	}

	/**
	 * Converts exceptions and nothing else. Each method calls the same-named method on the outer
	 * mRemote and rethrows any RemoteException as a ZXRemoteException built from it. Being a
	 * non-static inner class, it sees a replacement stub as soon as recover() assigns it.
	 */
	private class RemoteWrapper
	implements AccountValidatorRemote
	{
		 public UserAccount getAccountByName(
			 String rightName,
			 String accountName
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				// Reading mRemote here on every call, instead of caching it, is what lets the
				// outer retry reach the stub installed by recover().
				return mRemote.getAccountByName(rightName, accountName);
			}
			catch (RemoteException e)
			{
				// Wraps the RemoteException in the one type that the outer catch blocks look for.
				throw new ZXRemoteException(e);
			}
		}
	
		 public AdministratorAccount getAdministratorByName(
			String accountName
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getAdministratorByName(accountName); 
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		 public UserAccount getAccount(
			int accountId
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getAccount(accountId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		 public Vector<AdministratorAccount> getAdministrators(
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				// The catch also covers every subclass of RemoteException thrown by the stub.
				return mRemote.getAdministrators();
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		 public Vector<UserAccount> getAccountsInGroup(
			 GroupIdSupplier gid
		 )
			throws ZXRemoteException, ZXObjectStoreException
		 {
			 // Other checked exceptions from the stub, such as ZXObjectStoreException, are not
			 // caught and pass through unchanged.
			 try
			 {
				 return mRemote.getAccountsInGroup(gid);
			 }
			 catch (RemoteException e)
			 {
				 throw new ZXRemoteException(e);
			 }
		 }
	
		public String getGroupName(
			String groupId
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getGroupName(groupId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		public String getGroupByName(
			String groupName
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getGroupByName(groupName);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		public Vector<GroupInfoBase> getGroups(
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getGroups();
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		public int getIdentitySeqNo(
			int identityId
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				// No null or range check on the id; it goes to the stub as given.
				return mRemote.getIdentitySeqNo(identityId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		public TreeSet<UserAccount> getPeerAccounts(
			int accountId
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getPeerAccounts(accountId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		public TreeSet<UserAccount> getAccountsInIdentity(
			int identityId
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getAccountsInIdentity(identityId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public boolean checkIfRegisteredAndRegisterLUIUserCacheRMIExportName(
			String hRMIServer,
			String rmiExportName
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.checkIfRegisteredAndRegisterLUIUserCacheRMIExportName(
					hRMIServer,
					rmiExportName
				);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		public void registerLUISystemDatabaseMonitorRMIExportName(
			String hRMIServer,
			String rmiExportName
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.registerLUISystemDatabaseMonitorRMIExportName(
					hRMIServer,
					rmiExportName
				);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}
	
		 public void setPasswordDigestForUser(
			int userId,
			String passwordDigest,
			String password
		)
			throws ZXRemoteException, UserDataActionException, InternalServerException, ZXObjectStoreException
		{
			try
			{
				// Exceptions other than RemoteException, including UserDataActionException and
				// InternalServerException, leave this method unwrapped.
				mRemote.setPasswordDigestForUser(userId, passwordDigest, password);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public void setNotificationAddressForUser(
			int userId,
			String notificationAddress
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.setNotificationAddressForUser(userId, notificationAddress);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public String getGroupNotificationAddresses(
			String groupName
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getGroupNotificationAddresses(groupName);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public String getUserNotificationAddresses(
			int userId
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getUserNotificationAddresses(userId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public String getGroupOrganizationName(
			String groupName
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getGroupOrganizationName(groupName);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public String getUserOrganizationName(
			int userId
		)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getUserOrganizationName(userId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public UserAuthenticationSettings getGroupAuthenticationSettings(String groupName) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getGroupAuthenticationSettings(groupName);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public UserAuthenticationSettings getUserAuthenticationSettings(int userId) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getUserAuthenticationSettings(userId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public UserAuthenticationSettings getAdminAuthenticationSettings(int adminId) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getAdminAuthenticationSettings(adminId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public String getGroupMigrationError(String groupName) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getGroupMigrationError(groupName);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}			
		}

		public void setGroupMigrationError(String groupName, String error) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.setGroupMigrationError(groupName, error);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}			
		}

		public String getUserMigrationError(String userName) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getUserMigrationError(userName);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}			
		}

		public void setUserMigrationError(String userName, String error) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.setUserMigrationError(userName, error);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}			
		}

		public void registerMaxAccountSeqNoAfterImport(int newVal)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.registerMaxAccountSeqNoAfterImport(newVal);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}			
		}

		public Boolean getAdminOverrideUserLoginEnabled(int adminAccountId) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getAdminOverrideUserLoginEnabled(adminAccountId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}			
		}

		public void socialMediaApplicationWasAdded(String name, Integer seqNo, Integer useCase)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.socialMediaApplicationWasAdded(name, seqNo, useCase);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public void socialMediaApplicationWasChanged(SocialMediaSharingApplication app)
			throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.socialMediaApplicationWasChanged(app);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public void reCreateSocialMediaApplicationDuringImport(String name, int seqNo, String key, SocialMediaApplicationType type, String clientId, String secret,	SocialSharingIcon icon, boolean was) 
				throws RemoteException, ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				// Converts here even though this method's signature also lists RemoteException.
				mRemote.reCreateSocialMediaApplicationDuringImport(name, seqNo, key, type, clientId, secret, icon, was);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public SocialMediaSharingApplication getOrCreateSocialMediaApplicationDuringImport(String name, SocialMediaApplicationType type, String oldKey,
			String clientId, SocialSharingIcon icon, boolean was) throws AccountValidatorServer.UnknownSocialMediaSharingApplicationException, ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getOrCreateSocialMediaApplicationDuringImport(name, type, oldKey, clientId, icon, was);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public void createAccountByGroupAdmin(
			int creatingUserId,
			ZAccountData accountData
		)
			throws InternalServerException, UserDataActionException, UserDataInputException, ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.createAccountByGroupAdmin(creatingUserId, accountData);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public void setUserRightsByGroupAdmin(
			int groupId,
			Vector<UserRightsManagementForm.UserRights> rolesFormVector
		) throws InternalServerException, ZXRemoteException 
		{
			try
			{
				mRemote.setUserRightsByGroupAdmin(groupId, rolesFormVector);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		/**
		 * Receives the outer changeAccountByGroupAdmin first argument under this name and forwards
		 * it as is.
		 */
		public void changeAccountByGroupAdmin(
			int changingUserId,
			ZAccountData accountData
		)
			throws InternalServerException, UserDataActionException, UserDataInputException, ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.changeAccountByGroupAdmin(changingUserId, accountData);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public void deleteAccountByGroupAdmin(
			int groupId,
			int accountId
		)
			throws UserDataActionException, InternalServerException, ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				mRemote.deleteAccountByGroupAdmin(groupId, accountId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public ZAccountData getAccountDataForGroupAdmin(
			int groupId,
			int accountId
		)
			throws UserDataActionException, ZXRemoteException, InternalServerException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getAccountDataForGroupAdmin(groupId, accountId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public int getMinimumPasswordLength() throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getMinimumPasswordLength();
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public int getMaximumPasswordAge() throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getMaximumPasswordAge();
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public boolean isPasswordComplexityEnforced() throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.isPasswordComplexityEnforced();
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public boolean isPasswordExpired(int userId) throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.isPasswordExpired(userId);
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		public int getMaxNumberOfUnsuccessfullLogins() throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getMaxNumberOfUnsuccessfullLogins();
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

		/**
		 * Both this class and the outer one implement AccountValidatorRemote. So a method added to
		 * that interface needs a converting version here and a retrying version in the outer
		 * class.
		 */
		public int getLoginLockTimeMinutes() throws ZXRemoteException, ZXObjectStoreException
		{
			try
			{
				return mRemote.getLoginLockTimeMinutes();
			}
			catch (RemoteException e)
			{
				throw new ZXRemoteException(e);
			}
		}

	}

}
