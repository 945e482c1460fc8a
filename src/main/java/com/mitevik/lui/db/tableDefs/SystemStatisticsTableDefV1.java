/*
 * Builds the shared layout of a system statistics table and publishes it as INSTANCE. Each row
 * holds a TIME value, job counts, object counts, used and free disk space for LUI, TRK and HUB,
 * used database space, per-component request counts and average response times, and a backup time.
 * The static block builds the column array, then a single index on TIME taken from that array,
 * then the instance; the index depends on the array, so that order is required.
 */
package com.mitevik.lui.db.tableDefs;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.SystemStatisticsTable;

/**
 * The private constructor means INSTANCE, built in the static block, is the only object of this
 * class.
 */
public class SystemStatisticsTableDefV1 extends ZTableWithIndexes {
	/**
	 * No short name constant is declared here; the index names below are spelled out in full.
	 */
	private static final String TABLE_NAME = "LUI_SYSSTATS_1";

	/**
	 * Assigned exactly once, after its columns and index exist, so code reading INSTANCE after
	 * class initialization gets the fully built definition.
	 */
	public static final SystemStatisticsTableDefV1 INSTANCE;

	/**
	 * The superclass receives the comment before the index array, the reverse of this
	 * constructor's own parameter order.
	 */
	private SystemStatisticsTableDefV1(String tableName, ZColumnDefinition[] cols, ZIndexDefinition[] indexes, String comment) {
		super(tableName, cols, comment, indexes);
	}

	static {
		// The 27 columns all use NullableType.NO and pass 0 for both numeric arguments. All are
		// LONG except the four average response time columns (LUI_AVGT, LIST_AVGT, TRK_AVGT,
		// HUB_AVGT), which are DOUBLE. Array position matters: the index below refers to cols[0],
		// so TIME must stay first, or the index would cover a different column.
		ZColumnDefinition[] cols = new ZColumnDefinition[] {
			new ZColumnDefinition(SystemStatisticsTable.Col.TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Time when the statistics info was collected"),
			// execute time statistics
			new ZColumnDefinition(SystemStatisticsTable.Col.NEW_JOBS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of new jobs currently in system at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.UNHANDLED_JOBS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of unhandled jobs currently in system at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.HANDLED_JOBS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of handled jobs currently in system at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.SENT_JOBS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of sent jobs in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.SENT_RECIPS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of sent recipients in current interval"),
			// execute time statistics
			new ZColumnDefinition(SystemStatisticsTable.Col.REPORTS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of reports currently in system at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.EVENTS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of events currently in system at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.DATASETS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of datasets currently in system at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.LISTS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of hosted lists currently in system at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.MEMBERS, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of hosted recipients currently in system at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.LUI_DISK_USED, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Used disk space at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.LUI_DISK_FREE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Free disk space at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.TRK_DISK_USED, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "TRK: Used disk space at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.TRK_DISK_FREE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "TRK: Free disk space at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.HUB_DISK_USED, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "HUB: Used disk space at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.HUB_DISK_FREE, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "HUB: Free disk space at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.LUI_DB, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Used database space at execute time"),
			new ZColumnDefinition(SystemStatisticsTable.Col.LUI_REQCNT, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LUI: Number of requests in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.LIST_REQCNT, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "LIST: Number of requests in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.TRK_REQCNT, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "TRK: Number of requests in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.HUB_REQCNT, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "HUB: Number of requests in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.LUI_AVGT, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.NO, "LUI: Average response time of the requests in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.LIST_AVGT, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.NO, "LIST: Average response time of the requests in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.TRK_AVGT, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.NO, "TRK: Average response time of the requests in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.HUB_AVGT, JDBCPluginDataType.DOUBLE, 0, 0, NullableType.NO, "HUB: Average response time of the requests in current interval"),
			new ZColumnDefinition(SystemStatisticsTable.Col.BACKUP_TIME, JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "HUB: Backup time of last recent executed backup")
		};

		// The single index covers TIME only and is created with the flag false. Its two names,
		// "LUI_SYSSTATS_1_0" and "LUI_SYSSTATS_10", differ only by the underscore, the same
		// two-name form used by the V2 subscribe-time table. The trailing comma after the entry is
		// legal in a Java array initializer and adds no element.
		ZIndexDefinition[] indexes = new ZIndexDefinition[] {
			new ZIndexDefinition("LUI_SYSSTATS_1_0", "LUI_SYSSTATS_10", new ZColumnDefinition[] {cols[0]}, false),
		};

		// The description passed here is the last constructor argument and is forwarded to the
		// superclass ahead of the index array.
		INSTANCE = new SystemStatisticsTableDefV1(TABLE_NAME, cols, indexes, "System statistics table");
	}
}
