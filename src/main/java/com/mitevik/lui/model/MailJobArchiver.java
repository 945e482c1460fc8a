/*
 * Writes one mail job and the database rows tied to it into a ZIP stream, one entry per kind of
 * data. doArchive is the only public entry point. It first adds action tracking tags. It then
 * writes the job itself through a MailJobArchiveOutputStream and calls the private archive helpers
 * in a fixed order, re-checking before most stages that the job is still present. Each helper runs
 * one query and writes the rows into its own entry: text entries hold one value per ISO8859_1
 * line, events and profiles use DataOutputStream, and social apps use Java serialization.
 * Recipient profiles can be de-duplicated across several jobs through temp tables and statements
 * kept in a shared ZTempTableInfo.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.StringFromResultSetGetter;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.FollowUpJobsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.ShortURLTable;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.trk.store.EventType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Archives a single MailJob. The only state is the job and the entry name prefix, so each
 * doArchive call reads every other value from the database again.
 */
public class MailJobArchiver extends JobArchiver{

    private final MailJob mJobToArchive;
    /**
     * Put in front of the names of the .dat entries. The follow-up relation entry is named from
     * its table name without this prefix.
     */
    private final String mZipEntryFolderNamePrefix;
    /**
     * Number of profile IDs inserted into the temp table between commits in
     * archiveRecipientProfiles. For example, the connection is committed after the 1000th and the
     * 2000th insert, and once more at the end.
     */
    private static final int TEMP_TABLE_BATCH_SIZE = 1000;

    /**
     * The prefix is stored as given, so it must carry its own separator if the entries should land
     * in a folder.
     */
    public MailJobArchiver(MailJob jobToArchive, String fileNameTemplatePrefix){
        mJobToArchive = jobToArchive;
        mZipEntryFolderNamePrefix = fileNameTemplatePrefix;
    }

    /**
     * With an empty prefix the entries are named plainly, for example deliverystats.dat.
     */
    public MailJobArchiver(MailJob jobToArchive){
        this(jobToArchive, "");
    }

