/*
 * Table definition for per-subscriber delivery statistics of jobs, with a cached accessor and
 * backup settings. Its rows are written and restored in standard backups. For migration backups a
 * row filter keeps only the rows whose job is in the preserved set, and every other backup type
 * gets no filter.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

public class JobDeliveryStatsTable extends StandardBackupTable
{
    public static enum Col implements TableColumn
    {
        JOB_ID,
        CONTENT_VARIANT_REF,
        CONTAINER_SEQ_NO,
        LIST_SEQ_NO,
        SUBSCRIBER_SEQ_NO,
        LUI_PR_ID,
        SUBSCRIBER_INDEX,
        SEND_TIME,
        UEMAIL,
        BOUNCED,
        PROF_TAB_INDEX;

        public TableID getTableID()
        {
            return TableID.JOB_DELIVERY_STATS_TABLE;
        }
    }

    /**
     * Cached instance set by the synchronized get() on its first call.
     */
    private static JobDeliveryStatsTable sCurrentVersion;

    public static synchronized JobDeliveryStatsTable get()
    {
        if(sCurrentVersion == null)
        {
            sCurrentVersion = (JobDeliveryStatsTable) TableList.getTable(TableID.JOB_DELIVERY_STATS_TABLE, 52);
        }
        return sCurrentVersion;
    }

    public static String name()
    {
        return TableList.getTableName(TableID.JOB_DELIVERY_STATS_TABLE, 52);
    }

    public JobDeliveryStatsTable(ZTableWithIndexes jdbcPlugin)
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
     * Returns null for any backup type other than MIGRATION. For a migration the filter reads each
     * row's JOB_ID by column label, which is the enum constant name. A row with job "J1" is
     * accepted only if preserveJobs contains "J1".
     */
    @Override
    public DatabaseTable.TableRowFilter getRowFilter(final BackupMaster.BackupType btype, final TreeSet<String> preserveJobs, final TreeSet<Integer> preserveContainers)
    {
        // For migrations only the rows of the preserved jobs are kept
        return btype != BackupMaster.BackupType.MIGRATION ? null :
            new DatabaseTable.TableRowFilter() {
                @Override
                public boolean isRowAccepted(ResultSet row) throws SQLException
                {
                    String jobID = row.getString(Col.JOB_ID.toString());
                    return preserveJobs.contains(jobID);
                }
            };
    }
}
