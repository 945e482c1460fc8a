/*
 * Builds, once at class initialization, a single shared table definition and hands it to the
 * ZTableWithIndexes constructor. The definition has two non-null string columns, JOB_ID and
 * FOLLOWUP_JOB_ID, and one index spanning both.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.FollowUpJobsTable;

/**
 * Immutable definition of the follow-up jobs table
 */
public class FollowUpJobsTableDefV2 extends ZTableWithIndexes {

    private static final String TABLE_NAME = "LUI_FOLLOWUP_JOBS_1";
    public static final FollowUpJobsTableDefV2 INSTANCE;

    static {
        ZColumnDefinition[] columns = {
                new ZColumnDefinition(FollowUpJobsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "ID of the job"),
                new ZColumnDefinition(FollowUpJobsTable.Col.FOLLOWUP_JOB_ID, JDBCPluginDataType.STRING, 20, 0, NullableType.NO, "ID of the follow-up job"),
        };
        // The index picks columns by array position, so reordering the columns above changes which
        // ones it covers. Its name works out to "LUI_FOLLOWUP_JOBS_1_0".
        ZIndexDefinition[] indexes = {
                new ZIndexDefinition(TABLE_NAME + "_0", new ZColumnDefinition[] {columns[0], columns[1]}, true),
        };

        INSTANCE = new FollowUpJobsTableDefV2(TABLE_NAME, columns, indexes, "LUI follow-up jobs table");
    }

    private FollowUpJobsTableDefV2(
            String name,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String comment) {
        // The superclass takes the comment before the indexes, the reverse of this constructor's
        // parameter order.
        super(name, cols, comment, indexes);
    }
}
