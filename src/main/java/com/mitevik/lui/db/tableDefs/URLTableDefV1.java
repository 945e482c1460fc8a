/*
 * Describes version 1 of the LUI URLs table, LUI_URLS_1, as five columns: an INT reference, the
 * URL and its alias, and the creating user's account and group names. Each column uses
 * NullableType.AS_EMPTY_STRING, and one index covers the reference column. The arrays are
 * initialized at class load and passed once to ZTableWithIndexes by the private constructor that
 * creates INSTANCE.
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
@Deprecated
public class URLTableDefV1 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    public static final String TABLE_NAME = "LUI_URLS_1";
    
    
    /**
     * REF must stay first because the index uses columns[0]. ACCOUNT and LUI_GROUP take 50 as
     * their third argument, while URL and URL_ALIAS take -1.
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
                    "Alias of the URL"),
            new ZColumnDefinition(
                    URLTable.Col.ACCOUNT,
                    JDBCPluginDataType.STRING,
                    50,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Account name of the user that create the URL"),
            new ZColumnDefinition(
                    URLTable.Col.LUI_GROUP,
                    JDBCPluginDataType.STRING,
                    50,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Group name of the user that created the URL")
        };
    
    
    /**
     * Declared after columns because static initializers run in order and columns[0] must already
     * exist. The index is named LUI_URLS_10.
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
    public static final URLTableDefV1 INSTANCE = new URLTableDefV1();


    private URLTableDefV1()
    {
        // Runs when INSTANCE is initialized, after both arrays are set.
        super(TABLE_NAME, columns, "LUI URLs table", indexes);
    }
}
