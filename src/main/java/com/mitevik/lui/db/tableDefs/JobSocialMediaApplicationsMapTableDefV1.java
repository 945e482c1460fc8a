/*
 * Builds one shared definition of the LUI_JOBSMA_1 table when the class is initialized. It maps a
 * required integer job reference to a required integer social media application reference. The
 * class is marked deprecated, but INSTANCE is still created whenever the class is loaded.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;

/**
 * Defines our Job Social Media Applications Mapping Table.
 */
@Deprecated
public class JobSocialMediaApplicationsMapTableDefV1 extends ZTableWithIndexes
    {
    /**
     * Both index names below are built by appending to this value, so changing it renames them
     * too.
     */
    private static final String TABLE_NAME = "LUI_JOBSMA_1";

    /**
     * Assigned once in the static block; the private constructor allows no other instance.
     */
    public static final JobSocialMediaApplicationsMapTableDefV1 INSTANCE;

    static
        {
        final ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(JobSocialMediaApplicationsMapTable.Col.JOB_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO,
                "Reference of the job"),
            new ZColumnDefinition(JobSocialMediaApplicationsMapTable.Col.MEDIA_APPLICATION_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO,
                "Reference of the social media application")
        };
        // The index is unique over both columns taken together, so each job and application
        // pairing appears at most once, while one job may still map to many applications. Columns
        // are chosen by array index, so the column order above must stay in step with this index.
        final ZIndexDefinition[] indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(TABLE_NAME + "_0_1", TABLE_NAME
                + "0_1",
                new ZColumnDefinition[] {columns[0], columns[1]},
                true)
        };
        INSTANCE = new JobSocialMediaApplicationsMapTableDefV1(TABLE_NAME, columns,
            "LUI job social media applications map table", indexes);
        }

    /**
     * Creates a new table object
     */
    private JobSocialMediaApplicationsMapTableDefV1(
        final String tableName,
        final ZColumnDefinition[] columns,
        final String description,
        final ZIndexDefinition[] indexes)
        {
        super(tableName, columns, description, indexes);
        }
    }
