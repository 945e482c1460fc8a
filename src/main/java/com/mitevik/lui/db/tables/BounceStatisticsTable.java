/*
 * Describes the bounce statistics table, with email, send time and bounced columns for each job,
 * and looks up its instance and name through TableList. It includes the table in both standard
 * backup write and restore.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

public class BounceStatisticsTable
	extends StandardBackupTable
{
	public static enum Col
		implements TableColumn
	{
		LUI_ID, 
		LUI_ID_TYPE,
		JOB_ID, 
		UEMAIL, 
		SEND_TIME, 
		BOUNCED, 
		@Deprecated DELETE_ID;

		public TableID getTableID()
		{
			return TableID.BOUNCE_STATISTICS_TABLE;
		}
	}

	public static BounceStatisticsTable get()
	{
		return (BounceStatisticsTable) TableList.getTable(TableID.BOUNCE_STATISTICS_TABLE, 52);
	}

	public static String name()
	{
		return TableList.getTableName(TableID.BOUNCE_STATISTICS_TABLE, 52);
	}

	public BounceStatisticsTable(ZTableWithIndexes inTableWithIndexes)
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
        // The version argument is ignored, so restores from any database version include this
        // table.
        return true;
    }
	
}
