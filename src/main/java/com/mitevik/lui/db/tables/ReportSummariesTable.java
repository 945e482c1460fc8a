/*
 * Describes the table of report summaries, with a report ID and a title per row, and marks it for
 * standard backup. The registered instance and its name come from TableList under
 * TableID.REPORT_SUMMARIES_TABLE, and backup writes the table and restores it whatever the
 * version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class ReportSummariesTable extends StandardBackupTable {

	public static enum Col implements TableColumn {

		REPORT_ID,
		TITLE,
		@Deprecated
		SAVE_DATE;

		@Override
		public TableID getTableID() {
			return TableID.REPORT_SUMMARIES_TABLE;
		}
	}
	
	public static ReportSummariesTable get() {
		return (ReportSummariesTable)TableList.getTable(TableID.REPORT_SUMMARIES_TABLE, 52);
	}
	
	public static String name() {
		return TableList.getTableName(TableID.REPORT_SUMMARIES_TABLE, 52);
	}

	public ReportSummariesTable(ZTableWithIndexes table) {
		super(table);
	}

	@Override
	public boolean isIncludedInStandardBackupWrite() {
		return true;
	}

	@Override
	public boolean isIncludeInStandardBackupRestore(int version) {
		// The version argument is ignored, so backups of any version restore this table.
		return true;
	}
}
