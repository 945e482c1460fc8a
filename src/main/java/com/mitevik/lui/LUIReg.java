/*
 * Stores and reads serializable values in a file-backed registry addressed by a domain, an
 * optional chain of subkeys and an entry name. LUIReg owns one BackupAwareFileObjectStoreRegistry
 * opened under the name "userRegistry" and forwards each read, write, listing, delete and rename
 * to it. Key builds the domain and subkey path, joining parts with the control character (char) 6,
 * and Entry names one value within that path. Both compare, hash and sort by their text alone, so
 * a value built at run time matches the predefined constant with the same text. DeprecatedKey
 * keeps older locations addressable.
 */
package com.mitevik.lui;

import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.ZXDuplicateKeyException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.InputStream;
import java.io.Serializable;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Every data method is synchronized on this instance, so concurrent callers sharing one LUIReg
 * reach the registry one call at a time.
 */
public class LUIReg {

    /**
     * Protected, so subclasses can reach it; calls made on it directly, or through
     * getWrappedRegistry, do not take the lock held by this class's synchronized methods.
     */
    protected BackupAwareFileObjectStoreRegistry mRegistry;

    /**
     * The registry is opened here, so any of the declared exceptions means no LUIReg instance is
     * created.
     */
    public LUIReg(final String luiDataFolder) throws AlreadyBoundException, RemoteException, ZXObjectStoreException, ZXRemoteException {

        mRegistry = new BackupAwareFileObjectStoreRegistry("userRegistry", luiDataFolder, new GatekeeperChecker(LUIMain.sLogger));
    }

    /**
     * Returns the instance used internally, so calls on it bypass the lock these methods take on
     * this LUIReg.
     */
    public BackupAwareFileObjectStoreRegistry getWrappedRegistry() {
        return mRegistry;
    }

    /**
     * The cast is unchecked because of erasure, so a stored value of another type is not caught
     * here; the ClassCastException appears where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Serializable> T get(final Key key, final Entry entry) throws ZXObjectStoreException {
        return (T) mRegistry.get(key.mDomain, key.mSubkey, entry.mName);
    }

    /**
     * Only the lookup runs under the lock; the stream is read after this method returns, outside
     * this object's monitor.
     */
    public synchronized InputStream getInputStream(final Key key, final Entry entry) throws ZXObjectStoreException {
        return mRegistry.getInputStream(key.mDomain, key.mSubkey, entry.mName);
    }

    public synchronized boolean contains(final Key key, final Entry entry) {
        return mRegistry.contains(key.mDomain, key.mSubkey, entry.mName);
    }

    /**
     * Builds a fresh Vector on each call and wraps every returned name in a new Entry; these equal
     * the matching constants because Entry equality is by name.
     */
    public synchronized Vector<Entry> getEntries(final Key key) throws ZXObjectStoreException {
        Vector<Entry> vRetVal = new Vector<Entry>();
        for (String sCurr: mRegistry.getEntryNames(key.mDomain, key.mSubkey)) {
            vRetVal.add(new Entry(sCurr));
        }
        return vRetVal;
    }

    /**
     * Each returned string becomes the whole subkey of a new Key in the same domain, so the
     * results can be passed straight back to the other methods here.
     */
    public synchronized Vector<Key> getSubkeys(final Key key) throws ZXObjectStoreException {
        Vector<Key> vRetVal = new Vector<Key>();
        for (String sSubkey: mRegistry.getSubkeys(key.mDomain, key.mSubkey)) {
            vRetVal.add(new Key(key.mDomain, sSubkey));
        }
        return vRetVal;
    }

    public synchronized void put(final Key key, final Entry entry, final Serializable o) throws ZXObjectStoreException {
        mRegistry.put(key.mDomain, key.mSubkey, entry.mName, o);
    }

    /**
     * For a top-level key the subkey forwarded is null; only the domain and subkey are used, never
     * an entry name.
     */
    public synchronized void delete(final Key key) throws ZXObjectStoreException {
        mRegistry.delete(key.mDomain, key.mSubkey);
    }

