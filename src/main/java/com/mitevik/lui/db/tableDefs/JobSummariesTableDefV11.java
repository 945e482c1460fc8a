/*
 * Describes one database table of job summaries, with its name, twenty-six typed columns and
 * fifteen indexes, as a single shared definition object. A static initializer builds the column
 * array first. It then builds the index array, which picks its columns by position in that array.
 * Last, it hands both arrays and a description to the ZTableWithIndexes base class through a
 * private constructor. Other code reaches the definition only through INSTANCE, which is complete
 * once the class has been initialized.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobSummariesTable;

public class JobSummariesTableDefV11 extends ZTableWithIndexes {

    /**
     * Prefix for the table and for every index name: appending "_11_12_19" yields
     * "LUI_JOBSUMS_4_11_12_19".
     */
    private static final String TABLE_NAME = "LUI_JOBSUMS_4";

    /**
     * Assigned exactly once, at the end of the static block. Since the constructor is private,
     * this is the only instance of the class.
     */
    public static final JobSummariesTableDefV11 INSTANCE;

    static {

        // The position of each entry matters, because the index array below refers to columns as
        // cols[n]. Inserting or moving a column here silently changes which column an index
        // covers; for example, cols[11] is OWNER_REF and cols[19] is EXTENDED_DLV_STOP_DATE. The
        // first eight columns, up to CONTRIBUTION_TYPE, are NullableType.NO, and all eighteen from
        // RECIPIENTS_COUNT on are NullableType.AS_NULL. JOB_ID gets 20 as its third argument,
        // where the V2, V3 and V4 definitions use 10.
        ZColumnDefinition[] cols = new ZColumnDefinition[]{
                new ZColumnDefinition(JobSummariesTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "ID of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.FULL_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "The full job ID including the user defined prefix (if any)"),
                new ZColumnDefinition(JobSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.NO, "The job title"),
                new ZColumnDefinition(JobSummariesTable.Col.CONTENT_TYPE, JDBCPluginDataType.STRING, 5, 0, NullableType.NO, "The content type of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.SEND_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent (if it was already sent)"),
                new ZColumnDefinition(JobSummariesTable.Col.STATE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The state of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_TYPE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The recipients type"),
                new ZColumnDefinition(JobSummariesTable.Col.CONTRIBUTION_TYPE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The list contribution type (standard vs. distribute)"),
                new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The number of recipients of the job (if it was already sent)"),
                new ZColumnDefinition(JobSummariesTable.Col.BOUNCE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The number of bounced recipients of the job (if it was already sent)"),
                new ZColumnDefinition(JobSummariesTable.Col.BOUNCES_VALID_UNTIL, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "Timestamp until which the currently known bounces are considered valid"),
                new ZColumnDefinition(JobSummariesTable.Col.OWNER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The reference number of the user that owns this job. Null if nobody owns this job"),
                new ZColumnDefinition(JobSummariesTable.Col.OWNER_GROUP, JDBCPluginDataType.STRING, 50, 0, NullableType.AS_NULL, "The group name of the job owner. Null if no owner present or if the owner is not in a group"),
                new ZColumnDefinition(JobSummariesTable.Col.DUE_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "The time when the job is due for authorization"),
                new ZColumnDefinition(JobSummariesTable.Col.AUTO_ARCHIVE, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The job's auto archive threshold (null means: undefined in table, see MailJob.mAutoArchiveThreshold for real value)"),
                new ZColumnDefinition(JobSummariesTable.Col.FOLDER, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL, "The job's folder seq_no"),
                new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_VIEW_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected view rate for this job"),
                new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_CLICK_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected click rate for this job"),
                new ZColumnDefinition(JobSummariesTable.Col.EXPECTED_BOUNCE_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected bounce rate for this job"),
                new ZColumnDefinition(JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "The extended delivery period for this job"),
                new ZColumnDefinition(JobSummariesTable.Col.ACTIVE_ON_DEMAND_DELIVERY, JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.AS_NULL, "Flag, if the job has active ongoing on-demand delivery"),
                new ZColumnDefinition(JobSummariesTable.Col.UNSUBSCRIBE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The unsubscribe count for this job"),
                new ZColumnDefinition(JobSummariesTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The container seq no (null if job was not or not yet sent to a dataset)"),
                new ZColumnDefinition(JobSummariesTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The list seq no (null if job was not or not yet sent to a hosted list)"),
                new ZColumnDefinition(JobSummariesTable.Col.CLASSIC_LIST_NAME, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL, "The name of the classic LISTSERV list (if job was sent to one)"),
                new ZColumnDefinition(JobSummariesTable.Col.READY_FOR_REPORTING_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "The time from which a tracking report will contain meaningful data (null, if it was not yet sent or tracking is disabled or the job is sent before this setting was introduced)")
        };
        // Each index name ends in the positions of its columns in cols, joined by underscores, so
        // "_8" covers RECIPIENTS_COUNT. Only the indexes on JOB_ID and FULL_JOB_ID pass true as
        // the last argument, and all others pass false. Positions 7, 10, 14 and 16 to 25 get no
        // single-column index. Positions 19 and 20 appear only as the third column of the two
        // owner composites.
        ZIndexDefinition[] indices = new ZIndexDefinition[]{
                new ZIndexDefinition(TABLE_NAME + "_0", new ZColumnDefinition[]{cols[0]}, true),
                new ZIndexDefinition(TABLE_NAME + "_1", new ZColumnDefinition[]{cols[1]}, true),
                new ZIndexDefinition(TABLE_NAME + "_2", new ZColumnDefinition[]{cols[2]}, false),
                new ZIndexDefinition(TABLE_NAME + "_3", new ZColumnDefinition[]{cols[3]}, false),
                new ZIndexDefinition(TABLE_NAME + "_4", new ZColumnDefinition[]{cols[4]}, false),
                new ZIndexDefinition(TABLE_NAME + "_5", new ZColumnDefinition[]{cols[5]}, false),
                new ZIndexDefinition(TABLE_NAME + "_6", new ZColumnDefinition[]{cols[6]}, false),
                new ZIndexDefinition(TABLE_NAME + "_8", new ZColumnDefinition[]{cols[8]}, false),
                new ZIndexDefinition(TABLE_NAME + "_9", new ZColumnDefinition[]{cols[9]}, false),
                new ZIndexDefinition(TABLE_NAME + "_11", new ZColumnDefinition[]{cols[11]}, false),
                new ZIndexDefinition(TABLE_NAME + "_12", new ZColumnDefinition[]{cols[12]}, false),
                new ZIndexDefinition(TABLE_NAME + "_13", new ZColumnDefinition[]{cols[13]}, false),
                new ZIndexDefinition(TABLE_NAME + "_15", new ZColumnDefinition[]{cols[15]}, false),
                new ZIndexDefinition(TABLE_NAME + "_11_12_19", new ZColumnDefinition[]{cols[11], cols[12], cols[19]}, false), // owner, owner group, extended delivery stop date
                new ZIndexDefinition(TABLE_NAME + "_11_12_20", new ZColumnDefinition[]{cols[11], cols[12], cols[20]}, false) // owner, owner group, active on-demand delivery flag
        };

        // Created only after cols and indices are filled, because the constructor passes both
        // arrays straight to the base class.
        INSTANCE = new JobSummariesTableDefV11(
                TABLE_NAME,
                cols,
                indices,
                "LUI job summaries table"
        );
    }

    /**
     * Private, so no code outside this class can create a second definition. It forwards its
     * arguments to the base constructor, which takes the description before the indexes, unlike
     * this parameter list.
     */
    private JobSummariesTableDefV11(String tblName,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indices,
            String desc) {
        super(tblName, cols, desc,indices);
    }
}
