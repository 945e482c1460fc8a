package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

/**
 * Stores user-defined names of contact lists (tables).
 * */
public class TablesCatalogTable extends StandardBackupTable
{
    /**
     * Cached on the first get() and kept for the life of the process.
     */
    private static TablesCatalogTable sCurrentVersion;

    public static synchronized TablesCatalogTable get()
    {
        if(sCurrentVersion == null)
        {
            sCurrentVersion = (TablesCatalogTable) TableList.getTable(TableID.TABLES_CATALOG_TABLE, 52);
        }
        return sCurrentVersion;
    }

    public static String name()
    {
        return TableList.getTableName(TableID.TABLES_CATALOG_TABLE, 52);
    }


    /**
     * The deprecated constants stay listed. Dropping or reordering any constant shifts the ordinal
     * of every constant after it.
     */
    public enum Col implements TableColumn
    {
        /** Primary key = table sequence number */
        TABLE_INDEX,
        /** Table name for display on web. */
        DB_NAMES,
        /** User name for display on web. */
        USER_NAMES,

        /** JSON array with profile settings = custom field names */
        PERSONAL_PROFILE,

        @Deprecated
        MAX_PR_ID, // Currently just the 2xx Reserved Recipient IDs.
        @Deprecated
        LUI_ID,
        @Deprecated
        LUI_ID_TYPE,// 0 = RecipientID, 1 = RecipientBirthday
        @Deprecated
        RECIP_ID_COLUMN;// personal profile ID column to use for recipient ID matching. Default is null = use ID column.

        @Override
        public TableID getTableID()
        {
            return TableID.TABLES_CATALOG_TABLE;
        }
    }

    public TablesCatalogTable(ZTableWithIndexes newTI)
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