    /**
     * Uses only the domain, so any subkey on the argument is ignored:
     * Key.HOSTED_DATA_IMPORTER.subkey("x") clears the whole "HostedDataImporters" domain,
     * including the dataset and list importers.
     */
    public synchronized void deleteAll(final Key key) throws ZXObjectStoreException {
        mRegistry.deleteDomain(key.mDomain);
    }

    public synchronized void delete(final Key key, final Entry entry) throws ZXObjectStoreException {
        mRegistry.delete(key.mDomain, key.mSubkey, entry.mName);
    }

    /**
     * Only key's domain is forwarded, followed by key's subkey and then lastKey's subkey. The
     * assert runs only with assertions enabled; without them, lastKey's domain is not looked at.
     */
    public synchronized void renameKey(final Key key, final Key lastKey) throws ZXObjectStoreException, ZXDuplicateKeyException {
        assert key.mDomain.equals(lastKey.mDomain);
        mRegistry.renameKey(key.mDomain, key.mSubkey, lastKey.mSubkey);
    }

    /**
     * Names one value under a Key. The constructor is private, so entries come only from these
     * constants or from make, and Entry.make("0") equals STANDARD_SERVER because equality is by
     * name.
     */
    public static class Entry implements Comparable<Entry> {

        public static final Entry NEXT_SEQ_NO = new Entry("nextSeqNo");
        public static final Entry NEXT_LIST_SEQ_NO = new Entry("nextListSeqNo");
        public static final Entry NEXT_IMPORTER_SEQ_NO = new Entry("nextHDISeqNo");
        public static final Entry NEXT_MAPPING_TABLE_SEQ_NO = new Entry("nextMappingTableSeqNo");
        public static final Entry NEXT_ACTION_ID_SEQ_NO = new Entry("nextIDSeqNo");
        public static final Entry NEXT_NOTIFICATION_ID = new Entry("NextNotificationId");

        public static final Entry AMOUNT_DELIVERED_TODAY = new Entry("amountDeliveredToday");
        public static final Entry AMOUNT_DELIVERED_THIS_MONTH = new Entry("amountDeliveredThisMonth");
        public static final Entry LAST_DELIVERY_TIMESTAMP = new Entry("lastDeliveryTimestamp");

        public static final Entry REMOVE_BOUNCES = new Entry("RemoveBounces");
        public static final Entry BOUNCE_COUNT_BEFORE_REMOVE = new Entry("BouncesBeforeAction");

        public static final Entry ACTION_TRACKING_SETTINGS = new Entry("settings");

        @Deprecated
        public static final Entry CONVERSION_INFO = new Entry("ConvInfo");

        public static final Entry CUSTOM_DESIGN_LOGO = new Entry("customLogo");
        public static final Entry CUSTOM_DESIGN_COLORS = new Entry("customColors");

        public static final Entry UNSUBSCRIBE_LINKS = new Entry("unsubscribeLinks");

        // folder tree related:
        public static final Entry TREE = new Entry("tree");

        public static final Entry LIST_CONTAINER_COUNT = new Entry("listCont");
        public static final Entry LOOKUP_TABLE_COUNT = new Entry("dbSelectionList");
        public static final Entry NEXT_CONVERSION_ID = new Entry("NextConversionId");
        public static final Entry NEXT_CONVERSION_SET_ID = new Entry("NextConversionSetId");

        public static final Entry SENT_STATISTICS = new Entry("SentStatistics");

        public static final Entry REQUEST_STATISTICS_LUI = new Entry("LUI");
        public static final Entry REQUEST_STATISTICS_LIST = new Entry("LIST");

        public static final Entry STANDARD_SERVER = new Entry("0");
        public static final Entry BOUNCE_SERVER = new Entry("1");

        public static final Entry CUSTOMER_SYSTEM_INFO_REPORTING_ENABLED = new Entry("CustomerSystemInfoReportingEnabled");

        public static final Entry EVENT_DELETION_PENDING_JOBS = new Entry("eventDeletionPendingJobs");
        public static final Entry PENDING_JOBS = new Entry("pendingJobs");
        public static final Entry PENDING_PROFILE_TABLE_DROPS = new Entry("pendingProfileTableDrops");
        public static final Entry UPDATE_DELIVERY_STATS_TABLE = new Entry("UpdateDeliveryStatsTable");

