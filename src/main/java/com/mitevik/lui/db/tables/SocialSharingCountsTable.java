/*
 * Keeps per-job sharing counters for mailed content. View, subscribe, forward and share-click
 * events come in through the static register methods, which stamp a time and pass everything to
 * one private dispatcher. The dispatcher may first hand the event to the tracking importer. Except
 * for forwards it leaves to the tracker, it then calls the synchronized instance method, which
 * adds to one counter column in a row keyed by job, content variant, recipient, forward level,
 * media and publish media reference. That row is created by an insert whenever the update touches
 * no row.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.trk.TrackingReferenceIDs;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.TreeSet;

public class SocialSharingCountsTable extends StandardBackupTable
{
    /**
     * Looks the table up through the table list on every call; no instance is cached here.
     */
    public static SocialSharingCountsTable get()
    {
        return (SocialSharingCountsTable) TableList.getTable(TableID.SOCIAL_SHARING_COUNTS_TABLE, 52);
    }

    public static String name()
    {
        return TableList.getTableName(TableID.SOCIAL_SHARING_COUNTS_TABLE, 52);
    }

    /**
     * The insert code binds values by each column's JDBC index, so these constants drive parameter
     * positions in the table definition's insert SQL.
     */
    public enum Col implements TableColumn
    {
        JOB_ID,
        CONTENT_VARIANT_REF,
        RECIPIENT_ID,
        FORWARD_LEVEL,
        CLICK_COUNT,
        VIEW_COUNT,
        SUBSCRIBE_COUNT,
        MEDIA_REF,
        PUBLISH_MEDIA_REF;

        @Override
        public TableID getTableID()
        {
            return TableID.SOCIAL_SHARING_COUNTS_TABLE;
        }
    }

    public SocialSharingCountsTable(ZTableWithIndexes tableWithIndexes)
    {
        super(tableWithIndexes);
    }

    /**
     * Rows go into standard backups and are restored from them whatever the backed-up database
     * version, because the restore check ignores its argument.
     */
    @Override
    public boolean isIncludedInStandardBackupWrite()
    {
        return true;
    }

    @Override
    public boolean isIncludeInStandardBackupRestore(int backedUpDBVersion)
    {
        return true;
    }

    /**
     * Wraps the registration in a task for TaskPerformerThread. The click is counted only if the
     * job's matching job list is HANDLED when the task runs. Any failure, Errors included, is
     * logged and not thrown, and the task always yields -1. The timestamp is the caller's, so a
     * late task still records the click time.
     */
    public static void registerShareIconClickAsynchronously(
        final MailJob aMailJob,
        final int aMediaRef,
        final ZRecipientID aRecipient,
        final int aContentVariantRef,
        final TrackingReferenceIDs.BodyType aBodyType,
        final String userAgent,
        final String referrerUrl,
        final long timestamp
    )
    {
        TaskPerformerThread.addTaskForImmediateExecution(
            () ->
            {
                try
                {
                    if (aMailJob.getmState().mMatchingJobList == JobListType.HANDLED) {
                        SocialSharingCountsTable.registerEvent(
                            EventType.SOCIAL_SHARE,
                            1,
                            aMailJob,
                            aMediaRef,
                            aRecipient,
                            aContentVariantRef,
                            aBodyType,
                            userAgent,
                            DummyConnection.GET_INTERNAL_CONNECTION,
                            referrerUrl,
                            timestamp
                        );
                    }
                }
                catch (InternalServerException | RuntimeException | Error e)
                {
                    LUIMain.sLogger.log("Unable to register share icon click:\r\n" + Util.getStackTrace(e));
                }
                return -1L;
            }
        );
    }

    /**
     * Registers one OPEN_UP event, with increment 1 and the current time, and passes no body type.
     */
    public static void registerView(
        final MailJob aMailJob,
        final int aMediaRef,
        final ZRecipientID aRecipient,
        final int aContentVariantRef,
        final String aUserAgent,
        final Connection aConnection,
        final String referrerUrl
    )
        throws InternalServerException
    {
        long timestamp = System.currentTimeMillis();
        SocialSharingCountsTable.registerEvent(
            EventType.OPEN_UP,
            1,
            aMailJob,
            aMediaRef,
            aRecipient,
            aContentVariantRef,
            null,
            aUserAgent,
            aConnection,
            referrerUrl,
            timestamp
        );
    }

    /**
     * Registers one SOCIAL_SUBSCRIBE event with the current time and passes the body type on to
     * the tracker.
     */
    public static void registerSubscribe(
        MailJob aMailJob,
        int aMediaRef,
        ZRecipientID aRecipient,
        int aContentVariantRef,
        TrackingReferenceIDs.BodyType aBodyType,
        String aUserAgent,
        Connection aConnection,
        String referrerUrl
    )
        throws InternalServerException
    {
        long timestamp = System.currentTimeMillis();
        SocialSharingCountsTable.registerEvent(
            EventType.SOCIAL_SUBSCRIBE,
            1,
            aMailJob,
            aMediaRef,
            aRecipient,
            aContentVariantRef,
            aBodyType,
            aUserAgent,
            aConnection,
            referrerUrl,
            timestamp
        );
    }

    /**
     * Here the increment is the forward level itself, so a level-2 forward adds 2 to view_count
     * when it reaches the table. The media reference is fixed to the email application's
     * reference.
     */
    public static void registerForward(
        int aForwardLevel,
        MailJob aMailJob,
        int aContentVariantRef,
        ZRecipientID aRecipientID,
        String userAgent,
        Connection aConnection,
        String referrerUrl
    )
        throws InternalServerException
    {
        long timestamp = System.currentTimeMillis();
        SocialSharingCountsTable.registerEvent(
            EventType.EMAIL_FORWARD,
            aForwardLevel,
            aMailJob,
            aContentVariantRef,
            aRecipientID,
            SocialMediaApplicationType.EMAIL.mRef,
            null,
            userAgent,
            aConnection,
            referrerUrl,
            timestamp
        );
    }

    /**
     * An event goes to the tracker only when the job's tracker reference is 0 or more and the job
     * is unsent or was sent after the social tracking upgrade. A forward that passes the upgrade
     * test returns before touching this table, even if no tracker insert happened. Every other
     * event also updates this table.
     */
    private static void registerEvent(
        EventType eventType,
        int eventInc,
        MailJob mailJob,
        int contentVariantRef,
        ZRecipientID recipientID,
        int mediaRef,
        TrackingReferenceIDs.BodyType bodyType,
        String userAgent,
        Connection aConnection,
        String referrerUrl,
        long timestamp
    )
        throws InternalServerException
    {
        // b is true for unsent jobs or jobs sent after the upgrade. It gates both the tracker
        // insert and the early return for forwards.
        boolean b;
        Date mailJobSendDate = mailJob.getmSendDate();
        if (mailJobSendDate == null) {
            // mail is not yet sent
            b = true;
        } else {
            b = DataConverter.isTimestampAfterUpgradeToNewSocialMediaTrackingEvents(mailJobSendDate.getTime());
        }
        if (mailJob.getmTrackerJobRef() > -1 && b) {
            TrackingDataImporter.insertEvent(
                eventType,
                eventInc,
                mailJob.getmTrackerJobRef(),
                contentVariantRef,
                recipientID,
                timestamp,
                userAgent,
                mediaRef,
                bodyType,
                referrerUrl
            );
        }
        if (eventType.equals(EventType.EMAIL_FORWARD) && b) {
            // forwards are registered in the tracker.
            return;
        }
        SocialSharingCountsTable.get().registerEvent(eventType, eventInc, mailJob.getmID(), contentVariantRef, recipientID, mediaRef, aConnection);
    }

    /**
     * Adds eventInc to one counter in the row for this key. Because the method is synchronized on
     * the table instance, two callers in this process cannot both see zero updated rows and both
     * insert. OPEN_UP and EMAIL_FORWARD share view_count, and any other type throws Error before a
     * connection is taken.
     */
    public synchronized void registerEvent(
        EventType eventType,
        int eventInc,
        String aJobID,
        int aContentVariantRef,
        ZRecipientID aRecipientID,
        int mediaRef,
        Connection aConn
    )
        throws InternalServerException
    {
        String eventName;
        switch (eventType) {
            case OPEN_UP:
            case EMAIL_FORWARD:
                eventName = "view_count";
                break;
            case SOCIAL_SUBSCRIBE:
                eventName = "subscribe_count";
                break;
            case SOCIAL_SHARE:
                eventName = "click_count";
                break;
            default:
                // no event type name
                throw new Error();
        }
        // The gatekeeper is entered before the connection getter opens, and both close in reverse
        // order. On the share-click path the wrapped connection is
        // DummyConnection.GET_INTERNAL_CONNECTION.
        try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
            ConnectionGetter connGetter = new ConnectionGetter(aConn))
        {
            int pubMediaRef;
            int updRec;
            String sql;
            // The publish media reference is part of the row key. A recipient ID of "PUB12" keys
            // on 12, and any other ID keys on the email reference.
            pubMediaRef = parsePublishMediaRefFromRecipientId(aRecipientID.mID);
            // The counter column name is joined into the SQL text, but it can only be one of the
            // three values set by the switch above. All key values are bound as parameters.
            sql = "update " + getName() + " set " +
                eventName + "=" + eventName + "+? where " + Col.JOB_ID + "=? and " + Col.CONTENT_VARIANT_REF + "=? and " +
                    Col.RECIPIENT_ID + "=? and forward_level=? and media_ref =? and publish_media_ref =?";
            try (PreparedStatement st = connGetter.mConn.prepareStatement(sql))
            {
                st.setInt(1, eventInc);
                st.setString(2, aJobID);
                st.setInt(3, aContentVariantRef);
                st.setString(4, aRecipientID.mID);
                st.setInt(5, aRecipientID.mForwardLevel);
                st.setInt(6, mediaRef);
                st.setInt(7, pubMediaRef);
                updRec = st.executeUpdate();
            }

            // Zero updated rows means no row has this key yet. The insert then sets the event's
            // counter to eventInc and the other two to 0; for example, a first SOCIAL_SHARE with
            // increment 1 stores click 1, view 0, subscribe 0.
            if(updRec == 0)
            {
                try (PreparedStatement st = connGetter.mConn.prepareStatement(getTableDefinition().getInsertSQL()))
                {
                    st.setString(Col.JOB_ID.getJDBCIndex(), aJobID);
                    st.setInt(Col.CONTENT_VARIANT_REF.getJDBCIndex(), aContentVariantRef);
                    st.setString(Col.RECIPIENT_ID.getJDBCIndex(), aRecipientID.mID);
                    st.setInt(Col.FORWARD_LEVEL.getJDBCIndex(), aRecipientID.mForwardLevel);
                    switch (eventType) {
                        case OPEN_UP:
                        case EMAIL_FORWARD:
                            st.setInt(Col.CLICK_COUNT.getJDBCIndex(), 0);
                            st.setInt(Col.VIEW_COUNT.getJDBCIndex(), eventInc);
                            st.setInt(Col.SUBSCRIBE_COUNT.getJDBCIndex(), 0);
                            break;
                        case SOCIAL_SUBSCRIBE:
                            st.setInt(Col.CLICK_COUNT.getJDBCIndex(), 0);
                            st.setInt(Col.VIEW_COUNT.getJDBCIndex(), 0);
                            st.setInt(Col.SUBSCRIBE_COUNT.getJDBCIndex(), eventInc);
                            break;
                        case SOCIAL_SHARE:
                            st.setInt(Col.CLICK_COUNT.getJDBCIndex(), eventInc);
                            st.setInt(Col.VIEW_COUNT.getJDBCIndex(), 0);
                            st.setInt(Col.SUBSCRIBE_COUNT.getJDBCIndex(), 0);
                            break;
                        default:
                            throw new InternalServerException("Unsupported event type: " + eventType);
                    }
                    st.setInt(Col.MEDIA_REF.getJDBCIndex(), mediaRef);
                    st.setInt(Col.PUBLISH_MEDIA_REF.getJDBCIndex(), pubMediaRef);
                    st.executeUpdate();
                }
            }
            // Commits the update or insert. An SQLException from either statement skips the commit
            // and is rethrown as InternalServerException.
            connGetter.commit();
        }
        catch (SQLException e)
        {
            throw new InternalServerException("Error registering sharing count", e);
        }
    }

    /**
     * Returns the number after a leading "PUB", otherwise the email application's reference. For
     * example, "PUB7" gives 7, while null, "ABC" and "PUBx" (whose NumberFormatException is
     * swallowed) give the email reference.
     */
    public static int parsePublishMediaRefFromRecipientId(String recipientId)
    {
        int res = SocialMediaApplicationType.EMAIL.mRef;
        try
        {
            if (recipientId != null && recipientId.startsWith("PUB")) {
                res = Integer.parseInt(recipientId.substring("PUB".length()));
            }
        }
        catch (NumberFormatException ignored)
        {
        }

        return res;
    }

    /**
     * Migration backups keep only rows whose JOB_ID is among the interesting job IDs, and
     * recipient IDs are not consulted. Every other backup type gets null.
     */
    @Override
    public DatabaseTable.TableRowFilter getRowFilter(BackupMaster.BackupType backupType, TreeSet<String> interestingJobIDs, TreeSet<Integer> interestingRecipIDs)
    {
        if (backupType == BackupMaster.BackupType.MIGRATION)
        {
            return r -> interestingJobIDs.contains(r.getString(SocialSharingCountsTable.Col.JOB_ID.toString()));
        }
        return null;
    }
}