    /**
     * A non-null folderNameSuffix is appended to every entry name as "-" plus the suffix. When
     * migrateOnly is true, auto-saves are removed and the job is stored first, and the follow-up
     * relation entry is not written.
     */
    @Override
    public void doArchive(
        ZipOutputStream aOutputStream,
        Connection aConnection,
        String dateOfArchiving,
        TreeSet<String> archivedEmails,
        String folderNameSuffix,
        boolean filterUndeliveredEmails,
        ZTempTableInfo tempTableInfo,
        boolean migrateOnly
    ) throws InternalServerException, JobDeletedException, JobBeingMigratedException {
        try {
            // The tags are added before anything is written, so the archived job already carries
            // the tracking settings of its owning scope. Nothing is added when there is no scope
            // or no settings.
            CacheScope scope = MailJobUtil.getOwningScope(mJobToArchive);
            if (scope != null) {
                ActionTrackingSettings settings = ActionTrackingSettings.readSettingsForScope(scope);
                if (settings != null) {
                    mJobToArchive.addActionTrackingTags(settings);
                }
            }
            // Called before most stages. JobDeletedException and JobBeingMigratedException leave
            // doArchive unwrapped, because the catch below only wraps SQL, IO and object store
            // exceptions.
            verifyJobIsStillPresent(mJobToArchive, migrateOnly);

            // Everything else is written inside this try, so the job stream is closed only after
            // the last entry.
            try(MailJobArchiveOutputStream mailJobArchiveOutputStream =
                   new MailJobArchiveOutputStream(
                        aOutputStream,
                        mJobToArchive,
                        mZipEntryFolderNamePrefix,
                        dateOfArchiving,
                        filterUndeliveredEmails,
                        archivedEmails
                   )){
                if(migrateOnly){
                    /*
                     * Remove all auto-saves so that every content variant starts from a clear,
                     * well defined position.
                     */
                    try (Sync.Lock writeLock = Sync.getWriteLock(mJobToArchive)) {
                        Content content = mJobToArchive.getmContent();
                        content.removeAllAutoSaves();
                        content.setModified();
                        mJobToArchive.store();
                    }
                }

                // The job's own data goes out first. closeEntry then ends that entry before the
                // stats helpers start their own entries.
                mJobToArchive.writeToArchive(mailJobArchiveOutputStream);
                aOutputStream.closeEntry();

                // For example, suffix "2" gives "-2", and "deliverystats.dat-2" as an entry name;
                // null gives no suffix at all.
                String folderNameSuffixStr = folderNameSuffix == null ? "" : ("-" + folderNameSuffix);

                verifyJobIsStillPresent(mJobToArchive, migrateOnly);
                archiveDeliveryStats(aOutputStream, folderNameSuffixStr, aConnection);

                // Events, tracked URLs and recipient profiles are written only for jobs in the
                // HANDLED list with tracking on. Other jobs get no events.dat, urlinfo.dat,
                // profileinfo.dat or profile.dat entries.
                if (mJobToArchive.getmState().mMatchingJobList == JobListType.HANDLED &&
                       mJobToArchive.getmTrackingInfo().isTrackingOn()) {
                    verifyJobIsStillPresent(mJobToArchive, migrateOnly);
                    archiveTrackingEvents(aOutputStream, folderNameSuffixStr);
                    verifyJobIsStillPresent(mJobToArchive, migrateOnly);
                    archiveTrackedURLs(aOutputStream, folderNameSuffixStr, aConnection);
                    archiveRecipientProfiles(aOutputStream, folderNameSuffixStr, aConnection, tempTableInfo);
                }

                verifyJobIsStillPresent(mJobToArchive, migrateOnly);
                archiveSocialSharingStats(aOutputStream, folderNameSuffixStr, aConnection);
                verifyJobIsStillPresent(mJobToArchive, migrateOnly);
                archiveShortURLs(aOutputStream, folderNameSuffixStr, aConnection);
                verifyJobIsStillPresent(mJobToArchive, migrateOnly);
                archiveSocialMediaApps(aOutputStream, folderNameSuffixStr, aConnection);

                // Source and follow-up links are left out when only migrating.
                if (!migrateOnly) {
                    verifyJobIsStillPresent(mJobToArchive, false);
                    archiveSourceFollowUpRelation(aOutputStream, folderNameSuffixStr, aConnection);
                }
                verifyJobIsStillPresent(mJobToArchive, migrateOnly);
            }

        }catch (SQLException|IOException|ZXObjectStoreException e){
            // SQL, IO and object store failures are all reported as one InternalServerException,
            // with the cause kept.
            throw new InternalServerException("Unable to archive job", e);
        }
    }//doArchive