        public static final Entry STANDARD_OR_HOSTED_JOBS_TO_CONVERT = new Entry("StandardOrHostedJobsToConvert");
        public static final Entry AB_SPLIT_VARIANT_JOBS_TO_CONVERT = new Entry("ABSplitVariantJobsToConvert");

        public final String mName;

        private Entry(final String name) {
            mName = name;
        }

        /**
         * Parses the name as a decimal int: STANDARD_SERVER gives 0 and BOUNCE_SERVER gives 1,
         * while a name such as "tree" throws NumberFormatException.
         */
        public int nameAsInt() {
            return Integer.parseInt(mName);
        }

        /**
         * Uses name.toString(), so make(42) gives the entry "42"; a null argument throws
         * NullPointerException.
         */
        public static Entry make(final Object name) {
            return new Entry(name.toString());
        }

        /**
         * A group scope is named by its group and any other scope by its ref, both turned into
         * text through make(Object).
         */
        public static Entry make(@NotNull final CacheScope cacheScope) {
            if (cacheScope.isGroupScope()) {
                return make(cacheScope.getmGroup());
            }
            return make(cacheScope.getmRef());
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Entry && mName.equals(((Entry) obj).mName);
        }

        @Override
        public String toString() {
            return mName;
        }

        @Override
        public int compareTo(@NotNull LUIReg.Entry o) {
            return mName.compareTo(o.mName);
        }
    }

    /**
     * Addresses a domain plus an optional subkey path. mFullKey alone decides equals, hashCode,
     * compareTo and toString.
     */
    public static class Key implements Comparable<Key>{

        public static final Key DEFAULT = new Key("LUI");

        public static final Key LIST_CONTAINER = new Key("ListCont");
        public static final Key HOSTED_LIST = new Key("HostedLists");
        public static final Key LOOKUP_TABLE = new Key("SelectionLists");
        public static final Key TARGET_GROUP = new Key("TargetGroups");
        public static final Key HOSTED_DATA = new Key("Hosted");
        public static final Key HOSTED_COUNTER = new Key("HostedCount");

        public static final Key HOSTED_DATA_IMPORTER = new Key("HostedDataImporters");
        /**
         * Static fields initialize in textual order, so HOSTED_DATA_IMPORTER must stay above this
         * line; declared below it, the field would still be null here and subkey would throw
         * NullPointerException.
         */
        public static final Key LIST_CONTAINER_IMPORTER = HOSTED_DATA_IMPORTER.subkey("dataset");
        public static final Key HOSTED_LIST_IMPORTER = HOSTED_DATA_IMPORTER.subkey("list");
        public static final Key NOTIFICATION = new Key("Notification");
        public static final Key DROP_IN = new Key("DropIns");
        public static final Key SENDER_PROFILE = new Key("Profile");
        public static final Key USER_EXPERT_TEMPLATE = new Key("Templates");
        public static final Key USER_DESIGN_STATIONERY = new Key("DesignStationary");
        public static final Key DISABLED_SYSTEM_TEMPLATES = new Key("DisabledSysTemplates");

        public static final Key JOB_FOLDER_TREE = new Key("JobFolderTree");
        public static final Key REPORT_TREE = new Key("ReportFolderTree");
        public static final Key TARGET_GROUP_TREE = new Key("TargetGroupsFolderTree");
        public static final Key LOOKUP_TABLES_TREE = new Key("LookupTablesFolderTree");
        public static final Key TEMPLATE_TREE = new Key("UserTemplateTree");
        public static final Key DROP_IN_TREE = new Key("DropInFolderTree");
        public static final Key SENDER_PROFILE_TREE = new Key("SenderProfileFolderTree");

        public static final Key JOB_LIST_FILTER = new Key("JobListFilter");

        public static final Key ACTION_TRACKING = new Key("ActionTracking");

        public static final Key MAIL_DELIVERIES = new Key ("MailDeliveries");
        public static final Key BOUNCE_SETTINGS = new Key("BounceSettings");
        public static final Key SOCIAL_MEDIA_SHARING_SETTINGS = new Key("SocialMediaSharingSettings");
        public static final Key USER_DATABASE_CONNECTION = new Key("UserDatabaseConnection");

