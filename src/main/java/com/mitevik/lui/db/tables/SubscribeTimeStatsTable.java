/*
 * Declares the subscribe-time statistics table, with its six columns and a lazily cached instance.
 * The table takes part in standard backup write and restore for any backed-up version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class SubscribeTimeStatsTable extends StandardBackupTable
{
    /**
     * Set by the first get() call and returned by every later one. Because get() is synchronized,
     * concurrent first calls resolve the table only once.
     */
    private static SubscribeTimeStatsTable sCurrentVersion;

    public static synchronized SubscribeTimeStatsTable get()
    {
        if(sCurrentVersion == null)
        {
            sCurrentVersion = (SubscribeTimeStatsTable) TableList.getTable(TableID.SUBSCRIBE_TIME_STATS_TABLE, 52);
        }

        return sCurrentVersion;
    }

    /**
     * Looks the name up on every call instead of taking it from the cached instance.
     */
    public static String name()
    {
        return TableList.getTableName(TableID.SUBSCRIBE_TIME_STATS_TABLE, 52);
    }

    public enum Col implements TableColumn
    {
        SUBSCRIBE_TIME,     // subscribe time.
        UNSUBSCRIBE_TIME,   // subscribe+unsubscribe time.
        SEQ_NO,             // List id.
        TYPE,               // SubscriberCountType
        SUBSCRIBE_CHANGE_SOURCE,
        UNSUBSCRIBE_CHANGE_SOURCE;

        @Override
        public TableID getTableID()
        {
            return TableID.SUBSCRIBE_TIME_STATS_TABLE;
        }

    }

    public SubscribeTimeStatsTable(ZTableWithIndexes newTI)
    {
        super(newTI);
    }

    @Override
    public boolean isIncludedInStandardBackupWrite()
    {
        return true;
    }

    @Override
    public boolean isIncludeInStandardBackupRestore(int backedUpDBVersion)
    {
        return true;
    }

}
