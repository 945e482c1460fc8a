/*
 * Defines, once in the static initializer, the shared ZTableWithIndexes instance for
 * LUI_HOSTDLV_1. It has six non-null columns covering job, container, list, subscriber, tracking
 * profile and subscriber index. Its five indexes are named from the shorter prefix LUI_HDL_1. The
 * indexes refer to column positions, so the column array must be built first and kept in this
 * order.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.HostedDeliveryStatsTable;

/**
 * Immutable definition of the LUI_HOSTDLV_1 table
 *
 * @deprecated use {@link HostedDeliveryStatsTableDefV2}
 */
@Deprecated
public class HostedDeliveryStatsTableDefV1 extends ZTableWithIndexes {

    private static final String TABLE_NAME = "LUI_HOSTDLV_1";
    /**
     * Index names use this short prefix rather than TABLE_NAME; for example, TABLE_SHORT_NAME +
     * "_0_4" yields "LUI_HDL_1_0_4".
     */
    private static final String TABLE_SHORT_NAME = "LUI_HDL_1";
    public static final HostedDeliveryStatsTableDefV1 INSTANCE;

    static {
        ZColumnDefinition[] columns = {
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the job (no prefix)"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "The seq-no of the container"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "The seq-no of the list"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "seq-no of the subscriber"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.LUI_PR_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "the tracking profile ID"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.SUBSCRIBER_INDEX, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "index of the recipient in the job"),
        };
        // Each name suffix lists the column positions the index covers, so "_0_4" is JOB_ID with
        // LUI_PR_ID, and "_3" is SUBSCRIBER_SEQ_NO alone. Only "_0_5", on JOB_ID and
        // SUBSCRIBER_INDEX, passes true as the last argument.
        ZIndexDefinition[] indexes = {
                new ZIndexDefinition(TABLE_SHORT_NAME + "_0_4", new ZColumnDefinition[] {columns[0], columns[4]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_0_5", new ZColumnDefinition[] {columns[0], columns[5]}, true),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_1", new ZColumnDefinition[] {columns[1]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_2", new ZColumnDefinition[] {columns[2]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_3", new ZColumnDefinition[] {columns[3]}, false),
        };

        INSTANCE = new HostedDeliveryStatsTableDefV1(TABLE_NAME, columns, indexes, "LUI hosted delivery statistics table");
    }

    private HostedDeliveryStatsTableDefV1(
            String name,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String comment) {
        // The superclass receives the comment ahead of the indexes.
        super(name, cols, comment, indexes);
    }
}
