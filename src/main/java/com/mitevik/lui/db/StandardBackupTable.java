/*
 * Indexed table whose subclasses decide whether it is written to a standard backup and whether it
 * is restored from a backup of a given version; its indexes come from the table definition.
 */
package com.mitevik.lui.db;

import com.mitevik.lui.db.plugin.ZTableWithIndexes;

public abstract class StandardBackupTable extends DatabaseTableWithIndexes {
	protected StandardBackupTable(ZTableWithIndexes table) {
		super(table, table.mIndexes);
	}

	public abstract boolean isIncludedInStandardBackupWrite();

	public abstract boolean isIncludeInStandardBackupRestore(int backupVersion);
}
