/*
 * Describes the URL shortening table as one shared instance, with six non-nullable columns: a
 * short ID, the long URL, a hash of that URL, a job ID, a click count and a media reference. Four
 * indexes cover the short ID, the hash, the job ID and the media reference. The static block
 * builds the column array first, because each index picks its column objects out of it by
 * position.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ShortURLTable;

public class ShortURLTableDefV1 extends ZTableWithIndexes {

    private static final String TABLE_NAME
        = "LUI_SHORTURL_1";

    public static final ShortURLTableDefV1 INSTANCE;

    static {
        // The string columns pass 25, -1 and 20 as their third argument, while the integer columns
        // pass 0.
        ZColumnDefinition columns[] = {
            new ZColumnDefinition(ShortURLTable.Col.ID, JDBCPluginDataType.STRING, 25, 0, NullableType.NO
                , "The short URL ID"),
            new ZColumnDefinition(ShortURLTable.Col.URL, JDBCPluginDataType.STRING, -1, 0, NullableType.NO
                , "The long URL (excluding protocol, server and port)"),
            new ZColumnDefinition(ShortURLTable.Col.URL_HASH, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "The hash of the long URL"),
            new ZColumnDefinition(ShortURLTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO
                , "ID of the job the URL is associated with"),
            new ZColumnDefinition(ShortURLTable.Col.CLICK_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Count of clicks on this short URL"),
            new ZColumnDefinition(ShortURLTable.Col.MEDIA_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO
                , "Media ref where URL was used")
        };
        // Index suffixes follow column positions, which is why they run _0, _2, _3, _5. The long
        // URL (position 1) and the click count (position 4) have no index of their own, while the
        // URL's hash column does. Only the short ID index passes true. Inserting a column into the
        // array would change which column each position refers to, so the names and references
        // here would have to change as well.
        ZIndexDefinition indexes[] = {
            new ZIndexDefinition(
                TABLE_NAME + "_0",
                TABLE_NAME + "0",
                new ZColumnDefinition[] {columns[0]},
                true
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_2",
                TABLE_NAME + "2",
                new ZColumnDefinition[] {columns[2]},
                false
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_3",
                TABLE_NAME + "3",
                new ZColumnDefinition[] {columns[3]},
                false
            ),
            new ZIndexDefinition(
                TABLE_NAME + "_5",
                TABLE_NAME + "5",
                new ZColumnDefinition[] {columns[5]},
                false
            )
        };
        INSTANCE
            = new ShortURLTableDefV1(TABLE_NAME, columns, indexes, "LUI URL shortening table");
    }

    /**
     * Reorders its arguments so that the description reaches the superclass before the indexes.
     */
    private ShortURLTableDefV1(String name, ZColumnDefinition[] columns, ZIndexDefinition[] indexes, String description) {
        super(name, columns, description, indexes);
    }
}
