/*
 * Builds one shared definition of the LUI_JOBSMA_2 table when the class is initialized. Here the
 * mapping is keyed by a job ID string of up to 100 characters rather than an integer job
 * reference, and it is paired with a required integer application reference. The class is marked
 * deprecated.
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
public class JobSocialMediaApplicationsMapTableDefV2 extends ZTableWithIndexes
    {
    private static final String TABLE_NAME = "LUI_JOBSMA_2";

    /**
     * Set once in the static block; the private constructor allows no other instance.
     */
    public static final JobSocialMediaApplicationsMapTableDefV2 INSTANCE;

    static
        {
        // Position matters in this array, because the index below takes columns[0] and columns[1]
        // by number.
        final ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(JobSocialMediaApplicationsMapTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO,
                "ID of the job"),
            new ZColumnDefinition(JobSocialMediaApplicationsMapTable.Col.MEDIA_APPLICATION_REF, JDBCPluginDataType.INT, 0, 0, NullableType.NO,
                "Reference of the social media application")
        };
        // The index is unique over both columns together, so it forbids a repeated pair of job ID
        // and application reference, while one job ID may still link to several applications.
        final ZIndexDefinition[] indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(TABLE_NAME + "_0_1", TABLE_NAME
                + "0_1",
                new ZColumnDefinition[] {columns[0], columns[1]},
                true)
        };
        INSTANCE = new JobSocialMediaApplicationsMapTableDefV2(TABLE_NAME, columns,
            "LUI job social media applications map table", indexes);
        }

    /**
     * Creates a new table object
     */
    private JobSocialMediaApplicationsMapTableDefV2(
        final String tableName,
        final ZColumnDefinition[] columns,
        final String description,
        final ZIndexDefinition[] indexes)
        {
        super(tableName, columns, description, indexes);
        }
    }
