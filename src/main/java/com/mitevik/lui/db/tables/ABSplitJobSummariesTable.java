/*
 * Describes the AB split job summaries table by its columns and fetches its registered instance
 * and name from TableList. It marks the table for both standard backup writing and restoring.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class ABSplitJobSummariesTable
	extends StandardBackupTable
{
	public static enum Col
		implements TableColumn
	{
		JOB_ID, FULL_JOB_ID, TITLE, STATE, VARIANT_JOB_ID;

		public TableID getTableID()
		{
			return TableID.AB_SPLIT_JOB_SUMMARIES_TABLE;
		}
	}

	/**
	 * Looks the instance up by table ID on every call, with no caching, and casts it to this
	 * class.
	 */
	public static ABSplitJobSummariesTable get()
	{
		return (ABSplitJobSummariesTable) TableList.getTable(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, 52);
	}

	public static String name()
	{
		return TableList.getTableName(TableID.AB_SPLIT_JOB_SUMMARIES_TABLE, 52);
	}

	public ABSplitJobSummariesTable(ZTableWithIndexes inTableWithIndexes)
	{
		super(inTableWithIndexes);
	}

    @Override
    public boolean isIncludedInStandardBackupWrite()
    {
        return true;
    }

    @Override
    public boolean isIncludeInStandardBackupRestore(int intDBVersion)
    {
        return true;
    }
	
}
