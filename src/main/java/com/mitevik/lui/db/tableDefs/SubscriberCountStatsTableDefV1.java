/*
 * Builds the shared layout of a subscriber-count table, which identifies a row by SEQ_NO and TYPE
 * and holds confirmed and unconfirmed counts as LONG values, and publishes it as INSTANCE. The
 * static block builds the four columns, then one index over the first two, then the instance.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SubscriberCountStatsTable;

public class SubscriberCountStatsTableDefV1 extends ZTableWithIndexes {

	private static final String TABLE_NAME = "LUI_SUBSCOUNT_1",
	                            TABLE_SHORT_NAME = "LUI_SC_1";
	
	public static final SubscriberCountStatsTableDefV1 INSTANCE;
	
	private SubscriberCountStatsTableDefV1(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String comment) {
		super(tableName, cols, comment, indexes);
	}
	
	static {
		ZColumnDefinition[] cols = new ZColumnDefinition[] {
			new ZColumnDefinition(SubscriberCountStatsTable.Col.SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "SeqNo of HostedList or ListContainer (which one depends on TYPE)"),
			new ZColumnDefinition(SubscriberCountStatsTable.Col.TYPE, JDBCPluginDataType.POSITIVE_BYTE, 0, 0, NullableType.NO, "Type: 0: SEQ_NO is ListContainer, 1: SEQ_NO is HostedList"),
			new ZColumnDefinition(SubscriberCountStatsTable.Col.CONFIRMED_COUNT, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Number of confirmed subscribers"),
			new ZColumnDefinition(SubscriberCountStatsTable.Col.UNCONFIRMED_COUNT, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Number of unconfirmed subscribers")
		};

		// The single index covers cols[0] and cols[1], that is SEQ_NO then TYPE, and is created
		// with the flag true. Its names "LUI_SC_1_0_1" and "LUI_SC_10_1" come from the suffixes
		// "_0_1" and "0_1". Moving either of the first two columns in cols would change what this
		// index covers.
		ZIndexDefinition[] indexes = new ZIndexDefinition[] {
			new ZIndexDefinition(TABLE_SHORT_NAME + "_0_1", TABLE_SHORT_NAME + "0_1", new ZColumnDefinition[] {cols[0], cols[1]}, true)
		};

		INSTANCE = new SubscriberCountStatsTableDefV1(TABLE_NAME, cols, indexes, "LUI hosted lists subscriber count statistics table");
	}
	
}
