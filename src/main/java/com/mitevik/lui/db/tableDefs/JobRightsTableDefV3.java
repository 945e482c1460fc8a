/*
 * Builds one shared definition of the LUI_JOBRIGHTS_2 table when the class is initialized and
 * exposes it as INSTANCE. Each row links a user reference, a job ID string of up to 20 characters
 * and an integer right, and all three columns are required.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobRightsTable;

/**
 * Defines our Job Rights Table.
 */
public class JobRightsTableDefV3 extends ZTableWithIndexes
    {
    /**
     * The index names below are derived from this value, so changing it renames the index as well.
     */
    private static final String TABLE_NAME = "LUI_JOBRIGHTS_2";

    /**
     * Assigned only in the static block, and the private constructor means no other instance can
     * be created.
     */
    public static final JobRightsTableDefV3 INSTANCE;

    static
        {
        final ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(JobRightsTable.Col.USER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO,
                "The reference number of the user that owns this right"),
            new ZColumnDefinition(JobRightsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO,
                "ID of the job the rights are owned for"),
            new ZColumnDefinition(JobRightsTable.Col.JOB_RIGHT, JDBCPluginDataType.INT, 0, 0, NullableType.NO,
                "The right that the user has for the job")
        };
        // The one index is unique over columns 0 and 1, so a given user reference and job ID pair
        // can occur in at most one row. It picks columns by array position, so reordering the
        // columns array changes which columns it covers.
        final ZIndexDefinition[] indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(TABLE_NAME + "_0_1", TABLE_NAME
                + "0_1",
                new ZColumnDefinition[] {columns[0], columns[1]},
                true)
        };
        INSTANCE = new JobRightsTableDefV3(TABLE_NAME, columns, "LUI job rights table", indexes);
        }

    /**
     * Creates a new JobRights table object
     */
    private JobRightsTableDefV3(
        final String tableName,
        final ZColumnDefinition[] columns,
        final String description,
        final ZIndexDefinition[] indexes)
        {
        super(tableName, columns, description, indexes);
        }
    }
