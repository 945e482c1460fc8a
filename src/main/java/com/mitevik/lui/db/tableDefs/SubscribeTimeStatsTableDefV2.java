/*
 * Builds the shared layout of a six-column subscribe-time table and publishes it as INSTANCE. The
 * layout has the four columns of the V1 layout plus two STRING change-source columns. The static
 * block must create the columns before the indexes, because both indexes pick their columns by
 * position from that array, and only then creates the instance.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;

public class SubscribeTimeStatsTableDefV2 extends ZTableWithIndexes {
	private static final String TABLE_NAME = "LUI_SUBSTIME_2",
            TABLE_SHORT_NAME = "LUI_ST_2";
	
	/**
	 * Assigned exactly once, at the end of the static block, after its columns and indexes exist.
	 */
	public static final SubscribeTimeStatsTableDefV2 INSTANCE;
	
	private SubscribeTimeStatsTableDefV2(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String comment) {
		super(tableName, cols, comment, indexes);
	}
	
	static {
		// Only the last two columns use NullableType.AS_NULL and pass a size of 20. The first four
		// use NullableType.NO and pass 0 for both numeric arguments.
		ZColumnDefinition[] cols = new ZColumnDefinition[] {
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.SUBSCRIBE_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Time of the subscription"),
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.UNSUBSCRIBE_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Time of unsubscribe"),
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "SeqNo of HostedList or ListContainer (which one depends on TYPE)"),
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.TYPE, JDBCPluginDataType.POSITIVE_BYTE, 0, 0, NullableType.NO, "Type: 0: SEQ_NO is ListContainer, 1: SEQ_NO is HostedList"),
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.SUBSCRIBE_CHANGE_SOURCE, JDBCPluginDataType.STRING, 20, 0, NullableType.AS_NULL, "Subscribe change source"),
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.UNSUBSCRIBE_CHANGE_SOURCE, JDBCPluginDataType.STRING, 20, 0, NullableType.AS_NULL, "Unsubscribe change source")
		};

		// Unlike V1, each index gets two names that differ only by an underscore, such as
		// "LUI_ST_2_3_2_1_5" and "LUI_ST_23_2_1_5". The suffix digits still give cols positions,
		// so the second index covers TYPE, SEQ_NO, UNSUBSCRIBE_TIME and UNSUBSCRIBE_CHANGE_SOURCE.
		ZIndexDefinition[] indexes = new ZIndexDefinition[] {
			new ZIndexDefinition(TABLE_SHORT_NAME + "_3_2_0_1_4_5", TABLE_SHORT_NAME + "3_2_0_1_4_5", new ZColumnDefinition[] {cols[3], cols[2], cols[0], cols[1], cols[4], cols[5]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "_3_2_1_5", TABLE_SHORT_NAME + "3_2_1_5", new ZColumnDefinition[] {cols[3], cols[2], cols[1], cols[5]}, false)
		};

		INSTANCE = new SubscribeTimeStatsTableDefV2(TABLE_NAME, cols, indexes, "LUI hosted lists subscribe time statistics table");
	}
}
