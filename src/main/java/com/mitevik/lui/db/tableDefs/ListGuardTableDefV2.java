/*
 * Defines the LUI_LISTGUARD_1 table with the same four columns as ListGuardTableDefV1 in this
 * package, but both of its indexes are non-unique and are named only by computed strings. The
 * index suffixes follow the column positions they cover: _2_3 for LIST_SEQ_NO and UEMAIL, and
 * _0_1_3 for LUI_ID, LUI_ID_TYPE and UEMAIL. Because neither index is unique, neither rejects rows
 * that repeat those column values.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ListGuardTable;

/**
 * Table defs for the LUI_LISTGUARD_1 table, version 2.
 *
 */
public class ListGuardTableDefV2
    extends ZTableWithIndexes
    {
    /**
     * Gives both the table name and the prefix of the index names, for example
     * LUI_LISTGUARD_1_2_3.
     */
    private static final String TABLE_NAME = "LUI_LISTGUARD_1";

    /**
     * The sole instance, built in the static block, because the constructor is private.
     */
    public static final ListGuardTableDefV2 INSTANCE;

    /**
     * The index column lists pick entries of columnDefinitions by position, so reordering the
     * column array would silently change which columns each index covers and would leave the
     * suffixes wrong.
     */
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
            new ZIndexDefinition(TABLE_NAME + "_2_3",
                                 new ZColumnDefinition[]{ columnDefinitions[2], columnDefinitions[3]},
                                 false /*unique*/
            ),
            new ZIndexDefinition(TABLE_NAME + "_0_1_3",
                                 new ZColumnDefinition[]{ columnDefinitions[0], columnDefinitions[1], columnDefinitions[3]},
                                 false /*unique*/
            ),
            };

        /*
         * Singleton singleTableDef
         */
        INSTANCE = new ListGuardTableDefV2(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI list protection table");
        }

    /**
     * Private, so INSTANCE stays the only object of this type.
     */
    private ListGuardTableDefV2(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // The superclass expects the description before the indexes, so the last two arguments are
        // swapped.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
