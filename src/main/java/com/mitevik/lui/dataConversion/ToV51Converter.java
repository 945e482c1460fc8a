/*
 * Upgrades stored data to version 51 by registering named conversion steps and then executing
 * them. The steps clean obsolete registry entries and delivered notifications, change
 * main-database schemas, create the job variants table, drop three obsolete tables, convert every
 * job, and add a full-name column to qualifying hybrid list backing tables. Each schema change
 * reads the table name and indexes from the version 50 definition and the new column and indexes
 * from the version 51 definition. The public nested helpers rewrite legacy tracked links in HTML
 * or plain content, either into a track-with-alias marker attribute on a or area tags or into
 * aliased URLs. The static isHttpUrlAtPos check is shared by all the link scanners.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListservListTableWrapper;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.ContentType;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.DropInElementReplacementResult;
import com.mitevik.lui.model.it019.DropInTrackingType;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLink;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZDropInTrackingInfo;
import com.mitevik.lui.model.sender.ContentTransformerBase;
import com.mitevik.lui.model.sender.ContentTransformerResultInfo;
import com.mitevik.lui.model.sender.URLProcessor;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.transformations.ParsedHTMLTag;
import com.mitevik.lui.model.v06.Notification;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.trk.TrackingReferenceIDs;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Runs the version 51 conversion through performConversion and exposes public nested helpers that
 * rewrite legacy tracked links in content.
 */
