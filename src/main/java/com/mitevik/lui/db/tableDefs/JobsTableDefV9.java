/*
 * Describes a seven-column jobs table with two indexes and exposes it as one static instance. The
 * static block first builds the column array, then builds index definitions that pick columns out
 * of that array by position. It finally hands both arrays and a description to the private
 * constructor, which forwards them to ZTableWithIndexes. INSTANCE is assigned only in that block
 * and the constructor is private, so no other instance can be created from outside the class.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobsTable;

/**
 * Table defs for the LUI_JOBS table, version 9.
 *
 */
    @Deprecated
public class JobsTableDefV9
    extends ZTableWithIndexes
    {
    /**
     * Serves both as the table name and as the prefix of the first name argument of each index
     * definition, where the suffix lists the indexed column positions, so "LUI_JOBS_3" plus "_0_1"
     * gives "LUI_JOBS_3_0_1". The second name argument of each index is a separate literal, so
     * changing this constant leaves it as it is.
     */
    private static final String TABLE_NAME = "LUI_JOBS_3";
    /**
     * Built once in the static block. Indexes refer to columns by array position, so reordering
     * the column array changes what is indexed. Positions 0 and 1 (REF, CONTENT_VARIANT_REF) form
     * the unique key. Position 3 (JOB_ID) carries the non-unique index.
     */
    public static final JobsTableDefV9 INSTANCE;

    //-----------------------------------------------------------------------------------------------------------------

    static
        {
        /*
         * Column definitions
         */
        ZColumnDefinition[] columnDefinitions =
            {
            new ZColumnDefinition(JobsTable.Col.REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO,                                   "Reference of the job"),
            new ZColumnDefinition(JobsTable.Col.CONTENT_VARIANT_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO,                   "Reference of the content variant"),
            new ZColumnDefinition(JobsTable.Col.FULL_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO,                      "The full ID of the job (including prefix)"),
            new ZColumnDefinition(JobsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO,                            "ID of the job (no prefix)"),
            new ZColumnDefinition(JobsTable.Col.SEND_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO,                            "Time when the variant was sent"),
            new ZColumnDefinition(JobsTable.Col.EVENT_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,                      "Total, non-unique count of tracking events for this variant"),
            new ZColumnDefinition(JobsTable.Col.TRACKING_TYPE, JDBCPluginDataType.INT, 0, 0, NullableType.NO,                         "Tracking type: blind (1), unique (2), anonymous (3), or personal (4)"),
            };

        /*
         * Index definitions
         */
        ZIndexDefinition[] indexDefinitions =
            {
            new ZIndexDefinition(TABLE_NAME + "_0_1",
                                 "LUI_JOBS_30_1",
                                 new ZColumnDefinition[]{ columnDefinitions[0], columnDefinitions[1]},
                                 true /*unique*/
            ),
            new ZIndexDefinition(TABLE_NAME + "_3",
                                 "LUI_JOBS_33",
                                 new ZColumnDefinition[]{ columnDefinitions[3]},
                                 false /*unique*/
            ),
            };

        /*
         * Singleton singleTableDef
         */
        INSTANCE = new JobsTableDefV9(
            TABLE_NAME,
            columnDefinitions,
            indexDefinitions,
            "LUI jobs table");
        }

    //-----------------------------------------------------------------------------------------------------------------

    private JobsTableDefV9(
        final String theTableName,
        final ZColumnDefinition[] theColumnDefs,
        final ZIndexDefinition[] theIndexDefs,
        final String theDescription)
        {
        // The superclass takes the description before the index definitions, the reverse of this
        // constructor's parameter order, so the last two arguments must not be swapped when this
        // call is edited.
        super(theTableName, theColumnDefs, theDescription, theIndexDefs);
        }
    }
