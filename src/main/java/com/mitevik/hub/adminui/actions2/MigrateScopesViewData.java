/*
 * Holds the per-session state of the scope migration screen: the groups and standalone users known
 * to the account validator, one selection flag per entry, and whether this instance has triggered
 * an export or already holds migrated scopes. Migration state is kept in a per-scope
 * SCOPE_DISABLED entry in the LUI registry, where "true" marks a group or user for migration. The
 * usual flow is get(session) to load or reuse the data, changes to the selection arrays by the
 * caller, registerScopesForMigrationInRegistry to persist them, and
 * confirmMigrationOnSourceInstance to delete the marked scopes locally.
 */
package com.mitevik.hub.adminui.actions2;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.DeleteGroupAction;
import com.mitevik.hub.adminui.DeleteUserDetails;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class MigrateScopesViewData
    extends
        Struts2ViewData {

    /**
     * Session attribute name under which get(HttpSession) caches the instance.
     */
    public static final String SESSION_KEY = MigrateScopesViewData.class.getSimpleName() + ".sessionKey";

    /**
     * Ordered by group name, so groups whose names compare equal collapse into one entry;
     * iteration order defines the index into mGroupSelected.
     */
    private final TreeSet<GroupInfoBase> mAllGroups = new TreeSet<>(Comparator.comparing(GroupInfoBase::getName));

    /**
     * Uses UserAccount's natural ordering; iteration order defines the index into
     * mStandaloneUserSelected.
     */
    private final TreeSet<UserAccount> mAllStandaloneUsers = new TreeSet<>();
    /**
     * Used for every registry write and for the user check in isUserRegisteredForMigration; group
     * reads go through the main registry instead.
     */
    private final HUBReg mRegProxyForLUI;

    private boolean mMigrationTargetInstance;

    /**
     * Parallel to mAllGroups: slot i belongs to the i-th group in iteration order, so the array
     * length must match the set size.
     */
    private boolean mGroupSelected[];

    private boolean mStandaloneUserSelected[];

    /**
     * Built once in the constructor with two choices whose values are the strings "false" and
     * "true".
     */
    private final Vector<HTMLSelectOption> mMigrationOptions;

    private boolean mMigrationExportTriggered;

    public MigrateScopesViewData(
        final ResourceBundle bundle
    ) throws InternalServerException {
        super(bundle);

        final AccountValidatorServer avs = AccountValidatorServer.getValidator();

        // Accounts returned for a null group are treated as standalone users; each array is sized
        // after its set is filled so the lengths match.
        mAllStandaloneUsers.addAll(
            avs.getAccountsInGroup(null)
        );
        mStandaloneUserSelected = new boolean[mAllStandaloneUsers.size()];
        mAllGroups.addAll(
            avs.getGroups()
        );
        mGroupSelected = new boolean[mAllGroups.size()];

        try{

            // The registry domain comes from the LUI plugin properties and defaults to an empty
            // string when RegistryDomain is absent.
            final String domain =
                SessionAwarePluginServlet
                    .getPluginProperties("LUI")
                    .getIniString("RegistryDomain", "");

            mRegProxyForLUI =
                new HUBReg(
                    RegistryHub
                        .getRegistryProxy(
                            domain,
                            "application",
                            "HubRegProxy"
                        )
                );

            int index;
            index = 0;
            // Initial selection mirrors the registry: a group starts selected when its
            // SCOPE_DISABLED entry is "true", and likewise for users below.
            for(final GroupInfoBase group : mAllGroups){
                mGroupSelected[index++] = isGroupRegisteredForMigration(group);
            }

            index = 0;
            for(final UserAccount ua : mAllStandaloneUsers){
                mStandaloneUserSelected[index++] = isUserRegisteredForMigration(ua.getmSeqNo());
            }

            mMigrationOptions = new Vector<>();
            mMigrationOptions.add(new HTMLSelectOption("false", "Keep Active on This Instance"));
            mMigrationOptions.add(new HTMLSelectOption("true", "Disable on This Instance And Write to Backup"));

            // Only presence matters: any non-null value under MIGRATION_EXPORT_TRIGGERED counts as
            // triggered.
            mMigrationExportTriggered  =
                RegistryHub
                    .getMainRegistry()
                    .get(
                        "LUI",
                        HUBReg.Key.APPLICATION.mName,
                        HUBReg.Entry.MIGRATION_EXPORT_TRIGGERED.mName
                    )
                    !=
                    null;

            mMigrationTargetInstance =
                RegistryHub
                    .getMainRegistry()
                    .get(
                        "LUI",
                        HUBReg.Key.APPLICATION.mName,
                        HUBReg.Entry.MIGRATED_SCOPES.mName,
                        null
                    )
                    !=
                    null;

        }catch(ZXObjectStoreException | ZXRemoteException e){
            // Registry failures are rethrown as InternalServerException, so the constructor
            // declares only that checked type.
            throw new InternalServerException(e);
        }

    }

    /**
     * Returns the instance cached in the session, building and storing one on first use; later
     * calls reuse it, so the lists reflect the accounts at creation time until the attribute is
     * replaced.
     */
    public static MigrateScopesViewData get(
        final HttpSession session
    ) throws InternalServerException {
        MigrateScopesViewData result = (MigrateScopesViewData)session.getAttribute(SESSION_KEY);
        if(result == null){
            result = new MigrateScopesViewData(
                RegistryHub.getBundle(session)
            );
            session.setAttribute(SESSION_KEY, result);
        }
        return result;
    }

    public boolean isMigrationTargetInstance() {
        return mMigrationTargetInstance;
    }

    public void setMigrationTargetInstance(boolean mMigrationTargetInstance) {
        this.mMigrationTargetInstance = mMigrationTargetInstance;
    }

    public boolean isMigrationExportTriggered() {
        return mMigrationExportTriggered;
    }

    public void setMigrationExportTriggered(boolean mMigrationExportTriggered) {
        this.mMigrationExportTriggered = mMigrationExportTriggered;
    }

    /**
     * Writes the whole selection to the registry: each selected scope gets SCOPE_DISABLED set to
     * "true", and each unselected one has the entry deleted. The index advances in step with set
     * iteration, e.g. the third group by name reads mGroupSelected[2].
     */
    public void registerScopesForMigrationInRegistry() throws ZXObjectStoreException, ZXRemoteException {
        int index = 0;
        for(final GroupInfoBase group : mAllGroups){
            if(mGroupSelected[index++]){
                registerGroupForMigrationInRegistry(group);
            }else{
                unRegisterGroupForMigrationInRegistry(group);
            }
        }

        index = 0;
        for(final UserAccount ua : mAllStandaloneUsers){
            if(mStandaloneUserSelected[index++]){
                registerUserForMigrationInRegistry(ua.getmSeqNo());
            }else{
                // Standalone users are cleared through unRegisterScopeForMigrationInRegistry,
                // which picks the group or user subkey from the CacheScope.
                unRegisterScopeForMigrationInRegistry(
                    new CacheScope(
                        ua.getmSeqNo()
                    )
                );
            }
        }
    }

    /**
     * Clears every selection flag first, then removes SCOPE_DISABLED for every known group and
     * standalone user whatever its current state.
     */
    public void unRegisterScopesForMigrationInRegistry() throws ZXObjectStoreException, ZXRemoteException {
        resetSelectedScopes();

        for(final GroupInfoBase group : mAllGroups){
            unRegisterGroupForMigrationInRegistry(group);
        }
        for(final UserAccount ua : mAllStandaloneUsers){
            unRegisterScopeForMigrationInRegistry(
                new CacheScope(
                    ua.getmSeqNo()
                )
            );
        }
    }

    /**
     * Deletes locally every group and standalone user whose registry flag is "true"; it re-reads
     * the registry rather than the selection arrays, so only persisted registrations are acted on.
     */
    public void confirmMigrationOnSourceInstance(
        final Administrator admin
    ) throws ZXObjectStoreException, InternalServerException, ZXRemoteException {

        for(final GroupInfoBase group : mAllGroups){
            //
            // Prevent changes in identity list upon migration
            //
            synchronized(RegistryHub.getIdentityList()) {
                // The lock is taken and released once per group, so other code locking the
                // identity list can run between deletions.
                if (isGroupRegisteredForMigration(group)) {
                    DeleteGroupAction.deleteGroup(new CacheScope(group),
                        true,
                        false,
                        admin);
                }
            }
        }

        for(final UserAccount ua : mAllStandaloneUsers){
            //
            // Prevent changes in identity list upon migration
            //
            synchronized(RegistryHub.getIdentityList()) {
                if (isUserRegisteredForMigration(ua.getmSeqNo())) {
                    // Users are deleted by sequence number in the SINGLE_USER__DELETE_DATA mode.
                    RegistryHub.getUserList()
                        .deleteUser(
                            ua.getmSeqNo(),
                            DeleteUserDetails.SINGLE_USER__DELETE_DATA,
                            false,
                            admin
                        );
                }
            }
        }
    }

    /**
     * Replaces both arrays with fresh all-false arrays sized to the current sets.
     */
    public void resetSelectedScopes(){
        mGroupSelected = new boolean[mAllGroups.size()];
        mStandaloneUserSelected = new boolean[mAllStandaloneUsers.size()];
    }

    public Vector<HTMLSelectOption> getMigrationOptions(){
        return mMigrationOptions;
    }

    public boolean isStandaloneUsersAvailable(){
        return !mAllStandaloneUsers.isEmpty();
    }

    public Vector<String> getAllStandaloneUsers(){
        final Vector<String> standaloneUserNames = new Vector<>();
        for(final UserAccount ua: mAllStandaloneUsers){
            standaloneUserNames.add(
                ua.getmUserName()
            );
        }
        return standaloneUserNames;
    }

    public boolean isGroupsAvailable(){
        return !mAllGroups.isEmpty();
    }

    public TreeSet<GroupInfoBase> getAllGroups(){
        return mAllGroups;
    }

    /**
     * Returns the live array, so changes made through it are what
     * registerScopesForMigrationInRegistry persists.
     */
    public boolean[] getStandaloneUserSelected(){
        return mStandaloneUserSelected;
    }

    public boolean[] getGroupSelected(){
        return mGroupSelected;
    }

    /**
     * True as soon as any group or user flag is set; with no groups and no users both loops are
     * empty and the result is false.
     */
    public boolean isGroupOrUserSelected(){
        for(final boolean v: mGroupSelected){
            if(v){
                return true;
            }
        }
        for(final boolean v: mStandaloneUserSelected){
            if(v){
                return true;
            }
        }
        return false;
    }

    /**
     * Scans all user subkeys under the USER key and, for each whose SCOPE_DISABLED is "true",
     * resolves the user by the sequence number parsed from the subkey and compares names; the
     * first match returns true. A null name returns false without touching the registry.
     */
    public static boolean isUserDisabledForMigration(
        final String userName
    ) throws ZXObjectStoreException {
        if(userName == null){
            return false;
        }
        final Vector<String> subkeys =
            RegistryHub
                .getMainRegistry()
                .getSubkeys(
                    "LUI",
                    HUBReg.Key.USER.mName
                );
        for(final String subkey: subkeys){
            final String disabled =
                (String) RegistryHub
                    .getMainRegistry()
                    .get(
                        "LUI",
                        subkey,
                        HUBReg.Entry.SCOPE_DISABLED.mName
                    );
            if("true".equals(disabled)){
                // The user sequence number is the trailing part of the subkey
                final int mSeqNo =
                    Integer.parseInt(
                        subkey
                            .substring(
                                subkey.lastIndexOf(6) + 1
                            )
                    );
                if(userName.equals(
                    RegistryHub
                        .getUserList()
                        .getUser(mSeqNo)
                        .getmUserName()
                    )
                ){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A user counts as registered only when the stored value is exactly "true"; a missing entry or
     * any other value gives false.
     */
    private boolean isUserRegisteredForMigration(
        final int mSeqNo
    ) throws ZXObjectStoreException, ZXRemoteException {
        return "true".equals(
            (String) mRegProxyForLUI.get(HUBReg.Key.USER.subkey(mSeqNo),HUBReg.Entry.SCOPE_DISABLED)
        );
    }

    private void registerUserForMigrationInRegistry(
        final int mSeqNo
    ) throws ZXObjectStoreException, ZXRemoteException {
        mRegProxyForLUI.put(HUBReg.Key.USER.subkey(mSeqNo),HUBReg.Entry.SCOPE_DISABLED, "true");
    }


    /**
     * Static so callers need no instance; it reads the main registry directly rather than through
     * mRegProxyForLUI.
     */
    public static boolean isGroupRegisteredForMigration(
        final GroupInfoBase group
    ) throws ZXObjectStoreException{
        final String disabled =
            (String) RegistryHub
                .getMainRegistry()
                .get(
                    "LUI",
                    HUBReg.Key.GROUP.subkey(group.getUniqueGroupId()).mName,
                    HUBReg.Entry.SCOPE_DISABLED.mName
                );
        return "true".equals(disabled);
    }

    private void registerGroupForMigrationInRegistry(
        final GroupInfoBase group
    ) throws ZXObjectStoreException, ZXRemoteException {
        mRegProxyForLUI.put(HUBReg.Key.GROUP.subkey(group.getUniqueGroupId()),HUBReg.Entry.SCOPE_DISABLED, "true");
    }

    public void unRegisterGroupForMigrationInRegistry(
        final GroupInfoBase group
    ) throws ZXObjectStoreException, ZXRemoteException {
        // Deleting the entry, rather than writing "false", is what unregisters a group.
        mRegProxyForLUI.delete(HUBReg.Key.GROUP.subkey(group.getUniqueGroupId()),HUBReg.Entry.SCOPE_DISABLED);
    }

    public void unRegisterScopeForMigrationInRegistry(
        final CacheScope cacheScope
    ) throws ZXObjectStoreException, ZXRemoteException {
        // Group scopes are keyed by their group, user scopes by their reference number.
        if(cacheScope.isGroupScope()) {
            mRegProxyForLUI.delete(
                HUBReg.Key.GROUP.subkey(cacheScope.getmGroup()),
                HUBReg.Entry.SCOPE_DISABLED
            );
        }else{
            mRegProxyForLUI.delete(
                HUBReg.Key.USER.subkey(cacheScope.getmRef()),
                HUBReg.Entry.SCOPE_DISABLED
            );
        }
    }

}
