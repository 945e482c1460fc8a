/*
 * Describes the events table and controls how it takes part in backups. The standard backup never
 * writes it, restores take it only from database version 27 on, and a migration restore keeps only
 * rows of requested job refs. When its data is read, an exclusion clause is appended that is built
 * from the registry's list of jobs with pending event deletion. The inherited statement is used
 * when that list is empty or cannot be loaded.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.report.model.it012.ZJobDeleteInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.TreeSet;

public class EventsTable
	extends StandardBackupTable
{
    /**
	 * Maximum number of job refs placed in the exclusion list of the backup query.
	 */
	public static final int WIDTH_OF_RECIPIENT_ID_COLUMN = 100;
	
	public static enum Col
		implements TableColumn
	{
		JOB_REF,
		CONTENT_VARIANT_REF,
		RANDOM_ID,
		URL_REF,
		RECIPIENT_ID,
		BODY_TYPE,
		EVENT_TIME,
		CLIENT_ADDRESS,
		EVENT_TYPE,
		FORWARD_LEVEL,
		PROFILE_ID,
		DEVICE_TYPE,
		@Deprecated USER_AGENT_REF,
		;

		public TableID getTableID()
		{
			return TableID.EVENTS_TABLE;
		}
	}

	public static EventsTable get()
	{
		return (EventsTable) TableList.getTable(TableID.EVENTS_TABLE, 52);
	}

	public static String name()
	{
		return TableList.getTableName(TableID.EVENTS_TABLE, 52);
	}

	public EventsTable(ZTableWithIndexes inTableWithIndexes)
	{
		super(inTableWithIndexes);
	}

	@Override
	public boolean isIncludedInStandardBackupWrite()
	{
	    return false;
	}
	
	@Override
	public boolean isIncludeInStandardBackupRestore(int intDBVersion)
	{
		// A backup from version 26, for example, returns false and is skipped, while 27 or later
		// is restored.
		return intDBVersion>=27;
	}
	
	@Override
	public DatabaseTable.TableRowFilter getRowFilter(BackupMaster.BackupType inType, TreeSet<String> tsContainerUUIDs, final TreeSet<Integer> setJobRefs) {
		// Returns null for every other backup type, so those restores get no row filter from this
		// table.
		if(inType!=BackupMaster.BackupType.MIGRATION)
			return null;
		
		// a migration only restores rows of the given jobs
		return superRow -> setJobRefs.contains(superRow.getInt(Col.JOB_REF.toString()));
	}
	
	/**
	 * Excludes the events of jobs with a pending event deletion from the table data.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public PreparedStatement getStatementForTableData(Connection con) throws SQLException {
		if(isDatabaseTableRequired()){
			LinkedList<ZJobDeleteInfo> delActionsList = null;
			try {
				// On a load failure the exception is logged and the list stays null, so the method
				// falls through to the inherited, unfiltered statement.
				delActionsList = (LinkedList<ZJobDeleteInfo>)LUIMain.getRegistry().get(LUIReg.Key.TRACKING_EVENT_MANAGER, LUIReg.Entry.EVENT_DELETION_PENDING_JOBS);
			} catch (ZXObjectStoreException e) {
				LUIMain.sLogger.logAndNotify("Error when trying to load list of pending jobs for event deletion: "+Util.getStackTrace(e));
			}
			if(delActionsList!=null && !delActionsList.isEmpty()){
				StringBuilder sbBuilder = new StringBuilder(" where job_ref not in (");
				int origSBLength = sbBuilder.length();
				int idsCount = 0;
				//fill in the ids first bounded by the #
				for(ZJobDeleteInfo delInfo : delActionsList){
					if(sbBuilder.length()>origSBLength)
						sbBuilder.append(',');
					sbBuilder.append(delInfo.mJobRef);
					if(++idsCount==WIDTH_OF_RECIPIENT_ID_COLUMN)
						break;
				}
				//if there isn't 100 filled, type the test ids in as well, if any
				if(idsCount<WIDTH_OF_RECIPIENT_ID_COLUMN){
					for(ZJobDeleteInfo delInfo : delActionsList){
						sbBuilder.append(',');
						sbBuilder.append(delInfo.mTestJobRef);
						if(++idsCount==WIDTH_OF_RECIPIENT_ID_COLUMN)
							break;
					}
				}
				sbBuilder.append(')');
				
				return con.prepareStatement(getTableDefinition().getSelectSQL()+sbBuilder.toString());
			}
			return super.getStatementForTableData(con);
		}
		return null;
	}

	
}
