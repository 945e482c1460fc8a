package com.mitevik.lui.db.tables;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

import java.util.TreeSet;

/**
 * Time series of system metrics, one row per TIME. The table is included in standard backup write
 * and restore.
 */
public class SystemStatisticsTable extends StandardBackupTable {

    public static SystemStatisticsTable get() {
        return (SystemStatisticsTable) TableList.getTable(TableID.SYSTEM_STATISTICS_TABLE, 52);
    }

    public static String name() {
        return TableList.getTableName(TableID.SYSTEM_STATISTICS_TABLE, 52);
    }

    /**
     * How a column is combined over several rows. Job and size gauges take MAX. Free disk takes
     * MIN, so the lowest free space shows. Per-interval request and send counts take SUM, and
     * request times take AVG.
     */
    public enum Aggregate {
        MAX,
        MIN,
        SUM,
        AVG
    }

    public enum Col implements TableColumn {
        /**
         * TIME has a null aggregate, so code reading mAggregateFunction must handle null for this
         * column.
         */
        TIME(null),             // timestamp.
        NEW_JOBS(Aggregate.MAX),        // Unhandled + handled + in-progress mail jobs.
        UNHANDLED_JOBS(Aggregate.MAX),
        HANDLED_JOBS(Aggregate.MAX),
        SENT_JOBS(Aggregate.SUM),       // Count of sent mail jobs in the last interval.
        SENT_RECIPS(Aggregate.SUM),     // Count of sent recipient mails in the last interval.
        REPORTS(Aggregate.MAX),         // Count of reporting mail jobs.
        EVENTS(Aggregate.MAX),          // Count of reporting events.
        DATASETS(Aggregate.MAX),        // Count of data sets.
        LISTS(Aggregate.MAX),           // Count of data set lists.
        MEMBERS(Aggregate.MAX),         // Count of data set members.
        LUI_DISK_USED(Aggregate.MAX),   // Disk space used by LUI.
        LUI_DISK_FREE(Aggregate.MIN),   // Disk space free on LUI partition.
        TRK_DISK_USED(Aggregate.MAX),   // Disk space used by LUI-TRK.
        TRK_DISK_FREE(Aggregate.MIN),   // Disk space free on TRK partition.
        HUB_DISK_USED(Aggregate.MAX),   // Disk space used by LUI-HUB.
        HUB_DISK_FREE(Aggregate.MIN),   // Disk space free on HUB partition.
        LUI_DB(Aggregate.MAX),          // Vertica database size.
        LUI_REQCNT(Aggregate.SUM),      // Number of requests served by LUI.
        LIST_REQCNT(Aggregate.SUM),     // Number of requests served by LUI related to list management.
        TRK_REQCNT(Aggregate.SUM),      // Number of requests served by LUI related to reporting.
        HUB_REQCNT(Aggregate.SUM),      // Number of requests served by LUI related to hub.
        LUI_AVGT(Aggregate.AVG),        // Average request time of LUI.
        LIST_AVGT(Aggregate.AVG),       // Average request time of LUI related to list management.
        TRK_AVGT(Aggregate.AVG),        // Average request time of LUI related to reporting.
        HUB_AVGT(Aggregate.AVG),        // Average request time of LUI related to hub.
        BACKUP_TIME(Aggregate.MAX);     // Time when LUI was last backed up.

        /**
         * Set once per constant; it may be null (see TIME).
         */
        public final Aggregate mAggregateFunction;

        Col(Aggregate aggregate) {
            mAggregateFunction = aggregate;
        }

        @Override
        public TableID getTableID() {
            return TableID.SYSTEM_STATISTICS_TABLE;
        }

    }

    public SystemStatisticsTable(ZTableWithIndexes newTI) {
        super(newTI);
    }

    @Override
    public DatabaseTable.TableRowFilter getRowFilter(BackupMaster.BackupType backupType, TreeSet<String> interestingJobIDs, TreeSet<Integer> interestingRecipIDs)
    {
        // Migration backups drop every row of this table; other backup types get null.
        if (backupType == BackupMaster.BackupType.MIGRATION)
        {
            return r -> false;
        }
        return null;
    }

    @Override
    public boolean isIncludedInStandardBackupWrite() {
        return true;
    }

    @Override
    public boolean isIncludeInStandardBackupRestore(int backedUpDBVersion) {
        return true;
    }
}