        public static final Key USER_NOTIFY_MESSAGES_INBOX = new Key("UserNotifyMessagesInbox");
        public static final Key USER_NOTIFY_MESSAGES_ARCHIVE = new Key("UserNotifyMessagesArchive");

        public static final Key USER_PREFERENCES = new Key("preferences");
        public static final Key SCOPE_PREFERENCES = new Key("preferencesScope");

        public static final Key SYSTEM_STATISTICS = new Key("SystemStatistics");
        /**
         * Same ordering rule: SYSTEM_STATISTICS must be initialized before this derived key, as
         * must EXTERNAL_ACTION_BASE, DEFAULT and WA_LINK for the derived keys below.
         */
        public static final Key REQUEST_STATISTICS = SYSTEM_STATISTICS.subkey("RequestStatistics");

        public static final Key TRACKING_EVENT_MANAGER = new Key("TrackingEventListener");

        public static final Key PROFILES_CLEANUP = new Key("ProfilesCleanup");
        public static final Key CONTACT_DATA = new Key("ContactData");
        public static final Key CUSTOM_DESIGN = new Key("CustomDesign");

        public static final Key SUBSCRIBER_VALUES_RECALC = new Key("ReCalc");

        public static final Key PASSWORD_CHANGE_REQUEST = new Key("PwChangeRequest");
        public static final Key NOTIFICATION_ADDRESS_CHANGE_REQUEST = new Key("NotificationAddressChangeRequest");

        public static final Key FONTS_DEFINITION = new Key("FontsDefinition");
        public static final Key HEADER_FIELDS_CATALOG = new Key("HeaderFieldsCatalog");

        public static final Key EXTERNAL_ACTION_BASE = new Key("ExternalAction");
        public static final Key EXTERNAL_ACTION = EXTERNAL_ACTION_BASE.subkey("actions");

        public final static Key SUPPRESSION_LIST_IMPORT_SETTINGS = Key.DEFAULT.subkey("SuppressionListImportSettings");

        public static final Key WA_LINK = new Key("WALinks");

        public static final Key CONTAINERS_ACTUALLY_LINKED_TO_WA = Key.WA_LINK.subkey("current");

        public static final Key TABLE_CONVERSION_SET = new Key("TableConversionSet");
        public static final Key CLASSIC_LISTS_TO_CONVERT = new Key("ClassicListsToConvert");
        public static final Key TABLE_CONVERSION = new Key("TableConversion");

        public static final Key AFTER_DATA_CONVERSION = new Key("AfterDataConversion");

        /**
         * The domain alone for a top-level key, otherwise domain, (char) 6 and subkey; for example
         * HOSTED_LIST_IMPORTER is "HostedDataImporters" + (char) 6 + "list".
         */
        public final String mFullKey;
        private final String mDomain;
        /**
         * Null for a top-level key; otherwise the whole path below the domain, with nested parts
         * joined by (char) 6.
         */
        private final String mSubkey;

        private Key(final String domain) {
            mFullKey = domain;
            mDomain = domain;
            mSubkey = null;
        }

        private Key(final String domain, final String subkey) {
            mFullKey = domain + (char)6 + subkey;
            mDomain = domain;
            mSubkey = subkey;
        }

        /**
         * On a top-level key the argument becomes the first subkey; on a nested key it is appended
         * after another (char) 6. The domain is kept in both cases. A null argument throws
         * NullPointerException on a top-level key, while on a nested key string concatenation adds
         * the text "null".
         */
        public Key subkey(final Object subkey) {
            if (mSubkey == null) {
                return new Key(mDomain, subkey.toString());
            }
            return new Key(mDomain, mSubkey + (char) 6 + (subkey != null ? subkey.toString() : null));
        }

        public Key subkeyForSingle() {
            return this.subkey("sing");
        }

        public Key subkeyForGroup() {
            return this.subkey("group");
        }

        /**
         * Selects only the "group" or "sing" level, without a scope value; the subkeyForScope
         * overloads add the group name or ref below it.
         */
        public Key subkeyForSingleOrGroup(@NotNull final CacheScope cacheScope) {
            if (cacheScope.isGroupScope()) {
                return this.subkeyForGroup();
            }
            return subkeyForSingle();
        }

