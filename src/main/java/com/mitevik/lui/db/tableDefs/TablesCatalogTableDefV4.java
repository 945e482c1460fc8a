/*
 * Describes version 4 of the LUI tables catalog, named LUI_TABCAT_4, with five columns. It drops
 * LUI_ID and LUI_ID_TYPE from version 3 and keeps NullableType.NO on all remaining columns. Its
 * single index uses a ZIndexDefinition constructor that takes two name strings rather than one.
 * The arrays are filled at class load and passed once to ZTableWithIndexes by the private
 * constructor behind INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.TablesCatalogTable;

@Deprecated
public class TablesCatalogTableDefV4 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    public static final String TABLE_NAME = "LUI_TABCAT_4";
    
    
    /**
     * TABLE_INDEX stays at position 0 because the index below picks columns[0]. MAX_PR_ID now sits
     * at position 1.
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
                    TablesCatalogTable.Col.MAX_PR_ID,
                    JDBCPluginDataType.LONG,
                    0,
                    0,
                    NullableType.NO,
                    "Current maximum number of the profile id column used as to correctly map different versions of the same profile"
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
     * Both strings derive from the table name, giving LUI_TABCAT_4_0 and LUI_TABCAT_40. This array
     * must come after columns in the source so that columns[0] is already set.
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
    public static final TablesCatalogTableDefV4 INSTANCE = new TablesCatalogTableDefV4();


    private TablesCatalogTableDefV4()
    {
        // Reached only through INSTANCE, which is declared after both arrays, so neither is null
        // here.
        super(TABLE_NAME, columns, "LUI tables catalog table", indexes);
    }
}
