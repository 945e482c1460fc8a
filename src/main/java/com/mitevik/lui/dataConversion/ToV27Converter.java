/*
 * Upgrades stored data to version 27 over one connection. It drops the version 26 user agents and
 * events tables and recreates the events table in its version 27 layout. Because the old events
 * are discarded, it then resets every job's event_count to zero rather than recomputing it. SQL
 * failures are wrapped in InternalServerException.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Converter for data version 27; all of its work happens in performConversion.
 */
public class ToV27Converter extends ConverterBase
{
    @Override
    public void performConversion()
            throws InternalServerException
    {
        SystemDatabasePlugin databasePlugin = LUIMain.getMainDBPlugin();
        try (Connection conn = LUIMain.getMainDBConnection())
        {
            /* drop events and user agents tables and recreate the events table */
            databasePlugin.dropTable(TableList.getTable(TableID.USER_AGENTS_TABLE, 26), conn);
            databasePlugin.dropTable(TableList.getTable(TableID.EVENTS_TABLE, 26), conn);
            // The events table is dropped in its version 26 form and then created from the version
            // 27 definition.
            TableList.getTable(TableID.EVENTS_TABLE, 27).checkIfTableExistsAndInitIfNecessary(conn, true);

            /* reset event counters of jobs */
            DatabaseTable jobsTable = TableList.getTable(TableID.JOBS_TABLE, 27);
            // The counters are reset only when the jobs table exists, and the reset is committed
            // right away.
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
    }
}
