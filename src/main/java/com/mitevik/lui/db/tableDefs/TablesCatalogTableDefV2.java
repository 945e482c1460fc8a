/*
 * Describes version 2 of the LUI tables catalog as a fixed schema. It has seven column
 * definitions, one index over the first column, and a single shared instance that hands them to
 * the ZTableWithIndexes base constructor. The static arrays are built once at class load in
 * textual order. The private constructor then passes the table name, columns, a description and
 * the index list to the superclass. Every column here uses NullableType.AS_EMPTY_STRING. LUI_ID
 * takes 50 as its third argument, and the two name-list columns take -1.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.TablesCatalogTable;

/**
 * Catalog of the LUI tables.
 */
@Deprecated
public class TablesCatalogTableDefV2 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    public static final String TABLE_NAME = "LUI_TABCAT_2";
    
    
    /**
     * Columns are kept in their declared order, and indexes refers to this array by position.
     * Element 0 must stay TABLE_INDEX, or the index will cover a different column. DB_NAMES and
     * USER_NAMES hold lists whose entries, by their descriptions, are separated by semicolons.
     */
    private static ZColumnDefinition[] columns =
        {
            new ZColumnDefinition(
                    TablesCatalogTable.Col.TABLE_INDEX,
                    JDBCPluginDataType.INT,
                    0,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Index of the LUI table"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.LUI_ID,
                    JDBCPluginDataType.STRING,
                    50,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Account name or account group that is allowed to use this LUI table"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.LUI_ID_TYPE,
                    JDBCPluginDataType.CHAR,
                    0,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "'N' if LUI_ID contains the account name, 'G' if LUI_ID contains the account group"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.MAX_PR_ID,
                    JDBCPluginDataType.LONG,
                    0,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Current maximum number of the profile id column used as to correctly map different versions of the same profile"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.DB_NAMES,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Unique database conform headers of the profile data in the LUI table (separated by '';'')"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.USER_NAMES,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "Original, probably not database conform, headers of the profile data in the LUI table (separated by '';'')"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.PERSONAL_PROFILE,
                    JDBCPluginDataType.BOOLEAN,
                    0,
                    0,
                    NullableType.AS_EMPTY_STRING,
                    "True if the table is a personal profile, false otherwise")
        };
    
    /**
     * Declared after columns because static fields initialize in source order. If it were placed
     * earlier, columns[0] would be read from a null array and class loading would fail. The index
     * name is the table name with 0 appended, giving LUI_TABCAT_20.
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
    public static final TablesCatalogTableDefV2 INSTANCE = new TablesCatalogTableDefV2();


    /**
     * Private, so INSTANCE is the only object of this class the rest of the code can obtain.
     */
    private TablesCatalogTableDefV2()
    {
        // INSTANCE is declared after columns and indexes, so both arrays are already filled when
        // this call runs.
        super(TABLE_NAME,  columns, "LUI tables catalog table", indexes);
    }
}
