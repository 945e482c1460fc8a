/*
 * Defines, in a static initializer, the one shared ZTableWithIndexes instance for table
 * LUI_FRIEND_1. It has five non-null columns: two 100-wide strings for job and recipient, and
 * three INT values per forward level. One index covers the first three columns.
 * ForwardToFriendForwardsTableDefV2 uses the same table name and adds one column.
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
 *
 * @deprecated Use {@link ForwardToFriendForwardsTableDefV2}
 */
@Deprecated
public class ForwardToFriendForwardsTableDefV1 extends ZTableWithIndexes {

    public static final String TABLE_NAME = "LUI_FRIEND_1";
    public static final ForwardToFriendForwardsTableDefV1 INSTANCE;

    static {
        // Order matters here, because the index below selects positions 0, 1 and 2, which are
        // JOB_ID, RECIPIENT_ID and FORWARD_LEVEL.
        ZColumnDefinition[] columns = {
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the job (no prefix)"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.RECIPIENT_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the recipient that triggered the event"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.FORWARD_LEVEL, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Forward-to-Friend level"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.FORWARD_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Number of forwards on this level"),
                new ZColumnDefinition(ForwardToFriendForwardsTable.Col.CONV_COUNT, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "Number of conversions on this level"),
        };

        // The index name is a literal. It equals TABLE_NAME followed by "0_1_2" with no underscore
        // between them, unlike the TABLE_NAME + "_..." pattern used elsewhere.
        ZIndexDefinition[] indexes = {
                new ZIndexDefinition("LUI_FRIEND_10_1_2", new ZColumnDefinition[] {columns[0], columns[1], columns[2]}, true),
        };

        // INSTANCE is assigned last because it needs both arrays. The private constructor makes
        // this the only place an instance is created.
        INSTANCE = new ForwardToFriendForwardsTableDefV1(TABLE_NAME, columns, indexes, "Forward-to-Friend statistics table");
    }

    private ForwardToFriendForwardsTableDefV1(
            String name,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String comment) {
        super(name, cols, comment, indexes);
    }
}
