/*
 * Exports one RMI object that answers account, group, identity and password-policy questions from
 * the user list and registries, and relays account events to remote listeners. Password checks run
 * as a chain: a change request is checked against migration state, the stored digest and the old
 * password, then against the length and complexity policy, then against the confirmation. Remote
 * clients register their lookup names through
 * checkIfRegisteredAndRegisterLUIUserCacheRMIExportName. That call fills the listener set that
 * every broadcast method walks, and it records the client name that waitForLUI waits for and
 * setJobDataExportState calls. createValidator must run once before getValidator() can return the
 * local instance.
 */
package com.mitevik.hub;

import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.AdministratorAccount;
import com.mitevik.hub.adminui.DeleteUserDetails;
import com.mitevik.hub.adminui.GroupIdSupplier;
import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.Identity;
import com.mitevik.hub.adminui.IdentityList;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.hub.adminui.UserDataInputException;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.adminui.actions2.MigrateScopesViewData;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.RMINamedClientSocketFactory;
import com.mitevik.lib.io.RMINamedServerSocketFactory;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.SingletonException;
import com.mitevik.lib.util.SystemStartupAbortedException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingApplicationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SocialSharingSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm;
import com.mitevik.lui.hubplugin.it019.model.ForwardToFriend;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;
import com.mitevik.lui.hubplugin.it019.model.ZAccountData;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListSet;

public class AccountValidatorServer extends UnicastRemoteObject implements AccountValidatorRemote {

    /**
     * RMI lookup names of registered account change listeners. A concurrent sorted set lets
     * broadcast loops remove dead listeners through their iterator while other threads add names,
     * and a name registered twice is kept once.
     */
    private final ConcurrentSkipListSet<String> mAccountChangeListeners = new ConcurrentSkipListSet<String>();
    /**
     * Set before the constructor runs, so a constructor failure still blocks any later
     * createValidator call, while sValidator stays null.
     */
    private static boolean sIsCreated = false;
    private static AccountValidatorServer sValidator = null;

    /**
     * Builds and binds the process-wide instance. A second call throws SingletonException whose
     * message starts with the export name.
     */
    static void createValidator(String accountValidatorExportName, int listenPort) throws SingletonException, RemoteException, AlreadyBoundException {
        if (sIsCreated)
            throw new SingletonException(accountValidatorExportName + " may be instantiated only once");

        sIsCreated = true;
        sValidator = new AccountValidatorServer(accountValidatorExportName, listenPort);

    }

    private AccountValidatorServer(String accountValidatorRMIExportName, int accountValidatorRMIPort) throws RemoteException, AlreadyBoundException {
        // Exports on the given port with named socket factories, and both turn SSL on only when
        // RegistryHub has an SSL factory provider.
        super(
            accountValidatorRMIPort,
            new RMINamedClientSocketFactory(accountValidatorRMIExportName, RegistryHub.getSSLFactoryProvider() != null),
            new RMINamedServerSocketFactory(accountValidatorRMIExportName, RegistryHub.getSSLFactoryProvider() != null)
        );
        // Creates a local RMI registry on the same port and binds this object under the export
        // name; bind throws AlreadyBoundException if the name is taken.
        NetUtil.createLocalRMIRegistryWithNamedSockets(accountValidatorRMIPort, RegistryHub.getSSLFactoryProvider()).bind(accountValidatorRMIExportName, this);
    }

    /**
     * Checks run in a fixed order and the first failure is returned: migration state, account
     * existence, stored digest, old password, unchanged password, then the new-password policy and
     * confirmation. The validator may be remote, so its RemoteException is rethrown as
     * ZXRemoteException.
     */
    public static ZPasswordValidationResult validatePasswordChange(String name, String groupId, String oldPassword, String newPassword,
                                                                   String confirmPassword, RemoteRegistry registryProxy, AccountValidatorRemote validator) throws ZXObjectStoreException, ZXRemoteException {
        try {
            // A group-scoped lookup when groupId is set; with groupId null only ordinary users are
            // searched first, and administrators are tried later.
            UserAccount account = validator.getAccountByName(name, groupId);

            if (account != null) {
                // Without a group, a per-user scope migration blocks the change; with a group, the
                // group's migration blocks it instead.
                if (groupId == null) {
                    if (MigrateScopesViewData.isUserDisabledForMigration(name)) {
                        return new ZPasswordValidationResult(PasswordValidationError.USER_MIGRATION_ACTIVE, validator);
                    }
                }
                else {
                    // Only the group id, name and notification address are copied into this
                    // temporary GroupInfo, which the migration registry check uses.
                    GroupInfo group = new GroupInfo(
                        account.getmGroup(),
                        account.getmGroupName(),
                        null,
                        account.getNotificationAddress()
                    );

                    if (MigrateScopesViewData.isGroupRegisteredForMigration(group)) {
                        return new ZPasswordValidationResult(PasswordValidationError.GROUP_MIGRATION_ACTIVE, validator);
                    }
                }
            }
            else {
                if (groupId == null) {
                    // Administrators are searched only for requests without a group, so a
                    // group-scoped name that is not found ends as USER_DELETED. The
                    // AdministratorAccount fits the UserAccount variable because it is a subtype.
                    account = validator.getAdministratorByName(name);
                }
            }
            
            if (account == null) {
                return new ZPasswordValidationResult(PasswordValidationError.USER_DELETED, validator);
            }
            
            String oldPasswordDigest = account.getmPasswordDigest();
            // A missing digest means the old password cannot be checked at all, which is reported
            // apart from a wrong password.
            if (oldPasswordDigest == null) {
                return new ZPasswordValidationResult(PasswordValidationError.UNABLE_TO_ACCESS_OLD_PASSWORD, validator);
            }
            else if (oldPassword == null || oldPassword.isEmpty() || !PasswordUtil.checkIfPasswordMatchesDigest(oldPassword, oldPasswordDigest)) {
                return new ZPasswordValidationResult(PasswordValidationError.WRONG_OLD_PASSWORD, validator);
            }
            else if (Util.areObjectsEqual(oldPassword, newPassword)) {
                return new ZPasswordValidationResult(PasswordValidationError.PASSWORD_NOT_CHANGED, validator);
            }
            else return validateNewPassword(newPassword, confirmPassword, validator);
        }
        catch (RemoteException e) {
            throw new ZXRemoteException(e);
        }
    }

