/*
 * Defines one fixed schema of the job summaries table as a singleton. A static initializer builds
 * fourteen column definitions. It then builds thirteen single-column index definitions that pick
 * columns out of that array by position. Both arrays and a description go to the ZTableWithIndexes
 * superclass through the private constructor. Callers reach the schema only through INSTANCE,
 * which is ready once the class is initialized.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobSummariesTable.Col;

/**
 * Marked deprecated; the shown class adds no behaviour of its own beyond holding the schema it
 * passes to ZTableWithIndexes.
 */
@Deprecated
public class JobSummariesTableDefV5
    extends ZTableWithIndexes
{
    /**
     * The V6 and V7 definitions use this same table name. Each index name below is this name with
     * a numeric suffix, for example LUI_JOBSUMS_4 plus "3" gives LUI_JOBSUMS_43.
     */
    private static final String TABLE_NAME = "LUI_JOBSUMS_4";

    /**
     * Assigned exactly once, at the end of the static block; because the constructor is private,
     * this is the only instance.
     */
    public static final JobSummariesTableDefV5 INSTANCE;
    static
    {
        // Array position matters because the index definitions refer to entries as columns[0] to
        // columns[12]. Inserting or reordering a column silently shifts which column an index
        // covers. Numeric columns pass 0 as length, while TITLE and CATEGORY pass -1 instead of a
        // fixed size such as 10 or 100.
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
            new ZColumnDefinition(Col.CATEGORY, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL, "The job's category (if any)"),
            new ZColumnDefinition(Col.AUTO_ARCHIVE, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The job's auto archive threshold (null means: undefined in table, see MailJob.mAutoArchiveThreshold for real value)"),
        };

        // Each index covers one column, positions 0 through 12 in order, and only the first two,
        // on JOB_ID and FULL_JOB_ID, pass true as the flag. AUTO_ARCHIVE, the fourteenth column at
        // position 13, gets no index.
        final ZIndexDefinition indexes[] = {
            new ZIndexDefinition(TABLE_NAME + "0", new ZColumnDefinition[] {columns[0]}, true),
            new ZIndexDefinition(TABLE_NAME + "1", new ZColumnDefinition[] {columns[1]}, true),
            new ZIndexDefinition(TABLE_NAME + "2", new ZColumnDefinition[] {columns[2]}, false),
            new ZIndexDefinition(TABLE_NAME + "3", new ZColumnDefinition[] {columns[3]}, false),
            new ZIndexDefinition(TABLE_NAME + "4", new ZColumnDefinition[] {columns[4]}, false),
            new ZIndexDefinition(TABLE_NAME + "5", new ZColumnDefinition[] {columns[5]}, false),
            new ZIndexDefinition(TABLE_NAME + "6", new ZColumnDefinition[] {columns[6]}, false),
            new ZIndexDefinition(TABLE_NAME + "7", new ZColumnDefinition[] {columns[7]}, false),
            new ZIndexDefinition(TABLE_NAME + "8", new ZColumnDefinition[] {columns[8]}, false),
            new ZIndexDefinition(TABLE_NAME + "9", new ZColumnDefinition[] {columns[9]}, false),
            new ZIndexDefinition(TABLE_NAME + "10", new ZColumnDefinition[] {columns[10]}, false),
            new ZIndexDefinition(TABLE_NAME + "11", new ZColumnDefinition[] {columns[11]}, false),
            new ZIndexDefinition(TABLE_NAME + "12", new ZColumnDefinition[] {columns[12]}, false),
        };

        // Created last because it needs both finished arrays.
        INSTANCE = new JobSummariesTableDefV5(
            TABLE_NAME,
            columns,
            indexes,
            "LUI job summaries table");
    }

    private JobSummariesTableDefV5(
        final String tableName,
        final ZColumnDefinition[] columns,
        final ZIndexDefinition[] indexes,
        final String description
        )
    {
        // The superclass takes the description before the indexes, the reverse of this
        // constructor's parameter order.
        super(tableName, columns, description, indexes);
    }
}
