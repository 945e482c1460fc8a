/*
 * Describes the table of per-user report rights, whose rows tie a user reference and a report ID
 * to a right, and marks it for standard backup. Callers get the registered instance and its name
 * from TableList under TableID.REPORT_RIGHTS_TABLE, and backup writes the table and restores it
 * for every version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class ReportRightsTable extends StandardBackupTable {

	public static enum Col implements TableColumn {

		USER_REF,
		REPORT_ID,
		REPORT_RIGHT;

		@Override
		public TableID getTableID() {
			return TableID.REPORT_RIGHTS_TABLE;
		}
	}
	
	public static ReportRightsTable get() {
		return (ReportRightsTable)TableList.getTable(TableID.REPORT_RIGHTS_TABLE, 52);
	}
	
	public static String name() {
		return TableList.getTableName(TableID.REPORT_RIGHTS_TABLE, 52);
	}

	public ReportRightsTable(ZTableWithIndexes table) {
		super(table);
	}

	@Override
	public boolean isIncludedInStandardBackupWrite() {
		return true;
	}

	@Override
	public boolean isIncludeInStandardBackupRestore(int version) {
		return true;
	}
}