public class ToV51Converter extends ConverterBase
{
    /**
     * Builds the whole step list before running anything. Each lambda only executes when
     * steps.execute() is called at the end of this method.
     */
    @Override
    protected void performConversion() throws ConversionErrorsException
    {
        // Steps are registered in the order added below. Each one has a display name and a lambda
        // that reports failure by throwing ConversionStepException.
        ConversionStepList steps = new ConversionStepList();

        // clean up profile table cleanup info from the registry
        steps.addStep(
            "Deleting orphaned profile table cleanup info",
            () ->
            {
                try
                {
                    // Removes the single "pendingProfileTableCleanups" entry under the
                    // PROFILES_CLEANUP key. A store failure aborts this step through the wrapped
                    // exception.
                    LUIMain.getRegistry().delete(
                        LUIReg.Key.PROFILES_CLEANUP,
                        LUIReg.Entry.make("pendingProfileTableCleanups"));
                }
                catch (ZXObjectStoreException ex)
                {
                    // Every step in this method reports failures by wrapping the cause in
                    // ConversionStepException, so callers of the list see one exception type.
                    throw new ConversionStep.ConversionStepException(ex);
                }

                // Every step in this method returns OK_CONTINUE on success.
                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // delete outdated Twitter integration data from the registry
        steps.addStep(
            "Deleting outdated Twitter integration data",
            () ->
            {
                try
                {
                    // deleteAll removes every entry under the deprecated social-media publishing
                    // key in one call.
                    LUIMain.getRegistry().deleteAll(LUIReg.DeprecatedKey.SOCIAL_MEDIA_PUBLISHING);
                }
                catch (ZXObjectStoreException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // clean up push notifications
        steps.addStep(
            "Cleaning up push notifications",
            () ->
            {
                // delete obsolete companion app entries
                try
                {
                    // Both deprecated companion-app keys are deleted before any notification is
                    // inspected. A failure on either one aborts the step with nothing else
                    // touched.
                    LUIMain.getRegistry().deleteAll(LUIReg.DeprecatedKey.COMPANION_APP);
                    LUIMain.getRegistry().deleteAll(LUIReg.DeprecatedKey.COMPANION_APP_CONNECTED_DEVICES);
                }
                catch (ZXObjectStoreException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                // delete completed notifications (delivered and don't have to be shown in the inbox)
                LUIReg registry = LUIMain.getRegistry();
                // Notifications are stored as entries under subkeys of the NOTIFICATION key. The
                // loops below visit every entry of every such subkey.
                Vector<LUIReg.Key> sub = registry.getSubkeys(LUIReg.Key.NOTIFICATION.subkeyForSingle());

                // Counts delivered notifications that no longer need inbox display and were
                // deleted.
                int numRemoved = 0;
                // Counts entries that could not be read and were deleted anyway.
                int numRemovedCorrupt = 0;
                // Collects the original error messages of corrupt entries whose deletion also
                // failed. These are logged but do not fail the step.
                Vector<String> errMsgs = new Vector<>();
                for (LUIReg.Key key : sub)
                {
                    for (LUIReg.Entry entry : registry.getEntries(key))
                    {
                        try
                        {
                            // A ZXObjectStoreException here, or from the delete on the following
                            // lines, moves the entry to the corrupt-entry path below. That path
                            // tries to delete it once more.
                            Notification notification = (Notification)registry.get(key, entry);
                            // Both conditions must hold. A delivered notification with
                            // mMustShowInNotifyMessagesInbox set is kept, and so is an undelivered
                            // one.
                            if (notification.mEmailStatus == Notification.EmailStatus.DELIVERED
                                && !notification.mMustShowInNotifyMessagesInbox)
                            {
                                registry.delete(key, entry);
                                numRemoved += 1;
                            }
                        }
                        catch (ZXObjectStoreException ex)
                        {
                            // if we can't get the notification, the entry is corrupt, but we can delete it
                            try
                            {
                                // Second delete attempt for an entry that could not be read or
                                // deleted above. Success counts it as corrupt instead of removed.
                                registry.delete(key, entry);
                                numRemovedCorrupt += 1;
                            }
                            catch (ZXObjectStoreException ex2)
                            {
                                // Records the message of the first failure ex, not of ex2. The
                                // step still finishes with OK_CONTINUE.
                                errMsgs.add(ex.getMessage());
                            }
                        }
                    }
                }

                // Logged even when the count is zero. The corrupt-entry count below is only logged
                // when positive.
                LUIMain.sLogger.log(
                    numRemoved + " already completed push notifications found and removed.");
                if (numRemovedCorrupt > 0)
                {
                    LUIMain.sLogger.log(
                        numRemovedCorrupt + " corrupted notification entries removed.");
                }

                // Delete failures are joined with ", " into a single log line instead of failing
                // the step.
                if (!errMsgs.isEmpty())
                {
                    LUIMain.sLogger.log(
                        "Error(s) encountered when trying to delete corrupted entries: " +
                            Util.collectionToSeparatedList(errMsgs, ", "));
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // add active on-demand delivery column to the job summaries table
        steps.addStep(
            "Adding ACTIVE_ON_DEMAND_DELIVERY column to job summaries table",
            () ->
            {
                // Try-with-resources closes the connection when the step ends, on success or on a
                // caught exception.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                    // The version 50 definition supplies the current table name and the indexes to
                    // drop.
                    DatabaseTableWithIndexes oldTable =
                        TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 50);
                    // The version 51 definition supplies the new column and the indexes to
                    // rebuild.
                    StandardBackupTable newTable =
                        TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 51);

                    // All existing indexes are dropped before the column is added. The version 51
                    // indexes are then created, so the table ends up with the index set declared
                    // by the new definition. If addNewColumn fails, createIndexes is not reached
                    // and the old indexes stay dropped.
                    for (ZIndexDefinition index : oldTable.getIndexes())
                    {
                        plugin.dropIndex(oldTable.getName(), index, connection, LUIMain.sLogger);
                    }

                    // Column 20 of the version 51 column array is the added column. Unlike the
                    // CONTENT_VARIANT_REF steps, which pass "0", this call passes null as the
                    // fifth argument.
                    plugin.addNewColumn(
                        oldTable.getName(),
                        newTable.getColumns()[20],
                        connection,
                        LUIMain.sLogger,
                        null,
                        "UTF-8");

                    // Runs on the same connection after the column exists.
                    newTable.createIndexes(connection);
                }
                catch (SQLException | UnsupportedEncodingException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // add content variant ref column to the jobs table
        steps.addStep(
            "Adding CONTENT_VARIANT_REF column to jobs table",
            () ->
            {
                // Same drop-indexes, add-column and rebuild-indexes sequence as the job summaries
                // step, applied to the jobs table.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                    DatabaseTableWithIndexes oldTable =
                        TableList.getTable(TableID.JOBS_TABLE, 50);
                    StandardBackupTable newTable =
                        TableList.getTable(TableID.JOBS_TABLE, 51);

                    for (ZIndexDefinition index : oldTable.getIndexes())
                    {
                        plugin.dropIndex(oldTable.getName(), index, connection, LUIMain.sLogger);
                    }

                    // Column 1 of the version 51 jobs definition is the added column, passed with
                    // "0" as the fifth argument. The four steps that follow use the same column
                    // position and value for their own tables.
                    plugin.addNewColumn(
                        oldTable.getName(),
                        newTable.getColumns()[1],
                        connection,
                        LUIMain.sLogger,
                        "0",
                        "UTF-8");

                    newTable.createIndexes(connection);
                }
                catch (SQLException | UnsupportedEncodingException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // add content variant ref column to the events table
        steps.addStep(
            "Adding CONTENT_VARIANT_REF column to events table",
            () ->
            {
                // Same sequence as the jobs table step, applied to the events table.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                    DatabaseTableWithIndexes oldTable =
                        TableList.getTable(TableID.EVENTS_TABLE, 50);
                    StandardBackupTable newTable =
                        TableList.getTable(TableID.EVENTS_TABLE, 51);

                    for (ZIndexDefinition index : oldTable.getIndexes())
                    {
                        plugin.dropIndex(oldTable.getName(), index, connection, LUIMain.sLogger);
                    }

                    plugin.addNewColumn(
                        oldTable.getName(),
                        newTable.getColumns()[1],
                        connection,
                        LUIMain.sLogger,
                        "0",
                        "UTF-8");

                    newTable.createIndexes(connection);
                }
                catch (SQLException | UnsupportedEncodingException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // add content variant ref column to the job delivery stats table
        steps.addStep(
            "Adding CONTENT_VARIANT_REF column to job delivery stats table",
            () ->
            {
                // Same sequence as the jobs table step, applied to the job delivery stats table.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                    DatabaseTableWithIndexes oldTable =
                        TableList.getTable(TableID.JOB_DELIVERY_STATS_TABLE, 50);
                    StandardBackupTable newTable =
                        TableList.getTable(TableID.JOB_DELIVERY_STATS_TABLE, 51);

                    for (ZIndexDefinition index : oldTable.getIndexes())
                    {
                        plugin.dropIndex(oldTable.getName(), index, connection, LUIMain.sLogger);
                    }

                    plugin.addNewColumn(
                        oldTable.getName(),
                        newTable.getColumns()[1],
                        connection,
                        LUIMain.sLogger,
                        "0",
                        "UTF-8");

                    newTable.createIndexes(connection);
                }
                catch (SQLException | UnsupportedEncodingException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // add content variant ref column to the job to url mapping table
        steps.addStep(
            "Adding CONTENT_VARIANT_REF column to job/url mapping table",
            () ->
            {
                // Same sequence as the jobs table step, applied to the job/url mapping table.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                    DatabaseTableWithIndexes oldTable =
                        TableList.getTable(TableID.JOB_URL_MAP_TABLE, 50);
                    StandardBackupTable newTable =
                        TableList.getTable(TableID.JOB_URL_MAP_TABLE, 51);

                    for (ZIndexDefinition index : oldTable.getIndexes())
                    {
                        plugin.dropIndex(oldTable.getName(), index, connection, LUIMain.sLogger);
                    }

                    plugin.addNewColumn(
                        oldTable.getName(),
                        newTable.getColumns()[1],
                        connection,
                        LUIMain.sLogger,
                        "0",
                        "UTF-8");

                    newTable.createIndexes(connection);
                }
                catch (SQLException | UnsupportedEncodingException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // add content variant ref column to the social sharing counts table
        steps.addStep(
            "Adding CONTENT_VARIANT_REF column to social sharing counts table",
            () ->
            {
                // Same sequence as the jobs table step, applied to the social sharing counts
                // table.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                    DatabaseTableWithIndexes oldTable =
                        TableList.getTable(TableID.SOCIAL_SHARING_COUNTS_TABLE, 50);
                    StandardBackupTable newTable =
                        TableList.getTable(TableID.SOCIAL_SHARING_COUNTS_TABLE, 51);

                    for (ZIndexDefinition index : oldTable.getIndexes())
                    {
                        plugin.dropIndex(oldTable.getName(), index, connection, LUIMain.sLogger);
                    }

                    plugin.addNewColumn(
                        oldTable.getName(),
                        newTable.getColumns()[1],
                        connection,
                        LUIMain.sLogger,
                        "0",
                        "UTF-8");

                    newTable.createIndexes(connection);
                }
                catch (SQLException | UnsupportedEncodingException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // create the job variants table
        steps.addStep(
            "Creating JOB_VARIANTS_TABLE",
            () ->
            {
                // The table is new in version 51, so only its version 51 definition is read.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                    StandardBackupTable newTable =
                        TableList.getTable(TableID.JOB_VARIANTS_TABLE, 51);

                    // Creates the table together with the indexes its definition declares, in one
                    // call. InternalServerException from this call is also turned into a step
                    // failure.
                    plugin.createTable(
                        newTable.getTableDefinition(),
                        newTable.getIndexes(),
                        connection,
                        LUIMain.sLogger,
                        true);
                }
                catch (SQLException | InternalServerException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // drop obsolete tables
        steps.addStep(
            "Dropping obsolete tables",
            () ->
            {
                // The three drops run in sequence on one connection. An SQLException on one drop
                // skips the drops after it.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    SystemDatabasePlugin plugin = LUIMain.getMainDBPlugin();
                    DatabaseTableWithIndexes table =
                        TableList.getTable(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE, 50);
                    // Table names come from the version 50 definitions because these tables do not
                    // exist in version 51.
                    plugin.dropTable(table.getName(), connection);

                    table = TableList.getTable(TableID.LIST_CONTAINER_REDIRECT_TABLE, 50);
                    plugin.dropTable(table.getName(), connection);

                    table = TableList.getTable(TableID.MAIL_JOB_REDIRECT_TABLE, 50);
                    plugin.dropTable(table.getName(), connection);
                }
                catch (SQLException ex)
                {
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // convert jobs
        steps.addStep(
            "Converting jobs",
            () ->
            {
                // allows access to the db during loading of the job
                JobCache.sDatabaseReady = true;
                // One connection is shared by the conversion of all jobs, and each successfully
                // converted job is committed on its own.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    JobCache jc = LUIMain.getJobCache();
                    // Yields job sequence numbers, which are cast to String below, using a filter
                    // built with IGNORE_RIGHTS.
                    Iterator jobs =
                        JobCache.getJobs(new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS));

                    while (jobs.hasNext())
                    {
                        String mjSeqNo = (String)jobs.next();
                        try
                        {
                            // A null result skips the sequence number silently.
                            MailJob mj = jc.getJob(mjSeqNo);
                            if (mj != null)
                            {
                                // Conversion happens before setModified and store, so the stored
                                // job and the summary updated next both reflect the version 51
                                // form.
                                mj.convertToV51(jc, connection);
                                mj.setModified(); // forces the job to be stored now
                                mj.store();
                                jc.updateJobSummary(mj, connection);
                                // The commit happens once per job, so the database changes of
                                // earlier jobs do not depend on whether later jobs convert.
                                connection.commit();
                            }
                        }
                        catch (SQLException | InternalServerException | MailJobSummary.MailJobSummaryNotFoundException |
                               MessageForUserException | DropInElementCache.DropInReplacementException |
                               Error | RuntimeException | InvalidRecursiveReplacementException ex)
                        {
                            // The per-job catch also covers Error and RuntimeException, so one
                            // broken job is logged with its stack trace and the loop moves on to
                            // the next sequence number.
                            LUIMain.sLogger.logAndNotify(
                                "Error during conversion of job " + mjSeqNo +
                                    ". Continuing with next job. Reason:\r\n" +
                                    Util.getStackTrace(ex));
                        }
                    }
                }
                catch (SQLException | InternalServerException ex)
                {
                    // Only failures outside the per-job block, such as opening the connection or
                    // obtaining the job cache, fail the whole step.
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // convert backing tables of hybrid lists (add automatic full name column)
        steps.addStep(
            "Converting backing tables of hybrid lists",
            () ->
            {
                // allows access to the db during loading of the list container
                JobCache.sDatabaseReady = true;
                // The outer loop walks the list container cache; the inner loop walks each
                // container's hosted lists.
                try (Connection connection = LUIMain.getMainDBConnection())
                {
                    for (ExceptionAwareIterator iter = LUIMain.getListContainerCache().getEntryList();
                         iter.hasNext(); )
                    {
                        // Each cache entry wraps its container in EntryInfo.mEntry.
                        ListContainer lc = (ListContainer)((CacheBase.EntryInfo)iter.next()).mEntry;

                        for (Iterator<HostedListBase> i = lc.getHostedLists(); i.hasNext(); )
                        {
                            HostedListBase list = i.next();
                            try
                            {
                                // full name column can _only_ be added to single field name lists
                                int[] ncis = list.getmNameColumnIndexes();
                                // Only listserv lists with a created table and exactly one name
                                // column qualify. For example, ncis {3} is converted, while {2, 3}
                                // or null leaves the list unchanged.
                                if (list instanceof HostedListservList listservList
                                    && listservList.ismTableCreated()
                                    && ncis != null
                                    && ncis.length == 1)
                                {
                                    HostedObjectTableWrapper wrapper = listservList.getmTableWrapper();

                                    // The wrapper must be initialised with the container's
                                    // sequence number and user columns before its database table
                                    // and actual columns are read below.
                                    wrapper.initWrapper(lc.getSeqNo(), lc.getmUserColumns());
                                    wrapper.getmDatabaseTable().getTableDefinition(); // result unused, called for its side effects

                                    // collect reserved words: the database's plus the existing column names
                                    TreeSet<String> reservedWords =
                                        LUIMain.getMainDBPlugin().getReservedWords();
                                    // The list's own column names join the reserved set, so the
                                    // chosen full-name column cannot clash with an existing user
                                    // column.
                                    UserColumns columns = wrapper.getmActualDatabaseUserColumns();
                                    // Iterates with sizeOfSingle and getFromSingle. The name
                                    // column below is instead looked up with getFromAll, by the
                                    // index held in ncis[0].
                                    for (int i2 = 0; i2 < columns.sizeOfSingle(); i2++)
                                    {
                                        reservedWords.add(columns.getFromSingle(i2).getmName());
                                    }

                                    // System column names are reserved too, for the same clash
                                    // check.
                                    ZColumnDefinition[] sysCols = wrapper.getSystemColumns();
                                    for (ZColumnDefinition cd : sysCols)
                                    {
                                        reservedWords.add(cd.mName);
                                    }

                                    // The name returned here, not the default name, is used both
                                    // for the new column and in the UPDATE statement below.
                                    final String fullNameColName = LUIMain.makeDBSafeColumnHeader(
                                        ListservListTableWrapper.DB_TABLE_FULL_NAME_SYSTEM_COL.mDefaultName,
                                        connection.getMetaData(),
                                        reservedWords);
                                    // Built from the chosen name and the full-name system column
                                    // definition.
                                    ZColumnDefinition definition =
                                        new ZColumnDefinition(
                                            fullNameColName,
                                            ListservListTableWrapper.DB_TABLE_FULL_NAME_SYSTEM_COL);

                                    // Adds the column to this list's backing table with "0" as the
                                    // fifth argument. The UPDATE below then overwrites every row.
                                    LUIMain.getMainDBPlugin().addNewColumn(
                                        wrapper.getTableName(),
                                        definition,
                                        connection,
                                        LUIMain.sLogger,
                                        "0",
                                        "UTF-8");

                                    // automatically populate the new column: copy the values from the single
                                    // user-defined name column
                                    final String nameColName = columns.getFromAll(ncis[0]).getmName();
                                    // The statement has no WHERE clause, so every row gets its
                                    // full-name value from the single name column of the same row.
                                    // For example, a row whose name column holds X ends with X in
                                    // both columns.
                                    try (PreparedStatement ps =
                                             connection.prepareStatement(
                                                 "update " + wrapper.getTableName() +
                                                     " set " + fullNameColName +
                                                     "=" + nameColName))
                                    {
                                        int updateCount = ps.executeUpdate();
                                        // Committed immediately, so the new column stays filled
                                        // even if a later list fails.
                                        connection.commit();
                                        // A table with no rows logs nothing.
                                        if (updateCount > 0)
                                        {
                                            LUIMain.sLogger.log(
                                                list,
                                                updateCount + " " + fullNameColName +
                                                    " values updated from " + nameColName);
                                        }
                                    }
                                }
                            }
                            catch (InternalServerException | SQLException | UnsupportedEncodingException ex)
                            {
                                // A failure on one list is logged against that list and the loop
                                // continues with the next one.
                                LUIMain.sLogger.logAndNotify(
                                    list,
                                    "Unable to convert backing table, continuing with next list. Table " +
                                        "will lack FULL_NAME column or subscribers may have incorrect names. " +
                                        "This may cause problems in LISTSERV but the list can be used " +
                                        "safely in Maestro. Error was: " + Util.getStackTrace(ex));
                            }
                        }
                    }
                }
                catch (SQLException | InternalServerException | ExceptionAwareIterator.IteratorException ex)
                {
                    // Failures to open the connection or to iterate the container cache fail the
                    // whole step.
                    throw new ConversionStep.ConversionStepException(ex);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        // Runs the registered steps. A ConversionErrorsException from the list propagates to the
        // caller.
        steps.execute();
    }

    /**
     * DropInReplacer which returns the original Drop-In element results, but also keeps track of all
     * links found.
     */
    public static class ConversionDropInReplacer extends DropInReplacer
    {
        /**
         * Replacement results keyed by drop-in name. When null, getDropInForName returns null for
         * every name.
         */
        @Nullable
        private final Hashtable<String, DropInElementReplacementResult> mOriginalDropInResults;

        /**
         * Chooses the default alias in postProcessValue. When null, the drop-in's own name is
         * used.
         */
        @Nullable
        private final ZDropInTrackingInfo mDropInTrackingInfo;

        // keeps track of the links found
        @NotNull
        private final Vector<ZLinkInfo> mLinksFoundInDropIns = new Vector<>();

        /**
         * Variant that carries HTML binaries. Both constructors pass null and false for the last
         * two base parameters.
         */
        public ConversionDropInReplacer(
            final String seqNo,
            final String userSeqNo,
            final Hashtable<String, HTMLBinary> htmlBinaries,
            final CacheScope cacheScope,
            @Nullable final Hashtable<String, DropInElementReplacementResult> originalDropInResults,
            @Nullable final ZDropInTrackingInfo dropInTrackingInfo)
        {
            super(seqNo, userSeqNo, htmlBinaries, cacheScope, null, false);

            mOriginalDropInResults = originalDropInResults;
            mDropInTrackingInfo = dropInTrackingInfo;
        }

        /**
         * Variant without HTML binaries, otherwise identical to the constructor above.
         */
        public ConversionDropInReplacer(
            final String seqNo,
            final String userSeqNo,
            final CacheScope cacheScope,
            @Nullable final Hashtable<String, DropInElementReplacementResult> originalDropInResults,
            @Nullable final ZDropInTrackingInfo dropInTrackingInfo)
        {
            super(seqNo, userSeqNo, cacheScope, null, false);

            mOriginalDropInResults = originalDropInResults;
            mDropInTrackingInfo = dropInTrackingInfo;
        }

        /**
         * Looks the name up only in the original results. systemID, fnameHash and the errors
         * container are ignored, so no fresh drop-in lookup takes place.
         */
        @Nullable
        @Override
        protected DropInElementBase getDropInForName(
            final String name,
            final String systemID,
            final HashMap<String, DropInElementBase> fnameHash,
            final DropInElementCache.DropInErrorsContainer dropInErrorsContainer)
        {
            // get the drop in from the _original_ results
            if (mOriginalDropInResults != null)
            {
                return mOriginalDropInResults.get(name);
            }

            return null;
        }

        /**
         * Picks the default alias from the tracking type: no info or WITH_DROPIN_NAME_AS_ALIAS
         * gives the drop-in name, WITH_ALIAS gives the configured alias, and any other type gives
         * null. The value is then rewritten by the matching static extractor, which appends each
         * link found to mLinksFoundInDropIns.
         */
        @NotNull
        @Override
        protected String postProcessValue(
            @NotNull String value,
            @NotNull DropInElementBase di,
            boolean isHTML)
        {
            String defaultAlias = null;
            if (mDropInTrackingInfo == null ||
                mDropInTrackingInfo.mDropInTrackingType == DropInTrackingType.WITH_DROPIN_NAME_AS_ALIAS)
            {
                defaultAlias = di.getmName();
            }
            else if (mDropInTrackingInfo.mDropInTrackingType == DropInTrackingType.WITH_ALIAS)
            {
                defaultAlias = mDropInTrackingInfo.mDropInTrackingAlias;
            }

            if (isHTML)
            {
                return LegacyLinkConverter.extractLinksFromHTML(value, mLinksFoundInDropIns, defaultAlias);
            }
            else
            {
                return LegacyLinkConverter.extractLinksFromPlain(value, mLinksFoundInDropIns, defaultAlias);
            }
        }

        /**
         * Returns the live vector, which accumulates links across every postProcessValue call on
         * this instance.
         */
        @NotNull
        public Vector<ZLinkInfo> getLinksFoundInDropIns()
        {
            return mLinksFoundInDropIns;
        }
    }

    /**
     * Helper class which parses link information from HTML or plain text.
     */
    public static class LegacyLinkConverter
    {
        /**
         * Filled by the tracked-link pass in the constructor, then replaced by the result of the
         * non-tracked pass. getModifiedSource reads it after construction.
         */
        private StringBuilder mModifiedSource = new StringBuilder();
        private boolean mIsHTML;

        /**
         * Does all of the work during construction. Each link's legacy id is used as a character
         * index into source. Only the HTML group or the plain group of links is rewritten,
         * depending on isHTML.
         */
        public LegacyLinkConverter(
            final String source,
            final boolean isHTML,
            final ContentType contentType,
            final Vector<TrackedLink> trackedLinks)
            throws InternalServerException, MessageForUserException
        {
            int copyFrom = 0;

            // sort by id in order to process in ascending order of occurrence in the source
            TreeSet<TrackedLink> htmlLinks =
                new TreeSet<>((o1, o2) -> Integer.compare(o1.getLegacyPre11LinkId(), o2.getLegacyPre11LinkId()));
            // Both comparators order by legacy id alone. Two links with the same id count as
            // duplicates in a TreeSet, so only the first one added is kept.
            TreeSet<TrackedLink> plainLinks =
                new TreeSet<>((o1, o2) -> Integer.compare(o1.getLegacyPre11LinkId(), o2.getLegacyPre11LinkId()));

            // split the incoming links into HTML and plain text (MAIN links count as HTML for HTML content)
            for (TrackedLink link : trackedLinks)
            {
                // MAIN links count as HTML only for HTML content. Every other location, including
                // MAIN in non-HTML content, goes to the plain set.
                TrackedLinkLocationType loc = link.getmLinkLocation();
                if (loc == TrackedLinkLocationType.HTML ||
                    (loc == TrackedLinkLocationType.MAIN && contentType == ContentType.HTML))
                {
                    htmlLinks.add(link);
                }
                else
                {
                    plainLinks.add(link);
                }
            }

            if (isHTML)
            {
                // Processes links in ascending position. copyFrom always marks the first source
                // character not yet copied to the output.
                for (TrackedLink link : htmlLinks)
                {
                    String alias = link.getmAlias();
                    // A missing alias is written as an empty marker value, not omitted.
                    if (alias == null)
                    {
                        alias = "";
                    }

                    // check if the link is directly inside a tag
                    int tagStart = link.getLegacyPre11LinkId();
                    // Walks back from the link position to the nearest '<' or '>'. For '<a
                    // href="http...' the walk stops at the '<', while '>' or the start of the
                    // source means the link lies in text between tags.
                    while (tagStart > -1 &&
                        source.charAt(tagStart) != '<' &&
                        source.charAt(tagStart) != '>')
                    {
                        tagStart--;
                    }

                    // The single character at the link's position is dropped from the output.
                    if (tagStart <= -1 || source.charAt(tagStart) == '>')
                    {
                        // not inside a tag: copy up to the link and skip the character at its position
                        mModifiedSource.append(source, copyFrom, link.getLegacyPre11LinkId());
                        copyFrom = link.getLegacyPre11LinkId() + 1;
                        continue;
                    }

                    // check whether the tag is an "a" or "area" tag
                    boolean isAnchorTag = "a".equalsIgnoreCase(source.substring(tagStart + 1, tagStart + 2))
                        && Character.isWhitespace(source.charAt(tagStart + 2));
                    // Requires the tag name right after '<' followed by whitespace. Thus "<a href"
                    // and "<AREA shape" match, but "<abbr " does not.
                    boolean isAreaTag = "area".equalsIgnoreCase(source.substring(tagStart + 1, tagStart + 5))
                        && Character.isWhitespace(source.charAt(tagStart + 5));

                    // if the link is not surrounded by <a> or <area> tags, just skip the link
                    if (!isAnchorTag && !isAreaTag)
                    {
                        // copyFrom is left unchanged, so this link's part of the source is later
                        // copied as it is.
                        continue;
                    }

                    // find the end of the tag
                    int tagEnd = link.getLegacyPre11LinkId();
                    // Walks forward to the next '<' or '>'. Reaching the end or a '<' means the
                    // tag is not closed, which is handled after the parse checks.
                    while (tagEnd < source.length() &&
                        source.charAt(tagEnd) != '<' &&
                        source.charAt(tagEnd) != '>')
                    {
                        tagEnd++;
                    }

                    // if the tag can't be parsed, ignore the link
                    ParsedHTMLTag parsedTag = ParsedHTMLTag.getTagAtPosition(source, tagStart);
                    // An unparseable tag also leaves the source unchanged for this link.
                    if (parsedTag == null)
                    {
                        continue;
                    }

                    // only handle links which are the href value of the tag
                    ParsedHTMLTag.ZTagAttributeValue attrValue = parsedTag.getAttributeValue("href");
                    // The href value must begin exactly one position before the link id. A link
                    // sitting in any other attribute, or with no href, is left untouched.
                    if (attrValue == null || attrValue.mIndexOfValueBegin != link.getLegacyPre11LinkId() - 1)
                    {
                        continue;
                    }

                    // An unclosed tag is treated like text outside a tag.
                    if (tagEnd >= source.length() || source.charAt(tagEnd) == '<')
                    {
                        // tag not closed: copy up to the link and skip the character at its position
                        mModifiedSource.append(source, copyFrom, link.getLegacyPre11LinkId());
                        copyFrom = link.getLegacyPre11LinkId() + 1;
                        continue;
                    }

                    // add the modified link and continue
                    mModifiedSource.append(source, copyFrom, tagStart + 1);
                    // The tag name is rewritten to carry the marker attribute, and copying resumes
                    // after the name and the single whitespace character following it. For "<a
                    // href=..." at tagStart 0 this emits "<a data-mitevik-track-with-alias='...' "
                    // and continues at index 3, the 'h' of href.
                    if (isAnchorTag)
                    {
                        mModifiedSource.append("a " + DATA_MITEVIK_TRACK_WITH_ALIAS + "='")
                            .append(Util.encodeHTMLString(alias))
                            .append("' ");
                        copyFrom = tagStart + 3;
                    }
                    else
                    {
                        mModifiedSource.append("area " + DATA_MITEVIK_TRACK_WITH_ALIAS + "='")
                            .append(Util.encodeHTMLString(alias))
                            .append("' ");
                        // "<area" plus one whitespace character is 6 characters, so copying
                        // resumes there. The rest of the tag, including the character at the link
                        // position, is copied later unchanged.
                        copyFrom = tagStart + 6;
                    }
                }
            }
            else
            {
                // Each plain link replaces the source text at its position with the quoted aliased
                // URL. copyFrom then skips the URL length plus 2; for example, a link at 10 with a
                // 15-character URL resumes at 27.
                for (TrackedLink link : plainLinks)
                {
                    mModifiedSource.append(source, copyFrom, link.getLegacyPre11LinkId());

                    String url = Content.getHrefURLWithAlias(link.getmURL(), link.getmAlias());

                    mModifiedSource.append('"');
                    mModifiedSource.append(url);
                    mModifiedSource.append('"');

                    copyFrom = link.getLegacyPre11LinkId() + link.getmURL().length() + 2;
                }
            }

            // Copies the tail after the last rewritten link, or the whole source when nothing was
            // rewritten.
            mModifiedSource.append(source, copyFrom, source.length());

            // process non-tracked links
            if (isHTML)
            {
                // The HTML is re-parsed and serialised, so the output is the parser's rendering
                // rather than a character-for-character copy.
                NonTrackedLinksProcessor processor = new NonTrackedLinksProcessor(mModifiedSource.toString());
                mModifiedSource = new StringBuilder(processor.getResult());
            }
            else
            {
                String strSource = mModifiedSource.toString();
                StringBuilder modifiedSource = new StringBuilder();

                int copyFrom2 = 0;
                int p2 = -1;
                // p2 starts at -1, so the first search begins at index 0, and each later search
                // resumes one character past the previous hit.
                while ((p2 = Util.indexIn(strSource, "\"http", p2 + 1, true)) > -1)
                {
                    // check for :// or s://
                    if (isHttpUrlAtPos(strSource, p2))
                    {
                        int possibleUrlStart = p2 + 1;
                        // Finds the closing quote of the candidate URL.
                        int e = strSource.indexOf('"', p2 + 1);
                        if (e > -1)
                        {
                            String url = strSource.substring(p2 + 1, e);
                            if (Content.getURLAndAlias(url) == null)
                            {
                                // add what we have so far, dropping the quotes around the URL
                                modifiedSource.append(strSource, copyFrom2, possibleUrlStart - 1);
                                modifiedSource.append(url);
                                copyFrom2 = possibleUrlStart + url.length() + 1;
                            } else {
                                // add what we have so far
                                modifiedSource.append(strSource, copyFrom2, possibleUrlStart);
                                modifiedSource.append(url);
                                copyFrom2 = possibleUrlStart + url.length();
                            }
                        }
                        else
                        {
                            // add what we have so far
                            modifiedSource.append(strSource, copyFrom2, possibleUrlStart);
                            copyFrom2 = possibleUrlStart + 1;
                        }
                    }
                }

                modifiedSource.append(strSource, copyFrom2, strSource.length());
                mModifiedSource = modifiedSource;
            }
        }

        /**
         * Helper content transformer for processing links in HTML content.
         */
        private static class NonTrackedLinksProcessor extends ContentTransformerBase<ContentTransformerResultInfo>
        {
            /**
             * Parses the source and installs the URL processor here. The actual processing only
             * happens in getResult.
             */
            private NonTrackedLinksProcessor(@NotNull String source)
            {
                super(TrackedLinkLocationType.HTML, TrackingReferenceIDs.BodyType.HTML);

                mJSoupDocument = ContentTransformationUtil.parseHtmlAsJSoup(source);

                mURLProcessor = new URLProcessor()
                {
                    // Left empty, so no query parameters are added to any link.
                    @Override
                    public void applyQueryParameters(URLProcessingInfo info)
                    {

                    }

                    @Override
                    protected URLProcessingInfo processLink(URLProcessingInfo info)
                    {
                        // Anchors without the marker did not match a legacy tracked link, so they
                        // get data-mitevik-do-not-track and are reported as untracked.
                        if (!info.mNode.hasAttr(DATA_MITEVIK_TRACK_WITH_ALIAS))
                        {
                            info.mNode.attr("data-mitevik-do-not-track", "true");
                            return new URLProcessingInfo(info).setTracked(false);
                        }

                        // The marker is read and then removed, so it never appears in the output.
                        // The aliased URL becomes both the source URL and the URL for recipients.
                        String url = info.mNode.attr("href");
                        String alias = info.mNode.attr(DATA_MITEVIK_TRACK_WITH_ALIAS);
                        info.mNode.removeAttr(DATA_MITEVIK_TRACK_WITH_ALIAS);

                        String modifiedUrl = Content.getHrefURLWithAlias(url, alias);
                        return new URLProcessingInfo(info)
                            .setAliasedSourceURL(modifiedUrl)
                            .setURLForRecipients(modifiedUrl)
                            .setTracked(true);
                    }
                };
            }

            @Override
            @NotNull
            protected ContentTransformerResultInfo createResultInfo()
            {
                return new ContentTransformerResultInfo();
            }

            /**
             * processSource must run before outerHtml, otherwise the document would be serialised
             * unchanged.
             */
            public String getResult()
                throws InternalServerException, MessageForUserException
            {
                processSource();
                return mJSoupDocument.outerHtml();
            }
        }

        /**
         * Scans for quoted http or https URLs, keeps only those in the opening of a closed a or
         * area tag, and records each one as an HTML ZLinkInfo. The tag name is rewritten with the
         * marker attribute carrying the default alias.
         */
        public static String extractLinksFromHTML(
            final String source,
            final Vector<ZLinkInfo> linksFound,
            final String defaultAlias)
        {
            StringBuilder modifiedSource = new StringBuilder();

            int copyFrom = 0;
            int p = -1;
            boolean linkAdded = false;
            while ((p = Util.indexIn(source, "\"http", p + 1, true)) > -1)
            {
                // check if the link is directly inside an <a> or <area> tag
                if (isHttpUrlAtPos(source, p))
                {
                    // Finds the quote that closes the URL.
                    int e = source.indexOf('"', p + 1);
                    if (e > -1)
                    {
                        // Walks back from the opening quote to the nearest '<' or '>', as in the
                        // constructor.
                        int tagStart = p;
                        while (tagStart > -1 &&
                            source.charAt(tagStart) != '<' &&
                            source.charAt(tagStart) != '>')
                        {
                            tagStart--;
                        }

                        // Continues only when a '<' is found before any '>', meaning the URL lies
                        // inside a tag.
                        if (tagStart > -1 && source.charAt(tagStart) != '>')
                        {
                            // check whether the tag is an "a" or "area" tag
                            boolean isAnchorTag = "a".equalsIgnoreCase(source.substring(tagStart + 1, tagStart + 2))
                                && Character.isWhitespace(source.charAt(tagStart + 2));
                            boolean isAreaTag = "area".equalsIgnoreCase(source.substring(tagStart + 1, tagStart + 5))
                                && Character.isWhitespace(source.charAt(tagStart + 5));

                            // if the link is not surrounded by <a> or <area> tags, skip the link
                            if (!isAnchorTag && !isAreaTag)
                            {
                                // Nothing is copied here, so this part of the source is copied
                                // later as it is.
                                continue;
                            }

                            // find the end of the tag
                            int tagEnd = e;
                            // The tag counts as closed only if a '>' comes before any '<' after
                            // the URL.
                            while (tagEnd < source.length() &&
                                source.charAt(tagEnd) != '<' &&
                                source.charAt(tagEnd) != '>')
                            {
                                tagEnd++;
                            }

                            if (tagEnd < source.length() && source.charAt(tagEnd) != '<')
                            {
                                int tagEnd2 = Util.indexIn(source, "</a", tagEnd, true);
                                String linkText = null;
                                if (isAnchorTag)
                                {
                                    if (tagEnd2 == -1)
                                    {
                                        tagEnd2 = source.length();
                                    }

                                    linkText =
                                        source.substring(
                                            tagEnd + 1,
                                            tagEnd2);
                                }

                                String url = source.substring(p + 1, e);
                                Util.encodeURLString(url);

                                // Records the URL with the default alias, which may be null, the
                                // link text and the HTML location.
                                ZLinkInfo linkInfo =
                                    new ZLinkInfo(
                                        url,
                                        defaultAlias,
                                        linkText,
                                        TrackedLinkLocationType.HTML,
                                        -1);
                                linksFound.add(linkInfo);

                                // add what we have so far
                                modifiedSource.append(source, copyFrom, tagStart + 1);

                                if (isAnchorTag)
                                {
                                    // Writes the same marker attribute that
                                    // NonTrackedLinksProcessor looks for, then resumes copying
                                    // after "<a" and its whitespace.
                                    modifiedSource.append("a " + DATA_MITEVIK_TRACK_WITH_ALIAS + "='")
                                        .append(Util.encodeHTMLString(linkInfo.mAlias))
                                        .append("' ");

                                    copyFrom = tagStart + 3;
                                }
                                else
                                {
                                    modifiedSource.append("area " + DATA_MITEVIK_TRACK_WITH_ALIAS + "='")
                                        .append(Util.encodeHTMLString(linkInfo.mAlias))
                                        .append("' ");

                                    copyFrom = tagStart + 6;
                                }

                                linkAdded = true;
                            }
                        }
                    }
                }

                if (!linkAdded)
                {
                    // add what we have so far
                    modifiedSource.append(source, copyFrom, p);
                    copyFrom = p + 1;
                }
            }

            modifiedSource.append(source, copyFrom, source.length());

            return modifiedSource.toString();
        }

        /**
         * Records every quoted http or https URL as a PLAIN link with the default alias. The URL
         * is replaced by its aliased form while both quotes are kept.
         */
        public static String extractLinksFromPlain(
            final String source,
            final Vector<ZLinkInfo> linksFound,
            final String defaultAlias)
        {
            StringBuilder modifiedSource = new StringBuilder();

            int copyFrom = 0;
            int p = -1;
            boolean linkAdded = false;
            while ((p = Util.indexIn(source, "\"http", p + 1, true)) > -1)
            {
                // Reset for each hit, so the fallback below applies per URL.
                linkAdded = false;

                // check for :// or s://
                if (isHttpUrlAtPos(source, p))
                {
                    int possibleUrlStart = p + 1;
                    int e = source.indexOf('"', p + 1);
                    if (e > -1)
                    {
                        String url = source.substring(p + 1, e);
                        ZLinkInfo linkInfo =
                            new ZLinkInfo(
                                url,
                                defaultAlias,
                                null,
                                TrackedLinkLocationType.PLAIN,
                                -1);
                        linksFound.add(linkInfo);

                        // add what we have so far
                        modifiedSource.append(source, copyFrom, possibleUrlStart);
                        modifiedSource.append(Content.getHrefURLWithAlias(linkInfo.mUrl, linkInfo.mAlias));
                        copyFrom = possibleUrlStart + linkInfo.mUrl.length();
                        linkAdded = true;
                    }

                    if (!linkAdded)
                    {
                        // add what we have so far
                        modifiedSource.append(source, copyFrom, possibleUrlStart);
                        copyFrom = possibleUrlStart + 1;
                    }
                }
            }

            // Copies the remaining tail of the source.
            modifiedSource.append(source, copyFrom, source.length());

            return modifiedSource.toString();
        }

        /**
         * Only meaningful after the constructor has finished, because both passes run there.
         */
        public String getModifiedSource()
        {
            return mModifiedSource.toString();
        }
    }

    /**
     * Marker attribute name shared by the tag rewriting and NonTrackedLinksProcessor, which strips
     * it again.
     */
    public static final String DATA_MITEVIK_TRACK_WITH_ALIAS = "data-mitevik-track-with-alias";

    private static boolean isHttpUrlAtPos(@NotNull String source, int pos)
    {
        return source.indexOf("://", pos + 5) == pos + 5 ||
            Util.indexIn(source, "s://", pos + 5, true) == pos + 5;
    }
}
