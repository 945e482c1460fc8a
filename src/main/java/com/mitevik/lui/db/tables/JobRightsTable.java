/*
 * Table definition for job rights, linking a user reference and a job id to a right. Its rows are
 * written to standard backups and restored for any major version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class JobRightsTable extends StandardBackupTable
{
    public static enum Col implements TableColumn
    {
        USER_REF,
        JOB_ID,
        JOB_RIGHT;

        public TableID getTableID()
        {
            return TableID.JOB_RIGHTS_TABLE;
        }
    }

    /**
     * No caching: TableList is consulted on each call.
     */
    public static JobRightsTable get()
    {
        return (JobRightsTable) TableList.getTable(TableID.JOB_RIGHTS_TABLE, 52);
    }

    public static String name()
    {
        return TableList.getTableName(TableID.JOB_RIGHTS_TABLE, 52);
    }

    public JobRightsTable(ZTableWithIndexes jdbcPlugin)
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
