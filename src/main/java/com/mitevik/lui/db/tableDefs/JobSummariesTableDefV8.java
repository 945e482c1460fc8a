/*
 * Builds, once when the class is initialized, one shared description of the LUI_JOBSUMS_4 table
 * for the ZTableWithIndexes base. The description holds twenty-one columns keyed by
 * JobSummariesTable.Col, thirteen indexes over them and a doc string. The static block fills the
 * column array first. It then builds each index from entries picked out of that array by position,
 * and hands both to the private constructor. Callers reach the result only through INSTANCE.
 * JobSummariesTableDefV9 in this package uses the same table name and adds one column.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobSummariesTable;

/**
 * Definition for the job summaries table.
 */
@Deprecated
public class JobSummariesTableDefV8 extends ZTableWithIndexes {

    /**
     * Also the prefix of every index name. Each index gets two strings, for example TABLE_NAME +
     * "_10" gives LUI_JOBSUMS_4_10 and TABLE_NAME + "10" gives LUI_JOBSUMS_410. The underscore
     * after the 4 keeps all 26 strings distinct.
     */
    private static final String TABLE_NAME = "LUI_JOBSUMS_4";

    /**
     * Assigned exactly once, at the end of the static block, so it is non-null once class
     * initialization finishes. The constructor is private, so this is the only instance.
     */
    public static final JobSummariesTableDefV8 INSTANCE;

    // build definitions
    static {
        // define columns in table JobSummariesTable
        final ZColumnDefinition[] a_cols;
        {
            // Array positions matter because each index below picks its column as a_cols[n], so
            // the trailing // n markers must match the real positions. Inserting or reordering an
            // entry silently moves indexes onto other columns. STRING columns pass a positive
            // third argument, except TITLE and FOLDER, which pass -1; INT, LONG and DOUBLE columns
            // pass 0. Columns 0 to 6 use NullableType.NO and 7 to 20 use AS_NULL. Only the JOB_ID
            // and FULL_JOB_ID indexes set the last flag to true. AUTO_ARCHIVE (12) and columns 14
            // to 20 get no index, which is why the index list jumps from _11 to _13.
            a_cols = new ZColumnDefinition[] {
                new ZColumnDefinition(JobSummariesTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "ID of the job"), // 0
                new ZColumnDefinition(JobSummariesTable.Col.FULL_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "The full job ID including the user defined prefix (if any)"), // 1
                new ZColumnDefinition(JobSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.NO, "The job title"), // 2
                new ZColumnDefinition(JobSummariesTable.Col.CONTENT_TYPE, JDBCPluginDataType.STRING, 5, 0, NullableType.NO, "The content type of the job"), // 3
                new ZColumnDefinition(JobSummariesTable.Col.SEND_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent (if it was already sent)"), // 4
                new ZColumnDefinition(JobSummariesTable.Col.STATE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The state of the job"), // 5
                new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_TYPE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The recipients type"), // 6
                new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The number of recipients of the job (if it was already sent)"), // 7
                new ZColumnDefinition(JobSummariesTable.Col.BOUNCE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The number of bounced recipients of the job (if it was already sent)"), // 8
                new ZColumnDefinition(JobSummariesTable.Col.OWNER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The reference number of the user that owns this job. Null if nobody owns this job"), // 9
                new ZColumnDefinition(JobSummariesTable.Col.OWNER_GROUP, JDBCPluginDataType.STRING, 50, 0, NullableType.AS_NULL, "The group name of the job owner. Null if no owner present or if the owner is not in a group"), // 10
                new ZColumnDefinition(JobSummariesTable.Col.DUE_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "The time when the job is due for authorization"), // 11
                new ZColumnDefinition(JobSummariesTable.Col.AUTO_ARCHIVE, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The job's auto archive threshold (null means: undefined in table, see MailJob.mAutoArchiveThreshold for real value)"), // 12
                new ZColumnDefinition(JobSummariesTable.Col.FOLDER, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL, "The job's folder seq_no"), // 13
                new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_VIEW_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected view rate for this job"), // 14
                new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_CLICK_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected click rate for this job"), // 15
                new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_BOUNCE_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected bounce rate for this job"), // 16
                new ZColumnDefinition(JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "The extended delivery period for this job"), // 17
                new ZColumnDefinition(JobSummariesTable.Col.UNSUBSCRIBE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The unsubscribe count for this job"), // 18
                new ZColumnDefinition(JobSummariesTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The container seq no (null if job was not or not yet sent to a dataset)"), // 19
                new ZColumnDefinition(JobSummariesTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The list seq no (null if job was not or not yet sent to a hosted list)"), // 20
            };
        }

        // define the indexes
        final ZIndexDefinition[] a_indexes = new ZIndexDefinition[] {
            new ZIndexDefinition(TABLE_NAME + "_0", TABLE_NAME + "0", new ZColumnDefinition[] { a_cols[0] }, true),
            new ZIndexDefinition(TABLE_NAME + "_1", TABLE_NAME + "1", new ZColumnDefinition[] { a_cols[1] }, true),

            new ZIndexDefinition(TABLE_NAME + "_2", TABLE_NAME + "2", new ZColumnDefinition[] { a_cols[2] }, false),
            new ZIndexDefinition(TABLE_NAME + "_3", TABLE_NAME + "3", new ZColumnDefinition[] { a_cols[3] }, false),
            new ZIndexDefinition(TABLE_NAME + "_4", TABLE_NAME + "4", new ZColumnDefinition[] { a_cols[4] }, false),
            new ZIndexDefinition(TABLE_NAME + "_5", TABLE_NAME + "5", new ZColumnDefinition[] { a_cols[5] }, false),
            new ZIndexDefinition(TABLE_NAME + "_6", TABLE_NAME + "6", new ZColumnDefinition[] { a_cols[6] }, false),
            new ZIndexDefinition(TABLE_NAME + "_7", TABLE_NAME + "7", new ZColumnDefinition[] { a_cols[7] }, false),
            new ZIndexDefinition(TABLE_NAME + "_8", TABLE_NAME + "8", new ZColumnDefinition[] { a_cols[8] }, false),
            new ZIndexDefinition(TABLE_NAME + "_9", TABLE_NAME + "9", new ZColumnDefinition[] { a_cols[9] }, false),
            new ZIndexDefinition(TABLE_NAME + "_10", TABLE_NAME + "10", new ZColumnDefinition[] { a_cols[10] }, false),
            new ZIndexDefinition(TABLE_NAME + "_11", TABLE_NAME + "11", new ZColumnDefinition[] { a_cols[11] }, false),
            new ZIndexDefinition(TABLE_NAME + "_13", TABLE_NAME + "13", new ZColumnDefinition[] { a_cols[13] }, false),
        };

        // build table
        INSTANCE = new JobSummariesTableDefV8(TABLE_NAME, a_cols, a_indexes, "LUI job summaries table");
    }

    /**
     * hidden cTor
     */
    private JobSummariesTableDefV8(final String a_name, final ZColumnDefinition[] a_cols,
                                   final ZIndexDefinition[] a_indexes, final String a_doc) {
        // Receives the index array before the doc string but passes the doc string before the
        // index array to the base constructor, so keep that order when changing either signature.
        // The static block supplies TABLE_NAME, the 21 columns, the 13 indexes and "LUI job
        // summaries table".
        super(a_name, a_cols, a_doc, a_indexes);
    }

}
