/*
 * Defines the single shared ZTableWithIndexes instance for LUI_FRIEND_1, the same table name used
 * by ForwardToFriendForwardsTableDefV1. It has that class's five columns plus a MEDIA_REF INT
 * column. Everything is built in the static initializer, and the one index spans job, recipient,
 * level and MEDIA_REF.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.ForwardToFriendForwardsTable;

/**
 * Immutable definition of the LUI_FRIEND table
 */
@Deprecated
public class ForwardToFriendForwardsTableDefV2 extends ZTableWithIndexes {

    public static final String TABLE_NAME = "LUI_FRIEND_1";
    public static final ForwardToFriendForwardsTableDefV2 INSTANCE;

    static {
        // MEDIA_REF is the only column given NullableType.AS_NULL; the others use NO. It is
        // appended last, so the first five positions stay identical to V1.
        ZColumnDefinition[] columns = {
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the job (no prefix)"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.RECIPIENT_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the recipient that triggered the event"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.FORWARD_LEVEL, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Forward-to-Friend level"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.FORWARD_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Number of forwards on this level"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.CONV_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Number of conversions on this level"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.MEDIA_REF, JDBCPluginDataType.INT, 0, 0, NullableType.AS_NULL, "Social media ref"),
        };

        // This constructor form takes two names. TABLE_NAME + "_0_1_2_5" gives
        // "LUI_FRIEND_1_0_1_2_5", and the literal second name is that string without the
        // underscore after the table name, matching the shape of V1's index name. The digits are
        // column positions 0, 1, 2 and 5.
        ZIndexDefinition[] indexes = {
                new ZIndexDefinition(TABLE_NAME + "_0_1_2_5", "LUI_FRIEND_10_1_2_5", new ZColumnDefinition[] {columns[0], columns[1], columns[2], columns[5]}, true),
        };

        INSTANCE = new ForwardToFriendForwardsTableDefV2(TABLE_NAME, columns, indexes, "Forward-to-Friend statistics table");
    }

    private ForwardToFriendForwardsTableDefV2(
            String name,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String comment) {
        super(name, cols, comment, indexes);
    }
}
