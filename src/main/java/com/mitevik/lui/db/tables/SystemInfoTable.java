/*
 * Declares the system info table, which holds the instance ID, the first and last connection
 * timestamps and a connection count. It is excluded from standard backup write and restore. Its
 * existence check can also seed a row once the base check has run.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SystemInfoTable extends StandardBackupTable
{
    public static SystemInfoTable get()
    {
        return (SystemInfoTable) TableList.getTable(TableID.SYSTEM_INFO_TABLE, 52);
    }

    public static String name()
    {
        return TableList.getTableName(TableID.SYSTEM_INFO_TABLE, 52);
    }

    public enum Col implements TableColumn
    {
        INSTANCE_ID,               // GUID, will change when restoring a backup to a blank instance.
        FIRST_CONNECTION_TIMESTAMP,   // InstanceConnectionType, when the instance is started the first time, or the instance is restored from backup.
        LAST_CONNECTION_TIMESTAMP,
        CONNECTIONS_COUNT
        ;
        @Override
        public TableID getTableID()
        {
            return TableID.SYSTEM_INFO_TABLE;
        }

    }

    public SystemInfoTable(ZTableWithIndexes newTI)
    {
        super(newTI);
    }

    @Override
    public boolean isIncludedInStandardBackupWrite()
    {
        return false;
    }

    @Override
    public boolean isIncludeInStandardBackupRestore(int backedUpDBVersion)
    {
        return false;
    }

    /**
     * Runs the base check first and returns its result unchanged. When that result is false and
     * initIfNecessary is set, it inserts one row and commits on the caller's connection. The row
     * holds the instance ID, the current time in milliseconds and a count of 1.
     */
    @Override
    public boolean checkIfTableExistsAndInitIfNecessary(
        Connection aConn,
        SystemDatabasePlugin aDBPI,
        boolean strict,
        boolean initIfNecessary
    ) throws SQLException, InternalServerException
    {
        boolean newlyCreatedTable = super.checkIfTableExistsAndInitIfNecessary(aConn, aDBPI, strict, initIfNecessary);
        if ((!newlyCreatedTable) && initIfNecessary)
        {
            try (PreparedStatement st = aConn.prepareStatement(mTableDefinition.getInsertSQL()))
            {
                st.setString(1, LUIMain.getInstanceID());
                // A single now value fills both the second and third parameters, so the two seeded
                // timestamps are exactly equal.
                long now = System.currentTimeMillis();
                st.setLong(2, now);
                st.setLong(3, now);
                st.setLong(4, 1L); // Hard-code the first connection number.

                st.executeUpdate();
                aConn.commit();
            }
        }
        return newlyCreatedTable;
    }
}
