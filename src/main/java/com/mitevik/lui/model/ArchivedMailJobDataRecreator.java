/*
 * Restores an archived mail job from a ZIP file into the database on top of the generic restore
 * done by JobDataRecreator, and supplies the archive-specific pieces that base class asks for.
 * Each archive entry name ends with mVariantJobIDSuffix, so one archive can hold data for several
 * variant jobs. After the base restore, recreate adjusts database-source state by archive version
 * and by whether the archive came from this instance, rebuilds auto-repeat parent data, then
 * converts the job to the current structures. Profiles are imported in two steps: prepare builds a
 * temporary old-to-new profile ID table and an inserter, and perform streams profile.dat into
 * them. Social media application refs and URL refs are translated through one shared mapping
 * manager.
 */
package com.mitevik.lui.model;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.BatchProcessor;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.CSVFileRowDataTransformer;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.StringInStatementSetter;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.FollowUpJobsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.export.ArchivedMailJobImportMappingManager;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingBase;
import com.mitevik.lui.hubplugin.it019.model.SocialSharingIcon;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Archive flavour of JobDataRecreator; one instance handles one job from one ZIP, and its mapping
 * manager collects old/new refs across all the override calls made during that restore.
 */
public class ArchivedMailJobDataRecreator extends JobDataRecreator {

    // true if the archive was created by this instance
    private final boolean mIsRestoreOfJobFromThisInstance;
    // place to keep references of old/new object IDs
    private final ArchivedMailJobImportMappingManager mMapping = new ArchivedMailJobImportMappingManager();

    /**
     * The instance flag is fixed here and read later by recreateDatabaseConnection: equal IDs (per
     * Util.areObjectsEqual) mean the archived connection sequence numbers are kept as they are.
     */
    public ArchivedMailJobDataRecreator(ZArchivedJobInfo info, MailJob job, User operatorUser, ZipFile zipFile, String variantJobIDSuffix, JobList jobList) throws ZXObjectStoreException {
        super(info, job, variantJobIDSuffix, zipFile, jobList, operatorUser);
        // check if the archive was created on this instance
        mIsRestoreOfJobFromThisInstance = Util.areObjectsEqual(info.mOriInstanceID, LUIMain.getInstanceID());
    }

    @Override
    public void recreate(Connection connection) throws InternalServerException, AutoRepeatJobAlreadyImportedException {
        // The base restore runs first so that the job object and its rows exist before the fixes
        // below change them.
        super.recreate(connection);
        // then do modifications to imported data
        try {
            // process new versions of 'DatabaseSource's if present
            recreateDatabaseConnection();
            // on autorepeat jobs, recreate some of the parent job data
            if (mJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.REPEATED) {
                // Only a non-null parent remote job ID leads to owner and folder being recreated;
                // a null result skips that step for the repeated job.
                String parentRemoteJobID = recreateAutoRepeatInfo(connection, mJob, false);
                if (parentRemoteJobID != null) {
                    recreateOwnerAndFolderForAutoRepeatJob(connection, parentRemoteJobID);
                }
            }
        } catch (SQLException sqle) {
            // SQL failures from the auto-repeat steps become InternalServerException; the version
            // conversion below sits outside this try, so its own exceptions propagate as declared.
            throw new InternalServerException("Error during recreate of job data", sqle);
        }
        // if old job with in old format, convert recreated job(s) to most actual structures
        DataConverter.convertImportedJobToCurrentVersion(mJob, mArchivedJobInfo.mArchiveVersion, connection);
    }

    @Override
    protected void recreateTrackerJobRef(boolean importAsVariant, Connection connection) throws InternalServerException {
        try {
            // Delegates to JobsTable and folds its three checked exception types into
            // InternalServerException.
            JobsTable.get().recreateTrackerJobRef(mJob, importAsVariant, connection);
        } catch (ZXObjectStoreException | SQLException | ZXRemoteException e) {
            throw new InternalServerException("Error recreating job ref", e);
        }
    }

