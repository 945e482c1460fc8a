/*
 * Describes a table that maps a social media application reference on a source system to the
 * reference it has on this system after re-import. It is held as one shared instance. A string
 * instance ID and the original reference together form the key of the single index, and the local
 * reference is the value looked up. The static block builds the columns before the index that
 * points at them.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SocialMediaSharingApplicationRefMappingTable;

public class SocialMediaSharingApplicationRefMappingTableDefV1 extends ZTableWithIndexes {

    private static final String TABLE_NAME
        = "LUI_SOCMAP_1";

    public static final SocialMediaSharingApplicationRefMappingTableDefV1 INSTANCE;

    static {
        ZColumnDefinition columns[] = {
            new ZColumnDefinition(SocialMediaSharingApplicationRefMappingTable.Col.INSTANCE_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO
                , "ID of the system that the job was originally created on"),
            new ZColumnDefinition(SocialMediaSharingApplicationRefMappingTable.Col.ORI_APPLICATION_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Reference of the social media application on the source system"),
            new ZColumnDefinition(SocialMediaSharingApplicationRefMappingTable.Col.APPLICATION_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Reference of the social media application on this system (after re-import)")
        };
        // The index spans columns[0] and columns[1] in that order, the source system ID and then
        // the original reference, and passes true. The local reference at position 2 is not part
        // of it.
        ZIndexDefinition indexes[] = {
            new ZIndexDefinition(
                TABLE_NAME + "_0",
                TABLE_NAME + "0",
                new ZColumnDefinition[] {columns[0], columns[1]},
                true
            )
        };
        INSTANCE
            = new SocialMediaSharingApplicationRefMappingTableDefV1(TABLE_NAME, columns, indexes, "LUI mapping table of social media applications");
    }

    /**
     * Passes the description before the indexes, since the superclass constructor takes them in
     * that order.
     */
    private SocialMediaSharingApplicationRefMappingTableDefV1(String name, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
        super(name, columns, description, indexes);
    }
}
