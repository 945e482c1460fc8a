/*
 * Defines the LUI_JOBREDIRECT_1 table: a JOB_ID string of up to 10 characters and a URL string,
 * with a unique index on JOB_ID, so each job ID has at most one URL row. The static initializer
 * builds the arrays and stores the one instance in INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.MailJobRedirectTable;

/**
 * Table defs for the LUI_JOBREDIRECT_1 table, version 1.
 *
 */
    @Deprecated
public class MailJobRedirectTableDefV1
    extends ZTableWithIndexes
    {
    /**
     * The table name given to the superclass; index names come from SHORT_NAME instead.
     */
    private static final String TABLE_NAME = "LUI_JOBREDIRECT_1";
    /**
     * Prefix for the index name, giving LUI_JOBRED_1_0 alongside the fixed name LUI_JOBRED_10.
     */
    private static final String SHORT_NAME = "LUI_JOBRED_1";

    /**
     * The sole instance, set once at the end of the static block.
     */
    public static final MailJobRedirectTableDefV1 INSTANCE;

    /**
     * The unique index uses columnDefinitions[0], so JOB_ID must stay first in the array.
     */
    static
        { // static init block, drops down the definitions of column objects
        /*
         * Column definitions
         */
        ZColumnDefinition[] columnDefinitions =
            {
            new ZColumnDefinition(MailJobRedirectTable.Col.JOB_ID, JDBCPluginDataType.STRING, 10, 0, NullableType.NO,                 "ID (without prefix) of migrated mail job"),
            new ZColumnDefinition(MailJobRedirectTable.Col.URL, JDBCPluginDataType.STRING, -1, 0, NullableType.NO,                "The URL: Base URL of subscriber pages in the target system"),
            };

        /*
         * Index definitions
         */
        ZIndexDefinition[] indexDefinitions =
                {
                new ZIndexDefinition(SHORT_NAME + "_0",
                        "LUI_JOBRED_10",
                        new ZColumnDefinition[]{ columnDefinitions[0]},
                        true /*unique*/
                ),
                };

        /*
         * Singleton singleTableDef
         */
        INSTANCE = new MailJobRedirectTableDefV1(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI redirect table for migrated mail jobs");
        }

    //-----------------------------------------------------------------------------------------------------------------

    private MailJobRedirectTableDefV1(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // The description and the index array are passed in the superclass's order, which differs
        // from this constructor's.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
