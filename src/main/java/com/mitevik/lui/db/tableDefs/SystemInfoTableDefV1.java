/*
 * Builds the shared layout of a system info table, holding an instance ID, first and last
 * connection timestamps and a connection count, and publishes it as INSTANCE. The static block
 * builds the columns, then one index taken from that array, then the instance.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SystemInfoTable;

public class SystemInfoTableDefV1 extends ZTableWithIndexes {
	private static final String TABLE_NAME = "LUI_SYSINFO_1";

	public static final SystemInfoTableDefV1 INSTANCE;
	
	private SystemInfoTableDefV1(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String comment) {
		super(tableName, cols, comment, indexes);
	}
	
	static {
		// INSTANCE_ID is the only STRING column, with a size of 100. All four columns use
		// NullableType.NO.
		ZColumnDefinition[] cols = new ZColumnDefinition[] {
			new ZColumnDefinition(SystemInfoTable.Col.INSTANCE_ID, JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "This system's instance ID"),
			new ZColumnDefinition(SystemInfoTable.Col.FIRST_CONNECTION_TIMESTAMP, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Timestamp of first connection made to this DB (since 10.0-1)"),
			new ZColumnDefinition(SystemInfoTable.Col.LAST_CONNECTION_TIMESTAMP, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Timestamp of last connection made to this DB"),
			new ZColumnDefinition(SystemInfoTable.Col.CONNECTIONS_COUNT, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Number of connections made to this DB (since 10.0-1)")
		};

		// The one index covers only INSTANCE_ID (cols[0]) and is created with the flag true. Its
		// name is TABLE_NAME followed by "_0", so INSTANCE_ID must stay first in cols.
		ZIndexDefinition[] indexes = new ZIndexDefinition[] {
			new ZIndexDefinition("LUI_SYSINFO_1_0", new ZColumnDefinition[] {cols[0]}, true)
		};

		INSTANCE = new SystemInfoTableDefV1(TABLE_NAME, cols, indexes, "LUI system info table");
	}
}
