/*
 * Describes version 3 of the LUI tables catalog under the table name LUI_TABCAT_3, with the same
 * seven columns and single index as version 2. It differs from version 2 in two ways: every column
 * passes NullableType.NO instead of AS_EMPTY_STRING, and the LUI_ID descriptions speak of an
 * account seqNo rather than an account name. The static arrays are built at class load, and the
 * one shared instance hands them to the ZTableWithIndexes constructor.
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
public class TablesCatalogTableDefV3 extends ZTableWithIndexes
{
    /**
     * The table name.
     */
    public static final String TABLE_NAME = "LUI_TABCAT_3";
    
    
    /**
     * Column order matters here: indexes takes columns[0], so TABLE_INDEX must remain first.
     * LUI_ID_TYPE is a CHAR whose description allows 'N' or 'G'.
     */
    private static ZColumnDefinition[] columns =
        {
            new ZColumnDefinition(
                    TablesCatalogTable.Col.TABLE_INDEX,
                    JDBCPluginDataType.INT,
                    0,
                    0,
                    NullableType.NO,
                    "Index of the LUI table"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.LUI_ID,
                    JDBCPluginDataType.STRING,
                    50,
                    0,
                    NullableType.NO,
                    "Account seqNo or account group that is allowed to use this LUI table"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.LUI_ID_TYPE,
                    JDBCPluginDataType.CHAR,
                    0,
                    0,
                    NullableType.NO,
                    "'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.MAX_PR_ID,
                    JDBCPluginDataType.LONG,
                    0,
                    0,
                    NullableType.NO,
                    "Current maximum number of the profile id column used as to correctly map different versions of the same profile"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.DB_NAMES,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.NO,
                    "Unique database conform headers of the profile data in the LUI table (separated by '';'')"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.USER_NAMES,
                    JDBCPluginDataType.STRING,
                    -1,
                    0,
                    NullableType.NO,
                    "Original, probably not database conform, headers of the profile data in the LUI table (separated by '';'')"),
            new ZColumnDefinition(
                    TablesCatalogTable.Col.PERSONAL_PROFILE,
                    JDBCPluginDataType.BOOLEAN,
                    0,
                    0,
                    NullableType.NO,
                    "True if the table is a personal profile, false otherwise")
        };
    
    /**
     * Must follow columns in the source, since static initializers run top to bottom and
     * columns[0] would otherwise be read from a null field. The index is named LUI_TABCAT_30.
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
    public static final TablesCatalogTableDefV3 INSTANCE = new TablesCatalogTableDefV3();


    /**
     * The private constructor leaves INSTANCE as the only reachable object.
     */
    private TablesCatalogTableDefV3()
    {
        // Runs while INSTANCE is being initialized, which happens after both arrays are set, so
        // they are non-null here.
        super(TABLE_NAME,  columns, "LUI tables catalog table", indexes);
    }
}
