/*
 * Defines the LUI_SUBSREDIRECT_1 table: an integer SEQ_NO and a string URL, with one unique index
 * on SEQ_NO, so each sequence number has at most one URL row. The static initializer builds both
 * arrays and stores the only instance in INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ListContainerRedirectTable;

/**
 * Table defs for the LUI_SUBSREDIRECT_1 table, version 1.
 *
 */
    @Deprecated
public class ListContainerRedirectTableDefV1
    extends ZTableWithIndexes
    {
    /**
     * Passed to the superclass as the table's own name; the index name is built from SHORT_NAME
     * instead.
     */
    private static final String TABLE_NAME = "LUI_SUBSREDIRECT_1";
    /**
     * Prefix for index names: SHORT_NAME + "_0" gives LUI_SUBRED_1_0, alongside the fixed second
     * name LUI_SUBRED_10.
     */
    private static final String SHORT_NAME = "LUI_SUBRED_1";

    /**
     * The sole instance, set by the static block below; the private constructor keeps other code
     * from creating more.
     */
    public static final ListContainerRedirectTableDefV1 INSTANCE;

    /**
     * The index refers to columnDefinitions[0], so SEQ_NO must stay first in the column array, or
     * the unique index would cover a different column.
     */
    static
        { // static init block, drops down the definitions of column objects
        /*
         * Column definitions
         */
        ZColumnDefinition[] columnDefinitions =
            {
            new ZColumnDefinition(ListContainerRedirectTable.Col.SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO,                 "SeqNo of migrated ListContainer"),
            new ZColumnDefinition(ListContainerRedirectTable.Col.URL, JDBCPluginDataType.STRING, -1, 0, NullableType.NO,                 "The URL: Base URL of subscriber pages in the target system"),
            };

        /*
         * Index definitions
         */
        ZIndexDefinition[] indexDefinitions =
                {
                new ZIndexDefinition(SHORT_NAME + "_0",
                        "LUI_SUBRED_10",
                        new ZColumnDefinition[]{ columnDefinitions[0]},
                        true /*unique*/
                ),
                };

        /*
         * Singleton singleTableDef
         */
        INSTANCE = new ListContainerRedirectTableDefV1(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI redirect table for subscriber pages of migrated datasets");
        }

    //-----------------------------------------------------------------------------------------------------------------

    private ListContainerRedirectTableDefV1(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // Passes the description ahead of the index array, which is the order the superclass
        // constructor takes.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