        /**
         * USER_PREFERENCES.subkeyForScope(42) gives domain "preferences" and subkey "sing" +
         * (char) 6 + "42"; the int is boxed and turned into text by subkey.
         */
        public Key subkeyForScope(final int userRef) {
            return this.subkeyForSingle().subkey(userRef);
        }

        /**
         * Group form of the same layout: subkeyForScope("sales") gives subkey "group" + (char) 6 +
         * "sales" under this key's path.
         */
        public Key subkeyForScope(@NotNull final String groupName) {
            return this.subkeyForGroup().subkey(groupName);
        }

        /**
         * Picks the group or single layout from the scope, so the resulting path matches what the
         * matching overload above would build.
         */
        public Key subkeyForScope(@NotNull final CacheScope cacheScope) {
            if (cacheScope.isGroupScope()) {
                return this.subkeyForScope(cacheScope.getmGroup());
            }
            return this.subkeyForScope(cacheScope.getmRef());
        }

        /**
         * lastIndexOf gives -1 when there is no separator, so adding 1 takes the whole subkey. For
         * subkey "sing" + (char) 6 + "42" the result is "42"; a top-level key gives null.
         */
        public String getLastSubkey() {
            return mSubkey == null ? null : mSubkey.substring(mSubkey.lastIndexOf((char)6) + 1);
        }

        /**
         * Reads the other key's private domain and subkey, which the enclosing class may access,
         * and applies the string form below.
         */
        public boolean isParentOf(final Key key) {
            return isParentOf(key.mDomain, key.mSubkey);
        }

        /**
         * True only for strict descendants. The separator must follow this key's subkey, so a key
         * is not its own parent and subkey "A" is not a parent of "AB". A domain-only key is the
         * parent of every key with a subkey in its domain; a null destSubkey gives false.
         */
        public boolean isParentOf(final String destDomain, final String destSubkey) {
            return mDomain.equals(destDomain) && destSubkey != null
                    && (mSubkey == null || destSubkey.startsWith(mSubkey + (char) 6));
        }

        @Override
        public String toString() {
            return mFullKey;
        }

        @Override
        public int hashCode() {
            return mFullKey.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // The runtime class is not compared, so a DeprecatedKey equals a plain Key with the
            // same full text.
            return obj instanceof Key && mFullKey.equals(((Key) obj).mFullKey);
        }

        @Override
        public int compareTo(@NotNull Key o) {
            return mFullKey.compareTo(o.mFullKey);
        }
    }

    /**
     * Keeps names for older registry locations usable as ordinary keys. subkey is inherited, so
     * deriving from one of these returns a plain Key, not a DeprecatedKey.
     */
    @Deprecated
    public static class DeprecatedKey extends Key {

        public static final DeprecatedKey DASHBOARDS = new DeprecatedKey("Dashboards");
        public static final DeprecatedKey DASHBOARD_REPORTS = new DeprecatedKey("DashboardReports");
        public static final DeprecatedKey TARGET_GROUP_CATEGORIES = new DeprecatedKey("TGCategories");

        public static final DeprecatedKey JOB_TREE = new DeprecatedKey("JobTree");

        public static final DeprecatedKey HOSTED_UTIL = new DeprecatedKey("hostedutil");
        public static final DeprecatedKey LINKED_LIST = new DeprecatedKey("LinkedListservLists");

        public static final DeprecatedKey PDF_FONT = new DeprecatedKey("PDFFonts");
        public static final DeprecatedKey COMPANION_APP = new DeprecatedKey("CompanionApp");
        /**
         * Equal to COMPANION_APP.subkey("ConnectedDevices"), since both produce the same full key
         * text.
         */
        public static final DeprecatedKey COMPANION_APP_CONNECTED_DEVICES = new DeprecatedKey("CompanionApp", "ConnectedDevices");
        public static final DeprecatedKey SOCIAL_MEDIA_PUBLISHING = new DeprecatedKey("SocialMediaPublishing");

        private DeprecatedKey(final String domain) {
            super(domain);
        }

        private DeprecatedKey(final String domain, final String subkey) {
            super(domain, subkey);
        }
    }
}