    /**
     * Writes the source/follow-up job relations in which this job takes part.
     */
    private void archiveSourceFollowUpRelation(ZipOutputStream aOutputStream, String folderNameSuffixStr, Connection aConnection)
        throws IOException, SQLException, InternalServerException {
        // Rows where this job is either the source or the follow-up are both selected. The entry
        // name is the table name plus ".txt" and the suffix.
        aOutputStream.putNextEntry(new ZipEntry(FollowUpJobsTable.name()+".txt"+folderNameSuffixStr));
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(aOutputStream, "ISO8859_1"));
        int rowsWritten;
        try(PreparedStatement ps = aConnection.prepareStatement(
                FollowUpJobsTable.get().getTableDefinition().getSelectSQL()
                        + " where (" + FollowUpJobsTable.Col.JOB_ID + " = ?" +
                        "\t\t   or " + FollowUpJobsTable.Col.FOLLOWUP_JOB_ID + " = ?)")) {
            ps.setString(1, mJobToArchive.getmID());
            ps.setString(2, mJobToArchive.getmID());
            try (ResultSet rs = ps.executeQuery()) {
                // writeToPrintWriter returns the number of rows written, which is only used for
                // the log line below.
                rowsWritten = FollowUpJobsTable.get().writeToPrintWriter(rs, pw, new StringFromResultSetGetter());
            }
        }
        // The PrintWriter buffers its output, so it must be flushed before closeEntry or the tail
        // of the rows would be lost from the entry.
        pw.flush();
        aOutputStream.closeEntry();
        LUIMain.sLogger.log(mJobToArchive, "Completed writing source/follow-up rows to archive: " + rowsWritten + " rows written.");
    }


    /**
     * The entry layout is a header of instance ID, container seq no and list seq no, followed by
     * one line per field for each row. The entry is opened only when the query returns at least
     * one row, so a job with no delivery rows gets no deliverystats.dat.
     */
    private void archiveDeliveryStats(ZipOutputStream aOutputStream, String folderNameSuffixStr, Connection aConnection) throws IOException, SQLException {
    	final String SEND_TIME_FIELD = ", " +JobDeliveryStatsTable.Col.SEND_TIME;

    	// 1 when the recipients have on-demand delivery settings, otherwise 0. It decides both
    	// whether SEND_TIME is selected and whether it is written per row.
    	int sendTimePresence = mJobToArchive.getmRecipients().getmOnDemandDeliverySettings() != null ? 1 : 0;

    	String selectSQL = "select "
                + JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO + ", "
                + JobDeliveryStatsTable.Col.LIST_SEQ_NO + ", "
                + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO + ", "
                + JobDeliveryStatsTable.Col.LUI_PR_ID + ", "
                + JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX + ", "
                + JobDeliveryStatsTable.Col.UEMAIL + ", "
                + JobDeliveryStatsTable.Col.BOUNCED+", "
                + JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF
    	;

    	// SEND_TIME becomes the ninth column only in this case, matching rs.getLong(9) below.
    	if (sendTimePresence!=0)
    		selectSQL +=	SEND_TIME_FIELD;
    	
    	selectSQL +=  " from " + JobDeliveryStatsTable.name() + " where " + JobDeliveryStatsTable.Col.JOB_ID + "=?";
    	
        try(PreparedStatement ps = aConnection.prepareStatement(selectSQL)) {
            ps.setString(1, mJobToArchive.getmID());
            ResultSet rs = ps.executeQuery();
            PrintWriter dataWriter = null;
            while (rs.next()){
                // The header is written once, taking the container and list seq numbers from the
                // first row only. Later rows contribute just their per-recipient fields.
                if(dataWriter == null){
                    String entryFileNameTemplate = mZipEntryFolderNamePrefix+"deliverystats.dat"+folderNameSuffixStr;
                    aOutputStream.putNextEntry(new ZipEntry(entryFileNameTemplate));
                    dataWriter = new PrintWriter(new OutputStreamWriter(aOutputStream, "ISO8859_1"));
                    dataWriter.println(LUIMain.getInstanceID());
                    dataWriter.println(rs.getInt(1));
                    dataWriter.println(rs.getInt(2));
                }
                /* SUBSCRIBER_SEQ_NO */
                dataWriter.println(rs.getLong(3));
                /* LUI_PR_ID */
                dataWriter.println(rs.getString(4));
                /* SUBSCRIBER_INDEX */
                dataWriter.println(rs.getInt(5));
                /* UEMAIL */
                dataWriter.println(rs.getString(6));
                /* BOUNCED */
                dataWriter.println(rs.getBoolean(7));
                /* CONTENT_VARIANT_REF */
                dataWriter.println(rs.getInt(8));
                
                // A reader must know whether the job had on-demand settings. Each row is 6 lines
                // without SEND_TIME and 7 lines with it.
                if (sendTimePresence!=0) {
	                /* SEND_TIME */
	                dataWriter.println(rs.getLong(9));
                }
            }
            if(dataWriter != null){
                dataWriter.flush();
            }
        } finally {
            aOutputStream.closeEntry();
        }
    }

    /**
     * Unlike delivery stats, this entry is always created, even when it holds no rows. Each row is
     * 8 lines.
     */
    private void archiveSocialSharingStats(ZipOutputStream aOutputStream, String folderNameSuffixStr, Connection aConnection)
        throws SQLException, IOException {

        try(PreparedStatement ps = aConnection.prepareStatement(
            SocialSharingCountsTable.get().getTableDefinition().getSelectSQL()
                + " where job_id=?")) {
            ps.setString(1, mJobToArchive.getmID());
            ResultSet rs = ps.executeQuery();

            aOutputStream.putNextEntry(new ZipEntry(mZipEntryFolderNamePrefix+"socialSharingStats.dat"+folderNameSuffixStr));
            PrintWriter dataWriter = new PrintWriter(new OutputStreamWriter(aOutputStream, "ISO8859_1"));

            while(rs.next()){
                // CONTENT_VARIANT_REF
                dataWriter.println(rs.getInt(SocialSharingCountsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex()));
                // RECIPIENT_ID
                dataWriter.println(rs.getString(SocialSharingCountsTable.Col.RECIPIENT_ID.getJDBCIndex()));
                // FORWARD_LEVEL
                dataWriter.println(rs.getInt(SocialSharingCountsTable.Col.FORWARD_LEVEL.getJDBCIndex()));
                // CLICK_COUNT
                dataWriter.println(rs.getInt(SocialSharingCountsTable.Col.CLICK_COUNT.getJDBCIndex()));
                // VIEW_COUNT
                dataWriter.println(rs.getInt(SocialSharingCountsTable.Col.VIEW_COUNT.getJDBCIndex()));
                // SUBSCRIBE_COUNT
                dataWriter.println(rs.getInt(SocialSharingCountsTable.Col.SUBSCRIBE_COUNT.getJDBCIndex()));
                //MEDIA_REF
                int mediaRef = rs.getInt(SocialSharingCountsTable.Col.MEDIA_REF.getJDBCIndex());
                // getInt returns 0 for SQL NULL, so wasNull is checked right after the read and a
                // null MEDIA_REF is written as -1. This keeps it apart from a real 0.
                dataWriter.println(rs.wasNull() ? -1 : mediaRef);
                // PUBLISH_MEDIA_REF
                dataWriter.println(rs.getInt(SocialSharingCountsTable.Col.PUBLISH_MEDIA_REF.getJDBCIndex()));
            }
            dataWriter.flush();
        }
        finally {
            aOutputStream.closeEntry();
        }
    }
    /**
     * The entry is opened lazily on the first row, and closed in the finally block only if it was
     * opened, so a job without short URLs adds nothing. Each row is 4 lines: id, url, click count
     * and media ref.
     */
    private void archiveShortURLs(ZipOutputStream aOutputStream, String folderNameSuffixStr, Connection aConnection)
        throws SQLException, IOException {

        PrintWriter dataWriter = null;
        try(PreparedStatement ps = aConnection.prepareStatement(
            "select id, url, click_count, media_ref from " + ShortURLTable.name()
            + " where job_id=?")) {
            ps.setString(1, mJobToArchive.getmID());
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                if(dataWriter == null){
                    aOutputStream.putNextEntry(new ZipEntry(mZipEntryFolderNamePrefix+"shorturls.dat"+folderNameSuffixStr));
                    dataWriter = new PrintWriter(new OutputStreamWriter(aOutputStream, "ISO8859_1"));
                }
                // ID
                dataWriter.println(rs.getString(1));
                // URL
                dataWriter.println(rs.getString(2));
                // CLICK_COUNT
                dataWriter.println(rs.getInt(3));
                //MEDIA_REF
                dataWriter.println(rs.getInt(4));
            }
            if(dataWriter != null){
                dataWriter.flush();
            }
        }
        finally {
            if(dataWriter != null){
                aOutputStream.closeEntry();
            }
        }
    }

    /**
     * The entry is always created. It starts with the Java serialization header and the ints -1
     * and 1, followed by one serialized application object per mapped application ref.
     */
    private void archiveSocialMediaApps(ZipOutputStream aOutputStream, String folderNameSuffixStr, Connection aConnection)
        throws SQLException, IOException {

        try(PreparedStatement ps = aConnection.prepareStatement(
                "select media_application_ref from " + JobSocialMediaApplicationsMapTable.name()
                + " where job_id=?")) {

            aOutputStream.putNextEntry(new ZipEntry(mZipEntryFolderNamePrefix+"socialApps.dat"+folderNameSuffixStr));
            // ObjectOutputStream writes its stream header here, before the two ints, so a reader
            // must open it with ObjectInputStream.
            ObjectOutputStream dataWriter = new ObjectOutputStream(aOutputStream);
            dataWriter.writeInt(-1);
            dataWriter.writeInt(1);

            ps.setString(1, mJobToArchive.getmID());
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                dataWriter.writeObject(SocialMediaSharingSettingsCache.getSocialMediaSharingApplicationForArchiveOrMigration(rs.getInt(1)));
            }
            dataWriter.flush();

        }
        finally{
            aOutputStream.closeEntry();
        }
    }

    /**
     * Each event record is preceded by a MORE_DATA byte, and the stream ends with one END_OF_DATA
     * byte. A reader loops until it reads 0 instead of 1. An empty event set gives a single 0
     * byte.
     */
    private void archiveTrackingEvents(ZipOutputStream aOutputStream, String folderNameSuffixStr)
        throws IOException, SQLException {

        String entryFileNameTemplate = mZipEntryFolderNamePrefix+"events.dat"+folderNameSuffixStr;
        aOutputStream.putNextEntry(new ZipEntry(entryFileNameTemplate));
        DataOutputStream dataWriter = new DataOutputStream(aOutputStream);
        EventType evType;
        // The events are read through a separate main DB connection that is prepared for
        // streaming, not through aConnection. That connection is closed once the query is done.
        try(Connection connection = LUIMain.getMainDBConnection()) {
            LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(connection);
            // BODY_TYPE is written only for CLICK and SOCIAL_SHARE events
            try (PreparedStatement ps = connection.prepareStatement("select " +
                EventsTable.Col.EVENT_TYPE + ',' +
                EventsTable.Col.EVENT_TIME + ',' +
                EventsTable.Col.RECIPIENT_ID + ',' +
                EventsTable.Col.FORWARD_LEVEL + ',' +
                EventsTable.Col.CLIENT_ADDRESS + ',' +
                EventsTable.Col.URL_REF + ',' +
                EventsTable.Col.BODY_TYPE + ',' +
                EventsTable.Col.DEVICE_TYPE + ',' +
                EventsTable.Col.CONTENT_VARIANT_REF +
                " from " + EventsTable.name() + " where " +
                EventsTable.Col.JOB_REF + "=?")) {
                // Events are keyed by the tracker job ref, not by the job ID string that the other
                // queries use.
                ps.setInt(1, mJobToArchive.getmTrackerJobRef());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // Rows whose code fromCode cannot map are skipped entirely, with no marker, so
                    // only known event types reach the archive.
                    evType = EventType.fromCode(rs.getByte(1));
                    if(evType != null) {
                        dataWriter.writeByte(ArchiveStreamDataMarker.MORE_DATA.mByteCode);
                        // EVENT_TYPE
                        dataWriter.writeByte(evType.mCode);
                        // EVENT_TIME
                        dataWriter.writeLong(rs.getLong(2));
                        // RECIPIENT_ID
                        dataWriter.writeUTF(rs.getString(3));
                        // FORWARD_LEVEL
                        dataWriter.writeInt(rs.getInt(4));
                        // CLIENT_ADDRESS
                        dataWriter.writeUTF(rs.getString(5));
                        // URL_REF
                        int urlRef = rs.getInt(6);
                        // Same wasNull pattern as above. A null URL_REF is written as the EMAIL
                        // application ref, so every record has a concrete ref.
                        if (rs.wasNull()) {
                            // Set default = unknown = email
                            urlRef = SocialMediaApplicationType.EMAIL.mRef;
                        }
                        dataWriter.writeInt(urlRef);

                        // For CLICK or SOCIAL_SHARE use BODY_TYPE
                        if (evType == EventType.CLICK || evType == EventType.SOCIAL_SHARE) {
                            dataWriter.write(rs.getByte(7));
                        }
                        // DEVICE_TYPE
                        dataWriter.writeByte(rs.getByte(8));
                        // CONTENT_VARIANT_REF
                        dataWriter.writeInt(rs.getInt(9));
                    }
                }
                dataWriter.writeByte(ArchiveStreamDataMarker.END_OF_DATA.mByteCode);
            }
        }
        dataWriter.flush();
        aOutputStream.closeEntry();
    }

    /**
     * Each row gives 4 lines: content variant ref, URL ref, URL and alias. Only URLs mapped to
     * this job's tracker ref through the map table are included.
     */
    private void archiveTrackedURLs(ZipOutputStream aOutputStream, String folderNameWithPrefix, Connection aConnection)
        throws IOException, SQLException {

        String entryFileNameTemplate = mZipEntryFolderNamePrefix+"urlinfo.dat"+folderNameWithPrefix;
        aOutputStream.putNextEntry(new ZipEntry(entryFileNameTemplate));
        PrintWriter dataWriter = new PrintWriter(new OutputStreamWriter(aOutputStream, "ISO8859_1"));

        try(PreparedStatement ps = aConnection.prepareStatement(
            "select map.content_variant_ref, urls.ref, urls.url, urls.url_alias from " + JobURLMapTable.name()+ " map, "
                +URLTable.name()+" urls where map.job_ref=? and map.url_ref=urls.ref")) {

            ps.setInt(1, mJobToArchive.getmTrackerJobRef());
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                //CONTENT_VARIANT_REF
                dataWriter.println(rs.getInt(1));
                //URL_REF
                dataWriter.println(rs.getInt(2));
                //URL - strip \r and \n
                StringBuilder sb = new StringBuilder(rs.getString(3));
                // CR and LF are removed so the URL stays on a single line. Without this, the fixed
                // 4-line row layout would shift.
                dataWriter.println(Util.deleteChar(Util.deleteChar(sb, '\r'), '\n'));
                //URL_ALIAS - can be null, strip \r and \n
                String alias = rs.getString(4);
                // The alias is wrapped in parentheses, and a null alias is written as "()". This
                // way every row still has its fourth line.
                dataWriter.println(alias == null
                        ? "()"
                        : "(" + Util.deleteChar(Util.deleteChar(new StringBuilder(alias), '\r'), '\n').toString() + ")");
            }
        }
        dataWriter.flush();
        aOutputStream.closeEntry();
    }

    /**
     * First writes profileinfo.dat: either "no profiles", or "profiles" followed by the user names
     * and the DB names line. When the job's profile table is found, it then writes profile.dat:
     * the column count as an int, then colCount + 1 UTF strings per profile row.
     */
    private void archiveRecipientProfiles(
        ZipOutputStream aOutputStream,
        String folderNameWithPrefix,
        Connection aConnection,
        ZTempTableInfo tempTableInfo
    ) throws IOException, SQLException, InternalServerException {
        aOutputStream.putNextEntry(new ZipEntry(mZipEntryFolderNamePrefix+"profileinfo.dat"+folderNameWithPrefix));
        PrintWriter dataWriter = new PrintWriter(new OutputStreamWriter(aOutputStream, "ISO8859_1"));

        // Stays -1 when the job has no catalog row. That leaves only the "no profiles" entry.
        int tableIndex = -1;
        String userNames = null;
        try(PreparedStatement ps = aConnection.prepareStatement(
            "select tab." + TablesCatalogTable.Col.TABLE_INDEX + ", tab." + TablesCatalogTable.Col.DB_NAMES
                + ", tab." + TablesCatalogTable.Col.USER_NAMES
                + " from " + TablesCatalogTable.name()+" tab, "
                + JobCatalogTable.name() + " job"
            + " where job.job_id=? and job.table_index=tab." + TablesCatalogTable.Col.TABLE_INDEX)) {

            ps.setString(1, mJobToArchive.getmID());
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                dataWriter.println("profiles");
                tableIndex = rs.getInt(1);
                String records = rs.getString(2);//db names
                userNames = rs.getString(3);
                dataWriter.println(userNames);
                dataWriter.println(records);
            }
            else{
                dataWriter.println("no profiles");
            }
        }
        dataWriter.flush();
        // profileinfo.dat is closed here only in this branch. The closeEntry at the end closes
        // whichever entry is still open, either profileinfo.dat or profile.dat.
        if(tableIndex > -1){//archive profile as well
            aOutputStream.closeEntry();
            String entryFileNameTemplate = mZipEntryFolderNamePrefix+"profile.dat"+folderNameWithPrefix;
            aOutputStream.putNextEntry(new ZipEntry(entryFileNameTemplate));
            DataOutputStream dataWriter1 = new DataOutputStream(aOutputStream);

            //Set up temp tables for filtering records in case of multiple jobs with shared content.
            ZTableWithIndexes tempTable = null;
            PreparedStatement profilePS = null;
            PreparedStatement profileInsertPS = null;
            // With a ZTempTableInfo, profiles already written by earlier jobs in the same run are
            // skipped. The temp table and its check and insert statements are made once per table
            // index and reused, so later calls must pass the same aConnection they were created
            // on.
            if (tempTableInfo != null) {
                tempTable = tempTableInfo.mTempTables.get(tableIndex);
                profileInsertPS = tempTableInfo.mProfileInsertStatements.get(tableIndex);
                profilePS = tempTableInfo.mProfileCheckStatements.get(tableIndex);
                if (tempTable == null) {
                    //Create table statement and remember result
                    tempTable = prepareTempTable();
                    tempTableInfo.mTempTables.put(tableIndex, tempTable);

                    //create table on connection
                    LUIMain.getMainDBPlugin().createTable(tempTable, aConnection, LUIMain.sLogger, true);

                    //Create select and insert statements, store for later use
                    String profileSelectSQL = prepareSelectSQL(tempTable);
                    profilePS = aConnection.prepareStatement(profileSelectSQL);
                    tempTableInfo.mProfileCheckStatements.put(tableIndex, profilePS);

                    String profileInsertSQL = prepareInsertSQL(tempTable);
                    profileInsertPS = aConnection.prepareStatement(profileInsertSQL);
                    tempTableInfo.mProfileInsertStatements.put(tableIndex, profileInsertPS);
                }
            }

            // The column count is the number of ";"-separated user names. For example, "a;b;c"
            // gives 3, and each row is then written as 4 strings, because the loop runs to
            // colCount + 1.
            int colCount = new StringTokenizer(userNames, ";").countTokens();
            dataWriter1.writeInt(colCount);
            try(Connection connection = LUIMain.getMainDBConnection()) {
                LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(connection);
                // distinct keeps a profile from being written twice when it has several delivery
                // rows for this job. The LUI_ table name is built from the catalog table index.
                try (PreparedStatement ps = connection.prepareStatement(
                    "select distinct pr.* from LUI_" + tableIndex + " pr, "
                        + JobDeliveryStatsTable.name() + " jdls "
                        + " where pr.LUI_PR_ID=jdls." + JobDeliveryStatsTable.Col.LUI_PR_ID
                        + " and jdls." + JobDeliveryStatsTable.Col.JOB_ID + "=?")) {

                    ps.setString(1, mJobToArchive.getmID());
                    ResultSet rs = ps.executeQuery();
                    int recordCount = 0;
                    int renderedCount = 0;
                    while (rs.next()) {
                        // is the recipient profile record already part of the archive?
                        boolean copyRec = false;
                        // With no temp tables, every selected row is written.
                        if (profilePS == null)
                            copyRec = true;
                        else {
                            String profileID = rs.getString(1);
                            profilePS.setString(1, profileID);
                            // The first column is treated as the profile ID. It is written only
                            // when the temp table does not hold it yet, and it is then inserted so
                            // later jobs skip it.
                            try (ResultSet czRS = profilePS.executeQuery()) {
                                if (!czRS.next()) {
                                    profileInsertPS.setString(1, profileID);
                                    profileInsertPS.executeUpdate();
                                    recordCount++;
                                    copyRec = true;
                                    // Inserts are committed every TEMP_TABLE_BATCH_SIZE new IDs.
                                    // The log reports how many rows have been written so far.
                                    if (recordCount % TEMP_TABLE_BATCH_SIZE == 0) {
                                        aConnection.commit();
                                        LUIMain.sLogger.log("Writing recipient profiles to archive: " +
                                                renderedCount + " profile rows processed.");
                                    }
                                }
                            }
                        }
                        if(copyRec) {
                            for (int i = 1; i <= colCount + 1; i++) {
                                String data = rs.getString(i);
                                // Null columns are written as empty strings, because writeUTF
                                // cannot take null. A reader cannot tell null from empty.
                                dataWriter1.writeUTF(data != null ? data : "");
                            }
                            renderedCount++;
                        }
                    }
                    // The skipped count is the job's sent recipients count minus the rows written.
                    // It includes recipients left out because an earlier job already archived
                    // them.
                    LUIMain.sLogger.log(mJobToArchive, "Completed writing recipient profiles to archive: " +
                            renderedCount + " profile rows written, " +
                            (mJobToArchive.getmSentRecipientsCount() - renderedCount) + " skipped.");
                    // Commits the inserts left over after the last full batch.
                    aConnection.commit();
                }
            }
            dataWriter1.flush();
        }

        aOutputStream.closeEntry();

    }//archiveRecipientProfiles()




    /**
     * The temp table has one column, so the single placeholder takes the profile ID.
     */
    public static String prepareInsertSQL(ZTable tempTable){
        return "insert into "+tempTable.mName+" values (?)";
    }

    /**
     * Returns a row only when the profile ID is already in the temp table. The caller checks only
     * whether a row exists.
     */
    public static String prepareSelectSQL(ZTable tempTable){
        return "select 1 from "+tempTable.mName+" where LUI_PR_ID=?";
    }

    /**
     * Builds the definition only: a table with one non-nullable string column LUI_PR_ID of size
     * 191 and one index on it named after the table with "_0". The caller creates it on a
     * connection.
     */
    public static ZTableWithIndexes prepareTempTable(){
        String tempTableName = LUIMain.getTempTableName();

        ZColumnDefinition[] cDefs = new ZColumnDefinition[1];
        ZIndexDefinition[] iDefs = new ZIndexDefinition[1];

        //LUI_PR_ID
        cDefs[0] = new ZColumnDefinition(
                "LUI_PR_ID",
                JDBCPluginDataType.STRING,
                191,
                0,
                NullableType.NO,
                "Profile ID"
        );
        iDefs[0] = new ZIndexDefinition(
                tempTableName+"_0", //name
                new ZColumnDefinition[]{cDefs[0]}, //columns
                true
        );

        ZTableWithIndexes z = new ZTableWithIndexes(
                tempTableName,
            cDefs,
            "temp",
            iDefs
        );

        return z;
    }

    /**
     * Byte markers written ahead of each event record and at the end of the events stream: 1 for
     * another record, 0 for the end.
     */
    public enum ArchiveStreamDataMarker{
        END_OF_DATA(0),
        MORE_DATA(1);

        public final int mByteCode;

        ArchiveStreamDataMarker(int byteCode) {
            mByteCode = byteCode;
        }

        /**
         * Returns null for any code other than 0 or 1. The byte is widened to int for the
         * comparison, which leaves 0 and 1 unchanged.
         */
        public static ArchiveStreamDataMarker fromByteCode(byte code){
            for(ArchiveStreamDataMarker m : ArchiveStreamDataMarker.values()) {
                if (code == m.mByteCode) {
                    return m;
                }
            }
            return null;
        }
    }//ArchiveStreamDataMarker

}
