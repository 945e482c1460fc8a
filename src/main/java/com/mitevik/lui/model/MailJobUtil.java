/*
 * Static helpers for mail jobs, A/B split jobs and their recipients, backed by the object store
 * and the main database. Job IDs are a yyMMdd day prefix followed by a base-26 letter sequence.
 * The last day and sequence number used are kept in the object store, and JOB_ID_SYNC serializes
 * the read, increment and write of that sequence. The database helpers for catalog, delivery
 * stats, auto-repeat and ref tables first check JobCache.sDatabaseReady and throw
 * JobCache.DatabaseNotReadyException when it is false. Profile tables and delivery stats are
 * dropped either synchronously or by handing the work to ProfileAndDeliveryStatsDeleteThread.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.backup.BackupAwareFileObjectStore;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.form.MailJobJournalFilterForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentJournalEntry;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.form.PushServicePreferencesForm;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

public class MailJobUtil
{
    /**
     * Thrown with the job and the state it was found in. No message text is set, so callers must
     * read the two public fields.
     */
    public static class IncorrectJobStateException extends Exception
    {

        public final MailJob mJob;
        public final StateType mCurrentState;

        public IncorrectJobStateException(MailJob job, StateType currentState)
        {
            mCurrentState = currentState;
            mJob = job;
        }

    }

    /**
     * Immutable result of getShortURLForJobAndId: the public page URL, the job ID used as the
     * short URL ID, and the publish recipient ID.
     */
    public static class ZSocialMediaPublishInfo
    {
        public final String mShortUrl;

        public final String mShortUrlId;

        public final String mPublishRecipientId;



        public ZSocialMediaPublishInfo(String shortUrl, String shortUrlId, String publishRecipientId)
        {
            super();
            mShortUrl = shortUrl;
            mShortUrlId = shortUrlId;
            mPublishRecipientId = publishRecipientId;
        }
    }

    /**
     * Object store keys for the job ID generator: one holds the yyMMdd day of the last generated
     * ID, the other the last sequence number used on that day.
     */
    private static final String STORE_KEY_JOB_ID_PREFIX = "LUIMain.CurrentJobID.";
    private static final String STORE_KEY_CURRENT_DAY = STORE_KEY_JOB_ID_PREFIX + "CurrentDay";
    private static final String STORE_KEY_SEQUENCE_NUMBER = STORE_KEY_JOB_ID_PREFIX + "SeqNo";

    /**
     * Lock guarding the day and sequence number entries, so two threads cannot read the same
     * sequence number and build the same ID.
     */
    private static final Object JOB_ID_SYNC = new Object();

    private MailJobUtil()
    {
        // utility class
    }
    /**
     * Copies journal entries from the iterator into the sorted output set, keeping only those the
     * filter shows.
     */
    public static void addEntriesToJournal(
        TreeSet<MailJobComponentJournalEntry> outputJournal,
        Iterator<MailJobComponentJournalEntry> inputJournal,
        MailJobJournalFilterForm filterForm
        )
    {
        // A null iterator adds nothing; a null filter lets every entry through.
        if (inputJournal == null)
            return;

        while (inputJournal.hasNext())
        {
            MailJobComponentJournalEntry journalEntry = inputJournal.next();
            if (filterForm == null || filterForm.isEntryShown(journalEntry))
            {
                // The TreeSet drops an entry that compares equal to one already present, so the
                // output holds each entry once under its ordering.
                outputJournal.add(journalEntry);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static TargetGroupRecipients createEmptyTargetGroupRecipients(MailJob job)
    {
        // Builds target group recipients for the job and fills them through the private
        // initEmptyInnerRecipients method, reached by reflection.
        TargetGroupRecipients recipients = new TargetGroupRecipients(job);

        try
        {
            // The reflective call runs under the recipients' write lock, so no reader sees the
            // object while its inner recipients are being set up.
            try (
                Sync.Lock recipientsWriteLock = Sync.getWriteLock(recipients);
                )
            {
                Method initEmptyInnerRecipientsMethod =  TargetGroupRecipients.class.getDeclaredMethod("initEmptyInnerRecipients");
                initEmptyInnerRecipientsMethod.setAccessible(true);
                initEmptyInnerRecipientsMethod.invoke(recipients);
            }
        }
        catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException exc)
        {
            // Any reflection failure, including an exception thrown inside
            // initEmptyInnerRecipients, is rethrown as an Error.
            throw new Error("should not happen");
        }

        return recipients;
    }

    /**
     * Deletes the seven object store entries of a mail job, each keyed as "it.<Kind>." plus the
     * job ID.
     */
    public static void removeMailJobFiles(String jobID) throws ZXObjectStoreException
    {
        BackupAwareFileObjectStore store = LUIMain.getStore();
        store.delete("it.MailJob." + jobID);
        store.delete("it.Recipients." + jobID);
        store.delete("it.Content." + jobID);
        store.delete("it.SenderInfo." + jobID);
        store.delete("it.TrackingInfo." + jobID);
        store.delete("it.TestSendInfo." + jobID);
        store.delete("it.ScheduleInfo." + jobID);
    }

    /**
     * Deletes the object store entries of an A/B split job: the job itself, its recipients, and
     * its target group recipients under the "-TG" suffix.
     */
    public static void removeABSplitJobFiles(String jobID) throws ZXObjectStoreException
    {
        BackupAwareFileObjectStore store = LUIMain.getStore();
        store.delete("it.ABSplitJob." + jobID);
        store.delete("it.Recipients." + jobID);
        store.delete("it.Recipients." + jobID + "-TG"); // target group recipients
    }

    /**
     * Uses the owner already set on the job; only when it has none does it look the owner up in
     * the database by job ID.
     */
    @Nullable
    public static CacheScope getOwningScope(@NotNull MailJob job) throws InternalServerException
    {
        User userObj = job.getmOwner();

        if (userObj != null)
            return userObj.toCacheScope();

        return getOwningScope(job.getmID());
    }

    /**
     * Reads user_ref from the job rights table for the job and maps it through the user cache.
     * Only the first row is used. The result is null when there is no row or the cache has no user
     * for that ref.
     */
    @Nullable
    public static CacheScope getOwningScope(@NotNull String jobID) throws InternalServerException
    {
        try
        {
            try (
                Connection connection = LUIMain.getMainDBConnection();
                PreparedStatement getRefStatement = connection.prepareStatement("select user_ref from " + JobRightsTable.name() + " where job_id=?");
                )
            {
                getRefStatement.setString(1, jobID);

                ResultSet resultSet = getRefStatement.executeQuery();

                if (resultSet.next())
                {
                    int ref = resultSet.getInt(1);

                    User user = LUIMain.getUserCache().getUser(ref);
                    return user != null ? user.toCacheScope() : null;
                }
                else
                {
                    return null;
                }
            }
        }
        catch (SQLException e)
        {
            // SQL failures are wrapped so callers handle a single exception type.
            throw new InternalServerException("Error when determining cache scope", e);
        }
    }

    /**
     * Method to compare two Job IDs. Returns a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second since JobIDs are strings and
     * simply comparing them will not produce a "date/correct ordering" therefore a detailed comparison (by "date and age") is needed.
     *
     * @param JobID_1 a job id string
     * @param JobID_2 another job id string
     *
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second
     */
    public static int compareJobIds(String JobID_1, String JobID_2)
    {
        // The first six characters are the yyMMdd day prefix, so IDs from different days order by
        // date. Both IDs need at least six characters, or substring throws.
        int res = JobID_1.substring(0, 6).compareTo(JobID_2.substring(0, 6));

        if (res != 0)
            return res;

        // On the same day a shorter letter code is an earlier sequence number: "111111Z" (length
        // 7) sorts before "111111AA" (length 8), although plain string comparison would put it
        // after.
        res = JobID_1.length() - JobID_2.length();

        if (res != 0)
            return res;

        // Same day and same length: letters compare in sequence order, so "111111AB" comes before
        // "111111BA".
        return JobID_1.compareTo(JobID_2);
    }

    /**
     * Returns an empty set when the user is null or has no account. Otherwise it returns the
     * user's own account plus either the job's recipients or, when the job has none, the default
     * list from the user's preferences under the given key.
     */
    public static TreeSet<NotifyRecipient> getFullListOfNotifyRecipients(User user, Vector<NotifyRecipient> jobNotifyRecipients, PreferencesUser.Key emailsListDefaultEntryKey) throws InternalServerException
    {
        // A TreeSet, so the recipients come back ordered and without duplicates under
        // NotifyRecipient's natural ordering.
        TreeSet<NotifyRecipient> notifyRecipients = new TreeSet<>();

        try
        {
            RecoveringRemoteAccountValidatorWrapper accountValidator = LUIMain.getAccountValidator();

            UserAccount primaryAccount = null;
            if (user != null)
            {
                primaryAccount = accountValidator.getAccount(user.getmRef().intValue());
            }
            if (primaryAccount != null)
            {
                notifyRecipients.add(new NotifyRecipient(primaryAccount));

                // Recipients set on the job take precedence; the preference defaults are used only
                // when the job supplies none (null).
                if (jobNotifyRecipients != null)
                {
                    notifyRecipients.addAll(jobNotifyRecipients);
                }
                else if (user != null)
                {
                    PreferencesUser preferences = PreferencesUser.getPreferences(user);
                    @SuppressWarnings("unchecked")
                    Vector<NotifyRecipient> defaultRecipients = (Vector<NotifyRecipient>)preferences.getDefaultEntry(emailsListDefaultEntryKey);

                    if (defaultRecipients != null)
                    {
                        notifyRecipients.addAll(defaultRecipients);
                    }
                }
            }
        }
        catch (ZXObjectStoreException e)
        {
            // Both store and remote failures end in the same InternalServerException; the cause is
            // not attached.
            throw new InternalServerException("Unable to prepare notify recipients");
        }
        catch (ZXRemoteException e)
        {
            throw new InternalServerException("Unable to prepare notify recipients");
        }

        return notifyRecipients;
    }

    /**
     * Builds the subscriber page URL for the job; the job ID itself serves as the short URL ID.
     */
    public static ZSocialMediaPublishInfo getShortURLForJobAndId(String jobID, int publishRecipientInt, String publishRecipientPageName, User requestingUser)
    {
        // The recipient number gets a fixed prefix; for example, 3 becomes "PUB3".
        String publishRecipientId = "PUB" + publishRecipientInt;

        // The URL is the server context for the requesting user, "/", the page name, ".vib?id="
        // and the URL-encoded job ID.
        return new ZSocialMediaPublishInfo(HostedUtil.getSubscriberPagesServerContext(requestingUser) + "/" + publishRecipientPageName + ".vib?id=" + Util.encodeURLString(jobID), jobID, publishRecipientId);
    }

    /**
     * Maps each concrete recipients class to its RecipientsType by instanceof, tested in the order
     * shown.
     */
    public static RecipientsType getRecipientsType(RecipientsBase recipientsBase)
    {
        final RecipientsType type;

        if (recipientsBase instanceof CSVListRecipients)
        {
            type = RecipientsType.CSV;
        }
        else if (recipientsBase instanceof DBListRecipients)
        {
            type = RecipientsType.LUI_DB;
        }
        else if (recipientsBase instanceof ListservListRecipients)
        {
            type = RecipientsType.LISTSERV_LIST;
        }
        else if (recipientsBase instanceof ListservSelectRecipients)
        {
            type = RecipientsType.LISTSERV_SELECT;
        }
        else if (recipientsBase instanceof JobResponseRecipients)
        {
            type = RecipientsType.JOB_RESPONSE;
        }
        else if (recipientsBase instanceof TargetGroupRecipients)
        {
            type = RecipientsType.TARGET_GROUP;
        }
        else if (recipientsBase instanceof HostedRecipientListRecipients)
        {
            type = RecipientsType.HOSTED_RECIPIENT_LIST;
        }
        else if (recipientsBase instanceof DatasetMembersRecipients)
        {
            type = RecipientsType.DATASET;
        }
        else if (recipientsBase instanceof ABSplitJobVariantRecipients)
        {
            type = RecipientsType.AB_VARIANT_RECIPIENTS;
        }
        else
        {
            // With assertions enabled an unknown class fails here; without them the method returns
            // null.
            assert false : "unknown recipients type";
            type = null;
        }

        return type;

    }

    /**
     * Result class used in deleteProfileCatalogEntryForJob() method
     *
     */
    public static class ZProfileTableDeleteInfo
    {
        /**
         * Catalog index of the job's profile table, or -1 when the job had no catalog entry.
         */
        public final int mTableIndex;

        /**
         * True when no other catalog entry still refers to the table, so the table can be dropped.
         */
        public final boolean mIsObsolete;

        public ZProfileTableDeleteInfo(int tableIndex, boolean isObsolete)
        {
            mTableIndex = tableIndex;
            mIsObsolete = isObsolete;
        }
    }

    /**
     * Removes the profile catalog entry for the specified job. If the job table must be deleted afterwards, the table index is returned.
     *
     * @param tableIndex table index, if already known, or -1 if not known
     */
    public static ZProfileTableDeleteInfo deleteProfileCatalogEntryForJob(String jobID, int tableIndex, Connection connection) throws SQLException
    {
        // Deletes the job's row from the job catalog and, when no other job uses the same profile
        // table, also that table's row in the tables catalog. Nothing is committed here; the
        // caller owns the transaction on the given connection.
        if (!JobCache.sDatabaseReady)
            throw new JobCache.DatabaseNotReadyException();

        // A tableIndex of -1 means the index is not known and is looked up from the job catalog.
        if (tableIndex == -1)
        {
            try (PreparedStatement getTableIndexStatement = connection.prepareStatement("select table_index from " + JobCatalogTable.name() + " where job_id=?"))
            {
                getTableIndexStatement.setString(1, jobID);

                ResultSet result = getTableIndexStatement.executeQuery();

                if (!result.next())
                {
                    // No catalog row: nothing is deleted, and (-1, false) tells the caller there
                    // is no table to drop.
                    return new ZProfileTableDeleteInfo(-1, false);
                }
                tableIndex = result.getInt(1);
            }
        }

        // delete catalog entry
        try (PreparedStatement deleteCatalogEntryStatement = connection.prepareStatement("delete from " + JobCatalogTable.name() + " where job_id=?"))
        {
            // The catalog row is deleted before the check below, so the count of remaining users
            // of this table no longer includes this job.
            deleteCatalogEntryStatement.setString(1, jobID);
            deleteCatalogEntryStatement.executeUpdate();
        }
        // delete table if no longer used
        boolean tableObsolete;
        try (PreparedStatement checkTableObsoleteStatement = connection.prepareStatement("select 1 from " + JobCatalogTable.name() + " where table_index=?"))
        {
            checkTableObsoleteStatement.setInt(1, tableIndex);
            ResultSet result = checkTableObsoleteStatement.executeQuery();

            // No other row with this table index means the table is now unused.
            tableObsolete = !result.next();
        }
        if (tableObsolete)
        {

            try (PreparedStatement deleteTableEntryStatement = connection.prepareStatement("delete from " + TablesCatalogTable.name() + " where " + TablesCatalogTable.Col.TABLE_INDEX + "=?"))
            {
                deleteTableEntryStatement.setInt(1, tableIndex);
                deleteTableEntryStatement.executeUpdate();
            }
        }

        // For example, if jobs X and Y share table 7 and X is removed, Y's row is still there and
        // the result is (7, false); removing Y afterwards gives (7, true).
        return new ZProfileTableDeleteInfo(tableIndex, tableObsolete);
    }

    /**
     * Removes the profile catalog entry for the specified job. If no other job uses the profile table it is queued for dropping.
     *
     * @param tableIndex table index, if already known, or -1 if not known
     */
    public static void deleteProfileCatalogEntryAndProfileTableForJob(String jobID, int tableIndex, Connection connection) throws SQLException
    {
        // Removes the catalog rows and, when the profile table is no longer used, queues it for
        // dropping.
        ZProfileTableDeleteInfo res = deleteProfileCatalogEntryForJob(jobID, tableIndex, connection);

        // Commits before queueing, so the catalog rows are gone in the database before the drop
        // thread is given the table index.
        connection.commit();

        if (res.mIsObsolete)
        {
            ProfileAndDeliveryStatsDeleteThread.addProfileTableForDrop(res.mTableIndex);
        }
    }

    /**
     * Removes all delivery stats entries for the specified job.
     */
    public static void deleteDeliveryStatsForJob(String jobID) throws SQLException
    {
        // Synchronous deletion: no table index is passed and the profile table is not touched.
        deleteDeliveryStatsAndProfilesForJob(jobID, -1, false);
    }

    /**
     * Removes all delivery stats entries for the specified job.
     *
     * @param tableIndex table index, if already known, or -1 if not known
     */
    public static void deleteDeliveryStatsAndProfilesForJob(String jobID, int tableIndex) throws SQLException
    {
        // Deferred deletion: the job is queued with its table index for
        // ProfileAndDeliveryStatsDeleteThread.
        deleteDeliveryStatsAndProfilesForJob(jobID, tableIndex, true);
    }

    /**
     * Reads the job's delivery stats shape (MULTI flag, maximum subscriber index), then either
     * queues the job for deferred deletion or deletes its stats rows now.
     */
    private static void deleteDeliveryStatsAndProfilesForJob(
        String jobID,
        int tableIndex,
        boolean deferredDeletion
        )
        throws SQLException
    {
        // The calling thread must already be inside LUIMain.GATEKEEPER.
        assert LUIMain.GATEKEEPER.isInside(Thread.currentThread());
        // Only the deferred path uses a table index, so the synchronous path must be called with
        // -1.
        assert (deferredDeletion || (tableIndex == -1));

        if (!JobCache.sDatabaseReady)
            throw new JobCache.DatabaseNotReadyException();

        try (Connection connection = LUIMain.getMainDBConnection())
        {
            boolean isMulti;
            // check if job has delivery stats at all and if the job is MULTI
            try (PreparedStatement getStatsInfoStatement = connection.prepareStatement("select distinct " + JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO + " from " + JobDeliveryStatsTable.name() + " where " + JobDeliveryStatsTable.Col.JOB_ID + "=?"))
            {
                getStatsInfoStatement.setString(1, jobID);
                ResultSet result = getStatsInfoStatement.executeQuery();

                // A job with no delivery stats rows returns here; nothing is queued or deleted.
                if (!result.next())
                {
                    // no delivery stats at all
                    return;
                }
                // check type
                isMulti = result.getInt(1) != -1;
            }
            // The max is read after the existence check, so there is at least one row and the
            // aggregate yields a value.
            int maxSubscriberIndex;
            // obtain max subscriber index
            try (PreparedStatement getMaxSubscriberIndexStatement = connection.prepareStatement("select max(" + JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX + ") from " + JobDeliveryStatsTable.name() + " where " + JobDeliveryStatsTable.Col.JOB_ID + "=?"))
            {
                getMaxSubscriberIndexStatement.setString(1, jobID);
                ResultSet result = getMaxSubscriberIndexStatement.executeQuery();
                result.next();
                maxSubscriberIndex = result.getInt(1);
            }
            // The table index and MULTI flag are passed only to the deferred queue; the
            // synchronous path needs only the job ID and the maximum subscriber index.
            if (deferredDeletion)
            {
                ProfileAndDeliveryStatsDeleteThread.addJobForDeletion(jobID, tableIndex, isMulti, maxSubscriberIndex);
            }
            else
            {
                LUIMain.sLogger.log("Job " + jobID + ": deleting entries from delivery stats table synchronously...");
                try (Gatekeeper collectorLock = LUIMain.GATEKEEPER.enter())
                {
                    ProfileAndDeliveryStatsDeleteThread.deleteDeliveryStats(jobID, maxSubscriberIndex, null, connection);
                }
            }
        }
    }

    /**
     * Builds the owner selection list: "All", "NoOwner", then a group entry ("G_" plus the encoded
     * group) and user entries ("U_" plus the seq number) for each enabled account. If the list's
     * current owner key matches none of them, it is reset to "All".
     */
    public static Vector<JobCache.ZJobOwnerInfo> determineOwnersForJobList(JobList jobList, ResourceBundle messages) throws ZXObjectStoreException, ZXRemoteException
    {
        Vector<JobCache.ZJobOwnerInfo> result = new Vector<>();

        String dummyTargetGroup;

        result.add(new JobCache.ZJobOwnerInfo("All", null, messages.getString("app.msg.ownerSelectionListChoiceAll")));
        result.add(new JobCache.ZJobOwnerInfo("NoOwner", null, messages.getString("app.msg.ownerSelectionListChoiceNoOwner")));

        String currentOwnerKey = jobList.getmCurrentOwnerKey();

        // selected stays 0 until the current owner key matches an entry: 1 for the fixed choices,
        // 2 for a group, 3 for a user. Only the 0 case is used, at the end.
        int selected = "All".equals(currentOwnerKey) || "NoOwner".equals(currentOwnerKey) ?
                1 : 0; // selected index in list

        String lastGroup = null;
        String lastGroupName = "";
        for (Iterator<UserAccount> it = LUIMain.getAccounts(); it.hasNext();)
        {
            UserAccount ua = it.next();

            // Skips accounts whose scope is disabled; the scope is the account's group when it has
            // one, otherwise its own seq number.
            if (ua.getmGroup() != null ?
                    new CacheScope(ua.getmGroup()).isScopeDisabled() :
                        new CacheScope(Integer.valueOf(ua.getmSeqNo())).isScopeDisabled()
                )
                continue;

            // A group entry is written when the group differs from the previous account's, so one
            // group gets a single header only if the iterator returns its accounts one after
            // another.
            if (!Util.areObjectsEqual(lastGroup, ua.getmGroup()))
            {
                // output group
                lastGroup = ua.getmGroup();
                lastGroupName = ua.getmGroupName();
                dummyTargetGroup = "G_" + Util.encodeURLString(lastGroup);
                if (selected == 0 && dummyTargetGroup.equals(currentOwnerKey))
                {
                    selected = 2;
                }
                // The group name is HTML-encoded both as the entry's extra value and inside the
                // localized "any in group" label.
                result.add(new JobCache.ZJobOwnerInfo(dummyTargetGroup, Util.encodeHTMLString(lastGroupName), Util.format(messages, "app.msg.ownerSelectionListChoiceAnyInGroup", new Object[] {Util.encodeHTMLString(lastGroupName)})));

            }
            // output user account
            String optionName = (lastGroup == null? "" : lastGroupName + " - ") + ua.getmUserName();
            // An account in a group is labelled "GroupName - UserName"; an account outside any
            // group shows just the user name.
            String value = "U_" + ua.getmSeqNo();

            if (selected == 0 && value.equals(currentOwnerKey))
            {
                selected = 3;
            }
            // add account
            result.add(new JobCache.ZJobOwnerInfo(value, null, Util.encodeHTMLString(optionName)));
        }

        // For example, a stored key "U_12" for an account that is now disabled or gone matches
        // nothing, so the list falls back to "All".
        if (selected == 0)
        {
            // current owner doesn't exist, select "All" option
            jobList.setmCurrentOwnerKey("All");
        }
        return result;
    }

    /**
     * Translate jobID letter code to an integer value
     *
     * @param jobIDLetterCode job ID letter code
     * @return an int value
     */
    public static int jobIDLetterCodeToInt(String jobIDLetterCode)
    {

        // Reads the code as bijective base 26 with 'A'=1 through 'Z'=26, right-most letter lowest,
        // then subtracts 1 so "A" maps to 0.
        int seqNum = 0;
        double count = 0;
        for (int i = jobIDLetterCode.length() - 1; i >= 0; i--)
        {
            // Worked through for "AB": 'B' gives 2*1, 'A' gives 1*26, the sum is 28 and the result
            // is 27. "Z" gives 25 and "AA" gives 26.
            seqNum += (jobIDLetterCode.charAt(i) - 64) * (int)Math.pow(26, count);
            count++;
        }

        return seqNum - 1;
    }

    /**
     * Translate jobID integer to letter code
     *
     * @param jobIDSeqNum job ID integer value
     * @return letter code string
     */
    public static String jobIDIntToLetterCode(int jobIDSeqNum)
    {
        // The inverse of jobIDLetterCodeToInt: 0 is "A", 25 is "Z", 26 is "AA", 27 is "AB". A
        // negative input still yields a single character, because the loop body runs once.
        int val = jobIDSeqNum;

        StringBuilder jobIDLetterCode = new StringBuilder();
        do
        {
            // Prepends the letter for the current digit, 'A' plus val mod 26.
            jobIDLetterCode.insert(0, (char)(65 + val % 26));
            // Subtracting 1 after the division makes the code bijective, so no zero digit appears.
            // For 27: 'B' is written, then val = 1 - 1 = 0 writes 'A', then val = -1 ends the
            // loop, giving "AB".
            val = (val / 26) - 1;
        }
        while (val > -1);
        return jobIDLetterCode.toString();
    }


    /**
     * Get all auto-repeat jobs within chain
     * <p>
     * Note: Deleted jobs might not be included
     *
     * @param chainID auto-repeat chain ID
     * @return list of job IDs of jobs in chain included in summary table
     */
    public static Vector<String> getAllJobsInAutoRepeatChain(String chainID) throws SQLException
    {
        Vector<String> result = new Vector<>();

        if (!JobCache.sDatabaseReady)
        {
            throw new JobCache.DatabaseNotReadyException();
        }

        try (Connection connection = LUIMain.getMainDBConnection())
        {
            // The join keeps only chain members that still have a row in the job summaries table.
            // There is no ORDER BY, so the row order is whatever the database returns.
            try (PreparedStatement getAutoRepeatJobList = connection.prepareStatement("select autorpt.job_id from " + AutoRepeatInfoTable.name() + " autorpt, " + JobSummariesTable.name() + " summaries where autorpt.chain_id=? and autorpt.job_id=summaries.job_id"))
            {
                getAutoRepeatJobList.setString(1, chainID);

                ResultSet autoRepeatJobListRS = getAutoRepeatJobList.executeQuery();

                while (autoRepeatJobListRS.next())
                {
                    result.add(autoRepeatJobListRS.getString(1));
                }
            }
        }
        return result;
    }

    /**
     * Returns the IDs of the chain's jobs that pass the HANDLED job list filter, ordered by
     * position in the chain; with onlyGetLatestEntry, at most the one with the highest position.
     */
    public static PetrifiableVector<String> getHandledJobsInAutoRepeatChain(String chainID, boolean onlyGetLatestEntry) throws InternalServerException
    {
        PetrifiableVector<String> result;

        if (!JobCache.sDatabaseReady)
        {
            throw new JobCache.DatabaseNotReadyException();
        }

        try (Connection connection = LUIMain.getMainDBConnection())
        {
            Vector<Object> preparedStatementParameters = new Vector<>();

            // The generated where clause appends its own bind values to
            // preparedStatementParameters, in placeholder order.
            StringBuilder jobListSelectWhereClause = JobIteratorBase.getJobSelectWhereClause(preparedStatementParameters, null, null, null, JobListType.HANDLED, -1L, -1L, false, null);

            // The chain ID is added after the where clause values because its placeholder follows
            // the where clause in the SQL below.
            preparedStatementParameters.add(chainID);
            String preparedStatementCommand = "select autorpt.job_id from " + AutoRepeatInfoTable.name() +
                    " autorpt, " + JobSummariesTable.name() + " summaries where " +
                    jobListSelectWhereClause +
                    " and autorpt.chain_id=? and autorpt.job_id=summaries.job_id" +
                    " order by autorpt.pos_in_chain" + (onlyGetLatestEntry ? " desc" : "");
            // Limits the result to the row with the highest pos_in_chain.
            if (onlyGetLatestEntry)
            {
                preparedStatementCommand = LUIMain.getMainDBPlugin().optimizeSQLForLimitedResultRows(preparedStatementCommand, 1);
            }
            try (PreparedStatement preparedStatement = DBUtil.createPreparedStatement(preparedStatementCommand, preparedStatementParameters, connection))
            {
                ResultSet jobListResultSet = preparedStatement.executeQuery();

                result = new PetrifiableVector<> (String.class);

                while (jobListResultSet.next())
                {
                    result.add(jobListResultSet.getString(1));
                }
                // The vector is petrified only after all rows have been added.
                result.petrify();
            }
        }
        catch (SQLException e)
        {
            throw new InternalServerException("Unable to get list of handled jobs in auto-repeat chain", e);
        }

        return result;
    }

    /**
     * Initializes the next job ref and next URL ref in the hub registry from the database if they are not set yet.
     */
    public static void verifyJobAndURLRefs() throws SQLException, ZXObjectStoreException, ZXRemoteException
    {
        if (!JobCache.sDatabaseReady)
        {
            throw new JobCache.DatabaseNotReadyException();
        }

        HUBRegLocal hubReg = LUIMain.getHubRegistry();

        // Each ref counter is filled only when missing from the registry, so existing counters are
        // never lowered or reset.
        if ((Integer)hubReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_JOB_REF) == null)
        {
            // try to obtain max job ref. from job table
            int max;
            try (
                Connection connection = LUIMain.getMainDBConnection();
                Statement statement = connection.createStatement();
                )
            {
                ResultSet result = statement.executeQuery("select max(ref) from " + JobsTable.name());
                result.next();
                max = result.getInt(1);
                // An empty table gives SQL NULL, which getInt reads as 0; mapping it to -1 makes
                // the first ref 0 instead of 1.
                if (result.wasNull())
                    max = -1;
            }
            // For example, a highest job ref of 41 stores 42 as the next job ref; an empty jobs
            // table stores 0.
            hubReg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_JOB_REF, max + 1);
        }
        if ((Integer)hubReg.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_URL_REF) == null)
        {
            // try to obtain max URL ref. from URL table
            int max;
            try (
                Connection connection = LUIMain.getMainDBConnection();
                Statement statement = connection.createStatement();
                )
            {
                ResultSet result = statement.executeQuery("select max(ref) from " + URLTable.name());
                result.next();
                max = result.getInt(1);
                if (result.wasNull())
                    max = -1;
            }
            hubReg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.NEXT_URL_REF, max + 1);
        }
    }

    /**
     * Gets the ID of an auto-repeat chain a job is part of. Returns null if the job doesn't belong to a chain.
     *
     * @param jobID the ID of the job to be queried
     *
     * @return The ID of the auto-repeat chain
     */
    public static String getAutoRepeatChainID(String jobID) throws SQLException
    {
        // The job ID must be non-null and non-empty; only the first matching row's chain ID is
        // returned.
        assert jobID != null;
        assert !jobID.isEmpty();

        if (!JobCache.sDatabaseReady)
        {
            throw new JobCache.DatabaseNotReadyException();
        }

        try (Connection connection = LUIMain.getMainDBConnection())
        {
            try (PreparedStatement getChainIDStatement = connection.prepareStatement("select chain_id from " + AutoRepeatInfoTable.name() + " where job_id=?"))
            {
                getChainIDStatement.setString(1, jobID);
                ResultSet getChainIDResult = getChainIDStatement.executeQuery();
                if (getChainIDResult.next())
                    return getChainIDResult.getString(1);
            }
        }
        return null;
    }

    /**
     * Generates a fresh ID for today with no preferred value.
     */
    public static String getNewJobID() throws InternalServerException
    {
        return getNewJobID(null);
    }

    /**
     * Returns preferredID when it is not null and no mail job or A/B split job uses it. Otherwise
     * it returns the next free ID of the form yyMMdd plus a letter code.
     */
    public static String getNewJobID(String preferredID) throws InternalServerException
    {
        try
        {
            if (preferredID != null && !LUIMain.getJobCache().existsJob(preferredID) && !LUIMain.getJobCache().existsABSplitJob(preferredID))
            {
                return preferredID;
            }
            // The day check, sequence read and sequence write all happen under one lock.
            synchronized (JOB_ID_SYNC)
            {
                // The day prefix follows the server's default time zone, because SimpleDateFormat
                // uses it.
                String today = new SimpleDateFormat("yyMMdd").format(new Date());

                String currentDay = (String)LUIMain.getStore().get(STORE_KEY_CURRENT_DAY);

                int currentSeqNum;

                if (currentDay != null && currentDay.equals(today))
                {
                    // On the same day, generation continues from the stored sequence number; e.g.,
                    // a stored 2 (last ID ending "C") leads to "D" next.
                    currentSeqNum = (Integer)LUIMain.getStore().get(STORE_KEY_SEQUENCE_NUMBER);
                }
                else
                {
                    LUIMain.getStore().put(STORE_KEY_CURRENT_DAY, today);
                    // On a new day, or when no day is stored, the sequence starts at -1, so the
                    // first ID of the day ends in "A".
                    currentSeqNum = -1;
                }

                return getNewJobIDforDay(today, currentSeqNum, STORE_KEY_SEQUENCE_NUMBER);
            }
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException("Error creating job id", e);
        }
    }

    /**
     * Advances the sequence until the ID is used by neither a mail job nor an A/B split job, then
     * stores the sequence number reached. If "D" and "E" are taken, "F" is returned and 5 is
     * stored.
     */
    private static String getNewJobIDforDay(String today, int currentSeqNum, String seqNumStoreKey) throws ZXObjectStoreException
    {
        // Callers must hold JOB_ID_SYNC, or two threads could store and return the same sequence
        // number.
        assert Thread.holdsLock(JOB_ID_SYNC);

        JobCache cache = LUIMain.getJobCache();

        String result;

        do
        {
            currentSeqNum++;

            result = today + jobIDIntToLetterCode(currentSeqNum);
        }
        while (cache.existsJob(result) || cache.existsABSplitJob(result));

        LUIMain.getStore().put(seqNumStoreKey, currentSeqNum);

        return result;
    }

    /**
     * Converts notify recipients to the scope of the given user. Addresses without a matching user account are
     * kept as plain addresses and collected in unknownRecipients.
     *
     * @return the converted recipients, or null if there are none
     */
    public static Vector<NotifyRecipient> convertNotifyRecipientsToNewScope(User newScope, Vector<NotifyRecipient> oldRecipiens, TreeSet<String> unknownRecipients) throws ZXObjectStoreException, ZXRemoteException
    {
        // Maps each old address to the accounts in the new scope that have it as their contact
        // address.
        Vector<NotifyRecipient> result = new Vector<>();

        if (oldRecipiens != null)
        {
            for (NotifyRecipient recipient : oldRecipiens)
            {
                String address = recipient.getEmailAddress();

                // Recipients without an e-mail address are dropped.
                if (address != null)
                {
                    Collection<UserAccount> usersWithAddress = PushServicePreferencesForm.getUsersInGroupWithContactAddress(newScope, address);

                    // An address with no matching account is kept as a plain address and also
                    // reported in unknownRecipients, which must be non-null in that case.
                    if (usersWithAddress.isEmpty())
                    {
                        unknownRecipients.add(address);
                        result.add(new NotifyRecipient(address));
                    }
                    else
                    {
                        // An address shared by several accounts becomes one recipient per account.
                        for (UserAccount user : usersWithAddress)
                        {
                            result.add(new NotifyRecipient(user));
                        }
                    }
                }
            }
        }
        // Returns null instead of an empty vector, including when oldRecipiens is null.
        return result.isEmpty() ? null : result;
    }

    /**
     * Return job ID if preceding component ID is supplied
     * <p>
     * e.g. 111111A-111111A -> 111111A
     *
     * @return jobID
     */
    public static String getJobIDFromFullJobID(String jobIDOrComponentID)
    {
        // An ID without '-' is already a plain job ID and is returned unchanged.
        if (!jobIDOrComponentID.contains("-"))
        {
            return jobIDOrComponentID;
        }
        // Keeps the text after the last '-'; for example, "111111A-111111B" yields "111111B".
        return jobIDOrComponentID.substring(jobIDOrComponentID.lastIndexOf('-') + 1);
    }

}
