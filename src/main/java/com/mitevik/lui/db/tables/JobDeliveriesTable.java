/*
 * Table definition for per-owner job delivery records. The class is marked deprecated, yet its
 * rows are still written to standard backups and restored for any major version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

@Deprecated
public class JobDeliveriesTable extends StandardBackupTable
{
    public static enum Col implements TableColumn
    {
        LUI_ID,
        LUI_ID_TYPE,
        SEND_DATE,
        RECIPIENTS_COUNT,
        BYTE_SIZE,
        FULL_JOB_ID,
        TITLE;

        public TableID getTableID()
        {
            return TableID.JOB_DELIVERIES_TABLE;
        }
    }

    /**
     * Looked up through TableList on every call, with no caching.
     */
    public static JobDeliveriesTable get()
    {
        return (JobDeliveriesTable) TableList.getTable(TableID.JOB_DELIVERIES_TABLE, 52);
    }

    public static String name()
    {
        return TableList.getTableName(TableID.JOB_DELIVERIES_TABLE, 52);
    }

    public JobDeliveriesTable(ZTableWithIndexes jdbcPlugin)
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

}
