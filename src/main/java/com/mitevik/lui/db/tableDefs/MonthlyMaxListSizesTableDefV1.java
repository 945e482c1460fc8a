/*
 * Defines the LUI_MM_LIST_SIZES_1 table, which holds a LIST_SIZE (a long) and a LIST_NAME for each
 * owner, container, list and month; every column is marked NullableType.NO. The unique index over
 * LUI_ID, LUI_ID_TYPE, CONTAINER_SEQ_NO, LIST_SEQ_NO and MONTH allows only one row per such
 * combination, so a second insert for the same list and month would break it. The non-unique index
 * over LUI_ID, LUI_ID_TYPE and MONTH gives lookups by owner and month an index to use. The static
 * initializer builds both arrays and stores the one instance in INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.MonthlyMaxListSizesTable;

/**
 * Table defs for the LUI_MM_LIST_SIZES_1 table, version 1.
 *
 */
    @Deprecated
public class MonthlyMaxListSizesTableDefV1
    extends ZTableWithIndexes
    {
    /**
     * The table name only; both index names are built from SHORT_NAME and carry no fixed second
     * name.
     */
    private static final String TABLE_NAME = "LUI_MM_LIST_SIZES_1";
    /**
     * Prefix for index names: SHORT_NAME + "_0" is LUI_MLS_1_0, and SHORT_NAME + "_1" is
     * LUI_MLS_1_1.
     */
    private static final String SHORT_NAME = "LUI_MLS_1";
    /**
     * Set once, at the end of the static block. The index column lists pick entries by positions 0
     * to 4, so the seven columns must keep their order. MONTH, at position 4, is a six-character
     * string: exactly four year digits plus two month digits for the YYYYMM form its description
     * gives.
     */
    public static final MonthlyMaxListSizesTableDefV1 INSTANCE;

    //-----------------------------------------------------------------------------------------------------------------

    static
        {
        /*
         * Column definitions
         */
        ZColumnDefinition[] columnDefinitions =
            {
            new ZColumnDefinition(MonthlyMaxListSizesTable.Col.LUI_ID, JDBCPluginDataType.STRING, 50, 0, NullableType.NO,             "Account seqNo or account group that is allowed to use this LUI table"),
            new ZColumnDefinition(MonthlyMaxListSizesTable.Col.LUI_ID_TYPE, JDBCPluginDataType.CHAR, 0, 0, NullableType.NO,             "'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"),
            new ZColumnDefinition(MonthlyMaxListSizesTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO,        "The seq no of the container"),
            new ZColumnDefinition(MonthlyMaxListSizesTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO,              "The seq no of the list"),
            new ZColumnDefinition(MonthlyMaxListSizesTable.Col.MONTH, JDBCPluginDataType.STRING, 6, 0, NullableType.NO,                 "The month in the format YYYYMM"),
            new ZColumnDefinition(MonthlyMaxListSizesTable.Col.LIST_SIZE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO,                "The max no. of confirmed subscribers on the list in the given month"),
            new ZColumnDefinition(MonthlyMaxListSizesTable.Col.LIST_NAME, JDBCPluginDataType.STRING, -1, 0, NullableType.NO,            "The name of the list"),
            };

        /*
         * Index definitions
         */
        ZIndexDefinition[] indexDefinitions =
            {
            new ZIndexDefinition(SHORT_NAME + "_0",
                                 new ZColumnDefinition[]{
                                     columnDefinitions[0],
                                     columnDefinitions[1],
                                     columnDefinitions[2],
                                     columnDefinitions[3],
                                     columnDefinitions[4],
                                 },
                                 true /*unique*/
            ),
            new ZIndexDefinition(SHORT_NAME + "_1",
                                 new ZColumnDefinition[]{
                                     columnDefinitions[0],
                                     columnDefinitions[1],
                                     columnDefinitions[4],
                                 },
                                 false /*unique*/
            ),
            };

        /*
         * Singleton singleTableDef
         */
        INSTANCE = new MonthlyMaxListSizesTableDefV1(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI monthly max list sizes table");
        }

    //-----------------------------------------------------------------------------------------------------------------

    private MonthlyMaxListSizesTableDefV1(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // Passes the description before the index array, the order the superclass constructor
        // takes.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
