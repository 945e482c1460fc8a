/*
 * Describes the newest shown layout of the LUI_JOBSUMS_4 table as a singleton. The static block
 * builds 21 column definitions, picks index columns from that array by position, and passes both
 * to ZTableWithIndexes through a private constructor. The first fourteen columns match V6 in order
 * and type. Seven nullable columns follow: three DOUBLE expected rates, a LONG extended delivery
 * stop date, and INT columns for the unsubscribe count and the container and list sequence
 * numbers. The index list is identical to V6, so none of the added columns is indexed.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobSummariesTable.Col;

/**
 * Deprecated like the earlier definitions; all its state is set up statically and reached through
 * INSTANCE.
 */
@Deprecated
public class JobSummariesTableDefV7
    extends ZTableWithIndexes
{
    /**
     * Shared with V5 and V6, so all three definitions name the same physical table.
     */
    private static final String TABLE_NAME = "LUI_JOBSUMS_4";

    /**
     * Assigned once, after the arrays are built; the private constructor means no other instance
     * exists.
     */
    public static final JobSummariesTableDefV7 INSTANCE;
    static
    {
        // The first fourteen entries must stay in V6 order because the index list reaches them as
        // columns[0] to columns[13]. The seven added entries, at positions 14 to 20, are all
        // NullableType.AS_NULL. Three of them are DOUBLE, a type that neither V5 nor V6 uses.
        final ZColumnDefinition columns[] = {
            new ZColumnDefinition(Col.JOB_ID, JDBCPluginDataType.STRING, 10, 0, NullableType.NO, "ID of the job"),
            new ZColumnDefinition(Col.FULL_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "The full job ID including the user defined prefix (if any)"),
            new ZColumnDefinition(Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.NO, "The job title"),
            new ZColumnDefinition(Col.CONTENT_TYPE, JDBCPluginDataType.STRING, 5, 0, NullableType.NO, "The content type of the job"),
            new ZColumnDefinition(Col.SEND_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent (if it was already sent)"),
            new ZColumnDefinition(Col.STATE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The state of the job"),
            new ZColumnDefinition(Col.RECIPIENTS_TYPE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The recipients type"),
            new ZColumnDefinition(Col.RECIPIENTS_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The number of recipients of the job (if it was already sent)"),
            new ZColumnDefinition(Col.BOUNCE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The number of bounced recipients of the job (if it was already sent)"),
            new ZColumnDefinition(Col.OWNER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The reference number of the user that owns this job. Null if nobody owns this job"),
            new ZColumnDefinition(Col.OWNER_GROUP, JDBCPluginDataType.STRING, 50, 0, NullableType.AS_NULL, "The group name of the job owner. Null if no owner present or if the owner is not in a group"),
            new ZColumnDefinition(Col.DUE_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "The time when the job is due for authorization"),
            new ZColumnDefinition(Col.AUTO_ARCHIVE, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The job's auto archive threshold (null means: undefined in table, see MailJob.mAutoArchiveThreshold for real value)"),
            new ZColumnDefinition(Col.FOLDER, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL, "The job's folder seq_no"),
            new ZColumnDefinition(Col.EXPECTED_VIEW_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected view rate for this job"),
            new ZColumnDefinition(Col.EXPECTED_CLICK_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected click rate for this job"),
            new ZColumnDefinition(Col.EXPECTED_BOUNCE_RATE, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.AS_NULL, "The expected bounce rate for this job"),
            new ZColumnDefinition(Col.EXTENDED_DLV_STOP_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "The extended delivery period for this job"),
            new ZColumnDefinition(Col.UNSUBSCRIBE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The unsubscribe count for this job"),
            new ZColumnDefinition(Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The container seq no (null if job was not or not yet sent to a dataset)"),
            new ZColumnDefinition(Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The list seq no (null if job was not or not yet sent to a hosted list)"),
        };

        // Same thirteen entries as V6: positions 0 to 11 and 13, each named twice, for example
        // LUI_JOBSUMS_4_13 and LUI_JOBSUMS_413 for FOLDER. Position 12 (AUTO_ARCHIVE) and
        // positions 14 to 20 get no index, so indexing one of them means appending an entry with
        // the matching columns[] position. Only JOB_ID and FULL_JOB_ID pass true.
        final ZIndexDefinition indexes[] = {
            new ZIndexDefinition(TABLE_NAME + "_0", TABLE_NAME + "0", new ZColumnDefinition[] {columns[0]}, true),
            new ZIndexDefinition(TABLE_NAME + "_1", TABLE_NAME + "1", new ZColumnDefinition[] {columns[1]}, true),
            new ZIndexDefinition(TABLE_NAME + "_2",TABLE_NAME + "2", new ZColumnDefinition[] {columns[2]}, false),
            new ZIndexDefinition(TABLE_NAME + "_3",TABLE_NAME + "3", new ZColumnDefinition[] {columns[3]}, false),
            new ZIndexDefinition(TABLE_NAME + "_4",TABLE_NAME + "4", new ZColumnDefinition[] {columns[4]}, false),
            new ZIndexDefinition(TABLE_NAME + "_5",TABLE_NAME + "5", new ZColumnDefinition[] {columns[5]}, false),
            new ZIndexDefinition(TABLE_NAME + "_6",TABLE_NAME + "6", new ZColumnDefinition[] {columns[6]}, false),
            new ZIndexDefinition(TABLE_NAME + "_7",TABLE_NAME + "7", new ZColumnDefinition[] {columns[7]}, false),
            new ZIndexDefinition(TABLE_NAME + "_8",TABLE_NAME + "8", new ZColumnDefinition[] {columns[8]}, false),
            new ZIndexDefinition(TABLE_NAME + "_9",TABLE_NAME + "9", new ZColumnDefinition[] {columns[9]}, false),
            new ZIndexDefinition(TABLE_NAME + "_10",TABLE_NAME + "10", new ZColumnDefinition[] {columns[10]}, false),
            new ZIndexDefinition(TABLE_NAME + "_11",TABLE_NAME + "11", new ZColumnDefinition[] {columns[11]}, false),
            new ZIndexDefinition(TABLE_NAME + "_13",TABLE_NAME + "13", new ZColumnDefinition[] {columns[13]}, false),
        };
        // Created last because it takes both finished arrays. An exception thrown while building
        // any definition above surfaces as an ExceptionInInitializerError during class
        // initialization, and INSTANCE is never assigned.
        INSTANCE = new JobSummariesTableDefV7(
            TABLE_NAME,
            columns,
            indexes,
            "LUI job summaries table");
    }

    private JobSummariesTableDefV7(
        final String tableName,
        final ZColumnDefinition[] columns,
        final ZIndexDefinition[] indexes,
        final String description
        )
    {
        // The arguments are reordered for the superclass, which takes the description before the
        // indexes.
        super(tableName, columns, description, indexes);
    }
}
