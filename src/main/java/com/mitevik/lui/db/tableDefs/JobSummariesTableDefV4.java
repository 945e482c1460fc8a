/*
 * Defines the deprecated job summaries table "LUI_JOBSUMS_4" with thirteen columns and one
 * single-column index for each of them, published as the single INSTANCE. A static initializer
 * builds the columns first, then the indexes, which select columns by array position. It hands
 * both arrays plus a description to ZTableWithIndexes through a private constructor.
 * JobSummariesTableDefV11 uses the same table name, but this layout has a CATEGORY column. It also
 * lacks CONTRIBUTION_TYPE, BOUNCES_VALID_UNTIL and every V11 column after DUE_DATE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobSummariesTable;

@Deprecated
public class JobSummariesTableDefV4 extends ZTableWithIndexes {

    private static final String TABLE_NAME = "LUI_JOBSUMS_4";

    public static final JobSummariesTableDefV4 INSTANCE;

    static {

        // JOB_ID through RECIPIENTS_TYPE (positions 0 to 6) are NullableType.NO, and the six from
        // RECIPIENTS_COUNT on are NullableType.AS_NULL. Positions differ from
        // JobSummariesTableDefV11: here cols[7] is RECIPIENTS_COUNT and cols[11] is DUE_DATE.
        // Index numbers therefore do not name the same columns in the two classes.
        ZColumnDefinition[] cols = new ZColumnDefinition[]{
                new ZColumnDefinition(JobSummariesTable.Col.JOB_ID, JDBCPluginDataType.STRING, 10, 0, NullableType.NO, "ID of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.FULL_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "The full job ID including the user defined prefix (if any)"),
                new ZColumnDefinition(JobSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.NO, "The job title"),
                new ZColumnDefinition(JobSummariesTable.Col.CONTENT_TYPE, JDBCPluginDataType.STRING, 5, 0, NullableType.NO, "The content type of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.SEND_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent (if it was already sent)"),
                new ZColumnDefinition(JobSummariesTable.Col.STATE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The state of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_TYPE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The recipients type"),
                new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The number of recipients of the job (if it was already sent)"),
                new ZColumnDefinition(JobSummariesTable.Col.BOUNCE_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The number of bounced recipients of the job (if it was already sent)"),
                new ZColumnDefinition(JobSummariesTable.Col.OWNER_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "The reference number of the user that owns this job. Null if nobody owns this job"),
                new ZColumnDefinition(JobSummariesTable.Col.OWNER_GROUP, JDBCPluginDataType.STRING, 50, 0, NullableType.AS_NULL, "The group name of the job owner. Null if no owner present or if the owner is not in a group"),
                new ZColumnDefinition(JobSummariesTable.Col.DUE_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.AS_NULL, "The time when the job is due for authorization"),
                new ZColumnDefinition(JobSummariesTable.Col.CATEGORY, JDBCPluginDataType.STRING, -1, 0, NullableType.AS_NULL, "The job's category (if any)")
        };
        // Suffixes are appended with no separator, so "1" gives "LUI_JOBSUMS_41" and "10" gives
        // "LUI_JOBSUMS_410", and the thirteen names stay distinct. Only the JOB_ID and FULL_JOB_ID
        // indexes pass true; every other one passes false. No index spans more than one column,
        // unlike the composite indexes of the V2 and V3 layouts.
        ZIndexDefinition[] indices = new ZIndexDefinition[]{
                new ZIndexDefinition(TABLE_NAME + "0", new ZColumnDefinition[]{cols[0]}, true),
                new ZIndexDefinition(TABLE_NAME + "1", new ZColumnDefinition[]{cols[1]}, true),
                new ZIndexDefinition(TABLE_NAME + "2", new ZColumnDefinition[]{cols[2]}, false),
                new ZIndexDefinition(TABLE_NAME + "3", new ZColumnDefinition[]{cols[3]}, false),
                new ZIndexDefinition(TABLE_NAME + "4", new ZColumnDefinition[]{cols[4]}, false),
                new ZIndexDefinition(TABLE_NAME + "5", new ZColumnDefinition[]{cols[5]}, false),
                new ZIndexDefinition(TABLE_NAME + "6", new ZColumnDefinition[]{cols[6]}, false),
                new ZIndexDefinition(TABLE_NAME + "7", new ZColumnDefinition[]{cols[7]}, false),
                new ZIndexDefinition(TABLE_NAME + "8", new ZColumnDefinition[]{cols[8]}, false),
                new ZIndexDefinition(TABLE_NAME + "9", new ZColumnDefinition[]{cols[9]}, false),
                new ZIndexDefinition(TABLE_NAME + "10", new ZColumnDefinition[]{cols[10]}, false),
                new ZIndexDefinition(TABLE_NAME + "11", new ZColumnDefinition[]{cols[11]}, false),
                new ZIndexDefinition(TABLE_NAME + "12", new ZColumnDefinition[]{cols[12]}, false)
        };

        INSTANCE = new JobSummariesTableDefV4(
                TABLE_NAME,
                cols,
                indices,
                "LUI job summaries table"
        );
    }

    /**
     * Private, keeping INSTANCE the only object of this class. The base constructor takes the
     * description before the indexes, the reverse of this parameter order.
     */
    private JobSummariesTableDefV4(String tblName,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indices,
            String desc) {
        super(tblName, cols, desc,indices);
    }
}
