/*
 * Defines the LUI_LISTGUARD_1 table with four columns, LUI_ID, LUI_ID_TYPE, LIST_SEQ_NO and
 * UEMAIL, and two unique indexes built from them by array position. The first index covers
 * LIST_SEQ_NO with UEMAIL, so a given uppercase email may appear only once per list. The second
 * covers LUI_ID, LUI_ID_TYPE and UEMAIL, so an email may appear only once per LUI_ID and type
 * pair. The static initializer builds both arrays and stores the one instance in INSTANCE through
 * the private constructor.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ListGuardTable;

/**
 * Table defs for the LUI_LISTGUARD_1 table, version 1.
 *
 */
    @Deprecated
public class ListGuardTableDefV1
    extends ZTableWithIndexes
    {
    /**
     * Used as the table name and as the prefix of the index names LUI_LISTGUARD_1_0 and
     * LUI_LISTGUARD_1_1. Each index also gets a fixed second name: the same string without its
     * last underscore, such as LUI_LISTGUARD_10.
     */
    private static final String TABLE_NAME = "LUI_LISTGUARD_1";
    /**
     * Assigned once, at the end of the static block; all other code reads the table definition
     * from here. The index column lists take columns 2 and 3, then 0, 1 and 3, so reordering the
     * column array would change what each index enforces.
     */
    public static final ListGuardTableDefV1 INSTANCE;

    //-----------------------------------------------------------------------------------------------------------------

    static
        {
        /*
         * Column definitions
         */
        ZColumnDefinition[] columnDefinitions =
            {
            new ZColumnDefinition(ListGuardTable.Col.LUI_ID, JDBCPluginDataType.STRING, 50, 0, NullableType.AS_NULL,                  "Account seqNo or account group that is allowed to use this LUI table"),
            new ZColumnDefinition(ListGuardTable.Col.LUI_ID_TYPE, JDBCPluginDataType.CHAR, 0, 0, NullableType.AS_NULL,                 "'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"),
            new ZColumnDefinition(ListGuardTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,                   "Seq no of list that the user has unsubscribed from"),
            new ZColumnDefinition(ListGuardTable.Col.UEMAIL, JDBCPluginDataType.STRING, 100, 0, NullableType.NO,                        "Uppercase of user email address"),
            };

        /*
         * Index definitions
         */
        ZIndexDefinition[] indexDefinitions =
            {
            new ZIndexDefinition(TABLE_NAME + "_0",
                                 "LUI_LISTGUARD_10",
                                 new ZColumnDefinition[]{ columnDefinitions[2], columnDefinitions[3]},
                                 true /*unique*/
            ),
            new ZIndexDefinition(TABLE_NAME + "_1",
                                 "LUI_LISTGUARD_11",
                                 new ZColumnDefinition[]{ columnDefinitions[0], columnDefinitions[1], columnDefinitions[3]},
                                 true /*unique*/
            ),
            };

        /*
         * Singleton singleTableDef
         */
        INSTANCE = new ListGuardTableDefV1(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI list protection table");
        }

    //-----------------------------------------------------------------------------------------------------------------

    private ListGuardTableDefV1(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // Forwards the arguments with the description moved ahead of the index array, matching the
        // order the superclass constructor takes.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
