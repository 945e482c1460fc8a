package com.mitevik.hub;

import com.mitevik.hub.adminui.AdministratorAccount;
import com.mitevik.hub.adminui.GroupIdSupplier;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.hub.adminui.UserDataInputException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;
import com.mitevik.lui.hubplugin.it019.model.ZAccountData;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.TreeSet;
import java.util.Vector;

/**
 *  Part of the remote interface for read-only access to HUB TNG
 *  configuration data.
 */
public interface AccountValidatorRemote extends Remote
{
    /**
     *  Creates the specified account in group. This remote call is used by another group administrator.
     *  @param primaryGroupLUI the group id in HUB
     *  @param detailsFetchedFromLui all user data, as filled in in the LUI form
     */
    public void createAccountByGroupAdmin(final int primaryGroupLUI, final ZAccountData detailsFetchedFromLui)throws RemoteException, InternalServerException, UserDataActionException, UserDataInputException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     * Takes the whole set of checked rights in one call rather than one right at a time.
     */
    public void setUserRightsByGroupAdmin(final int primaryGroupIdLUI, final Vector<UserRightsManagementForm.UserRights> allCheckedRights )throws RemoteException, InternalServerException, ZXRemoteException;
    
    
    /**
    *  Modifies the specified account in group. This remote call is used by another group administrator.
    *  @param primaryGroupLUI the group id in HUB
    *  @param detailsFetchedFromLui all user data, as filled in in the LUI form
    */
  public void changeAccountByGroupAdmin(final int primaryGroupLUI, final ZAccountData detailsFetchedFromLui)throws RemoteException, InternalServerException, UserDataActionException, UserDataInputException, ZXRemoteException, ZXObjectStoreException;
         

/**
* Deletes the specified account.
*  @param primaryGroupLUI the group id in HUB
*  @param userID the account id
*/
public void deleteAccountByGroupAdmin(final int primaryGroupLUI, final int userID )throws RemoteException, UserDataActionException, InternalServerException, ZXRemoteException, ZXObjectStoreException;

    /**
    * Gets all the data from the specified account.
    *  @param primaryGroupLUI the group id in HUB
    *  @param uid the account id
    */
   public ZAccountData getAccountDataForGroupAdmin(final int primaryGroupLUI, final int uid )throws RemoteException, UserDataActionException, ZXRemoteException, InternalServerException, ZXObjectStoreException;

   
    /**
     * Retrieve an account from HUB based on account name.
     * 
     * @param  name     the login name (account name) of the user
     * @param  group    the unique group id of the group the account belongs to, or
     *                  null if the primary group should be assumed
     * @return a <code>UserAccount</code> object describing the user account,
     *         or null if no such account exists
     * @throws ZXRemoteException if a general networking related error occurs
     */
    public UserAccount getAccountByName(
        final String name,
        final String group) throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     * Get an administrator account by name.
     * 
     * @param  adminName    the login name of the administrator
     * @return an <code>AdministratorAccount</code> object describing the account,
     *         or null if no such account exists
     * @throws ZXRemoteException if a general networking related error occurs
     */
    public AdministratorAccount getAdministratorByName(
        final String adminName) throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     * Get information about all administrator accounts on HUB.
     * 
     * @return a <code>Vector</code> containing the <code>AdministratorAccount</code>
     *         objects for all administrator accounts
     * @throws ZXRemoteException if a general networking related error occurs
     */
    public Vector<AdministratorAccount> getAdministrators()
    throws RemoteException,ZXRemoteException, ZXObjectStoreException;

