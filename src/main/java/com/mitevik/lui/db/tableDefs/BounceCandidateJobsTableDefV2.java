/*
 * Builds, once when the class loads, the schema for table LUI_HOSTBOUNCEJOBS_1. Each row pairs an
 * account seqNo or account group, with a character telling which of the two it is, with a job ID
 * and the job's send time. All four columns are non-null. A single index covers the first two
 * columns and is built from the column array by position, so the columns must exist before it. The
 * private constructor passes everything to ZTableWithIndexes, and callers use INSTANCE. This is
 * the non-deprecated form, with JOB_ID sized 20 instead of the 100 in
 * BounceCandidateJobsTableDefV1.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.BounceCandidateJobsTable;

/**
 * This table stores the job ids of jobs that are still painted red in the user interface. An entry will stay in hostbounce_jobs until the last
 * e-mail of the job has bounced and thus cleared off the "still sending" icon in the user interface.
 */
public class BounceCandidateJobsTableDefV2 extends ZTableWithIndexes {

    /**
     * Same table name as BounceCandidateJobsTableDefV1, so both definitions target one table.
     */
    private static final String TABLE_NAME = "LUI_HOSTBOUNCEJOBS_1";
    /**
     * Base for the index names only: appending "_0_1" gives LUI_HBJBS_1_0_1.
     */
    private static final String TABLE_SHORT_NAME = "LUI_HBJBS_1";

    /**
     * Set once, at the end of the static block.
     */
    public static final BounceCandidateJobsTableDefV2 INSTANCE;

    static {
        // --- Table columns ----------------------------------------------------------------------------------
        ZColumnDefinition[] cols = new ZColumnDefinition[] {
                new ZColumnDefinition(BounceCandidateJobsTable.Col.LUI_ID,
                        JDBCPluginDataType.STRING,
                        50,
                        0,
                        NullableType.NO,
                        "Account seqNo or account group that is allowed to use this LUI table"
                ),
                new ZColumnDefinition(BounceCandidateJobsTable.Col.LUI_ID_TYPE,
                        JDBCPluginDataType.CHAR,
                        0,
                        0,
                        NullableType.NO,
                        "'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"
                ),
                new ZColumnDefinition(BounceCandidateJobsTable.Col.JOB_ID,
                        JDBCPluginDataType.STRING,
                        20,
                        0,
                        NullableType.NO,
                        "ID of the job (no prefix)"
                ),
                new ZColumnDefinition(BounceCandidateJobsTable.Col.SEND_TIME,
                        JDBCPluginDataType.LONG,
                        0,
                        0,
                        NullableType.NO,
                        "Time when the job was sent"
                )
        };

        // --- Indexes ----------------------------------------------------------------------------------------
        ZIndexDefinition[] idxs = new ZIndexDefinition[] {
                new ZIndexDefinition(
                        TABLE_SHORT_NAME + "_0_1",
                        TABLE_SHORT_NAME + "0_1",
                        new ZColumnDefinition[] {
                                cols[0], // LUI_ID
                                cols[1]  // LUI_ID_TYPE
                        },
                        false
                )
        };

        // The index reads cols[0] and cols[1] by position. Adding a column before LUI_ID or
        // LUI_ID_TYPE would move the index onto different columns while its name still says 0_1.
        INSTANCE = new BounceCandidateJobsTableDefV2(
                TABLE_NAME,
                cols,
                idxs,
                "LUI bounce candidate jobs table"
        );
    }

    /**
     * Private; the static block's INSTANCE is the only object this class creates.
     */
    private BounceCandidateJobsTableDefV2(
            String tableName,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String description
    ) {
        // ZTableWithIndexes receives the description before the indexes, not in this constructor's
        // parameter order.
        super(
                tableName,
                cols,
                description,
                indexes
        );
    }
}
