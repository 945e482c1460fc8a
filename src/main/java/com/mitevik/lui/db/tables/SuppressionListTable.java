/*
 * Declares the suppression list table, which pairs a list sequence number with an email or SMS
 * address. It stays in standard backup write and restore for every backed-up version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class SuppressionListTable extends StandardBackupTable
{
    /**
     * Resolves the table through the table list on each call rather than caching it.
     */
    public static SuppressionListTable get()
    {
        return (SuppressionListTable) TableList.getTable(TableID.SUPPRESSION_LIST_TABLE, 52);
    }

    public static String name()
    {
        return TableList.getTableName(TableID.SUPPRESSION_LIST_TABLE, 52);
    }

    public enum Col implements TableColumn
    {
        LIST_SEQ_NO,               // List id.
        ADDRESS                     // email or sms
        ;
        @Override
        public TableID getTableID()
        {
            return TableID.SUPPRESSION_LIST_TABLE;
        }
    }

    public SuppressionListTable(ZTableWithIndexes newTI)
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
