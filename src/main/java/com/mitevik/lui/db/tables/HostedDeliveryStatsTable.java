/*
 * Describes the deprecated hosted delivery statistics table, with sequence numbers, send time,
 * email and bounce flag for each job, and fetches its instance and name from TableList. Its rows
 * are still included when a standard backup is written and when one is restored, for any database
 * version.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

@Deprecated
public class HostedDeliveryStatsTable
	extends StandardBackupTable
{
	public static enum Col
		implements TableColumn
	{
		JOB_ID, CONTAINER_SEQ_NO, LIST_SEQ_NO, SUBSCRIBER_SEQ_NO, LUI_PR_ID, SUBSCRIBER_INDEX, SEND_TIME, UEMAIL, BOUNCED;

		public TableID getTableID()
		{
			return TableID.HOSTED_DELIVERY_STATS_TABLE;
		}
	}

	public static HostedDeliveryStatsTable get()
	{
		return (HostedDeliveryStatsTable) TableList.getTable(TableID.HOSTED_DELIVERY_STATS_TABLE, 52);
	}

	/**
	 * Resolves the name through TableList each time, using the same arguments as get().
	 */
	public static String name()
	{
		return TableList.getTableName(TableID.HOSTED_DELIVERY_STATS_TABLE, 52);
	}

	public HostedDeliveryStatsTable(ZTableWithIndexes inTableWithIndexes)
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