    /**
     * Get information about a particular account.
     * 
     * @param  accountSeqNo the account sequence number
     * @return a <code>UserAccount</code> object describing the user account,
     *         or null if no such account exists
     * @throws ZXRemoteException if a general networking related error occurs
     */
    public UserAccount getAccount(
        final int accountSeqNo)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     * Get a list describing all accounts in a group.
     * 
     * @param  groupIdSupplier  group to get accounts for, or null for the primary group
     * @return a {@link java.util.Vector Vector} containing {@link com.mitevik.hub.adminui.UserAccount UserAccount} objects for all users
     * @throws ZXRemoteException if a general networking related error occurs
     * @throws ZXObjectStoreException if an object store query failed
     */
    public Vector<UserAccount> getAccountsInGroup(
        final GroupIdSupplier groupIdSupplier)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  <p>Gets the name of the HUB group.</p>
     * 
     *  @param uniqueGroupId unique group id
     *  @return name of the group.
     */
    public String getGroupName(final String uniqueGroupId)
    throws RemoteException,ZXRemoteException, ZXObjectStoreException;

    /**
     * Get the unique group id for the specified group. The group will be 
     * looked up by name or unqiue group id.
     * 
     * @param  groupIdOrName    a group identifier for a group
     * @return the unique group id of the group if found, otherwise null
     */
    public String getGroupByName(final String groupIdOrName)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Retrieves the list of groups that are defined on
     *  HUB.
     *
     *  @return list of {@link com.mitevik.hub.adminui.GroupInfoBase GroupInfoBase}
     *          objects, one for each group in HUB
     */
    public Vector<GroupInfoBase> getGroups()
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     * Returns the identity sequence number for an account.
     * 
     * @param  accountSeqNo     the account sequence number
     * @return the sequence number of the identity
     * @throws RemoteException if an error occurs at the RMI end
     * @throws ZXRemoteException if a general networking related error occurs
     */
    public int getIdentitySeqNo(
        final int accountSeqNo)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     * Similar to {@link #getAccountsInIdentity(int) getAccountsInIdentity()}
     * except that this overload also returns the peer accounts of the specified account.
     * 
     * @return a <code>TreeSet</code> containing <code>UserAccount</code> objects,
     *         or an empty set if no accounts were found
     * @throws ZXRemoteException if a general networking related error occurs
     * @throws ZXObjectStoreException if an error occurred during an object store query
     */
    public TreeSet<UserAccount> getPeerAccounts(
        final int peerAccountId)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     * Get accounts that are assigned to an identity.
     * 
     * @return a <code>TreeSet</code> containing <code>UserAccount</code> objects,
     *         or an empty set if no accounts were found
     * @throws ZXRemoteException if a general networking related error occurs
     * @throws ZXObjectStoreException if an error occurred during an object store query
     */
    public TreeSet<UserAccount> getAccountsInIdentity(
        final int peerIdentityId)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Registers a new account sequence number after a batch import
     *  operation.
     */
    public void registerMaxAccountSeqNoAfterImport(final int seqNo)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     * Register a LUI RMI object cache.
     * 
     * @return true if already registered, false if registered in this call
     */
    public boolean checkIfRegisteredAndRegisterLUIUserCacheRMIExportName(final String rmiExportName, final String cookie)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     * Register a LUI MainRegistryUpdateListener RMI object cache.
     */
    public void registerLUISystemDatabaseMonitorRMIExportName(final String cacheExportName, final String cookie)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     *  Store a user password in the HUB user database. This method is
     *  intended for use to import passwords exported from HIS.
     *  @param accountSeqNo the sequence number of the account to store
     *                      the password for
     *  @param pwDigest the password digest
     *  @param pwSalt a base64 encoded salt
     */
    public void setPasswordDigestForUser(
        final int accountSeqNo,
        final String pwDigest,
        final String pwSalt)
    throws RemoteException, ZXRemoteException, UserDataActionException, InternalServerException, ZXObjectStoreException;
    
    /**
     *  Sets the HTTP notification address for a user, this method is used
     *  when importing configuration data from HIS.
     *
     *  @param  accountSeqNo            sequence number
     *  @param  notificationAddress     HTTP push notification address
     */
    public void setNotificationAddressForUser(
        final int accountSeqNo,
        final String notificationAddress)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Retrieves the comma separated list of notification addresses 
     *  defined for a group.
     *
     *  @param  groupId     group identifier
     *  @return comma separated list of email addresses
     */
    public String getGroupNotificationAddresses(
        final String groupId)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     *  Retrieves the comma separated list of notification addresses 
     *  defined for a user.
     *
     *  @param  userId     user sequence number
     *  @return comma separated list of email addresses
     */
    public String getUserNotificationAddresses(
        final int userId)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     *  Retrieves the organization name as stored for a group.
     * 
     *  @param  groupId group identifier to look up
     *  @return organization name, or null if none is defined
     */
    public String getGroupOrganizationName(
        final String groupId)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     *  Retrieves the organization name as stored for a user.
     * 
     *  @param  userId user sequence number to look up
     *  @return organization name, or null if none is defined
     */
    public String getUserOrganizationName(
        final int userId)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     *  Retrieves the stored authentication settings for a group, see 
     *  {@link com.mitevik.hub.adminui.UserAuthenticationSettings UserAuthenticationSettings}
     *  for more information about the settings an their uses. 
     *  
     *  @param  group   group identifier, see {@link #getGroupByName getGroupByName}
     *  @return an <code>UserAuthenticationSettings</code> object instance
     */
    public UserAuthenticationSettings getGroupAuthenticationSettings(
        final String group)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Retrieves the authentication setting for a user. If the user does
     *  not have individual settings defined for it the settings for the
     *  group the user belongs to is returned instead.
     *
     *  @param  accountSeqNo    account sequence number to look up settings for
     *  @return an <code>UserAuthenticationSettings</code> object instance
     */
    public UserAuthenticationSettings getUserAuthenticationSettings(
        final int  accountSeqNo)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Retrieves the administrator override authentication settings for a user.
     *  The settings can be null, see
     *  {@link com.mitevik.hub.adminui.UserAuthenticationSettings UserAuthenticationSettings}
     *  for more information about the settings.
     *
     *  @param  accountSeqNo    account sequence number to look up settings for
     *  @return an <code>UserAuthenticationSettings</code> object instance
     */
    public UserAuthenticationSettings getAdminAuthenticationSettings(
        final int  accountSeqNo)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Retrieves a stored error reason for a group, if any.
     *  @param  uniqueGroupId group to retrieve reason for
     *  @return migration error description, or null if none is defined
     */
    public String getGroupMigrationError(
        final String uniqueGroupId)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Stores an error reason for a group. The error reason is used to inform the
     *  administrator about problems with this group if the system is unable to
     *  start due to migration failures.
     *  
     *  @param  uniqueGroupId   group to store error for
     *  @param  errorDesc       error description to store, or null to clear the error
     */
    public void setGroupMigrationError(
        final String uniqueGroupId,
        final String errorDesc)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Retrieves a stored error reason for an account, if any.
     *  @param  accountSeqNo account to retrieve reason for
     *  @return migration error description, or null if none is defined
     */
    public String getUserMigrationError(
        final String accountSeqNo)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Stores an error reason for an account. The error reason is used to inform the
     *  administrator about problems with this account if the system is unable to
     *  start due to migration failures.
     *  
     *  @param  accountSeqNo    account to store error for
     *  @param  errorDesc       error description to store, or null to clear the error
     */
    public void setUserMigrationError(
        final String accountSeqNo,
        final String errorDesc)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;
    
    /**
     *  Retrieves the administrator override login setting for a user account.
     *  @param accountSeqNo the sequence number of the user to get the setting for
     *  @return override setting, or null if the default group setting is used
     */
    public Boolean getAdminOverrideUserLoginEnabled(
        final int accountSeqNo)
    throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Retrieves the default account validator scope keys. This method returns a
     *  list of keys for the user accounts of the primary group, as well as the
     *  unique group ID for all known groups.
     *  @return a <code>Vector</code> of <code>HUBReg.Key</code> instances
     */
    public default Vector<HUBReg.Key> getScopeKeys()
    throws ZXRemoteException, ZXObjectStoreException, RemoteException
    {
        // Built only from getAccountsInGroup and getGroups, so an implementation gets scope keys
        // without further code. User keys come first, then group keys. Example: two accounts in
        // the primary group and three groups give five keys.
        final  Vector<HUBReg.Key>  defaultScopeKeys = new  Vector<>();
        // A null supplier selects the primary group, so accounts of other groups get no USER key
        // here. Only their group's GROUP key is added.
        for  (final  UserAccount  user  :  getAccountsInGroup(null))
            defaultScopeKeys.add(HUBReg.Key.USER.subkey(user));
        // The accounts and the groups are fetched in two separate calls, so a change between the
        // calls is not reconciled.
        for  (final  GroupInfoBase  group  :  getGroups())
            defaultScopeKeys.add(HUBReg.Key.GROUP.subkey(group.getUniqueGroupId()));
        // No duplicates are removed. An empty primary group still yields the group keys.
        return  defaultScopeKeys;
    }



    /**
     *   Add a new SocialMediaApplication in hub database
     */
    public void socialMediaApplicationWasAdded(final String consumerKey, final Integer typeId, final Integer accountId)throws RemoteException, ZXRemoteException, ZXObjectStoreException;

    /**
    *   Update a changed SocialMediaApplication in hub database
    */
   public void socialMediaApplicationWasChanged(final SocialMediaSharingApplication socialMediaSharingApplication)throws RemoteException, ZXRemoteException, ZXObjectStoreException;

   /**
    * Takes an explicit applicationId, unlike getOrCreateSocialMediaApplicationDuringImport, which
    * takes no id and returns a SocialMediaSharingApplication.
    */
   public void reCreateSocialMediaApplicationDuringImport(final String applicationName, final int applicationId, final String url, final SocialMediaApplicationType type, final String sharingApplicationId, final String sharingApplicationSecretId, final SocialSharingIcon socialSharingIcon, final boolean enabled)throws RemoteException, ZXRemoteException, ZXObjectStoreException;

   /**
    * Beyond the remote and store exceptions, may throw
    * AccountValidatorServer.UnknownSocialMediaSharingApplicationException, which callers must
    * catch or declare.
    */
   public SocialMediaSharingApplication getOrCreateSocialMediaApplicationDuringImport(final String applicationName, final SocialMediaApplicationType type, final String sharingApplicationId, final String sharingApplicationSecretId, final SocialSharingIcon socialSharingIcon, final boolean enabled)throws RemoteException, AccountValidatorServer.UnknownSocialMediaSharingApplicationException, ZXRemoteException, ZXObjectStoreException;

    /**
     *  Maximum password age value meaning that passwords never expire.
     */
    public final  static  int  PASSWORD_NEVER_EXPIRES = -1;

    /**
     *  Password complexity setting meaning that no complexity requirements are enforced.
     */
    public final  static  boolean NO_COMPLEXITY_REQUIREMENTS = false;
    /**
     *  Minimum password length.
     */
    public final  static  int  MINIMUM_PASSWORD_LENGTH = 6;
    
   /**
    * Read together with getLoginLockTimeMinutes, which the name gives in minutes.
    */
   public int getMaxNumberOfUnsuccessfullLogins()
   throws RemoteException, ZXRemoteException, ZXObjectStoreException;
   
   public int getLoginLockTimeMinutes()
   throws RemoteException, ZXRemoteException, ZXObjectStoreException;

   /**
    * The interface does not tie this result to MINIMUM_PASSWORD_LENGTH (6).
    */
   public int getMinimumPasswordLength()
   throws RemoteException, ZXRemoteException, ZXObjectStoreException;

   /**
    * A return of PASSWORD_NEVER_EXPIRES (-1) means no expiry, so test for it before using the
    * value as an age. Compared directly, -1 is smaller than any password's age, and every password
    * would count as too old.
    */
   public int getMaximumPasswordAge()
   throws RemoteException, ZXRemoteException, ZXObjectStoreException;

   /**
    * A false result has the same meaning as NO_COMPLEXITY_REQUIREMENTS.
    */
   public boolean isPasswordComplexityEnforced()
   throws RemoteException, ZXRemoteException, ZXObjectStoreException;

   /**
    * Answers per account, while the password settings above take no account argument.
    */
   public boolean isPasswordExpired(final int accountSeqNo)
   throws RemoteException, ZXRemoteException, ZXObjectStoreException;

}
