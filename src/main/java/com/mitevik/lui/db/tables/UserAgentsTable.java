/*
 * Deprecated descriptor for a user-agents table with REF and AGENT columns, found through
 * TableList like the other tables. It is excluded from standard backup writes and from restores
 * for every format version, so its rows never reach a standard backup.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

@Deprecated
public class UserAgentsTable extends StandardBackupTable
{
	public static enum Col implements TableColumn {
		REF,
		AGENT;

		public TableID getTableID() {
			return TableID.USER_AGENTS_TABLE;
		}
	};

	public static UserAgentsTable get() {
		return (UserAgentsTable)TableList.getTable(TableID.USER_AGENTS_TABLE, 52);
	}

	public static String name() {
		return TableList.getTableName(TableID.USER_AGENTS_TABLE, 52);
	}

	public UserAgentsTable(final ZTableWithIndexes plugin) {
		super(plugin);
	}

	@Override
	public boolean isIncludedInStandardBackupWrite() {
		return false;
	}

	@Override
	public boolean isIncludeInStandardBackupRestore(int formatVersion) {
		return false;
	}
}
