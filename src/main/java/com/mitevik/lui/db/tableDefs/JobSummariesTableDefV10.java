/*
 * Builds one shared definition of the LUI_JOBSUMS_4 job summaries table when the class is
 * initialized and exposes it as INSTANCE. Its 25 columns hold job identity, content and delivery
 * state, recipient and bounce counts, ownership, scheduling, expected rates and reporting data.
 * The first eight columns are required. The rest use NullableType.AS_NULL for values that may not
 * exist yet, such as counts before a job is sent. Thirteen single-column indexes, two of them
 * unique, are built from positions in the column array.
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
public class JobSummariesTableDefV10 extends ZTableWithIndexes
    {
    /**
     * Every index name is this value plus an underscore and a column position, so renaming the
     * table renames all thirteen indexes.
     */
    private final static String TABLE_NAME = "LUI_JOBSUMS_4";

    /**
     * Created once in the static block; because the constructor is private, this is the only
     * instance.
     */
    public static final JobSummariesTableDefV10 INSTANCE;

    /**
     * Runs once, on first initialization of the class. The columns must be built before the
     * indexes, because each index takes its column objects straight from the columns array.
     */
    static
        {
        // Position in this array is part of the contract, because each index selects a column by
        // number and also carries that number in its name. For example, the index named
        // LUI_JOBSUMS_4_8 covers columns[8], which is RECIPIENTS_COUNT. Inserting a column ahead
        // of it would make that index cover BOUNCE_COUNT under the same name. Appending new
        // columns at the end leaves every existing position, and therefore every index, unchanged.
        final ZColumnDefinition[] columns = new ZColumnDefinition[] {
            new ZColumnDefinition(JobSummariesTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO,
                "ID of the job"),
            new ZColumnDefinition(JobSummariesTable.Col.FULL_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO,
                "The full job ID including the user defined prefix (if any)"),
            new ZColumnDefinition(JobSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.NO,
                "The job title"),
            new ZColumnDefinition(JobSummariesTable.Col.CONTENT_TYPE, JDBCPluginDataType.STRING, 5, 0, NullableType.NO,
                "The content type of the job"),
            new ZColumnDefinition(JobSummariesTable.Col.SEND_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO,
                "The time when the job was sent (if it was already sent)"),
            new ZColumnDefinition(JobSummariesTable.Col.STATE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO,
                "The state of the job"),
            new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_TYPE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO,
                "The recipients type"),
            new ZColumnDefinition(JobSummariesTable.Col.CONTRIBUTION_TYPE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO,
                "The list contribution type (standard vs. distribute)"),
            new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
                "The number of recipients of the job (if it was already sent)"),
            new ZColumnDefinition(JobSummariesTable.Col.BOUNCE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
                "The number of bounced recipients of the job (if it was already sent)"),
            new ZColumnDefinition(JobSummariesTable.Col.BOUNCES_VALID_UNTIL, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL,
                "Timestamp until which the currently known bounces are considered valid"),
            new ZColumnDefinition(JobSummariesTable.Col.OWNER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
                "The reference number of the user that owns this job. Null if nobody owns this job"),
            new ZColumnDefinition(JobSummariesTable.Col.OWNER_GROUP, JDBCPluginDataType.STRING, 50, 0, NullableType.AS_NULL,
                "The group name of the job owner. Null if no owner present or if the owner is not in a group"),
            new ZColumnDefinition(JobSummariesTable.Col.DUE_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL,
                "The time when the job is due for authorization"),
            new ZColumnDefinition(JobSummariesTable.Col.AUTO_ARCHIVE, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
                "The job's auto archive threshold (null means: undefined in table, see MailJob.mAutoArchiveThreshold for real value)"),
            new ZColumnDefinition(JobSummariesTable.Col.FOLDER, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL,
                "The job's folder seq_no"),
            new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_VIEW_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL,
                "The expected view rate for this job"),
            new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_CLICK_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL,
                "The expected click rate for this job"),
            new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_BOUNCE_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL,
                "The expected bounce rate for this job"),
            new ZColumnDefinition(JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL,
                "The extended delivery period for this job"),
            new ZColumnDefinition(JobSummariesTable.Col.UNSUBSCRIBE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
                "The unsubscribe count for this job"),
            new ZColumnDefinition(JobSummariesTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
                "The container seq no (null if job was not or not yet sent to a dataset)"),
            new ZColumnDefinition(JobSummariesTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL,
                "The list seq no (null if job was not or not yet sent to a hosted list)"),
            new ZColumnDefinition(JobSummariesTable.Col.CLASSIC_LIST_NAME, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL,
                "The name of the classic LISTSERV list (if job was sent to one)"),
            new ZColumnDefinition(JobSummariesTable.Col.READY_FOR_REPORTING_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL,
                "The time from which a tracking report will contain meaningful data (null, if it was not yet sent " +
                "or tracking is disabled or the job is sent before this setting was introduced)")
        };
        // Each index covers one column; its name ends with that column's position
        final ZIndexDefinition[] indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(TABLE_NAME + "_0",
                new ZColumnDefinition[] {columns[0]},
                true),
            new ZIndexDefinition(TABLE_NAME + "_1",
                new ZColumnDefinition[] {columns[1]},
                true),
            new ZIndexDefinition(TABLE_NAME + "_2",
                new ZColumnDefinition[] {columns[2]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_3",
                new ZColumnDefinition[] {columns[3]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_4",
                new ZColumnDefinition[] {columns[4]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_5",
                new ZColumnDefinition[] {columns[5]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_6",
                new ZColumnDefinition[] {columns[6]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_8",
                new ZColumnDefinition[] {columns[8]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_9",
                new ZColumnDefinition[] {columns[9]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_11",
                new ZColumnDefinition[] {columns[11]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_12",
                new ZColumnDefinition[] {columns[12]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_13",
                new ZColumnDefinition[] {columns[13]},
                false),
            new ZIndexDefinition(TABLE_NAME + "_15",
                new ZColumnDefinition[] {columns[15]},
                false)
        };
        // The unique indexes on positions 0 and 1 mean that both JOB_ID and FULL_JOB_ID must be
        // distinct across rows. Positions 7, 10 and 14, and 16 through 24, have no index. Filters
        // on CONTRIBUTION_TYPE, BOUNCES_VALID_UNTIL, AUTO_ARCHIVE, or on the rate, unsubscribe,
        // sequence number, list name and reporting columns therefore get no index from this
        // definition.
        INSTANCE = new JobSummariesTableDefV10(TABLE_NAME, columns, "LUI job summaries table", indexes);
        }

    /**
     * Creates a new table object
     */
    private JobSummariesTableDefV10(
        final String tableName,
        final ZColumnDefinition[] columns,
        final String description,
        final ZIndexDefinition[] indexes)
        {
        // Passes the name, columns, description and indexes to ZTableWithIndexes as given; nothing
        // here checks them.
        super(tableName, columns, description, indexes);
        }
    }