    /**
     * Handles two recipient shapes: a target group backed by a DB list, which may wrap inner DB
     * list recipients, and DB list recipients used directly. Any other recipient type is left
     * untouched. For archive versions below 7 the sources are converted with convertToV42(null,
     * null). For version 7 and later they are converted only when the archive came from another
     * instance, in which case their connection sequence numbers are reset. For example, a version
     * 6 archive is always converted, while a version 8 archive from this instance is left as it
     * is.
     */
    private void recreateDatabaseConnection() throws InternalServerException {
        RecipientsBase outerRecipients = mJob.getmOuterRecipients();
        if (outerRecipients instanceof TargetGroupRecipients) {
            TargetGroup outerTargetGroup = ((TargetGroupRecipients) outerRecipients).getmTargetGroup();
            if (outerTargetGroup instanceof TargetGroupDBList) {
                Recipients innerRecipients = ((TargetGroupRecipients) outerRecipients).getmInnerRecipients();
                // Inner recipients are looked at only when the outer target group is a DB list; an
                // inner DB list under any other target group is not adjusted.
                if (mArchivedJobInfo.mArchiveVersion < 7) {
                    ((TargetGroupDBList) outerTargetGroup).convertToV42(null, null);
                    if (innerRecipients instanceof DBListRecipients) {
                        ((DBListRecipients) innerRecipients).convertToV42(null, null);
                    }
                } else {
                    // reset the connection sequence numbers of archives from other instances
                    if (!mIsRestoreOfJobFromThisInstance) {
                        // Either source may be null, so the outer and inner sources are each
                        // checked before their reset.
                        DatabaseSource dbs = ((TargetGroupDBList) outerTargetGroup).getmDatabaseSource();
                        if (dbs != null) {
                            dbs.resetConnectionSeqNoAfterRestoreFromArchive();
                        }
                        if (innerRecipients instanceof DBListRecipients) {
                            DatabaseSource innerDbs = ((DBListRecipients) innerRecipients).getmDatabaseSource();
                            if (innerDbs != null) {
                                innerDbs.resetConnectionSeqNoAfterRestoreFromArchive();
                            }
                        }
                    }
                }
            }
        } else if (outerRecipients instanceof DBListRecipients) {
            if (mArchivedJobInfo.mArchiveVersion < 7) {
                ((DBListRecipients) outerRecipients).convertToV42(null, null);
            } else {
                // reset the connection sequence numbers of archives from other instances
                if (!mIsRestoreOfJobFromThisInstance) {
                    // Same reset as in the target group branch, applied to the single directly
                    // attached source.
                    DatabaseSource dbs = ((DBListRecipients) outerRecipients).getmDatabaseSource();
                    if (dbs != null) {
                        dbs.resetConnectionSeqNoAfterRestoreFromArchive();
                    }
                }
            }
        }
    }

    @Override
    protected ZipEntry getSocialSharingStatsEntry() {
        // old archive files used different file names
        if ((mArchivedJobInfo != null) && (mArchivedJobInfo.mArchiveVersion < 5)) {
            // Archive versions below 5 stored this data as friendstats.dat; for example, version 4
            // with an empty suffix reads "friendstats.dat". A null archive info falls through to
            // the newer name.
            return mZipFile.getEntry("friendstats.dat" + mVariantJobIDSuffix);
        }
        return mZipFile.getEntry("socialSharingStats.dat" + mVariantJobIDSuffix);
    }

    @Override
    protected ZipEntry getShortURLsEntry() {
        // ZipFile.getEntry returns null for a missing entry; these optional entries pass that null
        // on, unlike the URL, event and profile info entries below, which throw IOException.
        return mZipFile.getEntry("shorturls.dat" + mVariantJobIDSuffix);
    }

    @Override
    protected ZipEntry getSocialMediaApplicationsInfoEntry() {
        return mZipFile.getEntry("socialApps.dat" + mVariantJobIDSuffix);
    }

    @Override
    protected ZipEntry getDeliveryStatsEntry() {
        return mZipFile.getEntry("deliverystats.dat" + mVariantJobIDSuffix);
    }

