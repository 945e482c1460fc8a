package com.mitevik.lui;

import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

public class HUBReg
{
    protected RemoteRegistry mRegistry;

    public HUBReg(RemoteRegistry registry)
    {
        mRegistry = registry;
    }
    
    public RemoteRegistry getWrappedRegistry()
    {
        return mRegistry;
    }

    @SuppressWarnings({"unchecked" })
    public synchronized <T extends Serializable> T get(
        Key key,
        Entry entry)
        throws ZXRemoteException, ZXObjectStoreException
    {
        try
        {
            return (T)mRegistry.get("LUI", key.mName, entry.mName);
        }
        catch(RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    public synchronized <T extends Serializable> T get(
        Key key,
        Entry entry,
        T defaultValue)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
        {
            return mRegistry.get("LUI", key.mName, entry.mName, defaultValue);
        }
        catch(RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    public synchronized boolean contains(
        Key key,
        Entry entry)
        throws ZXRemoteException
    {
        try
        {
            return mRegistry.contains("LUI", key.mName, entry.mName);
        }
        catch(RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized Vector<Entry> getEntries(
        Key key)
        throws ZXRemoteException, ZXObjectStoreException
    {
        try
        {
            Vector<Entry> entries = new Vector<Entry>();
            for (String s: (Vector<String>)(Vector)mRegistry.getEntryNames("LUI", key.mName))
                entries.add(new Entry(s));
            return entries;
        }
        catch(RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized Vector<Key> getSubkeys(
        Key key)
        throws ZXRemoteException, ZXObjectStoreException
    {
        try
        {
            Vector<Key> keys = new Vector<Key>();
            for (String s: (Vector<String>)(Vector)mRegistry.getSubkeys("LUI", key.mName))
                keys.add(new Key(s));
            return keys;
        }
        catch(RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    public synchronized void put(
        Key key,
        Entry entry,
        Serializable value)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
        {
            mRegistry.put("LUI", key.mName, entry.mName, value);
        }
        catch(RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    public synchronized void delete(
        Key key)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
        {
            mRegistry.delete("LUI", key.mName);
        }
        catch(RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    public synchronized void delete(
        Key key,
        Entry entry)
        throws ZXObjectStoreException, ZXRemoteException
    {
        try
        {
            mRegistry.delete("LUI", key.mName, entry.mName);
        }
        catch(RemoteException e)
        {
            throw new ZXRemoteException(e);
        }
    }

    public static class Key
        implements Comparable<Key>
    {
        public static final Key APPLICATION = new Key("application");
        
        public static final Key GROUP = new Key("group");
        
        public static final Key USER = new Key("account");
        
        public static final Key SUPPRESSION_LISTS = new Key("suppressionLists");

        public static final Key INTERFACE_LINKS = APPLICATION.subkey("waLinks");        
        
        public static final Key ACCOUNT_TO_WA_ADDRESS_MAPPINGS = APPLICATION.subkey("accmappings");
        
        public static final Key IDENTITY_MAPPINGS = APPLICATION.subkey("identitymappings");
        
        public static final Key ADMIN_MAPPINGS = APPLICATION.subkey("adminmappings");

        public static final Key SOCIAL_MEDIA_APPLICATION = APPLICATION.subkey("socialMediaApplication");

        @Deprecated
        public static final Key REDIRECT = new Key("redirect");

        public final String mName;

        private Key(String name)
        {
            mName = name;
        }

        // Subkey path components are separated by the \u0006 character
        @NotNull
        public Key subkey(Object subkey)
        {
            return new Key(mName + '\u0006' + ((subkey != null) ? subkey.toString() : null));
        }

        public String getLastSubkey()
        {
            return mName.substring(mName.lastIndexOf('\u0006') + 1);
        }

        public boolean isParentOf(String name)
        {
            return name.startsWith(mName + '\u0006');
        }

        @Override
        public String toString()
        {
            return mName;
        }

        @Override
        public int hashCode()
        {
            return mName.hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Key && mName.equals(((Key)o).mName);
        }

        public int compareTo(@NotNull Key other)
        {
            return mName.compareTo(other.mName);
        }
    }

    public static class Entry
        implements Comparable<Entry>
    {
        // Must be initialised before the standard entries below, whose constructor registers them here
        private static final HashMap<String, Entry> STANDARD_ENTRIES = new HashMap<String, Entry>();

        public static final Entry NEXT_JOB_REF = new Entry("NextJobRef", Scope.INTERNAL, null, IncludeInCopy.NO);
        
        public static final Entry NEXT_URL_REF = new Entry("NextURLRef", Scope.INTERNAL, null, IncludeInCopy.NO);

        public static final Entry NEXT_SHORT_URL_ID = new Entry("NextShortUrlId", Scope.INTERNAL, null, IncludeInCopy.NO);

        public static final Entry INSTANCE_ID = new Entry("ID", Scope.INTERNAL, null, IncludeInCopy.NO);
        
        public static final Entry EARLIEST_JOB_WITH_INSTANCE_ID = new Entry("EarliestJobWithInstID", Scope.INTERNAL, null, IncludeInCopy.NO);

        public static final Entry ADMIN_IMPOSTOR_LOGIN_ENABLED = new Entry("AllowUserAuthenticationWithAdminPassword", Scope.INTERNAL, null, IncludeInCopy.NO);

        public static final Entry LUI_ACCESS_URL_ADMIN = new Entry("lui_url_admin", Scope.APP_ONLY, null, IncludeInCopy.YES);

        public static final Entry HUB_ACCESS_URL_ADMIN = new Entry("hub_url_admin", Scope.APP_ONLY, null, IncludeInCopy.YES);

        public static final Entry REFRESH_SUBSCRIBER_RESOURCES = new Entry("refresh_subscriber_resources", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry MAX_BUFFERED_CONNECTIONS = new Entry("maxBufCon", Scope.APP_ONLY, null, IncludeInCopy.NO);

        public static final Entry DATABASE_PARAMETERS = new Entry("databaseParameters", Scope.APP_ONLY, null, IncludeInCopy.NO);

        public static final Entry NEW_DATABASE_PARAMETERS = new Entry("newDatabaseParameters", Scope.APP_ONLY, null, IncludeInCopy.NO);

        public static final Entry HOSTED_LISTSERV_LIST_SUFFIX_TYPE = new Entry("lsvListSuffixType", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry NEXT_AUTO_HOSTED_LISTSERV_LIST_SUFFIX = new Entry("nextAutoLsvListSuffix", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry ALL_DATASETS_CLOSED_FOR_MAINTENANCE = new Entry("allDatasetsClosedForMaintenance", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry INTERFACE_LINK_URL = new Entry("url", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry INTERFACE_LINK_ADDRESS = new Entry("addr", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry INTERFACE_LINK_PASSWORD = new Entry("pwd", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry INTERFACE_LINK_PORT = new Entry("port", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry INTERFACE_LINK_LUI_URL = new Entry("luiurl", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry SUPPRESSION_LIST_NAME = new Entry("suppressionListName", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry NEXT_SUPPRESSION_LIST_SEQNO = new Entry("nextSuppressionListSeqNo", Scope.APP_ONLY, null, IncludeInCopy.NO);

        public static final Entry FORWARD_TO_FRIEND_APPLICATION = new Entry("forwardToFriendApplication", Scope.APP_ONLY, null, IncludeInCopy.NO);

        public static final Entry NEXT_SOCIAL_MEDIA_SHARING_APPLICATION_REF_NO = new Entry("nextSocialMediaSharingApplicationRefNo", Scope.APP_ONLY, null, IncludeInCopy.NO);        
        
        public static final Entry BACKUP_FOLDER = new Entry("BackupBaseFolder", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry QUEUE_DISABLED = new Entry("QueueDisabled", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry ACCOUNT_RECOVERY = new Entry("AccountRecovery", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry DISALLOW_MULTIPLE_LOGINS = new Entry("NoMultiLogin", Scope.APP_ONLY, null, IncludeInCopy.NO);

        public static final Entry UNLOCK_LOCKED_ACCOUNTS = new Entry("UnlockLockedAccounts", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry UNLOCK_LOCKED_USER_DATABASES = new Entry("UnlockLockedUserDatabases", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry UI_LOCK = new Entry("UILock", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry LOCK_LOGIN_MESSAGE = new Entry("LockLoginMsg", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry LOCK_PAGE_MESSAGE = new Entry("LockPageMsg", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry ADMIN_INFO_MESSAGE = new Entry("AdminInfoMsg", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry LOGIN_PAGE_MESSAGE = new Entry("LoginPageMsg", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry AFTER_LOGIN_MESSAGE = new Entry("AfterLoginMsg", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry JOB_ARCHIVE_FOLDER = new Entry("ArchiveFolder", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry AUTO_REPEAT_CHAIN_DISPLAY_ID = new Entry("AutoRepeatDisplayID", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry SERVER_CONTEXT_URL = new Entry("ServerContextURL", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry SYSTEM_STATISTICS_UPDATE_TIME = new Entry("SystemStatisticsUpdateTime", Scope.APP_ONLY, "12:00", IncludeInCopy.NO);
        
        public static final Entry SYSTEM_STATISTICS_UPDATE_MAIL_ENABLED = new Entry("SystemStatisticsUpdateMailEnabled", Scope.APP_ONLY, Boolean.FALSE, IncludeInCopy.NO);
        
        public static final Entry LUI_ACCESS_URL = new Entry("lui_url", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry TRACKING_URL = new Entry("trk_url", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry SUBSCRIBERS_URL = new Entry("list_url", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LISTSERV_HOST = new Entry("listserv_host", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry LISTSERV_POOL_LETTER = new Entry("listserv_pool", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry LISTSERV_POOL_LETTER_TEST_SEND = new Entry("listserv_pool_test_send", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry USE_EXTERNAL_LISTSERV_HOST = new Entry("use_external_lsv_host", Scope.SCOPE_AND_APP, 1, IncludeInCopy.YES);

        public static final Entry EXTERNAL_LISTSERV_HOST = new Entry("external_lsv_host", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LISTSERV_TCPGUI_PORT = new Entry("listserv_tcpgui_port", Scope.SCOPE_AND_APP, "2306", IncludeInCopy.YES);

        public static final Entry LISTSERV_CLIENT_ACCOUNT = new Entry("listserv_client_account", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LISTSERV_CLIENT_PASSWORD = new Entry("listserv_client_password", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LISTSERV_POSTMASTER_ACCOUNT = new Entry("listserv_postm_account", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LISTSERV_POSTMASTER_PASSWORD = new Entry("listserv_postm_password", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LIST_OWNER_ADDRESSES = new Entry("list_owner_addresses", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry USE_LISTSERV_ARCHIVES = new Entry("use_listserv_archives", Scope.SCOPE_AND_APP, 1, IncludeInCopy.YES);
        
        public static final Entry LISTSERV_ARCHIVE_FOLDER = new Entry("listserv_archive", Scope.SCOPE_AND_APP, "", IncludeInCopy.YES);
        
        public static final Entry BOUNCE_CONNECTION_TYPE = new Entry("bounce_connection_type", Scope.SCOPE_AND_APP, 1, IncludeInCopy.YES);
        
        public static final Entry BOUNCE_HOST = new Entry("bounce_host", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry USE_EXTERNAL_BOUNCE_HOST = new Entry("use_external_bounce_host", Scope.SCOPE_AND_APP, 1, IncludeInCopy.YES);

        public static final Entry EXTERNAL_BOUNCE_HOST = new Entry("external_bounce_host", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry BOUNCE_CLIENT_ACCOUNT = new Entry("bounce_client_account", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry BOUNCE_CLIENT_PASSWORD = new Entry("bounce_client_password", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry BOUNCE_TCPGUI_PORT = new Entry("bounce_tcpgui_port", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry DAILY_MAIL_DELIVERY_LIMIT = new Entry("dailyMailDeliveryLimit", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry MONTHLY_MAIL_DELIVERY_LIMIT = new Entry("monthlyMailDeliveryLimit", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry RECIPIENTS_TYPE_RESTRICTIONS = new Entry("recipients_restrictions", Scope.SCOPE_AND_APP, createDefaultRecipientsRestrictions(), IncludeInCopy.YES);
        
        public static final Entry RECIPIENTS_ALLOWED_FILES_PREFIXES = new Entry("recipients_allowed_files", Scope.SCOPE_AND_APP, createTreeSetWithOneElement("*"), IncludeInCopy.YES);

        public static final Entry HOSTED_IMPORT_ALLOWED_FILES_PREFIXES = new Entry("hostedImportAllowedFiles", Scope.SCOPE_AND_APP, createTreeSetWithOneElement("*"), IncludeInCopy.YES);

        public static final Entry HOSTED_IMPORT_FROM_DB_DISALLOWED = new Entry("hostedImportFromDBDisallowed", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry TRACKING_PRESET = new Entry("trackingPreset", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry INDIVIDUAL_TRACKING_TYPES = new Entry("individualTrackingTypes", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry MAX_MESSAGE_SIZE = new Entry("max_message_size", Scope.SCOPE_AND_APP, "0", IncludeInCopy.YES);

        public static final Entry MAX_UPLOAD_SIZE = new Entry("max_upload_size", Scope.SCOPE_AND_APP, "50M", IncludeInCopy.YES);

        public static final Entry MAX_ATTACHMENT_SIZE = new Entry("max_attachment_size", Scope.SCOPE_AND_APP, "", IncludeInCopy.YES);
        
        public static final Entry MAX_NUMBER_OF_ATTACHMENTS = new Entry("max_number_of_attachments", Scope.SCOPE_AND_APP, "", IncludeInCopy.YES);
        
        public static final Entry DROP_IN_ALLOWED_FILES_PREFIXES = new Entry("dropin_allowed_files", Scope.SCOPE_AND_APP, createTreeSetWithOneElement("*"), IncludeInCopy.YES);
        
        public static final Entry DROP_IN_ALLOWED_URLS_PREFIXES = new Entry("dropin_allowed_urls", Scope.SCOPE_AND_APP, createTreeSetWithOneElement("*"), IncludeInCopy.YES);
        
        public static final Entry ATTACHMENT_TYPE_RESTRICTION = new Entry("attachment_restrictions", Scope.SCOPE_AND_APP, Defaults.ATTACHMENT_TYPE_RESTRICTION, IncludeInCopy.YES);
        
        public static final Entry MANUAL_HOSTED_LISTSERV_LIST_SUFFIX = new Entry("lsvListSuffix", Scope.SCOPE_AND_APP, null, IncludeInCopy.NO);
        
        public static final Entry AUTO_HOSTED_LISTSERV_LIST_SUFFIX = new Entry("autoLsvListSuffix", Scope.SCOPE_AND_APP, null, IncludeInCopy.NO);

        public static final Entry AB_SPLIT_JOBS_ALLOWED = new Entry("createABSplitJob", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);

        public static final Entry FORCE_SENDER_PROFILES_ONLY = new Entry("forceSenderProfilesOnly", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);

        public static final Entry AUTO_REPEAT_JOBS_ALLOWED = new Entry("createAutoRepeatJob", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);

        public static final Entry TRIGGERED_DELIVERY_ALLOWED = new Entry("triggeredDeliveryAllowed", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);

        public static final Entry ADVANCED_SCHEDULING_ALLOWED = new Entry("advancedSchedulingAllowed", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);
        
        public static final Entry CREATE_TEMPLATES_ALLOWED = new Entry("createUserTemplates", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);
        
        public static final Entry CREATE_TARGET_GROUPS_ALLOWED = new Entry("createUserTargetGroups", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);

        public static final Entry CREATE_DROP_INS_ALLOWED = new Entry("createUserDropIns", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);
        
        public static final Entry UNSUBSCRIBE_URL_DROP_IN_OPTIONAL = new Entry("unsubscribeURLDropInOptional", Scope.SCOPE_AND_APP, false, IncludeInCopy.YES);
        
        public static final Entry CREATE_REPORTS_ALLOWED = new Entry("createUserReports", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);
        
        public static final Entry CREATE_SUBSCRIBER_LIST = new Entry("createSubscriberList", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);
        
        public static final Entry CREATE_MULTI_LIST_DATASETS = new Entry("createMultiListDatasets", Scope.SCOPE_AND_APP, true, IncludeInCopy.YES);
        
        public static final Entry SWITCH_SUBSCRIBER_LIST_TO_ADVANCED = new Entry("switchSubscriberListToAdvanced", Scope.SCOPE_AND_APP, false, IncludeInCopy.YES);
        
        public static final Entry SIGN_FOR_DKIM_BY_DEFAULT = new Entry("signForDKIM", Scope. SCOPE_AND_APP, false, IncludeInCopy.YES);
              
        public static final Entry USER_MAY_DECIDE_ABOUT_DKIM_SIGNING = new Entry("userMayDecideAboutDKIMSigning", Scope. SCOPE_AND_APP, false, IncludeInCopy.YES);
                
        public static final Entry AUTO_ARCHIVE_AGE = new Entry("autoArchive", Scope.SCOPE_AND_APP, "0", IncludeInCopy.YES);
        
        public static final Entry JOB_ID_PREFIX_TYPE = new Entry("job_id_prefix_type", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry JOB_ID_PREFIX = new Entry("job_id_prefix", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry SUPPRESSION_LIST_TYPE = new Entry("suppressionListType", Scope.SCOPE_AND_APP, null, IncludeInCopy.NO);
        
        public static final Entry LDAP_AUTHENTICATION_ENABLED = new Entry("userAuthenticateViaLDAP", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);

        public static final Entry LDAP_HOST_NAME = new Entry("ldapHostName", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LDAP_BASE_ENTRY = new Entry("ldapBaseEntry", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LDAP_IS_WINDOWS_ACTIVE_DIRECTORY = new Entry("ldapIsWindowsActiveDirectory", Scope.SCOPE_AND_APP, null, IncludeInCopy.YES);
        
        public static final Entry LDAP_CUSTOM_ACCOUNT_REPLACEMENT = new Entry("ldapCustomAccountReplacement", Scope.USER_ONLY, null, IncludeInCopy.YES);

        public static final Entry EXTERNAL_DAILY_MAIL_DELIVERY_LIMIT = new Entry(DAILY_MAIL_DELIVERY_LIMIT.mName + "Ext", Scope.SCOPE_ONLY, null, IncludeInCopy.YES);

        public static final Entry EXTERNAL_MONTHLY_MAIL_DELIVERY_LIMIT = new Entry(MONTHLY_MAIL_DELIVERY_LIMIT.mName + "Ext", Scope.SCOPE_ONLY, null, IncludeInCopy.YES);
        
        public static final Entry OPEN_RATE_METRIC_ALLOWED = new Entry("openRateMetricAllowed", Scope.SCOPE_ONLY, null, IncludeInCopy.YES);

        public static final Entry OPEN_RATE_TRACKING_ALLOWED = new Entry("openRateTrackingAllowed", Scope.SCOPE_ONLY, null, IncludeInCopy.YES);
        
        public static final Entry ACTION_TRACKING_ENABLED = new Entry("action_tracking", Scope.SCOPE_ONLY, null, IncludeInCopy.YES);
        
        public static final Entry ACTION_TRACKING_COOKIE = new Entry("action_tracking_cookie", Scope.SCOPE_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry JOB_DATA_EXPORT_ACTION_TOKEN = new Entry("job_data_export_action_token", Scope.SCOPE_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry SUPPRESSION_LIST_SEQNO = new Entry("suppressionListSeqNo", Scope.SCOPE_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry MIGRATION_EXPORT_TRIGGERED = new Entry("migrationExportTriggered", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry MIGRATED_SCOPES = new Entry("migratedScopes", Scope.APP_ONLY, null, IncludeInCopy.NO);
        
        public static final Entry SCOPE_DISABLED = new Entry("scopeDisabled", Scope.SCOPE_ONLY, null, IncludeInCopy.YES);

        public static final Entry USER_OWNS_CREATED_JOBS = new Entry("creat_owns_jobs", Scope.USER_ONLY, null, IncludeInCopy.YES);
        
        public static final Entry DESIGNATED_JOB_OWNER_REF_NO = new Entry("alt_job_owner", Scope.USER_ONLY, null, IncludeInCopy.YES);

        public static final Entry USER_RIGHTS = new Entry("user_rights", Scope.USER_ONLY, null, IncludeInCopy.YES);

        public static final Entry HIDDEN_USER_DATABASE_PLUGINS = new Entry("hiddenUserDatabasePlugins", Scope.SCOPE_AND_APP, createTreeSetWithOneElement("*"), IncludeInCopy.YES);

        public static final Entry USER_DATABASE_SERVER_WHITE_LIST = new Entry("userDatabaseServerWhiteList", Scope.SCOPE_AND_APP, createTreeSetWithOneElement("*"), IncludeInCopy.YES);

        public static final Entry USER_DATABASE_MAX_NO_OF_UNSUCCESSFUL_LOGINS = new Entry("userDatabaseMaxNoOfUnSuccessFulLogins", Scope.SCOPE_AND_APP, -1, IncludeInCopy.YES);

        public static final Entry USER_DATABASE_LOGIN_LOCK_TIME_MINUTES = new Entry("userDatabaseLoginLockTimeMinutes", Scope.SCOPE_AND_APP, -1, IncludeInCopy.YES);

        public final String mName;

        public final Scope mScope;

        public final Serializable mSystemDefault;

        public final IncludeInCopy mIncludeInCopy;
        
        public static enum Scope
        {
            INTERNAL,
            APP_ONLY,
            SCOPE_AND_APP,
            SCOPE_ONLY,
            USER_ONLY
        }

        public static enum IncludeInCopy
        {
            NO,
            YES
        }

        private Entry(String name, Scope scope, Serializable systemDefault, IncludeInCopy includeInCopy)
        {
            mName = name;
            mScope = scope;
            mSystemDefault = systemDefault;
            mIncludeInCopy = includeInCopy;

            assert !STANDARD_ENTRIES.containsKey(name);
            
            STANDARD_ENTRIES.put(name, this);
        }
        
        /**
         * Make an entry with the given name.
         */
        private Entry(String name)
        {
            mName = name;
            mScope = null;
            mSystemDefault = null;
            mIncludeInCopy = null;
        }

        public int nameAsInt()
        {
            return Integer.parseInt(mName);
        }

        /**
         * Make a throwaway entry with the given object's string representation as its name.
         * Note this entry is not guaranteed unique or a "standard entry".
         */
        public static Entry make(Object name)
        {
            return new Entry(name.toString());
        }
        
        public static Entry getByName(String name)
        {
            return STANDARD_ENTRIES.get(name);
        }
        
        public static Collection<Entry> defaultEntries()
        {
            return Collections.unmodifiableCollection(STANDARD_ENTRIES.values());
        }

        @Override
        public int hashCode()
        {
            return mName.hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Entry && mName.equals(((Entry)o).mName);
        }
        
        @Override
        public String toString()
        {
            return mName;
        }

        public int compareTo(@NotNull Entry other)
        {
            return mName.compareTo(other.mName);
        }


        private static TreeSet<String> createTreeSetWithOneElement(String element)
        {
            TreeSet<String> treeSet = new TreeSet<String>();
            treeSet.add(element);

            return treeSet;
        }

        public static Hashtable<RecipientsType, RecipientsRestriction> createDefaultRecipientsRestrictions()
        {
            Hashtable<RecipientsType, RecipientsRestriction> result = new Hashtable<RecipientsType, RecipientsRestriction>();

            result.put(RecipientsType.CSV, RecipientsRestriction.NOT_AVAILABLE);
            result.put(RecipientsType.LUI_DB, RecipientsRestriction.NOT_AVAILABLE);
            result.put(RecipientsType.LISTSERV_LIST, RecipientsRestriction.NOT_AVAILABLE);
            result.put(RecipientsType.LISTSERV_SELECT, RecipientsRestriction.NOT_AVAILABLE);

            return result;
        }
    }
}
