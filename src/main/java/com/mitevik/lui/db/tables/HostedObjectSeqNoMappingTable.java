/*
 * Table definition for the hosted object sequence-number mapping: its columns, a cached accessor
 * and backup settings. Its rows go into standard backups and are restored for any major version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class HostedObjectSeqNoMappingTable extends StandardBackupTable
{
    public static enum Col implements TableColumn
    {
        INSTANCE_ID,
        ORI_CO_SEQ_NO,
        ORI_LI_SEQ_NO,
        CONTAINER_SEQ_NO,
        LIST_SEQ_NO,
        LUI_ID,
        LUI_ID_TYPE;

        public TableID getTableID()
        {
            return TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE;
        }
    }

    /**
     * Cached instance, filled lazily by the synchronized get() so that concurrent first calls
     * agree.
     */
    private static HostedObjectSeqNoMappingTable sCurrentVersion;

    public static synchronized HostedObjectSeqNoMappingTable get()
    {
        if(sCurrentVersion == null)
        {
            sCurrentVersion = (HostedObjectSeqNoMappingTable) TableList.getTable(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE, 52);
        }
        return sCurrentVersion;
    }

    public static String name()
    {
        return TableList.getTableName(TableID.HOSTED_OBJECT_SEQ_NO_MAPPING_TABLE, 52);
    }

    public HostedObjectSeqNoMappingTable(ZTableWithIndexes jdbcPlugin)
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
