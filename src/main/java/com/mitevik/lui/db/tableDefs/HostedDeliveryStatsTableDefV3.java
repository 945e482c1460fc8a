/*
 * Defines the shared ZTableWithIndexes instance for LUI_HOSTDLV_2, the table name also used by
 * HostedDeliveryStatsTableDefV2 and V4. It keeps V2's seven non-null columns and five indexes. It
 * appends two columns passed NullableType.AS_NULL, an e-mail string and a BOOLEAN bounce flag, and
 * adds two five-column indexes that include them. All of it is built once in the static
 * initializer.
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
 * @deprecated use {@link HostedDeliveryStatsTableDefV4}
 */
@Deprecated
public class HostedDeliveryStatsTableDefV3 extends ZTableWithIndexes {

    private static final String TABLE_NAME = "LUI_HOSTDLV_2";
    private static final String TABLE_SHORT_NAME = "LUI_HDL_2";
    public static final HostedDeliveryStatsTableDefV3 INSTANCE;

    static {
        // UEMAIL and BOUNCED take positions 7 and 8. The earlier positions are unchanged, so the
        // first five index definitions still point at the same columns as in V2.
        ZColumnDefinition[] columns = {
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.JOB_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "ID of the job (no prefix)"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.CONTAINER_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "The seq-no of the container"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "The seq-no of the list"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "seq-no of the subscriber"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.LUI_PR_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "the tracking profile ID"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.SUBSCRIBER_INDEX, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "index of the recipient in the job"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.SEND_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "The time when the job was sent to this subscriber"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.UEMAIL, JDBCPluginDataType.STRING, 100, 0, NullableType.AS_NULL, "Uppercase e-mail of subscriber"),
                new ZColumnDefinition(HostedDeliveryStatsTable.Col.BOUNCED, JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.AS_NULL, "False, if we don't have a bounce for this address yet. True, otherwise"),
        };
        // The two added indexes share the tail positions 3, 6, 7 and 8 (SUBSCRIBER_SEQ_NO,
        // SEND_TIME, UEMAIL, BOUNCED). They differ only in the leading column: JOB_ID for
        // "_0_3_6_7_8" and CONTAINER_SEQ_NO for "_1_3_6_7_8". All seven indexes pass false as the
        // last argument.
        ZIndexDefinition[] indexes = {
                new ZIndexDefinition(TABLE_SHORT_NAME + "_0_4", new ZColumnDefinition[] {columns[0], columns[4]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_0_5", new ZColumnDefinition[] {columns[0], columns[5]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_1", new ZColumnDefinition[] {columns[1]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_2", new ZColumnDefinition[] {columns[2]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_3", new ZColumnDefinition[] {columns[3]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_0_3_6_7_8", new ZColumnDefinition[] {columns[0], columns[3], columns[6], columns[7], columns[8]}, false),
                new ZIndexDefinition(TABLE_SHORT_NAME + "_1_3_6_7_8", new ZColumnDefinition[] {columns[1], columns[3], columns[6], columns[7], columns[8]}, false),
        };

        // INSTANCE is built last because it needs both arrays, and the private constructor means
        // no other instance is created.
        INSTANCE = new HostedDeliveryStatsTableDefV3(TABLE_NAME, columns, indexes, "LUI hosted delivery statistics table");
    }

    private HostedDeliveryStatsTableDefV3(
            String name,
            ZColumnDefinition[] cols,
            ZIndexDefinition[] indexes,
            String comment) {
        // The superclass takes the comment before the indexes, the reverse of this constructor's
        // parameter order.
        super(name, cols, comment, indexes);
    }
}
