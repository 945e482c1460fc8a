/*
 * Builds one shared definition of the LUI_JOBSUMS_1 table when the class is initialized. It has
 * six columns holding a job's ID, full ID, title, content type, send time and state, and five
 * indexes built from positions in the column array. Every column uses
 * NullableType.AS_EMPTY_STRING. The class is marked deprecated.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobSummariesTable;

/**
 * Defines our Job Summaries Table.
 */
@Deprecated
public class JobSummariesTableDefV1 extends ZTableWithIndexes
    {
    /**
     * Each index name appends digits directly to this value, with no separator.
     */
    private static final String TABLE_NAME = "LUI_JOBSUMS_1";

    /**
     * Set once in the static block; the private constructor allows no other instance.
     */
    public static final JobSummariesTableDefV1 INSTANCE;

    static
        {
        // Array order is significant, because the indexes below refer to columns by position. For
        // example, columns[5] is STATE and columns[2] is TITLE.
        final ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(JobSummariesTable.Col.JOB_ID, JDBCPluginDataType.STRING, 10, 0, NullableType.AS_EMPTY_STRING,
                "ID of the job"),
            new ZColumnDefinition(JobSummariesTable.Col.FULL_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.AS_EMPTY_STRING,
                "The full job ID including the user defined prefix (if any)"),
            new ZColumnDefinition(JobSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_EMPTY_STRING,
                "The job title"),
            new ZColumnDefinition(JobSummariesTable.Col.CONTENT_TYPE, JDBCPluginDataType.STRING, 5, 0, NullableType.AS_EMPTY_STRING,
                "The content type of the job"),
            new ZColumnDefinition(JobSummariesTable.Col.SEND_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_EMPTY_STRING,
                "The time when the job was sent (if it was already sent)"),
            new ZColumnDefinition(JobSummariesTable.Col.STATE, JDBCPluginDataType.STRING, 20, 0, NullableType.AS_EMPTY_STRING,
                "The state of the job"),
        };
        // Only the first index, on JOB_ID, is unique, so no two rows may share a job ID. The other
        // four all begin with STATE, followed by title, by content type and title, by send date,
        // or by full ID. Each name is TABLE_NAME followed by the positions it covers: the second
        // index is named LUI_JOBSUMS_15_2, meaning STATE then TITLE.
        final ZIndexDefinition[] indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(TABLE_NAME
                + "0",
                new ZColumnDefinition[] {
                    columns[0]},
                true),
            new ZIndexDefinition(TABLE_NAME
                + "5_2",
                new ZColumnDefinition[] {
                    columns[5],
                    columns[2]},
                false),
            new ZIndexDefinition(TABLE_NAME
                + "5_3_2",
                new ZColumnDefinition[] {
                    columns[5],
                    columns[3],
                    columns[2]},
                false),
            new ZIndexDefinition(TABLE_NAME
                + "5_4",
                new ZColumnDefinition[] {
                    columns[5],
                    columns[4]},
                false),
            new ZIndexDefinition(TABLE_NAME
                + "5_1",
                new ZColumnDefinition[] {
                    columns[5],
                    columns[1]},
                false),
        };
        // Hands the finished arrays to the private constructor, so INSTANCE is fully built before
        // any code can read it.
        INSTANCE = new JobSummariesTableDefV1(TABLE_NAME, columns, "LUI job summaries table", indexes);
        }

    /**
     * Creates a new table object
     */
    private JobSummariesTableDefV1(
        final String tableName,
        final ZColumnDefinition[] columns,
        final String description,
        final ZIndexDefinition[] indexes)
        {
        super(tableName, columns, description, indexes);
        }
    }
