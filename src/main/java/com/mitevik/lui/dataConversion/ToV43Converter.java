/*
 * Moves stored data to version 43 by registering four named conversion steps on a
 * ConversionStepList and then calling its execute method. The steps rename the delivery stats
 * table, record finished jobs whose recipients need converting in the registry, clean up and
 * re-store non-just-in-time CSV target groups, and convert the importers of every list container
 * and of its hosted lists. Each step wraps the checked exceptions it catches in
 * ConversionStepException and returns OK_CONTINUE on success. The private helper convertImporters
 * does the per-object importer work for the last step and persists each converted importer through
 * a callback.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Converter to data version v43
 */
public class ToV43Converter
    extends ConverterBase
{
    @Override
    protected void performConversion()
        throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException, ConversionErrorsException
    {
        // Steps are added here in the order they appear below, so the table rename is registered
        // before the job scan and the cache conversions.
        ConversionStepList sl = new ConversionStepList();

        sl.addStep(
            "Converting delivery stats table",
            () -> {
                SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
                try (Connection conn = LUIMain.getMainDBConnection()) {
                    // The table IDs are resolved against different data versions: 42 gives the
                    // current name of the hosted stats table and 43 the name it must carry
                    // afterwards, so the rename maps the old layout onto the new one.
                    StandardBackupTable hostedStatsTable = TableList.getTable(TableID.HOSTED_DELIVERY_STATS_TABLE, 42);    // current table
                    StandardBackupTable statsTable = TableList.getTable(TableID.JOB_DELIVERY_STATS_TABLE, 43);             // target table
                    dbPlugin.renameTable(hostedStatsTable.getName(), statsTable.getName(), conn, LUIMain.sLogger);
                }
                catch (SQLException xc)
                {
                    // SQL failures from the connection or the rename are rewrapped so the step
                    // list sees a single step exception type.
                    throw new ConversionStep.ConversionStepException(xc);
                }
                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        sl.addStep(
            "Determine jobs that require conversion",
            () -> {
                LUIMain.getMainDBPlugin();
                try (Connection conn = LUIMain.getMainDBConnection()) {
                    LUIReg reg = LUIMain.getRegistry();
                    // flag that the delivery stats table has to be updated after the data conversion
                    reg.put(LUIReg.Key.AFTER_DATA_CONVERSION, LUIReg.Entry.UPDATE_DELIVERY_STATS_TABLE, true);

                    Vector<String> jobsWithOldImporter = new Vector<>();
                    Vector<String> jobsWithABSVariantRecips = new Vector<>();

                    // Get all handled (ok/failed) jobs for which the recipients type requires a conversion
                    String sndJobsQuery = "select " + JobSummariesTable.Col.JOB_ID + "," + JobSummariesTable.Col.RECIPIENTS_TYPE
                                        + " from " + TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 42).getName()
                                        + " where " + JobSummariesTable.Col.STATE + " in (?,?)"
                                        + " and " + JobSummariesTable.Col.RECIPIENTS_TYPE + " in (?,?,?,?,?,?)";
                    // Parameters 1 and 2 limit the scan to jobs in a handled state, OK or failed;
                    // parameters 3 to 8 are the six recipients types whose jobs need converting.
                    try (PreparedStatement ps = conn.prepareStatement(sndJobsQuery)) {
                        ps.setString(1, StateType.HANDLED_OK.toString());
                        ps.setString(2, StateType.HANDLED_FAILED.toString());
                        ps.setString(3, RecipientsType.CSV.toString());
                        ps.setString(4, RecipientsType.LUI_DB.toString());
                        ps.setString(5, RecipientsType.AB_VARIANT_RECIPIENTS.toString());
                        ps.setString(6, RecipientsType.JOB_RESPONSE.toString());
                        ps.setString(7, RecipientsType.HOSTED_RECIPIENT_LIST.toString());
                        ps.setString(8, RecipientsType.DATASET.toString());
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                String jobId = rs.getString(1);
                                RecipientsType rt = RecipientsType.getTypeByName(rs.getString(2));
                                // Jobs are split by recipients type. AB_VARIANT_RECIPIENTS jobs go
                                // to their own list, and jobs of the other five queried types go
                                // to the old-importer list.
                                if (rt == RecipientsType.AB_VARIANT_RECIPIENTS) {
                                    jobsWithABSVariantRecips.add(jobId);
                                }
                                else
                                    jobsWithOldImporter.add(jobId);
                            }
                        }
                    }   // try - ps

                    // A registry entry is written only for a non-empty list, so a type group with
                    // no matching jobs leaves no entry behind.
                    if (!jobsWithOldImporter.isEmpty()) {
                        reg.put(LUIReg.Key.AFTER_DATA_CONVERSION, LUIReg.Entry.STANDARD_OR_HOSTED_JOBS_TO_CONVERT, jobsWithOldImporter);
                    }

                    if (!jobsWithABSVariantRecips.isEmpty()) {
                        reg.put(LUIReg.Key.AFTER_DATA_CONVERSION, LUIReg.Entry.AB_SPLIT_VARIANT_JOBS_TO_CONVERT, jobsWithABSVariantRecips);
                    }

                    // The count is the sum of both lists. For example, three CSV jobs and one AB
                    // variant job log "Found 4 jobs to convert".
                    LUIMain.sLogger.log("Found " + (jobsWithOldImporter.size() + jobsWithABSVariantRecips.size()) + " jobs to convert, conversion happens in the background");
                }
                catch (ZXObjectStoreException | SQLException xc)
                {
                    // Registry write failures (ZXObjectStoreException) and SQL failures both abort
                    // the step through the same wrapper.
                    throw new ConversionStep.ConversionStepException(xc);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        sl.addStep(
            "Converting non-just-in-time CSV target groups",
            () -> {
                CacheBase<TargetGroupContainer> cache = LUIMain.getTargetGroupCache();
                // The whole target group cache is walked through an iterator whose failures
                // surface as IteratorException, caught below.
                ExceptionAwareIterator<CacheBase.EntryInfo<TargetGroupContainer>> iter = cache.getEntryList();
                try
                {
                    while (iter.hasNext())
                    {
                        CacheBase.EntryInfo<TargetGroupContainer> eInfo = iter.next();

                        TargetGroup tg = eInfo.mEntry.getmTargetGroup();
                        // Only CSV target groups whose source is not just-in-time are touched;
                        // every other entry is skipped and not stored again.
                        if (tg instanceof TargetGroupCSV && !tg.getSource().isJustInTime())
                        {
                            TargetGroupCSV tgCSV = (TargetGroupCSV)tg;
                            // After the cleanup with false, the container is stored again under
                            // its owning scope so the changed target group is persisted.
                            tgCSV.cleanupForDataProtection(false);
                            eInfo.mEntry.store(eInfo.mOwner);
                        }
                    }
                }
                catch (InternalServerException | ExceptionAwareIterator.IteratorException xc)
                {
                    throw new ConversionStep.ConversionStepException(xc);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        sl.addStep(
            "Converting list/dataset importers",
            () -> {
                CacheBase<ListContainer> cache = LUIMain.getListContainerCache();
                ExceptionAwareIterator<CacheBase.EntryInfo<ListContainer>> iter = cache.getEntryList();

                try
                {
                    while (iter.hasNext())
                    {
                        CacheBase.EntryInfo<ListContainer> eInfo = iter.next();
                        // The owner scope is kept so that every importer converted for this entry
                        // is stored back under the same scope.
                        CacheScope scope = eInfo.mOwner;
                        ListContainer lc = eInfo.mEntry;

                        // Importers held directly by the list container are converted first, then
                        // those of each hosted list it contains.
                        convertImporters(scope, lc);

                        for (Iterator<? extends HostedObjectBase> iter2 = lc.getHostedLists(); iter2.hasNext(); )
                            convertImporters(scope, iter2.next());
                    }
                }
                catch (InternalServerException | ExceptionAwareIterator.IteratorException xc)
                {
                    throw new ConversionStep.ConversionStepException(xc);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        sl.execute();
    }

    /**
     * Triggers the v43 conversion for all importers of the given object, passing a callback that stores the importer.
     *
     * @param scope   Current scope
     * @param oContainer   Object container having the importer(s).
     */
    private void convertImporters(CacheScope scope, HostedObjectBase oContainer)
        throws InternalServerException
    {
        // A null container yields a null iterator, so the loop body never runs and nothing is
        // converted.
        for (Iterator<HostedDataImporter> iter = oContainer == null ? null : oContainer.getImporters();
             iter != null && iter.hasNext(); )
        {
            HostedDataImporter importer = iter.next();
            // The lambda is passed to convertToV43 as the callback that stores the importer; it
            // captures this container, its scope and the importer.
            importer.convertToV43(() -> {
                // An importer that belongs to the list container itself is stored with a null
                // container sequence number; one belonging to a hosted list is stored with that
                // list's sequence number alongside the list container's.
                String containerSeqNo = (oContainer instanceof ListContainer) ? null : oContainer.getmSeqNo();
                importer.store(oContainer.getListContainerSeqNo(), containerSeqNo, scope);});
        }
    }
}
