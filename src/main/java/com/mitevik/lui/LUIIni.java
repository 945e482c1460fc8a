/*
 * Wraps a key-value settings store whose keys are the fixed set of names in Entry, so callers read
 * settings by enum constant instead of by raw text. Each accessor takes an Entry, looks up its
 * mName and hands that text to the matching string-keyed method of MitevikProperties. All of these
 * accessors are synchronized on the instance, so two threads calling them on one object run one at
 * a time.
 */
package com.mitevik.lui;

import com.mitevik.lib.util.MitevikProperties;

import java.io.File;

public class LUIIni extends MitevikProperties {

    /**
     * Each constant stores the exact key text as mName, and lookups use that text rather than
     * name(). Renaming a constant leaves the stored key alone, but editing a string changes which
     * key is read.
     */
    public enum Entry {
        GLOBALLY_UNIQUE_PROFILE_FIELDS("GloballyUniqueProfileFields"),
        FRESH_INSTALL("FreshInstall"),
        LOGIN_CONTEXT_GROUP_USER("LoginContextGroupUser"),
        LOGIN_CONTEXT_SINGLE_USER("LoginContextSingleUser"),
        CUSTOMER_SYSTEM_INFO_MASTER_SERVER("CustomerSystemInfoMasterServer"),
        CHECK_FOR_MISSING_CONTENT_FILES("CheckForMissingContentFiles"),
        RESET_JOB_RESPONSE_CONTENT_VARIANT_REF_FOR_JOB("ResetJobResponseContentVariantRefForJob"),
        HOST_NAME("HostName"),
        RMI_PORT("RMIPort"),
        REGISTRY_HUB_HOST("RegistryHubHost"),
        HUB_RMI_PORT("HubRMIPort"),
        TRACKER_HOST("TrackerHost"),
        TRACKER_RMI_PORT("TrackerRMIPort"),
        REMOTE_VERSION_QUERY_BASE_URL("RemoteVersionQueryBaseURL"),
        LDAP_PAGING_DISABLED("LDAPPagingDisabled"),
        ACCESS_URL_BEHIND_PROXY("AccessURLBehindProxy"),
        ADD_JOB_ID_TO_ALL_MESSAGES("AddJobIdToAllMessages"),
        /**
         * The constant name and the key differ here: this constant reads the key
         * "AllowUserAuthenticationWithAdminPassword", so search settings files by that text.
         */
        ADMIN_IMPOSTOR_LOGIN_ENABLED("AllowUserAuthenticationWithAdminPassword"),
        ALLOW_CHARSET_CHOICE("AllowCharsetChoice"),
        ALLOW_ISO_I_MAILS("AllowISO-i-Mails"),
        BOUNCE_REMOVE_WAKEUP_INTERVAL("BounceRemoveWakeupInterval"),
        BOUNCES_MAX_DAYS_TO_WAIT("MaxDaysToWaitForBounce"),
        BOUNCES_MIN_HOURS_BETWEEN("MinHoursBetweenTwoBouncesToSameAddress"),
        CONFIRM_EXPIRATION("OptInConfirmExpiration"),
        DEFAULT_CUSTOMIZATION_LANGUAGE("DefaultCustomizationLanguage"),
        DISABLE_SPAM_CHECK("DisableSpamCheck"),
        DISTRIBUTE_BASE_TIMEOUT("DistributeBaseTimeout"),
        DISTRIBUTE_CHUNK_SIZE("DistributeChunkSize"),
        HOSTED_CHANGE_LOG_PERIOD("ChangeLogPeriod"),
        EXPIRED_CONFIRM_CLEANUP_INTERVAL("ExpiredConfirmCleanupInterval"),
        EXTERNAL_PROFILE_EDIT_CONFIRM_EXPIRATION("ExternalProfileEditConfirmExpiration"),
        LOG_FOLDER("LogFolder"),
        MAIL_CHARSET("DefaultMailCharset"),
        MAX_FREE_SPACE_FOR_LIMITED_PLOS("MaxFreeSpaceForLimitedPLOs"),
        NO_BACKGROUND_DISTRIBUTE("NoBackgroundDistribute"),
        NOTIFICATION_MAIL_DELIVERY_RETRY_INTERVAL("NotificationMailRetryDeliveryInterval"),
        REMOTE_ADMIN_PASSWORD("RemoteAdminPassword"),
        RESTORE_BACKUP("RestoreBackup"),
        UNSUBSCRIBED_CLEANUP_INTERVAL("UnsubscribedCleanupInterval"),
        UPDATE_AFTER_EMAIL_AND_WA_CHANGES_INTERVAL("UpdateAfterEmailAndWAChangesInterval"),
        USER_NOTIFICATION_MAIL_FROM_ADDRESS("UserNotificationMailFromAddress"),
        LOGIN_PAGE_BACKGROUND_IMAGE("LoginPageBackgroundImage"),
        TRACKING_STATISTICS_JOBS_BATCH_SIZE("TrackingStatisticsJobsBatchSize"),
        ORACLE_CUSTOM_FETCH_SIZE("OracleCustomFetchSize"),
        /**
         * The key text for this constant and the next begins with a different phrase than the
         * constant name does.
         */
        AUTO_REPEAT_SEQUENCE_MIN_DELAY_UNIT("JobChainAutoRepeatMinDelayUnit"),
        EXTENDED_DELIVERY_MIN_DELAY_UNIT("SingleInstanceAutoRepeatMinDelayUnit"),
        UNDO_LISTSERV_LIST_IMPORT_ABILITY_DAYS("UndoListservListImportAbilityDays")
        ;

        /**
         * Read by every accessor below to turn an Entry into its key text.
         */
        public final String mName;

        private Entry(final String pName) {
            mName = pName;
        }
    }

    /**
     * Each constructor passes its arguments straight to the superclass, which decides what is
     * loaded.
     */
    public LUIIni() {
        super();
    }

    public LUIIni(final File pFile) {
        super(pFile);
    }

    public LUIIni(final String pProductName, final String pProductVariant) {
        super(pProductName, pProductVariant);
    }

    /**
     * The default goes along with the key, and the string-keyed overload decides when it is
     * returned. This also holds for the integer, long and string accessors.
     */
    public synchronized boolean getIniBoolean(final Entry pIniEntry, final boolean pDefaultValue) {
        return getIniBoolean(pIniEntry.mName, pDefaultValue);
    }

    public synchronized int getIniInteger(final Entry pIniEntry, final int pDefaultValue) {
        return getIniInteger(pIniEntry.mName, pDefaultValue);
    }

    public synchronized long getIniLong(final Entry pIniEntry, final long pDefaultValue) {
        return getIniLong(pIniEntry.mName, pDefaultValue);
    }

    public synchronized String getIniString(final Entry pIniEntry, final String pDefaultValue) {
        return getIniString(pIniEntry.mName, pDefaultValue);
    }

    /**
     * The key text is passed on, and the superclass's return value is handed back unchanged.
     */
    public synchronized String remove(final Entry pIniEntry) {
        return remove(pIniEntry.mName);
    }

    /**
     * This answers only whether the key text is present. It parses nothing, so no default is
     * involved.
     */
    public synchronized boolean containsEntry(final Entry pIniEntry) {
        return containsKey(pIniEntry.mName);
    }
}
