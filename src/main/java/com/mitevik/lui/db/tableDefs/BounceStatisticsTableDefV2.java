/*
 * Builds, once when the class loads, the schema for the bounce statistics table LUI_HOSTBOUNCES_1.
 * The table has six non-null columns: account or group ID with its type, job ID, uppercase
 * subscriber e-mail, send time and a BOUNCED flag. Three indexes all start with LUI_ID and
 * LUI_ID_TYPE and then add JOB_ID with UEMAIL, BOUNCED with SEND_TIME, or UEMAIL with SEND_TIME.
 * The columns are created first because the indexes pick them by array position. The private
 * constructor passes both arrays on to ZTableWithIndexes, and callers use INSTANCE.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.BounceStatisticsTable;

/**
 * Table to store LUI bounce statistics
 */
@Deprecated
public class BounceStatisticsTableDefV2 extends ZTableWithIndexes {

    /**
     * Shared with BounceStatisticsTableDefV1 and V3. Compared with V1, this version has BOUNCED in
     * place of DELETE_ID at position 5. Compared with V3, it differs only in the JOB_ID width of
     * 10 instead of 20.
     */
    private static final String TABLE_NAME = "LUI_HOSTBOUNCES_1";
    /**
     * Base for index names; the appended digits are positions in cols, so "_0_1_5_4" gives
     * LUI_HB_1_0_1_5_4.
     */
    private static final String TABLE_SHORT_NAME = "LUI_HB_1";

    /**
     * Assigned exactly once, at the end of the static block.
     */
    public static final BounceStatisticsTableDefV2 INSTANCE;
    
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
            new ZColumnDefinition(
                    BounceStatisticsTable.Col.BOUNCED,
                    JDBCPluginDataType.BOOLEAN,
                    0,
                    0,
                    NullableType.NO,
                    "False, if we don't have a bounce for this address yet. True, otherwise"
            ),
        };

        // --- Indexes ----------------------------------------------------------------------------------------
        ZIndexDefinition[] idxs = new ZIndexDefinition[] {
            new ZIndexDefinition(
                    TABLE_SHORT_NAME + "_0_1_2_3",
                    new ZColumnDefinition[] {
                        cols[0], // LUI_ID
                        cols[1], // LUI_ID_TYPE
                        cols[2], // JOB_ID
                        cols[3]  // UEMAIL
                    },
                    false
            ),
            new ZIndexDefinition(
                    TABLE_SHORT_NAME + "_0_1_5_4",
                    new ZColumnDefinition[] {
                        cols[0], // LUI_ID
                        cols[1], // LUI_ID_TYPE
                        cols[5], // BOUNCED
                        cols[4]  // SEND_TIME
                    },
                    false
            ),
            new ZIndexDefinition(
                    TABLE_SHORT_NAME + "_0_1_3_4",
                    new ZColumnDefinition[] {
                        cols[0], // LUI_ID
                        cols[1], // LUI_ID_TYPE
                        cols[3], // UEMAIL
                        cols[4], // SEND_TIME
                    },
                    false
            )
        };

        // Unlike V1, these indexes use the three-argument ZIndexDefinition constructor and give
        // one name each. In the second index, BOUNCED (position 5) comes before SEND_TIME
        // (position 4), and the name follows that list order rather than the array order. Each
        // index entry is an array position, so inserting a column shifts all three indexes while
        // their names stay the same.
        INSTANCE = new BounceStatisticsTableDefV2(
                TABLE_NAME,
                cols,
                idxs,
                "LUI bounce statistics table"
        );
    }

    /**
     * Private, so the static block's INSTANCE is the only object this class creates.
     */
    private BounceStatisticsTableDefV2(
            String tableName,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String description
    ) {
        // The description is passed ahead of the indexes, the reverse of this constructor's
        // parameter order.
        super(
                tableName,
                cols,
                description,
                indexes
        );
    }
}
