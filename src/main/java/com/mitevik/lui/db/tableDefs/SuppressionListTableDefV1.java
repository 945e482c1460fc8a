/*
 * Builds the shared layout of a suppression-list table that pairs a list sequence number with an
 * address, and publishes it as INSTANCE. Columns are built first, then two indexes that reference
 * them by position.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SuppressionListTable;

public class SuppressionListTableDefV1 extends ZTableWithIndexes {
	private static final String TABLE_NAME = "LUI_SUPPRESS_1",
	                            TABLE_SHORT_NAME = "LUI_SUP_1";

	public static final SuppressionListTableDefV1 INSTANCE;
	
	private SuppressionListTableDefV1(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String comment) {
		super(tableName, cols, comment, indexes);
	}
	
	static {
		// Both columns are non-nullable; only ADDRESS is a STRING, with a size of 100.
		ZColumnDefinition[] cols = new ZColumnDefinition[] {
			new ZColumnDefinition(SuppressionListTable.Col.LIST_SEQ_NO, JDBCPluginDataType.INT, 0, 0, NullableType.NO, "seq no of the suppression list. -1 for the system-wide suppression list"),
			new ZColumnDefinition(SuppressionListTable.Col.ADDRESS, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "the e-mail address to suppress")
		};

		// These index names are literals whose trailing digits are cols positions. "LUI_SUP_1_0"
		// covers LIST_SEQ_NO alone with the flag false. "LUI_SUP_1_0_1" covers LIST_SEQ_NO then
		// ADDRESS with the flag true.
		ZIndexDefinition[] indexes = new ZIndexDefinition[] {
			new ZIndexDefinition("LUI_SUP_1_0", new ZColumnDefinition[] {cols[0]}, false),
			new ZIndexDefinition("LUI_SUP_1_0_1", new ZColumnDefinition[] {cols[0], cols[1]}, true)
		};

		INSTANCE = new SuppressionListTableDefV1(TABLE_NAME, cols, indexes, "LUI hosted suppression list table");
	}
}
