/*
 * Builds, once at class load, a single shared definition of a four-column subscribe-time table
 * with two indexes, and exposes it as INSTANCE. The static block fills the column array first,
 * then builds the indexes from elements of that array, then passes both to the private
 * constructor.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SubscribeTimeStatsTable;

@Deprecated
public class SubscribeTimeStatsTableDefV1 extends ZTableWithIndexes {

	private static final String TABLE_NAME = "LUI_SUBSTIME_1",
	                            TABLE_SHORT_NAME = "LUI_ST_1";
	
	public static final SubscribeTimeStatsTableDefV1 INSTANCE;
	
	/**
	 * The superclass receives the comment before the index array, the reverse of this
	 * constructor's own parameter order.
	 */
	private SubscribeTimeStatsTableDefV1(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String comment) {
		super(tableName, cols, comment, indexes);
	}
	
	static {
		ZColumnDefinition[] cols = new ZColumnDefinition[] {
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.SUBSCRIBE_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Time of the subscription"),
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.UNSUBSCRIBE_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Time of unsubscribe"),
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "SeqNo of HostedList or ListContainer (which one depends on TYPE)"),
			new ZColumnDefinition(SubscribeTimeStatsTable.Col.TYPE, JDBCPluginDataType.POSITIVE_BYTE, 0, 0, NullableType.NO, "Type: 0: SEQ_NO is ListContainer, 1: SEQ_NO is HostedList")
		};

		// Each index picks columns by array position, and its name suffix records that order. For
		// example, TABLE_SHORT_NAME + "3_2_0_1" yields "LUI_ST_13_2_0_1", which covers TYPE,
		// SEQ_NO, SUBSCRIBE_TIME and UNSUBSCRIBE_TIME, with the flag false. Reordering cols would
		// silently change which columns each index covers.
		ZIndexDefinition[] indexes = new ZIndexDefinition[] {
			new ZIndexDefinition(TABLE_SHORT_NAME + "3_2_0_1", new ZColumnDefinition[] {cols[3], cols[2], cols[0], cols[1]}, false),
			new ZIndexDefinition(TABLE_SHORT_NAME + "3_2_1", new ZColumnDefinition[] {cols[3], cols[2], cols[1]}, false)
		};

		INSTANCE = new SubscribeTimeStatsTableDefV1(TABLE_NAME, cols, indexes, "LUI hosted lists subscribe time statistics table");
	}
	
}
