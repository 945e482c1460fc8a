/*
 * Describes the deprecated forward-to-friend forwards table, with forward level and counts per job
 * and recipient, and exposes its TableList instance and name. Despite the deprecation, the table
 * is still written to and restored from standard backups.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

@Deprecated
public class ForwardToFriendForwardsTable
	extends StandardBackupTable
{
	public static enum Col
		implements TableColumn
	{
		JOB_ID, RECIPIENT_ID, FORWARD_LEVEL, FORWARD_COUNT, CONV_COUNT, MEDIA_REF;

		public TableID getTableID()
		{
			return TableID.FORWARD_TO_FRIEND_FORWARDS_TABLE;
		}
	}

	/**
	 * Looks the table up by ID on every call without caching it, then casts it to this class.
	 */
	public static ForwardToFriendForwardsTable get()
	{
		return (ForwardToFriendForwardsTable) TableList.getTable(TableID.FORWARD_TO_FRIEND_FORWARDS_TABLE, 52);
	}

	public static String name()
	{
		return TableList.getTableName(TableID.FORWARD_TO_FRIEND_FORWARDS_TABLE, 52);
	}

	public ForwardToFriendForwardsTable(ZTableWithIndexes inTableWithIndexes)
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
