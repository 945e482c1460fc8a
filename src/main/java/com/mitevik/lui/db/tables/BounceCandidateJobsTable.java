/*
 * Describes the bounce candidate jobs table, keyed by LUI ID and ID type with a job ID and send
 * time, and returns its instance and name from TableList. Its rows go into standard backups and
 * are restored whatever the database version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class BounceCandidateJobsTable
	extends StandardBackupTable
{
	public static enum Col
		implements TableColumn
	{
		LUI_ID, 
		LUI_ID_TYPE,
		JOB_ID, SEND_TIME;

		public TableID getTableID()
		{
			return TableID.BOUNCE_CANDIDATE_JOBS_TABLE;
		}
	}

	/**
	 * Fetches the table by ID on each call rather than caching it.
	 */
	public static BounceCandidateJobsTable get()
	{
		return (BounceCandidateJobsTable) TableList.getTable(TableID.BOUNCE_CANDIDATE_JOBS_TABLE, 52);
	}

	public static String name()
	{
		return TableList.getTableName(TableID.BOUNCE_CANDIDATE_JOBS_TABLE, 52);
	}

	public BounceCandidateJobsTable(ZTableWithIndexes inTableWithIndexes)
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
