/*
 * Maps the auto-repeat chain table, which is written to standard backups and restored from them
 * for every database version. It adds a single-row insert and a delete-by-job helper. Both run on
 * a caller-supplied connection and neither commits nor closes it.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class AutoRepeatInfoTable extends StandardBackupTable {

	public enum Col implements TableColumn {
		CHAIN_ID, JOB_ID, POS_IN_CHAIN, IS_ROOT, DISPLAY_ID;

		public TableID getTableID() {
			return TableID.AUTO_REPEAT_INFO_TABLE;
		}
	}
	
	public static AutoRepeatInfoTable get() {
		return (AutoRepeatInfoTable) TableList.getTable(TableID.AUTO_REPEAT_INFO_TABLE, 52);
	}

	public static String name() {
		return TableList.getTableName(TableID.AUTO_REPEAT_INFO_TABLE, 52);
	}
	
	public AutoRepeatInfoTable(ZTableWithIndexes inTableWithIndexes) {
		super(inTableWithIndexes);
	}
	
	@Override
	public boolean isIncludedInStandardBackupWrite() {
		return true;
	}

	@Override
	public boolean isIncludeInStandardBackupRestore(int intDBVersion) {
		return true;
	}
	
	/**
	 * Inserts one job entry of an auto-repeat chain.
	 * @throws SQLException
	 */
	public void insertJobEntry(Connection c, String jobID, int pos, String chainID, int displayID, boolean isRoot) throws SQLException {
		// The insert names no columns, so the five values must follow the table's own column
		// order: chain ID first, then job ID, position, root flag and display ID, matching Col.
		try (PreparedStatement s =c.prepareStatement("insert into "+getName()+" values (?,?,?,?,?)")){
			s.setString(1,chainID);
			s.setString(2, jobID);
			s.setInt(3, pos);
			s.setBoolean(4, isRoot);
			s.setInt(5, displayID);
			s.executeUpdate();
		}
	}

	public synchronized void deleteJobEntry(Connection c, String jobID) throws SQLException {
		PreparedStatement s = null;
		try{
			// Removes every row for the job, so a job stored at more than one chain position loses
			// all of them.
			s = c.prepareStatement("delete from "+getName()+" where job_id=?");
			s.setString(1,jobID);
			s.executeUpdate();
		}
		finally{
			try{
				s.close();
			}
			catch(Exception e){
				;
			}
		}
	}


}
