/*
 * Table definition for hosted table conversion info, which records a container/list sequence pair
 * and a rename step. Its rows are left out of both standard backup writing and restoring.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class HostedTableConversionInfoTable extends StandardBackupTable
{
    public static enum Col implements TableColumn
    {
        CONTAINER_SEQ_NO,
        LIST_SEQ_NO,
        RENAME_STEP;

        public TableID getTableID()
        {
            return TableID.HOSTED_TABLE_CONVERSION_INFO_TABLE;
        }
    }

    /**
     * Unlike the cached accessors in this package, each call looks the table up again through
     * TableList.
     */
    public static HostedTableConversionInfoTable get()
    {
        return (HostedTableConversionInfoTable) TableList.getTable(TableID.HOSTED_TABLE_CONVERSION_INFO_TABLE, 52);
    }

    public static String name()
    {
        return TableList.getTableName(TableID.HOSTED_TABLE_CONVERSION_INFO_TABLE, 52);
    }

    public HostedTableConversionInfoTable(ZTableWithIndexes jdbcPlugin)
    {
        super(jdbcPlugin);
    }

    /**
     * Excluded from backup writes; the restore check below also returns false for every major
     * version.
     */
    @Override
    public boolean isIncludedInStandardBackupWrite()
    {
        return false;
    }

    @Override
    public boolean isIncludeInStandardBackupRestore(int majorVersion)
    {
        return false;
    }

}
