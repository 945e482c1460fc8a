/*
 * Table definition mapping jobs to social media application references, with backup settings that
 * include the table in writes and restores. It also offers a static helper that inserts one
 * job-to-application mapping on a connection supplied by the caller.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JobSocialMediaApplicationsMapTable extends StandardBackupTable
{
    /**
     * JOB_REF is still part of the column set but is marked deprecated; the insert below does not
     * fill it.
     */
    public static enum Col implements TableColumn
    {
        JOB_ID,
        MEDIA_APPLICATION_REF,
        @Deprecated
        JOB_REF;

        public TableID getTableID()
        {
            return TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE;
        }
    }

    public static JobSocialMediaApplicationsMapTable get()
    {
        return (JobSocialMediaApplicationsMapTable) TableList.getTable(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 52);
    }

    public static String name()
    {
        return TableList.getTableName(TableID.JOB_SOCIAL_MEDIA_APPLICATIONS_MAP_TABLE, 52);
    }

    public JobSocialMediaApplicationsMapTable(ZTableWithIndexes jdbcPlugin)
    {
        super(jdbcPlugin);
    }

    @Override
    public boolean isIncludedInStandardBackupWrite()
    {
        return true;
    }

    @Override
    public boolean isIncludeInStandardBackupRestore(int majorVersion)
    {
        return true;
    }

    /**
     * Inserts one mapping row on the caller's connection. Only the statement is closed here;
     * committing and closing the connection are left to the caller.
     */
    public static void registerSharingApp(@NotNull final String jobID,
                                          final int appRef,
                                          @NotNull final Connection conn)
        throws SQLException
    {
        // Only JOB_ID and MEDIA_APPLICATION_REF are named, so any other column takes the table's
        // default. The column names come from the enum constant names.
        try(PreparedStatement ppstmt = conn.prepareStatement("insert into " + JobSocialMediaApplicationsMapTable.name() + " (" + JobSocialMediaApplicationsMapTable.Col.JOB_ID + ", " + JobSocialMediaApplicationsMapTable.Col.MEDIA_APPLICATION_REF + ") values (?,?)"))
        {
            ppstmt.setString(1, jobID);
            ppstmt.setInt(2, appRef);

            ppstmt.executeUpdate();
        }
    }
}
