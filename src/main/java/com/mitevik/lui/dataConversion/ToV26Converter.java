/*
 * Upgrades stored data to version 26 in steps that run in order. It appends the new job counter
 * column to the jobs table, sets event_count to zero for every job, and then sets each job's count
 * to the number of events carrying its ref, grouped by job_ref in the events table. Finally it
 * deletes the SystemTemplates key from the registry. Each database step opens its own connection
 * in try-with-resources, and every failure is wrapped in InternalServerException.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Converter for data version 26; all of its work happens in performConversion.
 */
public class ToV26Converter extends ConverterBase
{
    @Override
    public void performConversion()
            throws InternalServerException
    {
        /* new job counters */
        addColumnToEndOfTable(26, TableID.JOBS_TABLE, null);

        /* clear event counts in jobs table */
        try (Connection conn = LUIMain.getMainDBConnection())
        {
            DatabaseTable jobsTable = TableList.getTable(TableID.JOBS_TABLE, 26);
            // The counters are zeroed only when the jobs table exists; otherwise this step does
            // nothing.
            if (DBUtil.checkTableExists(jobsTable.getName(), conn))
            {
                try (Statement updateStatement = conn.createStatement())
                {
                    updateStatement.executeUpdate(
                        "update " + jobsTable.getName() + " set event_count = 0");
                }
                conn.commit();
            }
        }
        catch (SQLException e)
        {
            throw new InternalServerException("Error during conversion", e);
        }

        /* initialize event counts of jobs in jobs table based on existing events */
        final String jobsTableName = TableList.getTableName(
            TableID.JOBS_TABLE, 26);
        final String eventsTableName = TableList.getTableName(
            TableID.EVENTS_TABLE, 26);
        LUIMain.sLogger.log("Initializing event counts in table " + jobsTableName + " by " +
            "reading from " + eventsTableName + "...");

        // The update statement is prepared on the main connection, while the grouped count query
        // runs on the streaming connection.
        try (Connection conn = LUIMain.getMainDBConnection();
              PreparedStatement updateStatement =
                conn.prepareStatement("update " + jobsTableName + " set event_count = ? where ref = ?"))
        {
            Connection streamingConn = null;
            try
            {
                streamingConn = getAndPrepareStreamingAccessConnection(conn);
                try (PreparedStatement countStatement =
                        streamingConn.prepareStatement("select job_ref, count(job_ref) from " +
                            eventsTableName + " group by job_ref"))
                {
                    ResultSet resultSet = countStatement.executeQuery();
                    // Each job with events is updated and committed on its own; for example, three
                    // events with job_ref 12 set event_count to 3 where ref is 12, and jobs
                    // without events keep the zero set earlier.
                    while (resultSet.next())
                    {
                        int job_ref = resultSet.getInt(1);
                        int count = resultSet.getInt(2);
                        updateStatement.setInt(2, job_ref);
                        updateStatement.setInt(1, count);
                        updateStatement.executeUpdate();
                        conn.commit();
                    }
                }
            }
            finally
            {
                // When the streaming connection is the main connection it is not released here,
                // because try-with-resources closes it.
                if (streamingConn != conn)
                {
                    try
                    {
                        LUIMain.releaseMainDBConnection(streamingConn);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new InternalServerException("Error initializing event counts in jobs table", e);
        }

        /* remove old system template files from registry */
        try
        {
            // The registry key is removed only after both database steps have succeeded.
            LUIMain.getRegistry().delete(LUIReg.Key.DEFAULT.subkey("SystemTemplates"));
        }
        catch (ZXObjectStoreException e)
        {
            throw new InternalServerException("Unable to remove old system template files during data conversion", e);
        }
    }
}