    @Override
    protected ZipEntry getUrlInfoEntry() throws IOException {
        // urlinfo.dat is required: a missing entry fails the restore with an IOException naming
        // the full entry name.
        ZipEntry zeUrlInfo = mZipFile.getEntry("urlinfo.dat" + mVariantJobIDSuffix);
        if (zeUrlInfo == null) {
            throw new IOException("ZipEntry urlinfo.dat" + mVariantJobIDSuffix + " not found");
        }
        return zeUrlInfo;
    }

    @Override
    protected ZipEntry getEventsInfoEntry() throws IOException {
        // events.dat is required in the same way as urlinfo.dat.
        ZipEntry zeEventsInfo = mZipFile.getEntry("events.dat" + mVariantJobIDSuffix);
        if (zeEventsInfo == null) {
            throw new IOException("ZipEntry events.dat" + mVariantJobIDSuffix + " not found");
        }
        return zeEventsInfo;
    }

    @Override
    protected ZipEntry getProfileInfoEntry() throws IOException {
        // profileinfo.dat is required even when the job has no profiles, since its first line is
        // what tells prepareRecreateProfilesTable whether profile.dat should be read.
        ZipEntry zeProfileInfo = mZipFile.getEntry("profileinfo.dat" + mVariantJobIDSuffix);
        if (zeProfileInfo == null) {
            throw new IOException("ZipEntry profileinfo.dat" + mVariantJobIDSuffix + " not found");
        }
        return zeProfileInfo;
    }

    /**
     * Carries the profile import state from prepareRecreateProfilesTable to
     * performRecreateProfilesTable: the inserter built for the archived merge fields, the
     * profile.dat entry, and the temporary mapping table name. Closing it releases the inserter
     * and drops the mapping table.
     */
    private static class ArchivedProfilesTransaction implements ProfilesTransaction {

        private final RecipientProfileSynchronizer.Inserter mProfileInserter;
        private final ZipEntry mEntry;
        private final HeaderFieldsCollection mMergeFields;
        private final String mProfileMappingTableName;

        ArchivedProfilesTransaction(MailJob mailJob, String[] oldMergeFieldNames, Vector<Headers.HeaderField> mergeFields, ZipEntry entry, String profileMappingTable)
                throws SQLException, InternalServerException {
            mMergeFields = new HeaderFieldsCollection(mergeFields);
            mEntry = entry;
            mProfileMappingTableName = profileMappingTable;
            // The inserter is keyed by the job ID and told whether the job uses anonymous
            // tracking, which is read from the job's tracking type.
            mProfileInserter = RecipientProfileSynchronizer.getInserter(
                    mailJob.getmID(),
                    oldMergeFieldNames, mMergeFields, mailJob.getmTrackingInfo().getmType() == TrackingType.ANONYMOUS);
        }

        @Override
        public String getProfileMappingTableName() {
            return mProfileMappingTableName;
        }

        @Override
        public Integer getProfileTableIndex() {
            return mProfileInserter.getTableIndex();
        }

        @Override
        public void close() throws SQLException {
            // The inserter is closed before the mapping table is dropped. The drop uses a separate
            // main DB connection that try-with-resources closes again.
            mProfileInserter.close();
            // We need to delete profile mapping table
            try (Connection connection = LUIMain.getMainDBConnection()) {
                LUIMain.getMainDBPlugin().dropTable(mProfileMappingTableName, connection);
            }
        }
    }

    @Override
    @NotNull
    protected ProfilesTransaction prepareRecreateProfilesTable(@NotNull Connection connection) throws IOException, SQLException, InternalServerException {
        ZipEntry zeProfileInfo = getProfileInfoEntry();
        String fields;

        // detect merge fields of recipient profiles
        String[] oldMergeFieldNames; // old names may not be unique
        Vector<Headers.HeaderField> mergeFields;
        // The stream is decoded as ISO8859_1, and the reader is closed before any table is
        // created.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mZipFile.getInputStream(zeProfileInfo), "ISO8859_1"))) {
            String firstLine = reader.readLine();
            if ("no profiles".equals(firstLine)) {
                // no profiles in archive. Don't create profile table
                return new ProfilesTransaction() {
                };
            }
            // read the second line of the profileinfo file
            fields = reader.readLine();
        }
        // A file holding only a first line other than "no profiles" leaves fields null and counts
        // as corrupted.
        if (fields == null) {
            throw new IOException("Content of profileinfo.dat" + mVariantJobIDSuffix + " corrupted");
        }

