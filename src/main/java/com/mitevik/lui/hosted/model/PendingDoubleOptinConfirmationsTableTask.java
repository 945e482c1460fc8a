package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.tables.PendingConfirmationsListDetailsTable;
import com.mitevik.lui.db.tables.PendingConfirmationsTable;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.CleanupTask;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

/**
 * A singleton that implements persistent storage for pending (unconfirmed) double opt-in
 * subscription requests
 */
public class PendingDoubleOptinConfirmationsTableTask extends PendingConfirmationsTableTask implements NotificationMailDeliveryWorker.InitTask {

    private static PendingDoubleOptinConfirmationsTableTask sInstance = null;

    private PendingDoubleOptinConfirmationsTableTask() {}

    public static PendingDoubleOptinConfirmationsTableTask getInstance() {
        if (sInstance == null) {
            sInstance = new PendingDoubleOptinConfirmationsTableTask();
        }
        return sInstance;
    }

    @Override
    public void doInitMailDelivery() throws InternalServerException {
        try (Connection con = LUIMain.getMainDBConnection();
             Statement stmt = con.createStatement()) {
            // The column order here fixes the indexes read below. Lui ID and type are columns 6
            // and 7.
            ResultSet rs = stmt.executeQuery("select id, expiration_time, container_seq_no, subscriber_seq_no, email, lui_id, lui_id_type, list_seq_no from " + PendingConfirmationsTable.name());
            int cnt = 0;
            // The set is rebuilt from every row, expired ones included, before the retry filter.
            // The IDs of skipped rows therefore stay reserved.
            mUsedConfirmIDs.clear();
            while (rs.next()) {
                String confirmID = rs.getString(1);
                mUsedConfirmIDs.add(confirmID);
                if (rs.getLong(2) != Long.MAX_VALUE) {
                    // only entries without an expiration time are retried
                    continue;
                }
                int seqNo = rs.getInt(3);
                long subscriberSeqNo = rs.getLong(4);
                String email = rs.getString(5);

                CacheScope scope = DBUtil.getScopeFromLuiID(rs, 6, 7);
                ListContainer c = LUIMain.getListContainerCache().getEntry(scope, String.valueOf(seqNo));
                // Rows whose container is not cached are neither retried nor counted.
                if (c == null) {
                    continue;
                }
                // The count includes deliveries that later fail with
                // InvalidZeroRecipientsException. That exception is logged, and the remaining rows
                // are still processed.
                cnt++;
                try {
                    // Failed sends are added to the delivery pool rather than aborting startup.
                    NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(new QueuableDoubleOptinConfirmationMailDelivery(scope, c, subscriberSeqNo, confirmID, email), con);
                } catch (ListRecipients.InvalidZeroRecipientsException e) {
                    LUIMain.sLogger.logAndNotify("Unable to send double-optin confirmation email, error was: " + Util.getStackTrace(e));
                }
            }
            LUIMain.sLogger.log("Initiated delivery retry of " + cnt + " double-optin confirmation emails");
        }
        catch (SQLException e) {
            throw new InternalServerException("Unable to init double-optin confirmations table worker", e);
        }
    }

