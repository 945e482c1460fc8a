/*
 * Declares the subscriber count statistics table, which holds confirmed and unconfirmed counts per
 * list sequence number and count type. The instance is cached lazily, and the table is left out of
 * standard backups.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class SubscriberCountStatsTable extends StandardBackupTable
{
    /**
     * Filled by the first synchronized get() call and reused afterwards.
     */
    private static SubscriberCountStatsTable sCurrentVersion;

    public static synchronized SubscriberCountStatsTable get()
    {
        if(sCurrentVersion == null)
        {
            sCurrentVersion = (SubscriberCountStatsTable) TableList.getTable(TableID.SUBSCRIBER_COUNT_STATS_TABLE, 52);
        }
        return sCurrentVersion;
    }

    public static String name()
    {
        return TableList.getTableName(TableID.SUBSCRIBER_COUNT_STATS_TABLE, 52);
    }

    public enum Col implements TableColumn
    {
        SEQ_NO,             // List id.
        TYPE,               // SubscriberCountType
        CONFIRMED_COUNT,    // Confirmed subscriber count.
        UNCONFIRMED_COUNT;  // Unconfirmed subscriber count
                            // definition: size of the universe, minus confirmed, minus unsubscribed, minus duplicates.

        @Override
        public TableID getTableID()
        {
            return TableID.SUBSCRIBER_COUNT_STATS_TABLE;
        }
    }

    public SubscriberCountStatsTable(ZTableWithIndexes newTI)
    {
        super(newTI);
    }
    /**
     * Both backup checks return false, so these counts are neither written to standard backups nor
     * restored from them, whatever the backed-up version.
     */
    @Override
    public boolean isIncludedInStandardBackupWrite() { return false; }

    @Override
    public boolean isIncludeInStandardBackupRestore(int backedUpDBVersion) { return false; }
}
