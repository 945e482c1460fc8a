/*
 * Builds, once at class load, the schema for the bounce statistics table LUI_HOSTBOUNCES_1. The
 * table has six non-null columns: account or group ID and its type, job ID, uppercase subscriber
 * e-mail, send time and a DELETE_ID. Two indexes are built from that column array by position. The
 * first leads with the account columns and then takes UEMAIL before JOB_ID. The second covers
 * JOB_ID with DELETE_ID. The private constructor forwards everything to ZTableWithIndexes, and the
 * result is reached through INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.BounceStatisticsTable;

/**
 *  Table to store LUI bounce statistics
 */
@Deprecated
public class BounceStatisticsTableDefV1 extends ZTableWithIndexes {

    /**
     * BounceStatisticsTableDefV2 and V3 use the same name, so all three classes describe one
     * table. Only this version has DELETE_ID, and its JOB_ID width is 10.
     */
    private static final String TABLE_NAME = "LUI_HOSTBOUNCES_1";
    /**
     * Base for the index names, which append the column positions: "_2_5" gives LUI_HB_1_2_5.
     */
    private static final String TABLE_SHORT_NAME = "LUI_HB_1";

    /**
     * Assigned once, as the static block's last step.
     */
    public static final BounceStatisticsTableDefV1 INSTANCE;
    
    static {
        // --- Table columns ----------------------------------------------------------------------------------
        ZColumnDefinition[] cols = new ZColumnDefinition[] {
            new ZColumnDefinition(BounceStatisticsTable.Col.LUI_ID,
                    JDBCPluginDataType.STRING,
                    50,
                    0,
                    NullableType.NO,
                    "Account seqNo or account group that is allowed to use this LUI table"
            ),
            new ZColumnDefinition(BounceStatisticsTable.Col.LUI_ID_TYPE,
                    JDBCPluginDataType.CHAR,
                    0,
                    0,
                    NullableType.NO,
                    "'N' if LUI_ID contains the account seqNo, 'G' if LUI_ID contains the account group"
            ),
            new ZColumnDefinition(BounceStatisticsTable.Col.JOB_ID,
                    JDBCPluginDataType.STRING,
                    10,
                    0,
                    NullableType.NO,
                    "ID of the job (no prefix)"
            ),
            new ZColumnDefinition(BounceStatisticsTable.Col.UEMAIL,
                    JDBCPluginDataType.STRING,
                    100,
                    0,
                    NullableType.NO,
                    "Uppercase e-mail of subscriber"
            ),
            new ZColumnDefinition(BounceStatisticsTable.Col.SEND_TIME,
                    JDBCPluginDataType.LONG,
                    0,
                    0,
                    NullableType.NO,
                    "Time when the job was sent"
            ),
            new ZColumnDefinition(BounceStatisticsTable.Col.DELETE_ID,
                    JDBCPluginDataType.LONG,
                    0,
                    0,
                    NullableType.NO,
                    "Used to sub-divide large delete batches"
            ),
        };

        // --- Indexes ----------------------------------------------------------------------------------------
        ZIndexDefinition[] idxs = new ZIndexDefinition[] {
            new ZIndexDefinition(
                    TABLE_SHORT_NAME + "_0_1_3_2_4",
                    TABLE_SHORT_NAME + "0_1_3_2_4",
                    new ZColumnDefinition[] {
                        cols[0], // LUI_ID
                        cols[1], // LUI_ID_TYPE
                        cols[3], // UEMAIL
                        cols[2], // JOB_ID
                        cols[4], // SEND_TIME
                    },
                    false
            ),
            new ZIndexDefinition(
                    TABLE_SHORT_NAME + "_2_5",
                    TABLE_SHORT_NAME + "2_5",
                    new ZColumnDefinition[] {
                        cols[2], // JOB_ID
                        cols[5]  // DELETE_ID
                    },
                    false
            )
        };

        // In the first index, the column list order differs from the array order: positions 0, 1,
        // 3, 2, 4 put UEMAIL ahead of JOB_ID. Its names LUI_HB_1_0_1_3_2_4 and LUI_HB_10_1_3_2_4
        // spell out that order. Because every index entry is an array position, moving a column in
        // cols changes both indexes without changing their names.
        INSTANCE = new BounceStatisticsTableDefV1(
                TABLE_NAME,
                cols,
                idxs,
                "LUI bounce statistics table"
        );
    }

    /**
     * Private, so INSTANCE is the only object this class creates.
     */
    private BounceStatisticsTableDefV1(
            String tableName,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String description
    ) {
        // The superclass parameter order puts the description before the indexes, unlike this
        // constructor's signature.
        super(
                tableName,
                cols,
                description,
                indexes
        );
    }
}
