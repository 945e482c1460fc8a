/*
 * Describes version 3 of the LUI URLs table, LUI_URLS_3, with the same three columns as version 2.
 * REF and URL now use NullableType.NO, while URL_ALIAS keeps AS_EMPTY_STRING. Its index uses the
 * two-name ZIndexDefinition form, and the single INSTANCE hands both arrays to ZTableWithIndexes.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.URLTable;

/**
 * URL table definition.
 */
public class URLTableDefV3 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    public static final String TABLE_NAME = "LUI_URLS_3";
    
    
    /**
     * REF at position 0 is what the index selects, so it must stay first.
     */
    private static ZColumnDefinition[] columns =
        {
            new ZColumnDefinition(
                    URLTable.Col.REF,
                    JDBCPluginDataType.INT,
                    0,
                    0,
                    NullableType.NO,
                    "Reference of this URL"),
            new ZColumnDefinition(
                    URLTable.Col.URL,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.NO,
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
     * Both names derive from the table name, giving LUI_URLS_3_0 and LUI_URLS_30. Declared after
     * columns so that columns[0] is ready.
     */
    private static ZIndexDefinition[] indexes =
    {
        new ZIndexDefinition(
                TABLE_NAME + "_0",
                TABLE_NAME + "0",
                new ZColumnDefinition[]{columns[0]},
                true
                )
    };


    /**
     * Object instance.
     */
    public static final URLTableDefV3 INSTANCE = new URLTableDefV3();


    /**
     * Private, leaving INSTANCE, built after both arrays, as the only object.
     */
    private URLTableDefV3()
    {
        super(TABLE_NAME, columns, "LUI URLs table", indexes);
    }
}
