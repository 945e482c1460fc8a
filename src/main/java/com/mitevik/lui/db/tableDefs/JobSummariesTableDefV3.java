/*
 * Defines the deprecated job summaries table "LUI_JOBSUMS_3" with six indexes and seven columns,
 * all NullableType.NO: those of JobSummariesTableDefV2 plus RECIPIENTS_TYPE. A static initializer
 * fills the column array, then the index array that refers to it by position. It then creates the
 * single INSTANCE through the private constructor, which passes everything to ZTableWithIndexes.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobSummariesTable;

@Deprecated
public class JobSummariesTableDefV3 extends ZTableWithIndexes {

    private static final String TABLE_NAME = "LUI_JOBSUMS_3";

    public static final JobSummariesTableDefV3 INSTANCE;

    static {

        // Order matters because the indexes below select columns by position: cols[5] is STATE and
        // cols[6] is RECIPIENTS_TYPE.
        ZColumnDefinition[] cols = new ZColumnDefinition[]{
                new ZColumnDefinition(JobSummariesTable.Col.JOB_ID, JDBCPluginDataType.STRING, 10, 0, NullableType.NO, "ID of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.FULL_JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "The full job ID including the user defined prefix (if any)"),
                new ZColumnDefinition(JobSummariesTable.Col.TITLE, JDBCPluginDataType.STRING, -1, 0, NullableType.NO, "The job title"),
                new ZColumnDefinition(JobSummariesTable.Col.CONTENT_TYPE, JDBCPluginDataType.STRING, 5, 0, NullableType.NO, "The content type of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.SEND_DATE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent (if it was already sent)"),
                new ZColumnDefinition(JobSummariesTable.Col.STATE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The state of the job"),
                new ZColumnDefinition(JobSummariesTable.Col.RECIPIENTS_TYPE, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "The recipients type")
        };
        // Suffixes are appended directly to the table name, so "6_1" yields "LUI_JOBSUMS_36_1" for
        // RECIPIENTS_TYPE followed by FULL_JOB_ID. Only the JOB_ID index passes true. Four of the
        // five others lead with STATE, so queries filtering by state can use them.
        ZIndexDefinition[] indices = new ZIndexDefinition[]{
                new ZIndexDefinition(TABLE_NAME + "0", new ZColumnDefinition[]{cols[0]}, true),
                new ZIndexDefinition(TABLE_NAME + "5_2", new ZColumnDefinition[]{cols[5], cols[2]}, false),
                new ZIndexDefinition(TABLE_NAME + "5_3_2", new ZColumnDefinition[]{cols[5], cols[3], cols[2]}, false),
                new ZIndexDefinition(TABLE_NAME + "5_4", new ZColumnDefinition[]{cols[5], cols[4]}, false),
                new ZIndexDefinition(TABLE_NAME + "5_1", new ZColumnDefinition[]{cols[5], cols[1]}, false),
                new ZIndexDefinition(TABLE_NAME + "6_1", new ZColumnDefinition[]{cols[6], cols[1]}, false)
        };

        INSTANCE = new JobSummariesTableDefV3(
                TABLE_NAME,
                cols,
                indices,
                "LUI job summaries table"
        );
    }

    /**
     * Private, so no second definition can be built. The base constructor receives the description
     * ahead of the index array.
     */
    private JobSummariesTableDefV3(String tblName,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indices,
            String desc) {
        super(tblName, cols, desc,indices);
    }
}
