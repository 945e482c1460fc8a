/*
 * Upgrades stored data to version 46 through two conversion steps. The first adds a PROF_TAB_INDEX
 * column to the job delivery stats table, creates the next-to-last index of its version-46
 * definition, copies each job's TABLE_INDEX from the job catalog into the new column, and then
 * creates the last index. The second deletes bounce statistics rows for jobs whose delivery stats
 * rows have a container sequence number of -1 and were sent at or after the recorded version-43
 * upgrade time. SQL failures in either step become ConversionStepExceptions.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.BounceStatisticsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ToV46Converter extends ConverterBase
{
    @Override
    protected void performConversion()
        throws ConversionErrorsException
    {
        ConversionStepList sl = new ConversionStepList();

        sl.addStep(
            "Upgrading job delivery stats table",
            () -> {
                try (Connection conn = LUIMain.getMainDBConnection()) {
                    // Add the PROF_TAB_INDEX column
                    LUIMain.sLogger.log("Adding PROF_TAB_INDEX column to job delivery stats table");
                    SystemDatabasePlugin sdp = LUIMain.getMainDBPlugin();
                    sdp.addNewColumn(TableList.getTableName(TableID.JOB_DELIVERY_STATS_TABLE, 46),
                                     TableList.getColumnDefinition(TableID.JOB_DELIVERY_STATS_TABLE, JobDeliveryStatsTable.Col.PROF_TAB_INDEX, 46),
                                     conn, LUIMain.sLogger);

                    // Create the next-to-last index of the table definition
                    LUIMain.sLogger.log("Adding new index to job delivery stats table");
                    // The index array is fetched once and used for both index creations. With five
                    // definitions, positions 3 and 4 are created, the first before the column is
                    // filled and the second after, so the definition must hold at least two
                    // indexes.
                    ZIndexDefinition[] indexDefs = TableList.getTable(TableID.JOB_DELIVERY_STATS_TABLE, 46).getIndexes();
                    sdp.createIndex(TableList.getTableName(TableID.JOB_DELIVERY_STATS_TABLE, 46),
                                    indexDefs[indexDefs.length - 2], conn, LUIMain.sLogger);

                    // Fill the PROF_TAB_INDEX column with each job's TABLE_INDEX from the job catalog
                    LUIMain.sLogger.log("Seeding PROF_TAB_INDEX column with initial values");
                    try (Statement ps2 = conn.createStatement();
                         PreparedStatement ps3 = conn.prepareStatement("update " + TableList.getTableName(TableID.JOB_DELIVERY_STATS_TABLE, 46)
                                                                       + " set " + TableList.getColumnDefinition(TableID.JOB_DELIVERY_STATS_TABLE, JobDeliveryStatsTable.Col.PROF_TAB_INDEX, 46).mName + "=? where "
                                                                       + TableList.getColumnDefinition(TableID.JOB_DELIVERY_STATS_TABLE, JobDeliveryStatsTable.Col.JOB_ID, 46).mName + "=?"))
                    {
                        // Runs one update per catalog row, keyed by job ID. A job with no delivery
                        // stats rows updates nothing, and a job with several rows has all of them
                        // set to the same index.
                        ResultSet rs = ps2.executeQuery("select "
                                                        + TableList.getColumnDefinition(TableID.JOB_CATALOG_TABLE, JobCatalogTable.Col.TABLE_INDEX, 46).mName + " , "
                                                        + TableList.getColumnDefinition(TableID.JOB_CATALOG_TABLE, JobCatalogTable.Col.JOB_ID, 46).mName + " from "
                                                        + TableList.getTableName(TableID.JOB_CATALOG_TABLE, 46));
                        while (rs.next()) {
                            int tabIndex = rs.getInt(1);
                            String jobID = rs.getString(2);
                            LUIMain.sLogger.log("Job " + jobID + ": Setting PROF_TAB_INDEX to " + tabIndex);
                            ps3.setInt(1, tabIndex);
                            ps3.setString(2, jobID);
                            ps3.executeUpdate();
                            // Committing after each update keeps the jobs already seeded if a
                            // later row fails.
                            conn.commit();
                        }
                    }

                    // Create the last index of the table definition
                    LUIMain.sLogger.log("Adding new index to job delivery stats table");
                    sdp.createIndex(TableList.getTableName(TableID.JOB_DELIVERY_STATS_TABLE, 46),
                                    indexDefs[indexDefs.length - 1], conn, LUIMain.sLogger);
                } catch (SQLException xc) {
                    throw new ConversionStep.ConversionStepException(xc);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        sl.addStep(
            "Cleanup of unnecessary entries in bounce statistics table",
            () -> {
                try (Connection conn = LUIMain.getMainDBConnection();
                     PreparedStatement ps = conn.prepareStatement("select distinct " + TableList.getColumnDefinition(TableID.JOB_DELIVERY_STATS_TABLE, JobDeliveryStatsTable.Col.JOB_ID, 46).mName + " from "
                                                                  + TableList.getTableName(TableID.JOB_DELIVERY_STATS_TABLE, 46) + " where "
                                                                  + TableList.getColumnDefinition(TableID.JOB_DELIVERY_STATS_TABLE, JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO, 46).mName + " =? and "
                                                                  + TableList.getColumnDefinition(TableID.JOB_DELIVERY_STATS_TABLE, JobDeliveryStatsTable.Col.SEND_TIME, 46).mName + " >=?");
                     PreparedStatement ps2 = conn.prepareStatement("delete from " + TableList.getTableName(TableID.BOUNCE_STATISTICS_TABLE, 46) + " where "
                                                                   + TableList.getColumnDefinition(TableID.BOUNCE_STATISTICS_TABLE, BounceStatisticsTable.Col.JOB_ID, 46).mName + " =?")) {
                    // Without a recorded version-43 upgrade timestamp the lower bound becomes 0,
                    // so every send time at or above 0 qualifies.
                    Long upGradeTimeStamp = DataConverter.getUpgradeTimestamp(43);
                    ps.setInt(1, -1);
                    ps.setLong(2, upGradeTimeStamp == null ? 0 : upGradeTimeStamp);
                    ResultSet rs = ps.executeQuery();
                    // Job IDs are distinct, so each job's bounce rows are deleted once and
                    // committed at once, and a log line is written only when at least one row was
                    // removed.
                    while (rs.next()) {
                        String jobID = rs.getString(1);
                        ps2.setString(1, jobID);
                        int rowCount = ps2.executeUpdate();
                        conn.commit();
                        if (rowCount > 0)
                            LUIMain.sLogger.log("Removed " + rowCount + " rows for job " + jobID + " from " + TableList.getTableName(TableID.BOUNCE_STATISTICS_TABLE, 46));
                    }
                } catch (SQLException xc) {
                    throw new ConversionStep.ConversionStepException(xc);
                }

                return ConversionStep.Result.OK_CONTINUE;
            }
        );

        sl.execute();
    }
}
