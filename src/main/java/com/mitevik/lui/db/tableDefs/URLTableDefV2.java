/*
 * Describes version 2 of the LUI URLs table, LUI_URLS_2, which keeps only REF, URL and URL_ALIAS
 * from version 1 and drops the account and group columns. Its one index on REF is named
 * LUI_URLS_20. The single INSTANCE passes these arrays to ZTableWithIndexes.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.URLTable;

@Deprecated
public class URLTableDefV2 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    public static final String TABLE_NAME = "LUI_URLS_2";
    
    
    /**
     * REF stays at position 0, which is the position the index reads.
     */
    private static ZColumnDefinition[] columns =
        {
            new ZColumnDefinition(
                    URLTable.Col.REF,
                    JDBCPluginDataType.INT,
                    0,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Reference of this URL"),
            new ZColumnDefinition(
                    URLTable.Col.URL,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "The URL"),
            new ZColumnDefinition(
                    URLTable.Col.URL_ALIAS,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Alias of the URL")
        };
    
    
    /**
     * Must stay below columns so that columns[0] is set when this initializer runs.
     */
    private static ZIndexDefinition[] indexes =
    {
        new ZIndexDefinition(
                TABLE_NAME + "0",
                new ZColumnDefinition[]{columns[0]},
                true
                )
    };


    /**
     * Object instance.
     */
    public static final URLTableDefV2 INSTANCE = new URLTableDefV2();


    /**
     * Private, so INSTANCE, built after both arrays, is the only object.
     */
    private URLTableDefV2()
    {
        super(TABLE_NAME, columns, "LUI URLs table", indexes);
    }
}