    /**
     * Expiry is checked before the policy. An expired account gets PASSWORD_EXPIRED even when its
     * password meets every rule, and the entered password is otherwise checked only against the
     * current policy.
     */
    public static ZPasswordValidationResult validatePasswordRequirementsDuringLogin(int accountSeqNo, String password,
                                                                                    AccountValidatorRemote validator) throws ZXObjectStoreException, ZXRemoteException {
        try {
            if (validator.isPasswordExpired(accountSeqNo)) {
                return new ZPasswordValidationResult(PasswordValidationError.PASSWORD_EXPIRED, validator);
            }
            else return validatePasswordRequirements(password, validator);
        }
        catch (RemoteException e) {
            throw new ZXRemoteException(e);
        }
    }

    /**
     * Runs the length and complexity rules first and compares the confirmation only when they
     * pass, so one call reports at most one error.
     */
    public static ZPasswordValidationResult validateNewPassword(String password, String confirmPassword, AccountValidatorRemote validator) throws ZXObjectStoreException, ZXRemoteException {
        ZPasswordValidationResult result = validatePasswordRequirements(password, validator);

        // A policy error is returned unchanged, so it takes precedence over a mismatched
        // confirmation.
        if (result.mError != null) ; //Do nothing
        else if (!Util.areObjectsEqual(password, confirmPassword)) {
            // The new result is built from the earlier passing result rather than from the
            // validator.
            return new ZPasswordValidationResult(PasswordValidationError.PASSWORD_NOT_CONFIRMED, result);
        }

        return result;
    }

    /**
     * A null password counts as too short. For example, with a minimum of 6, "abc12" has length 5
     * and returns PASSWORD_TOO_SHORT, and complexity is never checked for it.
     */
    public static ZPasswordValidationResult validatePasswordRequirements(String password,
                                                                         AccountValidatorRemote validator) throws ZXObjectStoreException, ZXRemoteException {
        try {
            if (password == null || password.length() < validator.getMinimumPasswordLength()) {
                return new ZPasswordValidationResult(PasswordValidationError.PASSWORD_TOO_SHORT, validator);
            }

            if (validator.isPasswordComplexityEnforced()) {
                // A complex password falls through to the success result; only a non-complex one,
                // and only when enforcement is on, yields PASSWORD_TOO_WEAK.
                if (PasswordUtil.isComplexPassword(password)) ;
                else {
                    return new ZPasswordValidationResult(PasswordValidationError.PASSWORD_TOO_WEAK, validator);
                }
            }

            // A null error code marks success, and this is the value that validateNewPassword
            // tests through mError.
            return new ZPasswordValidationResult(null, validator);
        }
        catch (RemoteException e) {
            throw new ZXRemoteException(e);
        }
    }

    /**
     * Creates an account on behalf of a group admin.
     *
     * @param adminSeqNo Sequence number of current group admin to create user for
     * @param accountData Account data to create new user account from
     * @throws UserDataInputException
     * @throws UserDataActionException
     * @throws InternalServerException
     */
    @Override
    public void createAccountByGroupAdmin(int adminSeqNo, ZAccountData accountData) throws InternalServerException, UserDataActionException, UserDataInputException {
        // All rules and checks for group-admin creation live in UserList; this remote entry point
        // only forwards.
        RegistryHub.getUserList().createUserByGroupAdmin(adminSeqNo, accountData);
    }

    /**
     * Sets the given user rights on behalf of a group admin.
     *
     * @see com.mitevik.hub.adminui.UserList#setUserRightsByGroupAdmin(int, java.util.Vector)
     */
    @Override
    public void setUserRightsByGroupAdmin(int groupAdminSeqNo, Vector<UserRightsManagementForm.UserRights> userRights) throws InternalServerException {
        // Forwards to UserList, which applies the rights in the context of the given group admin.
        RegistryHub.getUserList().setUserRightsByGroupAdmin(groupAdminSeqNo, userRights);
    }

    /**
     * Changes an account on behalf of a group admin.
     *
     * @param adminSeqNo Sequence number of current group admin to change user for
     * @param accountData Account data to change user account with
     * @throws UserDataInputException
     * @throws UserDataActionException
     * @throws InternalServerException
     */
    @Override
    public void changeAccountByGroupAdmin(int adminSeqNo, ZAccountData accountData) throws InternalServerException, UserDataActionException, UserDataInputException {
        // Forwards to UserList like createAccountByGroupAdmin.
        RegistryHub.getUserList().changeUserByGroupAdmin(adminSeqNo, accountData);
    }

