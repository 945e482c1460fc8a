/*
 * Describes the table pairing file IDs with event IDs and reads its instance and name from
 * TableList. The table is left out of both standard backup writes and restores.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class EventsIDTable
	extends StandardBackupTable
{
	public static enum Col
		implements TableColumn
	{
		FILE_ID, EVENT_ID;

		public TableID getTableID()
		{
			return TableID.EVENTS_ID_TABLE;
		}
	}

	public static EventsIDTable get()
	{
		return (EventsIDTable) TableList.getTable(TableID.EVENTS_ID_TABLE, 52);
	}

	public static String name()
	{
		return TableList.getTableName(TableID.EVENTS_ID_TABLE, 52);
	}

	public EventsIDTable(ZTableWithIndexes inTableWithIndexes)
	{
		super(inTableWithIndexes);
	}
	
	@Override
	public boolean isIncludedInStandardBackupWrite() {
	    return false;
	}
    
    @Override
    public boolean isIncludeInStandardBackupRestore(int intDBVersion) {
        // Returns false for every database version, so no standard restore brings rows back into
        // this table.
        return false;
    }

}
