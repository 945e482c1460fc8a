/*
 * Runs a data conversion as two ordered steps, queued in a ConversionStepList and run together at
 * the end of performConversion. The first step opens one main database connection and sets the
 * varchar size of seventeen job ID columns across fourteen tables to the sizes in the version 40
 * table definitions. The second step marks the job cache as ready, reads the IDs of handled jobs
 * from the job summaries table, and builds a nested step list. Each step in that list loads one
 * job, clears its report result buffers and stores it. changeVarcharSize looks up the version 40
 * table name, column definition and indexes and passes them to DBUtil.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.ABSplitJobSummariesTable;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.BounceCandidateJobsTable;
import com.mitevik.lui.db.tables.BounceStatisticsTable;
import com.mitevik.lui.db.tables.FollowUpJobsTable;
import com.mitevik.lui.db.tables.HostedDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.MailJobIDMappingTable;
import com.mitevik.lui.db.tables.MailJobRedirectTable;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.JobListType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class ToV40Converter extends ConverterBase {

    @SuppressWarnings("unchecked")
    @Override
    protected void performConversion() throws IOException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException,
    ConversionErrorsException {
        // Adding steps here runs nothing; both steps run in the order they were added when
        // steps.execute() is called at the end of this method.
        ConversionStepList steps = new ConversionStepList();
        steps.addStep("Changing column sizes", new ConversionStep() {
            @Override
            public Result execute() throws ConversionStepException {
                // Every column change shares this one connection, which try-with-resources closes
                // after the last call. An SQLException from any call skips the remaining columns
                // and surfaces as a ConversionStepException.
                try (Connection conn = LUIMain.getMainDBConnection()) {
                    SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
                    changeVarcharSize(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, ABSplitJobSummariesTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, ABSplitJobSummariesTable.Col.VARIANT_JOB_ID,
                            dbPlugin, conn);
                    changeVarcharSize(TableID.AUTO_REPEAT_INFO_TABLE, AutoRepeatInfoTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.BOUNCE_CANDIDATE_JOBS_TABLE, BounceCandidateJobsTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.BOUNCE_STATISTICS_TABLE, BounceStatisticsTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.FOLLOWUP_JOBS_TABLE, FollowUpJobsTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.FOLLOWUP_JOBS_TABLE, FollowUpJobsTable.Col.FOLLOWUP_JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.HOSTED_DELIVERY_STATS_TABLE, HostedDeliveryStatsTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.JOB_CATALOG_TABLE, JobCatalogTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.JOB_RIGHTS_TABLE, JobRightsTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, JobSocialMediaApplicationsMapTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.JOBS_TABLE, JobsTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.JOB_SUMMARIES_TABLE, JobSummariesTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.MAIL_JOB_ID_MAPPING_TABLE, MailJobIDMappingTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.MAIL_JOB_ID_MAPPING_TABLE, MailJobIDMappingTable.Col.ORI_JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.MAIL_JOB_REDIRECT_TABLE, MailJobRedirectTable.Col.JOB_ID, dbPlugin, conn);
                    changeVarcharSize(TableID.SOCIAL_SHARING_COUNTS_TABLE, SocialSharingCountsTable.Col.JOB_ID, dbPlugin, conn);
                } catch (SQLException sE) {
                    throw new ConversionStepException(sE);
                }
                return Result.OK_CONTINUE;
            }
        });

        steps.addStep("Resetting quick report result buffers", new ConversionStep() {
            @Override
            public Result execute() throws ConversionStepException, ConversionErrorsException {
                // The flag is set before the query and before any per-job step fetches a job
                // through getJobIfPossible.
                JobCache.sDatabaseReady = true;
                // The statement selects the IDs of handled jobs from the version 40 job summaries
                // table. The connection, statement and result set stay open until
                // handledList.execute() below returns, because that call is inside this try block.
                try (Connection conn = LUIMain.getMainDBConnection();
                        PreparedStatement stmt = JobSummariesTable.getStatementForJobIds(conn, 40,
                                JobListType.HANDLED);
                        ResultSet handledSet = stmt.executeQuery()) {
                    ConversionStepList handledList = new ConversionStepList("Working through all handled jobs");
                    while (handledSet.next()) {
                        // The ID is copied into a final local so each anonymous step keeps the ID
                        // of its own row, not a value read later from the result set.
                        final String jobID = handledSet.getString(1);
                        handledList.addStep("Working on job with id " + jobID, new ConversionStep() {
                            @Override
                            public Result execute() throws ConversionStepException {
                                // A job that cannot be loaded comes back as null and is skipped.
                                // Its step still returns OK_CONTINUE, so the remaining jobs are
                                // processed.
                                MailJob job = getJobIfPossible(jobID);
                                if (job != null) {
                                    try {
                                        // The job keeps these buffers in its content variants.
                                        job.getContentVariants().clearReportResultBuffers();
                                        // The job is marked as modified before store() is called.
                                        job.setModified();
                                        job.store();
                                    } catch (ZXObjectStoreException ex) {
                                        throw new ConversionStepException(ex);
                                    }
                                }
                                return Result.OK_CONTINUE;
                            }
                        });
                    }
                    // The child steps run only after every row has been read, so no job is stored
                    // while the loop is still reading rows.
                    handledList.execute();
                } catch (SQLException sE) {
                    throw new ConversionStepException(sE);
                }
                return Result.OK_CONTINUE;
            }
        });
        steps.execute();
    }

    /**
     * Changes the size of one varchar column, using the table name, column definition and index
     * definitions that TableList gives for schema version 40. The column is resolved through its
     * TableID, so one TableColumn constant from the table's Col set is enough to find everything
     * DBUtil needs.
     */
    private static void changeVarcharSize(TableID tableID, TableColumn tableColumn, SystemDatabasePlugin dbPlugin, Connection conn)
            throws SQLException {

        final String tableName = TableList.getTableName(tableID, 40);
        final ZColumnDefinition columnDefinition = TableList.getColumnDefinition(tableID, tableColumn,
                40);
        // The index definitions on this column are kept in a raw Collection and passed on to
        // DBUtil unchanged.
        final Collection indexDefinitions = TableList.getIndexesForColumn(tableID, tableColumn,
                40);
        // The log line gives only the table name, so a table with two changed columns is logged
        // twice.
        LUIMain.sLogger.log("Changing table " + tableName);
        // The new size and nullability both come from the version 40 definition, so the column is
        // changed to match that schema. Any SQLException goes back to the caller, which ends the
        // column-size step.
        DBUtil.changeVarcharSize(dbPlugin, tableName, columnDefinition.mName, columnDefinition.mSize,
                columnDefinition.mNullableType.mIsNullable, indexDefinitions, conn, LUIMain.sLogger);
    }
}