    /**
     * Deletes a user in the admin's own group and keeps the user's data. A target in another
     * group, or one that no longer exists, is ignored without an error.
     */
    @Override
    public void deleteAccountByGroupAdmin(int adminSeqNo, int targetAccountSeqNo) throws UserDataActionException, InternalServerException {
        // Enforced only when the JVM runs with assertions enabled; otherwise the call goes on to
        // the group comparison.
        assert adminSeqNo != targetAccountSeqNo : "Self-delete is not supported";

        // The gatekeeper is held for the whole block and released by try-with-resources. The
        // identity-list monitor is taken inside it, which is the same lock the identity lookups in
        // this class use.
        try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
            synchronized (RegistryHub.getIdentityList()) {
                UserList userList = RegistryHub.getUserList();

                User adminAccount = userList.getUser(adminSeqNo);
                GroupInfo adminGroup = userList.getGroup(adminAccount.getmGroup());
                // A group under scope migration refuses deletions, and the exception carries the
                // admin's group name.
                if (User.isGroupMigrationActive(adminGroup))
                    throw new UserDataActionException(UserDataActionException.Type.GROUP_MIGRATION_IN_PROGRESS, adminAccount.getmGroupName());

                User targetAccount = userList.getUser(targetAccountSeqNo);
                // Deletion needs the same group id on both accounts. The admin account is passed
                // on so the deletion can be tied to the admin who made it.
                if (targetAccount != null && adminAccount.getmGroup().equals(targetAccount.getmGroup()))
                    RegistryHub.getUserList().deleteUser(targetAccountSeqNo, DeleteUserDetails.GROUP_USER__KEEP_DATA, false, adminAccount);
            }
        }
    }

    /**
     * Returns the account data of the target account for the given group admin.
     *
     * @param groupAdminSeqNo Sequence number of current group admin
     * @param targetAccountSeqNo Sequence number of target group user account
     *
     * @see com.mitevik.hub.adminui.UserList#getAccountDataForGroupAdmin
     */
    @Override
    public ZAccountData getAccountDataForGroupAdmin(int groupAdminSeqNo, int targetAccountSeqNo) throws UserDataActionException, InternalServerException {
        // Forwards to UserList, which decides whether the target is visible to this group admin.
        return RegistryHub.getUserList().getAccountDataForGroupAdmin(groupAdminSeqNo, targetAccountSeqNo);
    }
    
    @Override
    public UserAccount getAccountByName(String userName, String groupId) {
        if (userName == null || userName.isEmpty()) {
            throw new IllegalArgumentException("The name argument may not be empty");
        }

        UserAccount account = null;

        User user = RegistryHub.getUserList().getUserByName(userName, groupId);
        if (user != null) {
            account = new UserAccount(user);
        }

        return account;
    }

    @Override
    public AdministratorAccount getAdministratorByName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("The name argument may not be empty");
        }

        AdministratorAccount account = null;

        Administrator admin = RegistryHub.getUserList().getAdministratorByName(name);
        if (admin != null) {
            account = new AdministratorAccount(admin);
        }

        return account;
    }

    @Override
    public Vector<AdministratorAccount> getAdministrators() {
        Vector<AdministratorAccount> result = new Vector<AdministratorAccount>();

        UserList userList = RegistryHub.getUserList();
        Iterator<Administrator> iterator = userList.adminIterator();
        while (iterator.hasNext()) {
            Administrator a = iterator.next();
            result.add(new AdministratorAccount(a));
        }

        return result;
    }

    @Override
    public UserAccount getAccount(int accountSeqNo) {
        User user = RegistryHub.getUserList().getUser(accountSeqNo);
        if (user == null) ;
        else return new UserAccount(user);
        return null;
    }

    @Override
    public Vector<UserAccount> getAccountsInGroup(GroupIdSupplier groupInfo) {
        Vector<UserAccount> result = new Vector<UserAccount>();

        for (User user : RegistryHub.getUserList().getUsersInGroup(groupInfo)) {
              result.add(new UserAccount(user));
        }

        return result;
    }

    @Override
    public Vector<GroupInfoBase> getGroups() {
        Vector<GroupInfoBase> result = new Vector<GroupInfoBase>();

        UserList userList = RegistryHub.getUserList();
        Iterator<GroupInfo> iterator = userList.groupIterator();

        while (iterator.hasNext()) {
            GroupInfo group = iterator.next();
            result.add(new GroupInfoBase(group.getUniqueGroupId(), group.getName()));
        }
        
        return result;
    }

    @Override
    public String getGroupName(String groupId) {
        String groupName = null;
        try {
            groupName = RegistryHub.getUserList().getGroupName(groupId);
        }
        catch (UserList.GroupNotFoundException e) {
            //Do nothing
        }
        return groupName;
    }

    @Override
    public String getGroupByName(String groupName) {
        String groupId = null;
        try {
            groupId = RegistryHub.getUserList().getGroupIDByName(groupName);
        }
        catch (UserList.GroupNotFoundException e) {
            //Do nothing
        }
        return groupId;
    }

    @Override
    public int getIdentitySeqNo(int accountSeqNo) {
        int identitySeqNo = -1;

        synchronized (RegistryHub.getIdentityList()) {
            User user = RegistryHub.getUserList().getUser(accountSeqNo);
            if (user == null)
                ; //Do nothing
            else
                identitySeqNo = user.getmIdentitySeqNo();
        }

        return identitySeqNo;
    }

    @Override
    public TreeSet<UserAccount> getPeerAccounts(int accountSeqNo) {
        synchronized (RegistryHub.getIdentityList()) {
            UserList userList = RegistryHub.getUserList();
            User user = userList.getUser(accountSeqNo);
            if (user == null) ; //Do nothing
            else {
                int identitySeqNo = user.getmIdentitySeqNo();
                if (identitySeqNo > -1) {
                    // The lookup stays under the identity-list monitor so the identity's account
                    // list cannot change while it is copied.
                    Identity identity = RegistryHub.getIdentityList().get(identitySeqNo);
                    if (identity != null && identity.getmAccountSeqNos() != null) {
                        TreeSet<UserAccount> ret = new TreeSet<UserAccount>();
                        for (Integer processingAccountSeqNo : identity.getmAccountSeqNos()) {
                            // Sequence numbers that no longer resolve to a user are skipped, so
                            // the set can be smaller than the identity's list.
                            User peerUser = userList.getUser(processingAccountSeqNo);
                            if (peerUser != null)
                                ret.add(new UserAccount(peerUser));
                        }

                        return ret;
                    }
                }
            }

            return null;
        }
    }

    @Override
    public TreeSet<UserAccount> getAccountsInIdentity(int identitySeqNo) {
        IdentityList identityList = RegistryHub.getIdentityList();

        synchronized (identityList) {
            Identity identity = identityList.get(identitySeqNo);
            UserList userList = RegistryHub.getUserList();

            if (identity == null || identity.getmAccountSeqNos() == null)
                return null;

            TreeSet<UserAccount> ret = new TreeSet<UserAccount>();
            for (Integer accountSeqNo : identity.getmAccountSeqNos()) {
                User peerUser = userList.getUser(accountSeqNo);
                if (peerUser != null)
                    ret.add(new UserAccount(peerUser));
            }

            return ret;
        }
    }

    /**
     * @return String The lookup name of the LUI System database monitor
     */
    public String getSystemStatusMonitorLookupName() throws ZXObjectStoreException {
        // Reads the value written by registerLUISystemDatabaseMonitorRMIExportName, or null when
        // nothing has been registered.
        return (String)RegistryHub.getMainRegistry().get("LUI", "application", "SystemDBStatusMonitorExportName", null);
    }

    @Override
    public void registerLUISystemDatabaseMonitorRMIExportName(String hostname, String exportName) throws ZXObjectStoreException {
        // Stores an RMI URL built from the parts; for example, host "h1" and name "mon" give
        // "//h1/mon".
        RegistryHub.getMainRegistry().put("LUI", "application", "SystemDBStatusMonitorExportName", "//" + hostname + "/" + exportName);
    }

    /**
     * Lookup name of the most recently registered client, used by waitForLUI and
     * setJobDataExportState. It stays null until the first registration.
     */
    private String mAccountValidatorClientLookupName;

    @Override
    public synchronized boolean checkIfRegisteredAndRegisterLUIUserCacheRMIExportName(String hostAndPort, String exportName) {
        // For example, "host:1099" and "cache" give "//host:1099/cache".
        String lookupName = "//" + hostAndPort + "/" + exportName;
        mAccountValidatorClientLookupName = lookupName;

        notifyAll();
        
        if (mAccountChangeListeners.contains(lookupName))
            return true;

        mAccountChangeListeners.add(lookupName);
        return false;
    }

    /**
     * Blocks until any client has registered. Each wait is ended either by the notifyAll in the
     * registration method or by the timeout, and interrupts are ignored.
     */
    public void waitForLUI() throws SystemStartupAbortedException {
        long interval = 1000;
        
        while (mAccountValidatorClientLookupName == null) {
            synchronized (this) {
                try { wait(interval); }
                catch (InterruptedException e) {}
            }
            // The timeout doubles until it reaches the cap: 1, 2, 4, 8, 16, 32 and 64 seconds,
            // then 64 seconds each time after that.
            if (interval < 64*1000)
                interval = 2*interval;
        }
    }

    /**
     * Every broadcast method below follows this pattern: look up each listener by name with the
     * SSL provider, call it, and on any failure log the error and drop that listener through the
     * iterator. One dead listener therefore never stops the others from being notified.
     */
    public void accountHasChanged(int accountSeqNo, String userName, String groupId, int flag) {
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String accountChangeListenerExportName = i.next();
            try {
                AccountChangeListener listener = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(accountChangeListenerExportName, RegistryHub.getSSLFactoryProvider());
                listener.accountHasChanged(accountSeqNo, userName, groupId, flag);
            }
            catch (Exception e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + accountChangeListenerExportName + " about change (removing from list): " + Util.getStackTrace(e));
                // Removal is final. A dropped listener gets no further events until it registers
                // again through checkIfRegisteredAndRegisterLUIUserCacheRMIExportName.
                i.remove();
            }
        }
    }

    /**
     * Broadcasts the new account's sequence number, using the same lookup, log and remove pattern
     * as accountHasChanged.
     */
    public void accountWasCreated(int sourceSeqNo) {
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String accountChangeListenerExportName = i.next();
            try {
                AccountChangeListener listener = (AccountChangeListener) NetUtil.lookupRMIObjectWithNamedSockets(accountChangeListenerExportName, RegistryHub.getSSLFactoryProvider());
                listener.accountWasCreated(sourceSeqNo);
            }
            catch (Exception e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + accountChangeListenerExportName + " about account copy (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }
    }

    /**
     * Broadcasts a copy from source to target account number. Listeners that fail are dropped.
     */
    public void accountWasCopied(int sourceSeqNo, int targetSeqNo) {
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String accountChangeListenerExportName = i.next();
            try {
                AccountChangeListener listener = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(accountChangeListenerExportName, RegistryHub.getSSLFactoryProvider());
                listener.accountWasCopied(sourceSeqNo, targetSeqNo);
            }
            catch (Exception e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + accountChangeListenerExportName + " about account copy (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }
    }

    /**
     * Broadcasts a group copy by id to every registered listener and drops those that fail.
     */
    public void groupWasCopied(String sourceGroupId, String targetGroupId) {
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String accountChangeListenerExportName = i.next();
            try {
                AccountChangeListener listener = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(accountChangeListenerExportName, RegistryHub.getSSLFactoryProvider());
                listener.groupWasCopied(sourceGroupId, targetGroupId);
            }
            catch (Exception e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + accountChangeListenerExportName + " about group copy (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }
    }

    /**
     * Broadcasts the deleted group id to every registered listener and drops those that fail.
     */
    public void groupWasDeleted(String groupId) {
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String accountChangeListenerExportName = i.next();
            try {
                AccountChangeListener listener = (AccountChangeListener) NetUtil.lookupRMIObjectWithNamedSockets(accountChangeListenerExportName, RegistryHub.getSSLFactoryProvider());
                listener.groupWasDeleted(groupId);
            }
            catch (Exception e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + accountChangeListenerExportName + " about group deletion (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }
    }

    //! Return a map keyed by AccountChangeListener names. The map value for a given key is the set of objects belonging to group groupId but without owner.
    @NotNull
    @SuppressWarnings("Duplicates")
    public OwnerlessObjectsInfo getOwnerlessObjectsOfGroup(String groupId) {
        // The result holds entries only for listeners that reported at least one ownerless object,
        // so an empty result means nothing to delete anywhere.
        final OwnerlessObjectsInfo ret = new OwnerlessObjectsInfo();

        //! Iterate over all registered account change listeners, get their view of groups without owner, and add to the return map
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String listener = i.next();
            try {
                @NotNull final OwnerlessObjects ownerless = ((AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(listener, RegistryHub.getSSLFactoryProvider())).getOwnerlessGroupObjects(groupId);
                // Only the four checked exception types are caught here; a runtime exception from
                // a listener leaves the method and ends the loop.
                if (!ownerless.isEmpty())
                    ret.registerOwnerlessObjects(listener, ownerless);
            }
            catch (NotBoundException|MalformedURLException|RemoteException|InternalServerException e) {
                RegistryHub.sLogger.log("Could get ownerless objects from account change listener " + listener + " (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }

        return ret;
    }

    //! Send the info in ownerlessObjects back to the individual account change listeners in order to perform the actual deletion. However if ownerlessObjects is empty
    //! just return right away.
    public void deleteOwnerlessObjectsOfGroup(@NotNull OwnerlessObjectsInfo ownerlessObjects, boolean forceDeletion) {
        // Meant to receive the result of getOwnerlessObjectsOfGroup. Entries are matched by
        // listener name, so a listener dropped between the two calls gets nothing.
        if (ownerlessObjects.isEmpty())
            return;

        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String listener = i.next();
            try {
                final AccountChangeListener l = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(listener, RegistryHub.getSSLFactoryProvider());
                // Listeners with no entry of their own are still looked up, but they are not
                // called.
                @Nullable final OwnerlessObjects objectsForThisListener = ownerlessObjects.getOwnerlessObjects(listener);
                if (objectsForThisListener != null)
                    l.deleteOwnerlessGroupObjects(objectsForThisListener, forceDeletion);
            }
            catch (NotBoundException|MalformedURLException|RemoteException|ZXObjectStoreException|InternalServerException e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + listener + " about deletion of ownerless objects (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }
    }

    /**
     * Catches only lookup and object-store failures and drops those listeners. A RemoteException
     * from a listener is not caught, so it leaves the method, as the throws clause allows, and
     * later listeners are not notified.
     */
    public void deletingAccount(int seqNoOfDeletedUser, String deletionMessage, DeleteUserDetails deleteUserDetails, boolean zArcPresent) throws RemoteException {
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String listener = i.next();
            try {
                AccountChangeListener l = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(listener, RegistryHub.getSSLFactoryProvider());
                l.deletingAccount(seqNoOfDeletedUser, deletionMessage, deleteUserDetails, zArcPresent);
            }
             catch (NotBoundException|MalformedURLException|ZXObjectStoreException e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + listener + " about deletion (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }
    }

    /**
     * Same catch set as deletingAccount, so a RemoteException from one listener ends the broadcast
     * and reaches the caller.
     */
    public void resetPreferencesForAccount(int accountSeqNo) throws RemoteException {
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String listener = i.next();
            try {
                AccountChangeListener l = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(listener, RegistryHub.getSSLFactoryProvider());
                l.resetPreferencesForAccount(accountSeqNo);
            }
            catch (NotBoundException|MalformedURLException|ZXObjectStoreException e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + listener + " about deletion (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }
    }
    
    /**
     * Catches every exception like accountHasChanged, so each listener is attempted once.
     */
    public void identityWasDeleted(int identitySeqNo) {
        Iterator<String> i = mAccountChangeListeners.iterator();
        while (i.hasNext()) {
            String accountChangeListenerExportName = i.next();
            try {
                AccountChangeListener listener = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(accountChangeListenerExportName, RegistryHub.getSSLFactoryProvider());
                listener.identityWasDeleted(identitySeqNo);
            }
            catch (Exception e) {
                RegistryHub.sLogger.log("Could not notify account change listener " + accountChangeListenerExportName + " about deletion (removing from list): " + Util.getStackTrace(e));
                i.remove();
            }
        }
    }

    /**
     * Forwards the request to the most recently registered client. The error message names the
     * group when groupId is set, or else the account; for example, groupId "g7" gives "group
     * 'g7'", and a null groupId with account 42 gives "account '42'".
     */
    public String setJobDataExportState(Integer accountSeqNo, String groupId, boolean isEnabled) throws ZXRemoteException, InternalServerException {
        String errorMessage = "Could not set job data export state for " + ((groupId != null) ? "group '" + groupId : "account '" + accountSeqNo) + "'";

        try {
            AccountValidatorClient client = (AccountValidatorClient)NetUtil.lookupRMIObjectWithNamedSockets(mAccountValidatorClientLookupName, RegistryHub.getSSLFactoryProvider());
            return client.setJobDataExportState(accountSeqNo, groupId, isEnabled);
        }
        catch (NotBoundException e) {
             throw new ZXRemoteException(errorMessage, e);
        }
        catch (RemoteException|MalformedURLException e) {
            throw new ZXRemoteException(errorMessage, e);
        }
     }

    /**
     * Returns null until createValidator has succeeded in this JVM.
     */
    public static AccountValidatorServer getValidator() {
        return sValidator;
    }

    @NotNull
    public static AccountValidatorRemote getValidator(@NotNull String accountValidatorExportName, @NotNull String lookupHost, @Nullable SSLFactoryProvider sslFactoryProvider) throws ZXRemoteException {
        if (sValidator != null)
            return sValidator;

        try {
            return (AccountValidatorRemote)NetUtil.lookupRMIObjectWithNamedSockets("//" + lookupHost, accountValidatorExportName, sslFactoryProvider);
        }
        catch (RemoteException|NotBoundException|MalformedURLException e) {
            throw new ZXRemoteException("Unable to get account validator " + accountValidatorExportName + " at host " + lookupHost + (sslFactoryProvider != null ? " using SSL " : ""));
        }
    }

    @Override
    public void setPasswordDigestForUser(int accountSeqNo, String newPasswordDigest, String disposablePlaintextPassword) throws UserDataActionException, InternalServerException, ZXObjectStoreException, ZXRemoteException {
        // The caller must prove its right to write a digest by presenting a disposable plaintext
        // password. The LUI plugin's proxy checks it, and a failed check throws before the user
        // list is touched.
        try {
            HUBPluginCallbackForLUI callback = (HUBPluginCallbackForLUI)RegistryHub.getRegistryProxy(
                    SessionAwarePluginServlet.getPluginDomain("LUI"), "application", "HubRegProxy");
            if (!callback.isValidDisposablePassword(accountSeqNo, disposablePlaintextPassword))
                throw new ZXObjectStoreException("Not authorized to set password digest");
        }
        catch (RemoteException e) {
            throw new ZXRemoteException("Unable to verify password validity", e);
        }

        UserList userList = RegistryHub.getUserList();
        // Users are tried before administrators. A sequence number that matches neither leaves
        // everything unchanged and raises no error.
        synchronized (userList) {
            User user = userList.getUser(accountSeqNo);
            if (user != null)
                userList.changePassword(user, newPasswordDigest, null);
            else {
                Administrator admin = userList.getAdministrator(accountSeqNo);
                if (admin != null)
                    admin.setPasswordDigest(newPasswordDigest);
            }
        }
    }

    @Override
    public void setNotificationAddressForUser(int accountSeqNo, String notificationAddress) throws ZXObjectStoreException {
        UserList userList = RegistryHub.getUserList();
        // The lookup and the update are made under the user-list monitor, so the user cannot be
        // replaced between them.
        synchronized (userList) {
            User user = userList.getUser(accountSeqNo);
            userList.updateAccountMainContactAddress(user, notificationAddress);
        }
    }

    @Override
    public Boolean getAdminOverrideUserLoginEnabled(int accountSeqNo) {
        // Returns three states: null for an unknown account, otherwise the user's stored flag.
        User user = RegistryHub.getUserList().getUser(accountSeqNo);
        return (user == null) ? null : user.getmAdminOverrideLoginEnabled();
    }

    @Override
    public void socialMediaApplicationWasAdded(String groupId, Integer srcAccountSeqNo, Integer socialMediaApplicationRef) throws ZXRemoteException, ZXObjectStoreException {
        for (String listener : mAccountChangeListeners) {
            try {
                AccountChangeListener l = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(listener, RegistryHub.getSSLFactoryProvider());
                if (groupId != null)
                    l.socialMediaApplicationWasAdded(groupId, socialMediaApplicationRef);
                else
                    l.socialMediaApplicationWasAdded(srcAccountSeqNo, socialMediaApplicationRef);
            }
            catch (NotBoundException e) {
                throw new ZXRemoteException("Error trying to enable social network for user", e);
            }
            catch (MalformedURLException|RemoteException e) {
                throw new ZXRemoteException("Error trying to enable social network for user", e);
            }
        }
    }

    @Override
    public void socialMediaApplicationWasChanged(SocialMediaSharingApplication application) throws ZXRemoteException {
        for (String listener : mAccountChangeListeners) {
            try {
                AccountChangeListener l = (AccountChangeListener)NetUtil.lookupRMIObjectWithNamedSockets(listener, RegistryHub.getSSLFactoryProvider());
                l.socialMediaApplicationWasChanged(application);
            }
            catch (NotBoundException e) {
                throw new ZXRemoteException("Error trying to enable social network for user", e);
            }
            catch (MalformedURLException|RemoteException e) {
                throw new ZXRemoteException("Error trying to enable social network for user", e);
            }
        }
    }

    //! Re-creates a social media application (or the forward-to-friend application) in the LUI registry during import
    @Override
    public void reCreateSocialMediaApplicationDuringImport(String myUserGroupDomain, int socialMediaApplicationRef, String socialApplicationId,
                                                           SocialMediaApplicationType type, String name, String shareURL, SocialSharingIcon iconInformation, boolean enabled) throws RemoteException, ZXRemoteException, ZXObjectStoreException {
        // The LUI plugin registry is reached through the hub's registry proxy. HUBReg wraps that
        // proxy to give typed keys and entries.
        final HUBReg hubReg = new HUBReg(RegistryHub.getRegistryProxy(SessionAwarePluginServlet.getPluginDomain("LUI"), "application", "HubRegProxy"));

        // The same lock as getOrCreateSocialMediaApplicationDuringImport, so an import cannot
        // interleave with a lookup or a creation.
        synchronized (SocialSharingSettingsForm.SOCIAL_MEDIA_APP_SYNC) {
            // The EMAIL reference is stored as the single forward-to-friend entry, not as a
            // numbered social media entry, so shareURL and the unique id are not used on this
            // path.
            if (socialMediaApplicationRef == SocialMediaApplicationType.EMAIL.mRef) {
                ForwardToFriend forwardToFriend = new ForwardToFriend(name, iconInformation, enabled);
                hubReg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.FORWARD_TO_FRIEND_APPLICATION, forwardToFriend);
            }
            else {
                SocialMediaSharingApplication app = new SocialMediaSharingApplication(
                    socialMediaApplicationRef,
                    type,
                    name, shareURL, iconInformation, enabled);

                // The imported unique id is reused so that references to it still resolve after
                // import.
                app.initUniqueId(socialApplicationId);
                // The entry key is derived from the application's reference, so re-creating the
                // same reference overwrites the earlier entry.
                hubReg.put(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(app.getRef()), app);
            }
        }
    }

    //! Looks up a matching social media application in the LUI registry, creating it if requested and possible
    @Override
    public SocialMediaSharingApplication getOrCreateSocialMediaApplicationDuringImport(String userGroupDomain, SocialMediaApplicationType type, String name, String shareURL, SocialSharingIcon iconInformation,
                                                                                       boolean createIfNecessary) throws UnknownSocialMediaSharingApplicationException, ZXRemoteException, ZXObjectStoreException {
        try {
            final HUBReg hubReg = new HUBReg(RegistryHub.getRegistryProxy(SessionAwarePluginServlet.getPluginDomain("LUI"), "application", "HubRegProxy"));
            synchronized (SocialSharingSettingsForm.SOCIAL_MEDIA_APP_SYNC) {
                // A malformed input URL is reported as ZXRemoteException through the outer catch.
                final URL shareURLAsURL = (shareURL != null) ? new URL(shareURL) : null;

                for (HUBReg.Entry entry : hubReg.getEntries(HUBReg.Key.SOCIAL_MEDIA_APPLICATION)) {
                    SocialMediaSharingApplication candidate = (SocialMediaSharingApplication) hubReg.get(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, entry);

                    // Candidates of another type are skipped. When the types are equal and not
                    // null, the first one is a match. When both types are null, a match needs a
                    // case-insensitive name match or an equal share URL; for example, "Feed"
                    // matches a stored "feed".
                    if (candidate == null)
                        ;
                    else if (type != candidate.getType())
                        ;
                    else if (type == null &&
                        ((name == null || !name.equalsIgnoreCase(candidate.getName())) && (shareURLAsURL == null || !NetUtil.areURLsEqual(shareURLAsURL, new URL(candidate.getShareURL()))))) {
                        //Do nothing
                    }
                    else {
                        //Found it!

                        return candidate;
                    }
                }

                //Not found
                if (!createIfNecessary || name == null || shareURL == null)
                    throw new UnknownSocialMediaSharingApplicationException(SocialMediaSharingApplicationSettingsForm.getNextRef(hubReg));
                else {
                    // New applications start disabled, whatever enabled state the caller would
                    // use.
                    SocialMediaSharingApplication created = new SocialMediaSharingApplication(
                        SocialMediaSharingApplicationSettingsForm.getNextRef(hubReg),
                        type,
                        name, shareURL, iconInformation, false);

                    // Unlike the import path, the unique id here is generated against the registry
                    // rather than copied from the input.
                    created.initUniqueId(hubReg);

                    hubReg.put(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(created.getRef()), created);
                    return created;
                }
            }
        }
        catch (MalformedURLException e) {
            // This also covers a stored candidate whose share URL is malformed, because that URL
            // is parsed inside the search loop.
            throw new ZXRemoteException("Invalid share URL requested for social media application ref", e);
        }
    }

    /**
     * Signals a lookup miss and carries a reference number that getNextRef reported as free when
     * the exception was raised.
     */
    public static class UnknownSocialMediaSharingApplicationException extends Exception {
        public final int mUnusedRefForUnknownApp;

        public UnknownSocialMediaSharingApplicationException(int unusedRefForUnknownApp) {
            mUnusedRefForUnknownApp = unusedRefForUnknownApp;
        }
    }

    @Override
    public int getMaxNumberOfUnsuccessfullLogins() throws ZXObjectStoreException {
        // -1 is passed as the fallback used when the security setting is not stored.
        return RegistryHub.getAccountRegistry().get("security", null, "MaxNoOfUnsuccessfullLogins", -1).intValue();
    }

    @Override
    public int getLoginLockTimeMinutes() throws ZXObjectStoreException {
        return RegistryHub.getAccountRegistry().get("security", null, "LoginLockTimeMinutes", -1).intValue();
    }

    @Override
    public int getMinimumPasswordLength() throws ZXObjectStoreException {
        // 6 is the fallback minimum when no length is configured; validatePasswordRequirements
        // compares passwords against this value.
        return RegistryHub.getAccountRegistry().get("security", null, "MinimumPasswordLength", 6).intValue();
    }

    @Override
    public int getMaximumPasswordAge() throws ZXObjectStoreException {
        return RegistryHub.getAccountRegistry().get("security", null, "MaximumPasswordAge", -1).intValue();
    }

    @Override
    public boolean isPasswordExpired(int accountSeqNo) {
        long now = System.currentTimeMillis();
        UserList userList = RegistryHub.getUserList();
        User user = userList.getUser(accountSeqNo);
        if (user != null) {
            return (user.getPasswordExpirationDate() < now);
        }
        else {
            Administrator admin = userList.getAdministrator(accountSeqNo);
            return (admin != null && admin.getPasswordExpirationDate() < now);
        }
    }

    @Override
    public boolean isPasswordComplexityEnforced() throws ZXObjectStoreException {
        // Complexity is off unless the registry stores true.
        return RegistryHub.getAccountRegistry().get("security", null, "PasswordComplexityEnforced", false).booleanValue();
    }

    @Override
    public String getGroupNotificationAddresses(String groupId) {
        GroupInfo group = RegistryHub.getUserList().getGroup(groupId);
        if (group != null)
            return group.getmNotificationAddresses();
        else
            return null;
    }

    @Override
    public String getUserNotificationAddresses(int accountSeqNo) {
        User user = RegistryHub.getUserList().getUser(accountSeqNo);
        if (user != null)
            return user.getmNotificationAddresses();
        else
            return null;
    }

    @Override
    public String getGroupOrganizationName(String groupId) {
        GroupInfo group = RegistryHub.getUserList().getGroup(groupId);
        return (group != null) ? group.getmOrganizationName() : null;
    }

    @Override
    public String getUserOrganizationName(int accountSeqNo) {
        User user = RegistryHub.getUserList().getUser(accountSeqNo);
        return (user != null) ? user.getmOrganizationName() : null;
    }

    @Override
    public UserAuthenticationSettings getGroupAuthenticationSettings(String groupId) throws ZXRemoteException, ZXObjectStoreException {
        GroupInfo groupInfo = RegistryHub.getUserList().getGroup(groupId);
        if (groupInfo == null) {
            throw new ZXObjectStoreException("Unable to get authentication settings for deleted user");
        }

        return UserAuthenticationSettings.getForGroup(groupInfo.getUniqueGroupId());
    }

    @Override
    public UserAuthenticationSettings getUserAuthenticationSettings(int accountSeqNo) throws ZXObjectStoreException, ZXRemoteException {
        User user = RegistryHub.getUserList().getUser(accountSeqNo);
        if (user == null) {
            throw new ZXObjectStoreException("Unable to get authentication settings for deleted user");
        }
        
        return UserAuthenticationSettings.getForUser(user);
    }

    @Override
    public UserAuthenticationSettings getAdminAuthenticationSettings(int adminSeqNo) throws ZXObjectStoreException, ZXRemoteException {
        Administrator admin = RegistryHub.getUserList().getAdministrator(adminSeqNo);
        if (admin == null) {
            throw new ZXObjectStoreException("Unable to get authentication settings for deleted administrator");
        }
        
        return UserAuthenticationSettings.getForAdmin(admin);
    }

    //! Logs an error reported by the scope migration process for a group and stores it in the account registry.
    @Override
    public synchronized void setGroupMigrationError(String groupId, String errorMessage) throws ZXObjectStoreException {
        // Logs and notifies first, then stores the message under the group id in the
        // "migration.group" section, where getGroupMigrationError reads it.
        RegistryHub.sLogger.logAndNotify("Scope migration process reported the following error: " + errorMessage);
        RegistryHub.getAccountRegistry().put("migration.group", groupId, "ScopeMigrationError", errorMessage);
    }

    //! Logs an error reported by the scope migration process for a single account and stores it in the account registry.
    @Override
    public synchronized void setUserMigrationError(String accountName, String errorMessage) throws ZXObjectStoreException {
        RegistryHub.sLogger.logAndNotify("Scope migration process reported the following error: " + errorMessage);
        // Stored by account name in the "migration.single" section, apart from group errors, so a
        // user and a group with the same key do not clash.
        RegistryHub.getAccountRegistry().put("migration.single", accountName, "ScopeMigrationError", errorMessage);
    }

    //! Registry read - see setGroupMigrationError()
    @Override
    public synchronized String getGroupMigrationError(String groupId) throws ZXObjectStoreException {
        // Synchronized on the same monitor as the writers, so a read never overlaps a write made
        // through these methods. Returns null cast to String when nothing is stored.
        return (String)RegistryHub.getAccountRegistry().get("migration.group", groupId, "ScopeMigrationError");
    }

    //! Registry read - see setUserMigrationError()
    @Override
    public synchronized String getUserMigrationError(String accountName) throws ZXObjectStoreException {
        // Reads the value written by setUserMigrationError for this account name.
        return (String)RegistryHub.getAccountRegistry().get("migration.single", accountName, "ScopeMigrationError");
    }

    @Override
    public void registerMaxAccountSeqNoAfterImport(int maxAccountSeqNoAfterImport) throws ZXObjectStoreException {
        BackupAwareFileObjectStoreRegistry accountRegistry = RegistryHub.getAccountRegistry();
        UserList userList = RegistryHub.getUserList();

        // UserList records the highest sequence number after import, using the account registry it
        // is given.
        userList.registerMaxAccountSeqNoDuringImport(accountRegistry, maxAccountSeqNoAfterImport);
    }

    /**
     * Exports an instance with default RMI sockets. It binds no name and sets neither static
     * field, so getValidator() does not return it.
     */
    protected AccountValidatorServer() throws RemoteException {}
}
