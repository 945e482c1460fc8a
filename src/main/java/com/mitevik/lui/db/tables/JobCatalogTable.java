/*
 * Table definition for the job catalog, pairing a job id with a table index. Its rows are included
 * in standard backup writes and restored for any major version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class JobCatalogTable extends StandardBackupTable
{
    public static enum Col implements TableColumn
    {
        JOB_ID,
        TABLE_INDEX;

        public TableID getTableID()
        {
            return TableID.JOB_CATALOG_TABLE;
        }
    }

    /**
     * No cached instance: each call asks TableList for the table.
     */
    public static JobCatalogTable get()
    {
        return (JobCatalogTable) TableList.getTable(TableID.JOB_CATALOG_TABLE, 52);
    }

    public static String name()
    {
        return TableList.getTableName(TableID.JOB_CATALOG_TABLE, 52);
    }

    public JobCatalogTable(ZTableWithIndexes jdbcPlugin)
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