        // Example: "FIRSTNAME;LASTNAME" yields two header fields, each using the token for both
        // names, and oldMergeFieldNames {"FIRSTNAME","LASTNAME"}. StringTokenizer skips empty
        // tokens, so "A;;B" gives two fields, and countTokens sizes the array to match the loop.
        StringTokenizer st = new StringTokenizer(fields, ";");
        mergeFields = new Vector<>();
        oldMergeFieldNames = new String[st.countTokens()];
        int mergeFieldIdx = 0;
        while (st.hasMoreTokens()) {
            String mergeFieldName = st.nextToken();
            Headers.HeaderField hf = new Headers.HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, mergeFieldName, mergeFieldName); // unfinished HeaderField (name is not unique)
            mergeFields.add(hf);
            oldMergeFieldNames[mergeFieldIdx++] = mergeFieldName;
        }

        // Column 0 holds the archived profile ID and column 1 the new one, each a non-null string
        // of length 191.
        String profileMappingTableName = LUIMain.getTempTableName();

        // Remember profile ids mapping
        ZColumnDefinition columns[] = new ZColumnDefinition[]{
                new ZColumnDefinition("OLD_PR_ID", JDBCPluginDataType.STRING, 191, 0, NullableType.NO, "old profile ID"),
                new ZColumnDefinition("NEW_PR_ID", JDBCPluginDataType.STRING, 191, 0, NullableType.NO, "new profile ID")
        };
        // Unique index on OLD_PR_ID only, named after the table plus "_0"; a duplicate archived
        // profile ID makes its mapping insert fail.
        ZIndexDefinition[] idxDef = new ZIndexDefinition[]{
                new ZIndexDefinition(profileMappingTableName + "_0", new ZColumnDefinition[]{columns[0]}, true)
        };

        ZTableWithIndexes tableWithIndexes = new ZTableWithIndexes(profileMappingTableName, columns, "temp", idxDef);
        LUIMain.getMainDBPlugin().createTable(tableWithIndexes, connection, LUIMain.sLogger, true);

        // get the archive entry with profiles
        ZipEntry zeProfiles = mZipFile.getEntry("profile.dat" + mVariantJobIDSuffix);
        if (zeProfiles == null) {
            throw new IOException("ZipEntry profile.dat" + mVariantJobIDSuffix + " not found");
        }
        return new ArchivedProfilesTransaction(mJob, oldMergeFieldNames, mergeFields, zeProfiles, profileMappingTableName);
    }

    /**
     * profile.dat holds an int column count, then for each profile a UTF unique ID followed by
     * that many UTF values. Example: count 2, then "p1","Ann","Lee","p2",... gives two profiles
     * with two values each. An EOFException while reading an ID ends the import normally; an EOF
     * inside a record's values surfaces as an IOException.
     */
    @Override
    public void performRecreateProfilesTable(@NotNull ProfilesTransaction transation, @NotNull Connection connection) throws IOException, SQLException {
        // nothing to do if there are no profiles
        if (transation.getProfileMappingTableName() == null) {
            return;
        }

        // Only prepareRecreateProfilesTable's ArchivedProfilesTransaction reaches this cast,
        // because the empty transaction was already filtered out by the null table name check.
        ArchivedProfilesTransaction archivedProfiles = (ArchivedProfilesTransaction) transation;

        // read each profile from the archive, insert it and remember the old/new profile ID mapping
        try (DataInputStream dis = new DataInputStream(mZipFile.getInputStream(archivedProfiles.mEntry))) {
            final int colCount = dis.readInt();
            while (true) {
                // first read profile unique ID;
                String uniqID;
                try {
                    uniqID = dis.readUTF();
                } catch (EOFException eof) {  // end of profiles
                    return;
                }

                final DataInputStream din = dis;
                // The values are read from the shared stream only when the inserter asks for them.
                // The inserter must therefore iterate merge values once per profile, or the next
                // readUTF would take a value as the following profile ID. Caching in mValues stops
                // repeated calls from reading the stream again.
                SendableRecipient recipient = new SendableRecipient() {

                    private Vector<String> mValues;

                    @Override
                    public String getAddress() {
                        // Only merge value iteration is supported; address and indexed access
                        // throw.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public Iterator<String> getMergeValues() {
                        if (mValues == null) {
                            mValues = new Vector<>(colCount);
                            try {
                                for (int c = 0; c < colCount; c++) {
                                    mValues.add(din.readUTF());
                                }
                            } catch (IOException ioe) {
                                LUIMain.sLogger.log("IO-error reading profile from archive ZIP");
                                // A read error aborts the profile import.
                                mValues = null;
                                // getMergeValues cannot throw a checked exception, so the
                                // IOException travels wrapped and is unwrapped around the insert
                                // call below.
                                throw new UncheckedIOException(ioe);
                            }
                        }
                        return mValues.iterator();
                    }

                    @Override
                    public Object getMergeValue(int idx) {
                        throw new UnsupportedOperationException();
                    }
                };

                // The standard merge field name list is rebuilt from the same header fields for
                // every profile.
                Vector<String> uiStandardMergeFields = new Vector<>();
                for (Headers.HeaderField hf : archivedProfiles.mMergeFields) {
                    uiStandardMergeFields.add(hf.mergeFieldName());
                }

                String newProfileID;
                try {
                    newProfileID = archivedProfiles.mProfileInserter.insert(recipient, archivedProfiles.mMergeFields, uiStandardMergeFields, null);
                } catch (UncheckedIOException uioe) {
                    // Rethrowing the cause turns a read failure back into the IOException that
                    // this method declares.
                    throw uioe.getCause();
                }

                // Stores the archived ID next to the new ID; the table name comes from
                // LUIMain.getTempTableName, and one statement is prepared and closed for each
                // profile.
                try (PreparedStatement ins = connection.prepareStatement("insert into " + archivedProfiles.getProfileMappingTableName() + " values (?,?)")) {
                    ins.setString(1, uniqID);
                    ins.setString(2, newProfileID);
                    ins.executeUpdate();
                }
            }
        }
    }

    @Override
    protected void recreateSourceFollowUpEntries(Connection connection) throws InternalServerException {
        // The entry name is the follow-up table name plus ".txt" plus the variant suffix; when the
        // entry is absent, no relations are restored.
        String entryName = FollowUpJobsTable.name() + ".txt" + mVariantJobIDSuffix;
        ZipEntry zipEntry = mZipFile.getEntry(entryName);
        final User ownerScope = mJob.getmOwner();

        if (zipEntry != null) {
            try {
                final JobCache jobCache = LUIMain.getJobCache();
                // Rows are read as ISO8859_1 at the current backup version, and each row passes
                // through isRowAccepted before it is written.
                FollowUpJobsTable.get().restoreFromZipFile(mZipFile, entryName, "ISO8859_1",
                        connection, new StringInStatementSetter(), new CSVFileRowDataTransformer() {
                            @Override
                            public boolean isRowAccepted(Vector<String> line) {
                                // With an owner, every value's job must exist and share the
                                // owner's scope, and a lookup error drops the row. Without an
                                // owner, every value must name an existing job.
                                for (String refString : line) {
                                    if (ownerScope != null) {
                                        try {
                                            MailJob linkedJob = jobCache.getJob(refString);
                                            // The owner is cast to CacheScope, so a job owner here
                                            // must be a CacheScope; a missing linked job and a
                                            // different scope both reject the row.
                                            if (linkedJob == null || !((CacheScope) ownerScope).isSameScope(linkedJob.getmOwner())) {
                                                return false;
                                            }
                                        } catch (InternalServerException ise) {
                                            return false; // omit mismatching
                                        }
                                        continue;
                                    }
                                    if (!jobCache.existsJob(refString)) {
                                        return false;
                                    }
                                }
                                return true;

                            }
                        }, DatabaseTable.CURRENT_BACKUP_VERSION);
            } catch (IOException | SQLException | BatchProcessor.WorkerException | ExceptionAwareIterator.IteratorException e) {
                // Any read, SQL, batch or iterator failure aborts the relation import with one
                // wrapped exception.
                throw new InternalServerException("Unable to import archived source/follow-up job relation", e);
            }
        }
    }


    @Override
    protected boolean isRecreateShortURLs() {
        // only when the job keeps its archived job ID
        return mJob.getmID().equals(mArchivedJobInfo.mJobID);
    }


    /**
     * Each old ref is resolved at most once per restore. On a miss, the account validator finds or
     * creates the application; an unknown application yields the unused ref carried by the
     * exception. Example: old ref 12 first resolves remotely to 40 and is stored as 12→40, so a
     * later call with 12 returns 40 from the mapping.
     */
    @Override
    protected Integer determineRefForAppOldStyleV0(int oldRef, SocialMediaApplicationType type, String name, String url, SocialSharingIcon icon)
            throws InternalServerException, ZXRemoteException, ZXObjectStoreException {
        Integer newRef = mMapping.getSocialMediaApplicationRef(oldRef, false);
        if (newRef == null) {
            // check our new applications
            try {
                 newRef = LUIMain.getAccountValidator().getOrCreateSocialMediaApplicationDuringImport("LUI",
                        type, name, url, icon, false).getRef();
            } catch (AccountValidatorServer.UnknownSocialMediaSharingApplicationException e) {
                newRef = e.mUnusedRefForUnknownApp;
            }
            mMapping.addSocialMediaApplicationRefMapping(oldRef, newRef);
        }
        return newRef;
    }

    /**
     * For sharing applications this works like the old-style lookup, and on a successful remote
     * lookup it also records the old→new unique ID. An unknown application maps only its ref.
     * Every other SocialSharingBase gets the EMAIL type's ref without any mapping entry.
     */
    @Override
    protected Integer determineRefForApp(SocialSharingBase app)
            throws InternalServerException, ZXRemoteException, ZXObjectStoreException {
        Integer appRef;

        if (app instanceof SocialMediaSharingApplication) {
            appRef = mMapping.getSocialMediaApplicationRef(app.getRef(), false);
            if (appRef == null) {
                // check our new applications
                try {
                    SocialMediaSharingApplication orCreatedApp = LUIMain.getAccountValidator().getOrCreateSocialMediaApplicationDuringImport("LUI",
                            app.getType(), app.getName(), ((SocialMediaSharingApplication) app).getShareURL(), app.getIcon(), false);
                    mMapping.addSocialMediaUniqueIdMapping(app.getUniqueId(), orCreatedApp.getUniqueId());
                    appRef = orCreatedApp.getRef();
                } catch (AccountValidatorServer.UnknownSocialMediaSharingApplicationException e) {
                    appRef = e.mUnusedRefForUnknownApp;
                }
                mMapping.addSocialMediaApplicationRefMapping(app.getRef(), appRef);
            }
        } else {
            // default for all other applications
            appRef = SocialMediaApplicationType.EMAIL.mRef;
        }

        return appRef;
    }

    @Override
    protected Integer getSocialMediaApplicationRef(int oldRef, boolean traceNotFound) throws InternalServerException {
        // Reads only refs already recorded by the two determineRefFor methods; traceNotFound is
        // passed straight to the mapping manager.
        return mMapping.getSocialMediaApplicationRef(oldRef, traceNotFound);
    }


    @Override
    protected void mapURLRef(int oldURLRef, int newURLRef) {
        // Records the pair that getMappedURLRefForOldURLRef later looks up.
        mMapping.addURLRefMapping(oldURLRef, newURLRef);
    }

    /**
     * The old ref is ignored: each call draws the next ref from URLTable, so the caller has to
     * record the pair with mapURLRef to keep it.
     */
    @Override
    protected int getNewURLRefForOldURLRef(int oldURLRef) throws ZXRemoteException, ZXObjectStoreException {
        // Recreate new URL ref
        return URLTable.get().getNextURLRef();
    }

    @Override
    protected Integer getMappedURLRefForOldURLRef(int oldURLRef) throws InternalServerException {
        // Looks up the ref recorded by mapURLRef, with not-found tracing off.
        return mMapping.getURLRef(oldURLRef, false);
    }
}
