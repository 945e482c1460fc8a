/*
 * Describes the table linking a job to its follow-up job and caches its TableList instance in a
 * static field. The table takes part in standard backup writes and restores for every database
 * version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class FollowUpJobsTable
	extends StandardBackupTable
{
	public static enum Col
		implements TableColumn
	{
		JOB_ID, FOLLOWUP_JOB_ID;

		public TableID getTableID()
		{
			return TableID.FOLLOWUP_JOBS_TABLE;
		}
	}

	private static FollowUpJobsTable sCurrentVersion;

	/**
	 * Synchronized so concurrent first calls fetch and store the instance once. If TableList
	 * returns null, the field stays null and the next call tries again.
	 */
	public static synchronized FollowUpJobsTable get()
	{

		if (sCurrentVersion == null)
		{
			sCurrentVersion = (FollowUpJobsTable) TableList.getTable(TableID.FOLLOWUP_JOBS_TABLE, 52);
		}

		return sCurrentVersion;
	}

	public static String name()
	{
		return TableList.getTableName(TableID.FOLLOWUP_JOBS_TABLE, 52);
	}

	public FollowUpJobsTable(ZTableWithIndexes inTableWithIndexes)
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
