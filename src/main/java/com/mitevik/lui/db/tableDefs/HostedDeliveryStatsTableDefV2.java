/*
 * Defines the single shared ZTableWithIndexes instance for LUI_HOSTDLV_2, with index names
 * prefixed LUI_HDL_2. Compared with HostedDeliveryStatsTableDefV1, it appends a non-null LONG
 * SEND_TIME column and passes false for the "_0_5" index, so none of its five indexes sets that
 * last flag. HostedDeliveryStatsTableDefV3 and V4 reuse the same table and short names.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.HostedDeliveryStatsTable;

/**
 * Immutable definition of the LUI_HOSTDLV_2 table
 *
 * @deprecated use {@link HostedDeliveryStatsTableDefV3}
 */
@Deprecated
public class HostedDeliveryStatsTableDefV2 extends ZTableWithIndexes {

    private static final String TABLE_NAME = "LUI_HOSTDLV_2";
    private static final String TABLE_SHORT_NAME = "LUI_HDL_2";
    public static final HostedDeliveryStatsTableDefV2 INSTANCE;

    static {
        // SEND_TIME is appended at position 6, so positions 0 to 5 match V1 and the index
        // references below stay the same.
        ZColumnDefinition[] columns = {
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the job (no prefix)"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "The seq-no of the container"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "The seq-no of the list"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "seq-no of the subscriber"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.LUI_PR_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "the tracking profile ID"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.SUBSCRIBER_INDEX, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "index of the recipient in the job"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.SEND_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent to this subscriber"),
        };
        // Suffixes list the covered column positions; for example, TABLE_SHORT_NAME + "_0_5"
        // becomes "LUI_HDL_2_0_5", over JOB_ID and SUBSCRIBER_INDEX. No index here includes
        // SEND_TIME.
        ZIndexDefinition[] indexes = {
                new ZIndexDefinition(TABLE_SHORT_NAME + "_0_4", new ZColumnDefinition[] {columns[0], columns[4]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_0_5", new ZColumnDefinition[] {columns[0], columns[5]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_1", new ZColumnDefinition[] {columns[1]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_2", new ZColumnDefinition[] {columns[2]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_3", new ZColumnDefinition[] {columns[3]}, false),
        };

        // INSTANCE is assigned after both arrays exist, and the static final field gets its value
        // exactly once here. The private constructor leaves this as the only instance.
        INSTANCE = new HostedDeliveryStatsTableDefV2(TABLE_NAME, columns, indexes, "LUI hosted delivery statistics table");
    }

    private HostedDeliveryStatsTableDefV2(
            String name,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String comment) {
        super(name, cols, comment, indexes);
    }
}
