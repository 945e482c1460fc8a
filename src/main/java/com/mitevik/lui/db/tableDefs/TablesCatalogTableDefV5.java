/*
 * Describes version 5 of the LUI tables catalog with four columns: TABLE_INDEX, DB_NAMES,
 * USER_NAMES and PERSONAL_PROFILE, all NullableType.NO. It drops MAX_PR_ID from version 4. Unlike
 * versions 2 to 4, it carries no @Deprecated mark. The column and index arrays are built at class
 * load and handed once to ZTableWithIndexes through the private constructor behind INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.TablesCatalogTable;

public class TablesCatalogTableDefV5 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    public static final String TABLE_NAME = "LUI_TABCAT_4";
    
    
    /**
     * Position 0 must remain TABLE_INDEX, the column the index below selects.
     */
    private static ZColumnDefinition[] columns =
        {
            new ZColumnDefinition(
                    TablesCatalogTable.Col.TABLE_INDEX,
                    JDBCPluginDataType.INT,
                    0,
                    0,
                    NullableType.NO,
                    "Index of the LUI table"
                    ),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.DB_NAMES,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.NO,
                    "Unique database conform headers of the profile data in the LUI table (separated by '';'')"
                    ),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.USER_NAMES,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.NO,
                    "Original, probably not database conform, headers of the profile data in the LUI table (separated by '';'')"
                    ),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.PERSONAL_PROFILE,
                    JDBCPluginDataType.BOOLEAN,
                    0,
                    0,
                    NullableType.NO,
                    "True if the table is a personal profile, false otherwise"
                    )
        };
    
    /**
     * TABLE_NAME is LUI_TABCAT_4, the same string as in TablesCatalogTableDefV4, so the names here
     * are also LUI_TABCAT_4_0 and LUI_TABCAT_40. This array must follow columns so that columns[0]
     * is set.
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
    public static final TablesCatalogTableDefV5 INSTANCE = new TablesCatalogTableDefV5();


    /**
     * Private, so INSTANCE is the single object, and it is created only after columns and indexes
     * are filled.
     */
    private TablesCatalogTableDefV5()
    {
        super(TABLE_NAME, columns, "LUI tables catalog table", indexes);
    }
}