    /**
     * Remove all confirmations that have expired, both in the list container and the pending
     * confirmation tables.
     */
    @Override
    public void doCleanup() {
        try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();
             Connection conn = LUIMain.getMainDBConnection();
             PreparedStatement pStmt1 = conn.prepareStatement("select subscriber_seq_no, expiration_time, id, email from " +
                                                              PendingConfirmationsTable.name() + " where container_seq_no = ? and expiration_time < ?")) {
            int uCnt = 0;
            ListContainerCache cache = LUIMain.getListContainerCache();
            for (@SuppressWarnings("rawtypes") ExceptionAwareIterator i = cache.getEntryList(); i.hasNext();) {
                // The cache iterator is raw, so each entry is cast to a ListContainer.
                ListContainer c = (ListContainer) ((CacheBase.EntryInfo) i.next()).mEntry;
                // The container write lock is held across the deleted check, the query and the
                // cleanup, so the container cannot change between them.
                try (@SuppressWarnings("unused") Sync.Lock l = Sync.getWriteLock(c)) {
                    if (cache.isEntryDeleted(c.getmOwner(), c)) {
                        // This list container is no longer there...
                        continue;
                    }
                    pStmt1.setInt(1, Integer.parseInt(c.getmSeqNo()));
                    // The current time is read again for each container. An entry counts as
                    // expired only if its time is strictly earlier than now.
                    pStmt1.setLong(2, System.currentTimeMillis());
                    ResultSet rs = pStmt1.executeQuery();
                    // cleanUpForContainer requires rs to already be on a row, so it is only called
                    // when at least one expired entry exists for this container.
                    if (rs.next()) {
                        uCnt += cleanUpForContainer(c, c.getHostedLists(), rs, conn);
                    }
                    rs.close();
                }
            }
            if (uCnt > 0) {
                LUIMain.sLogger.log("Pending confirmation tables and corresponding containers/lists have been cleaned of " + uCnt + " expired unconfirmed subscriptions");
            }
            else {
                LUIMain.sLogger.log("No expired pending subscriber confirmations were found. Nothing to cleanup.");
            }
        }
        catch (Throwable e) {
            LUIMain.sLogger.logAndNotify("Error during cleanup of pending confirmations table: " + Util.getStackTrace(e));
        }
    }

    // rs must already point to a valid row at the start of this call; its first column is the
    // subscriber sequence number
    @SuppressWarnings("resource")
    private int cleanUpForContainer(ListContainer container, Iterator<HostedListBase> lIter, ResultSet rs, Connection conn) throws SQLException, ZXObjectStoreException, InternalServerException {
        int cnt = 0;
        // Each call locks one hosted list and recurses, so every list of the container stays
        // write-locked while members are deleted. Locks are released in reverse order as the calls
        // unwind. A container with no lists goes straight to the delete loop.
        if (lIter.hasNext()) {
            // lock each list of the container before members are deleted
            HostedListBase list = lIter.next();
            try (@SuppressWarnings("unused") Sync.Lock l = Sync.getWriteLock(list)) {
                cnt += cleanUpForContainer(container, lIter, rs, conn);
            }
        }
        else {
            // all lists are locked by the recursive callers at this point
            while (true) {
                cnt += container.deleteSingleMemberWithoutCleanup(rs.getLong(1), conn, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
                // Each member is committed on its own, so members deleted before a later failure
                // stay deleted.
                conn.commit();
                // Cleanup after each delete runs under the container read lock and its database
                // write lock, with a separate commit.
                try (@SuppressWarnings("unused") Sync.Lock l = Sync.getReadLock(container); @SuppressWarnings("unused") Sync.Lock l2 = container.getDatabaseWriteLock()) {
                    container.cleanupAfterDelete(conn);
                    conn.commit();
                }
                // The loop tests for the next row only after processing the current one, so it
                // relies on the caller having already moved rs onto the first row.
                if (rs.next() == false) {
                    break;
                }
            }
        }
        return cnt;
    }

    @SuppressWarnings("resource")
    @Override
    public void deleteForContainer(int seqNo, Connection conn) throws SQLException {
        try (PreparedStatement pStmt = conn.prepareStatement("select id from " + PendingConfirmationsTable.name() + " where container_seq_no=?")) {
            pStmt.setInt(1, seqNo);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                // Deleting through deleteConfirmationEntry also removes the list detail rows and
                // unregisters each ID.
                deleteConfirmationEntry(rs.getString(1), conn);
            }
        }
    }

    @SuppressWarnings("resource")
    public void deleteEntryForSubscriber(long subscriberSeqNo, String lSeqNo, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("select id from " + PendingConfirmationsTable.name() + " where container_seq_no=? and subscriber_seq_no=?")) {
            pStmt.setInt(1, Integer.parseInt(lSeqNo));
            pStmt.setLong(2, subscriberSeqNo);
            ResultSet rs = pStmt.executeQuery();
            // Only the first matching confirmation is deleted.
            if (rs.next()) {
                deleteConfirmationEntry(rs.getString(1), c.mConn);
                c.commit();
            }
        }
    }

    @SuppressWarnings("resource")
    public void deleteConfirmationEntry(String confirmID, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("delete from " + PendingConfirmationsTable.name() + " where id=?")) {
            pStmt.setString(1, confirmID);
            // A missing row is not an error. The detail rows are deleted regardless.
            pStmt.executeUpdate();
            // A null list sequence number removes the detail rows for every list of this
            // confirmation.
            deleteListDetailsEntry(confirmID, null, c.mConn);
            c.commit();
            // The ID is unregistered only after the commit succeeds. If the commit throws, the ID
            // stays registered.
            unregisterConfirmationId(confirmID);
        }
    }

    /**
     * Deletes the entries in the list details table for the given confirmation ID, either for the
     * given list or, if listSeqNO is null, for all lists.
     * 
     * @param confirmID
     * @param listSeqNO
     * @param conn
     * @throws SQLException
     */
    @SuppressWarnings("resource")
    public void deleteListDetailsEntry(String confirmID, String listSeqNO, Connection conn) throws SQLException {
        try (PreparedStatement p = conn.prepareStatement("delete from " +
                                                         PendingConfirmationsListDetailsTable.name() +
                                                         (listSeqNO == null ? " where confirmation_id=?" : " where confirmation_id=? and list_seq_no=?"))) {
            p.setString(1, confirmID);
            if (listSeqNO != null) {
                p.setInt(2, Integer.parseInt(listSeqNO));
            }
            // No commit happens here, so the caller's transaction decides when the delete becomes
            // permanent.
            p.executeUpdate();
        }
    }

    /**
     * Updates all entries in the list details table corresponding to oldConfirmID, assigning them
     * confirmID. The confirmID is returned (even if confirmID was null and a new one was generated),
     * so the caller can know the final confirm ID.
     * 
     * @param oldConfirmID
     * @param confirmID
     * @param inputConn
     * @return the final confirmation ID
     * @throws SQLException
     */
    @SuppressWarnings("resource")
    public String changeConfirmationIDOfListDetailsEntries(String oldConfirmID, String confirmID, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement p = c.mConn.prepareStatement("update " + PendingConfirmationsListDetailsTable.name() + " set confirmation_id=? where confirmation_id=?")) {
            // A null confirmID is replaced by a newly generated token that is not yet in use, and
            // that token is returned.
            if (confirmID == null) {
                confirmID = getUnusedConfirmationId(HostedUtil.createRandomToken());
            }
            p.setString(1, confirmID);
            p.setString(2, oldConfirmID);
            // Only the list detail rows get the new ID. The row in the confirmation table is not
            // touched. If no rows match, nothing is updated and no error is raised.
            p.executeUpdate();
            c.commit();
            unregisterConfirmationId(oldConfirmID);
            return confirmID;
        }
    }

    /**
     * Set the expiration time, but only if the corresponding confirmation ID is already found in the
     * confirmation table, otherwise an exception is thrown.
     * 
     * @param confirmID
     * @param expirationTime
     * @param conn
     * @throws SQLException
     */
    public void setConfirmationExpirationTime(String confirmID, long expirationTime, Connection conn) throws SQLException, InternalServerException {
        // This method does not commit, so the caller must.
        try (PreparedStatement pStmt = conn.prepareStatement("update " + PendingConfirmationsTable.name() + " set expiration_time=? where id=?")) {
            pStmt.setLong(1, expirationTime);
            pStmt.setString(2, confirmID);
            // Zero updated rows means the ID does not exist in the confirmation table.
            if (pStmt.executeUpdate() == 0) {
                throw new InternalServerException("Entry for confirmation ID " + confirmID + " not found in confirmation table");
            }
        }
    }

    /**
     * Checks all pending confirmations after a database backup restore: entries of members that are
     * already confirmed are removed, all others are marked as expired. Then all persistent data is
     * cleaned up.
     * @throws InternalServerException 
     * @throws SQLException 
     */
    @SuppressWarnings("resource")
    public void cleanupConfirmationsAfterBackupRestore() throws SQLException, InternalServerException {
        try (Connection conn = LUIMain.getMainDBConnection();
             Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("select id, container_seq_no, email, lui_id, lui_id_type from " + PendingConfirmationsTable.name());
            ListContainerCache cache = LUIMain.getListContainerCache();
            while (rs.next()) {
                String confirmID = rs.getString(1);
                String seqNo = String.valueOf(rs.getInt(2));
                String email = rs.getString(3);
                ListContainer c = cache.getEntry(DBUtil.getScopeFromLuiID(rs, 4, 5), seqNo);
                // Rows whose container is not in the cache are left unchanged.
                if (c == null) {
                    continue;
                }
                try (@SuppressWarnings("unused") Sync.Lock l = Sync.getReadLock(c); @SuppressWarnings("unused") Sync.Lock l2 = c.getDatabaseWriteLock()) {
                    if (cache.isEntryDeleted(c.getmOwner(), c)) {
                        continue;
                    }
                    if (c.getMemberInfo(email, conn, true).mConfirmed) {
                        deleteConfirmationEntry(confirmID, conn);
                        unregisterConfirmationId(confirmID);
                    }
                    else {
                        // An expiration time of 0 is always earlier than now, so doCleanup will
                        // remove these entries. The entries also stop being retried at startup,
                        // because only rows with Long.MAX_VALUE are resent.
                        setConfirmationExpirationTime(confirmID, 0, conn);
                    }
                }
            }
            // This single commit covers the expiration updates made by
            // setConfirmationExpirationTime, which does not commit itself.
            conn.commit();
            // Persistent cleanup runs only after the expiration changes are committed.
            CleanupTask.getInstance().cleanupAllPersistentData();
        }
    }

    @SuppressWarnings("resource")
    public void deleteListDetailsEntryForSubscriber(long subscriberSeqNo, String listContainerSeqNo, String listSeqNo, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("select id from " + PendingConfirmationsTable.name() + " where container_seq_no=? and subscriber_seq_no=?")) {
            pStmt.setInt(1, Integer.parseInt(listContainerSeqNo));
            pStmt.setLong(2, subscriberSeqNo);
            ResultSet rs = pStmt.executeQuery();
            // Only the first matching confirmation is used. A null listSeqNo removes the detail
            // rows for all of its lists.
            if (rs.next()) {
                deleteListDetailsEntry(rs.getString(1), listSeqNo, c.mConn);
                c.commit();
            }
        }
    }

    @SuppressWarnings("resource")
    public void deleteAllListDetailsEntriesForList(String listSeqNo, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("delete from " + PendingConfirmationsListDetailsTable.name() + " where list_seq_no=?");) {
            // Detail rows for this list are removed across all confirmations. Rows in the
            // confirmation table are kept.
            pStmt.setLong(1, Long.parseLong(listSeqNo));
            pStmt.executeUpdate();
            c.commit();
        }
    }

    @SuppressWarnings("resource")
    public ZFullPendingConfirmationInfo getConfirmationEntryForID(String confirmID, Connection inputConn) throws SQLException, InternalServerException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("select container_seq_no, subscriber_seq_no, email, lui_id, lui_id_type, friend_convers from " +
                                                                PendingConfirmationsTable.name() + " where id=?");
             PreparedStatement pStmt2 = c.mConn.prepareStatement("select list_seq_no from " + PendingConfirmationsListDetailsTable.name() + " where confirmation_id=?")) {
            pStmt.setString(1, confirmID);
            pStmt2.setString(1, confirmID);
            ResultSet rs = pStmt.executeQuery();
            // No row in the confirmation table gives null. The detail rows are not consulted in
            // that case.
            if (!rs.next()) {
                return null;
            }
            String seqNo = String.valueOf(rs.getInt(1));
            long subscriberSeqNo = rs.getLong(2);
            String email = rs.getString(3);
            CacheScope scope = DBUtil.getScopeFromLuiID(rs, 4, 5);
            String friendConvers = rs.getString(6);
            // An empty friend_convers value is treated the same as null.
            if (friendConvers != null && friendConvers.isEmpty()) {
                friendConvers = null;
            }
            rs = pStmt2.executeQuery();
            Vector<String> lIDs = new Vector<>();
            while (rs.next()) {
                lIDs.add(String.valueOf(rs.getInt(1)));
            }
            // The container may be null if it is not cached. It is passed on as-is.
            ListContainer list = LUIMain.getListContainerCache().getEntry(scope, seqNo);
            return new ZFullPendingConfirmationInfo(new ListContainer.ZConfirmationInfo(confirmID, subscriberSeqNo, email, friendConvers, null), list, lIDs);
        }
    }

    /**
     * Provides the full information for an entry associated with the provided
     * confirmation ID.
     * 
     * @param id The confirmation ID for the entry;
     * @return A <code>QueuableDoubleOptinConfirmationMailDelivery</code> object if the 
     *      ID exists and its list container is found, null otherwise.
     * @throws InternalServerException if an error occurs while searching for the ID.
     */
    @SuppressWarnings("resource")
    public QueuableDoubleOptinConfirmationMailDelivery getEntryForId(String id, Connection conn) throws InternalServerException {
        QueuableDoubleOptinConfirmationMailDelivery ret = null;
        try (PreparedStatement pStmt = conn.prepareStatement("select container_seq_no, subscriber_seq_no, email," +
                                                             " lui_id, lui_id_type, list_seq_no from " +
                                                             PendingConfirmationsTable.name() + " where id = ?")) {
            pStmt.setString(1, id);
            try (ResultSet rs = pStmt.executeQuery()) {
                // Null is returned both when no row matches and when the row's container is not
                // cached.
                if (rs.next()) {
                    int seqNo = rs.getInt(1);
                    long subscriber = rs.getLong(2);
                    String email = rs.getString(3);
                    CacheScope scope = DBUtil.getScopeFromLuiID(rs, 4, 5);
                    ListContainer c = LUIMain.getListContainerCache().getEntry(scope, String.valueOf(seqNo));
                    if (c != null) {
                        ret = new QueuableDoubleOptinConfirmationMailDelivery(scope, c, subscriber, id, email);
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new InternalServerException("Unable to get pending entry", e);
        }
        return ret;
    }

    /**
     * Provides the full information for an entry associated with the provided
     * email address and container id.
     * 
     * @param listSeqNo The container for the entry;
     * @param email The email address to get entry for;
     * @return A <code>QueuableDoubleOptinConfirmationMailDelivery</code> object if the 
     *      entry exists and its list container is found, null otherwise.
     * @throws InternalServerException if an error occurs while searching for the entry.
     */
    @SuppressWarnings("resource")
    public QueuableDoubleOptinConfirmationMailDelivery getEntryForEmail(int listSeqNo, String email, Connection conn) throws InternalServerException {
        QueuableDoubleOptinConfirmationMailDelivery ret = null;
        try (PreparedStatement pStmt = conn.prepareStatement("select id, subscriber_seq_no, email," +
                                                             " lui_id, lui_id_type, list_seq_no from " +
                                                             PendingConfirmationsTable.name() + " where container_seq_no = ? and uemail = ?")) {
            pStmt.setInt(1, listSeqNo);
            pStmt.setString(2, email.toUpperCase());
            try (ResultSet rs = pStmt.executeQuery()) {
                if (rs.next()) {
                    String id = rs.getString(1);
                    long subscriber = rs.getLong(2);
                    // The stored address is returned, keeping its original case rather than the
                    // caller's.
                    String emailActual = rs.getString(3);
                    CacheScope scope = DBUtil.getScopeFromLuiID(rs, 4, 5);
                    // The container is looked up by the sequence number that was passed in, not
                    // one read from the row.
                    ListContainer c = LUIMain.getListContainerCache().getEntry(scope, String.valueOf(listSeqNo));
                    if (c != null) {
                        ret = new QueuableDoubleOptinConfirmationMailDelivery(scope, c, subscriber, id, emailActual);
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new InternalServerException("Unable to get pending entry", e);
        }
        return ret;
    }

    /**
     * If there is an entry matching the given email, the confirmation info is returned.
     * 
     * @param email
     * @param seqNo
     * @param inputConn
     * @return a ZConfirmationInfo object if the email is actually pending confirmation for the SeqNo. Otherwise
     *      an "empty" ZConfirmationInfo is returned (i.e., values set to null and subscriber to -1.)
     * @throws SQLException
     */
    @SuppressWarnings("resource")
    public ListContainer.ZConfirmationInfo getConfirmationEntryForEMail(String email, String seqNo, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("select id, subscriber_seq_no, friend_convers from " +
                                                                PendingConfirmationsTable.name() + " where container_seq_no=? and uemail=?")) {
            pStmt.setInt(1, Integer.parseInt(seqNo));
            pStmt.setString(2, email.toUpperCase());
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                String convers = rs.getString(3);
                if (convers != null && convers.isEmpty()) {
                    convers = null;
                }
                // The caller's email is returned, not the stored address.
                return new ListContainer.ZConfirmationInfo(rs.getString(1), rs.getLong(2), email, convers, null);
            }
        }
        // Callers detect "not pending" by a subscriber value of -1 and a null ID.
        return new ListContainer.ZConfirmationInfo(null, -1, null, null, null);
    }

    /**
     * If there is an entry matching the given subscriber, the confirmation info is returned.
     * 
     * @param subscriber
     * @param seqNo
     * @param inputConn
     * @return a ZConfirmationInfo object if the subscriber is actually pending confirmation for the SeqNo. Otherwise
     *      an "empty" ZConfirmationInfo is returned (i.e., values set to null and subscriber to -1.)
     * @throws SQLException
     */
    @SuppressWarnings("resource")
    public static ListContainer.ZConfirmationInfo getConfirmationEntryForSubscriber(long subscriber, String seqNo, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("select id, email, friend_convers from " +
                                                                PendingConfirmationsTable.name() + " where container_seq_no=? and subscriber_seq_no=?")) {
            pStmt.setInt(1, Integer.parseInt(seqNo));
            pStmt.setLong(2, subscriber);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                String convers = rs.getString(3);
                if (convers != null && convers.isEmpty()) {
                    convers = null;
                }
                return new ListContainer.ZConfirmationInfo(rs.getString(1), subscriber, rs.getString(2), convers, null);
            }
        }
        return new ListContainer.ZConfirmationInfo(null, -1, null, null, null);
    }

    /**
     * Searches pending confirmations by subscriber id and list id and returns the LISTSERV
     * options string value, if available.
     * 
     * @param subscriber
     * @param seqNo
     * @param lSeqNo
     * @param inputConn
     * @return The LISTSERV options string for this subscriber or null if the subscriber is
     *      not in the process of being confirmed for this list or if the LISTSERV options
     *      data are not available for an existing pending confirmation.
     * @throws SQLException
     */
    @SuppressWarnings("resource")
    @Nullable
    public static String getPendingOptionsValueForLISTSERVListSubscriber(long subscriber, @NotNull String seqNo, @NotNull String lSeqNo, @NotNull Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("select lsv_options from " + PendingConfirmationsListDetailsTable.name() + " where confirmation_id=? and list_seq_no=?")) {
            // If the subscriber has no pending confirmation, the ID is null. Comparing with NULL
            // in SQL matches no row, so null is returned.
            String confID = getConfirmationEntryForSubscriber(subscriber, seqNo, c.mConn).mConfirmationID;
            pStmt.setString(1, confID);
            pStmt.setInt(2, Integer.parseInt(lSeqNo));
            ResultSet rs = pStmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @SuppressWarnings("resource")
    public static long getConfirmationExpirationTimeForEMail(String email, String seqNo, Connection inputConn) throws SQLException {
        if (email == null) {
            // -1 means "not pending", both for a null email and when no row exists. Long.MAX_VALUE
            // marks an entry with no expiration time, and 0 marks one expired after a backup
            // restore.
            return -1;
        }
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("select expiration_time from " + PendingConfirmationsTable.name() + " where container_seq_no=? and uemail=?")) {
            pStmt.setInt(1, Integer.parseInt(seqNo));
            pStmt.setString(2, email.toUpperCase());
            ResultSet rs = pStmt.executeQuery();
            if (rs.next() == false) {
                return -1;
            }
            return rs.getLong(1);
        }
    }

    @SuppressWarnings("resource")
    public static void refreshContainerOwner(String seqNo, CacheScope scope, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("update " + PendingConfirmationsTable.name() + " set lui_id=?, lui_id_type=? where container_seq_no=?")) {
            // Every entry of the container gets the new scope. Later lookups use these columns to
            // find the container in the cache.
            DBUtil.setLuiIDFromScope(scope, pStmt, 1, 2);
            pStmt.setInt(3, Integer.parseInt(seqNo));
            pStmt.executeUpdate();
            c.commit();
        }
    }

    /**
     * Adds confirmation info for a subscription to a list. Assumes that an entry for this confirmation already
     * exists in the confirmation table
     * 
     * @param confirmID The confirmation identifier string.
     * @param listSeqNO The sequence number of the list in question.
     * @param inputConn A database connection object.
     * @param lsvOptionsHex The hex string that is used to store the LISTSERV options for this pending confirmation.
     * @throws SQLException
     */
    @SuppressWarnings("resource")
    public static void addConfirmationInfoForSubscribedList(String confirmID, int listSeqNO, Connection inputConn, String lsvOptionsHex) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("insert into " + PendingConfirmationsListDetailsTable.name() + " values (?,?,?)")) {
            pStmt.setString(1, confirmID);
            pStmt.setInt(2, listSeqNO);
            if (lsvOptionsHex != null) {
                pStmt.setString(3, lsvOptionsHex);
            }
            else {
                // A missing options value is stored as a typed SQL NULL, using the type the
                // database plugin supplies.
                pStmt.setNull(3, LUIMain.getMainDBPlugin().getTypeForSetNull(JDBCPluginDataType.STRING));
            }
            pStmt.executeUpdate();
            c.commit();
        }
    }

    @SuppressWarnings("resource")
    public static void refreshLISTSERVOptionsForSubscriber(long subscriberSeqNo, String seqNo, String lSeqNo, String lsvOptionsHex, Connection inputConn) throws SQLException {
        try (ConnectionGetter c = new ConnectionGetter(inputConn);
             PreparedStatement pStmt = c.mConn.prepareStatement("update " + PendingConfirmationsListDetailsTable.name() + " set lsv_options=? where confirmation_id=? and list_seq_no=?")) {
            // With no pending confirmation the ID is null. The update then matches nothing, and
            // the exception below is thrown.
            ListContainer.ZConfirmationInfo confInfo = getConfirmationEntryForSubscriber(subscriberSeqNo, seqNo, c.mConn);
            pStmt.setString(1, lsvOptionsHex);
            pStmt.setString(2, confInfo.mConfirmationID);
            pStmt.setInt(3, Integer.parseInt(lSeqNo));
            // A missing detail row for this list is reported as an error instead of being
            // inserted.
            if (pStmt.executeUpdate() == 0) {
                throw new SQLException("Entry for confirmation ID " + confInfo.mConfirmationID + " not found in confirmation table");
            }
            c.commit();
        }
    }
}
