/*
 * Builds and checks the database table that stores the rows of one hosted listserv list.
 * initWrapper needs the list's sequence number to be set. It merges the container's user columns
 * with the list's own, chooses the system columns, defines one index per single user column plus
 * five on system columns, and stores the result in mDatabaseTable. checkIsTableCreated adds two
 * conditions to the inherited check: a SEQ_NO column and at least one row. createDummyTable
 * creates a two-column placeholder when no table of that name exists. Each method that takes the
 * main connection releases it in a finally block and ignores any failure of that release.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTableWithIndexes;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.HostedObjectSystemColumn;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.hosted.model.HostedUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class implements operations on one database table
 * which makes up the "one hosted object" of the HostedListservList type.
 */

@Deprecated
public class ListservListTableWrapper extends HostedListTableWrapper {
	
	static final long serialVersionUID = 4920983177640257988L;
    
	// number of user columns taken over from the container
	//
	protected transient int mContainerUserColumnCount;

	public ListservListTableWrapper (HostedListservList pMyList) {
		super(pMyList);
	}

	public synchronized void initWrapper (String pTableNameTag, UserColumns pUserColumns)
		throws SQLException {

		assert mMyList.getmSeqNo() != null : "List Seq-No must be assigned first (in store method)";

		ExConnection locDBConn = null;
		try {
			final String locTableName = getTableName();

			locDBConn = LUIMain.getMainDBConnection();
			// Counted before the merge, so it covers only the container's columns; the field is
			// transient, so it reads 0 after deserialization until initWrapper runs again.
			mContainerUserColumnCount = pUserColumns.sizeOfAll();
			mActualDatabaseUserColumns = new UserColumns();
			mActualDatabaseUserColumns.addAll(pUserColumns);
			mActualDatabaseUserColumns.addAll(mMyList.getmUserColumns());
			mActualDatabaseUserColumns.petrify();			

			// Exactly one name column keeps the standard system columns; otherwise, including a
			// null array, a copy one slot longer is made with the full-name column in the last
			// slot.
			final HostedObjectSystemColumn[] locSystemColumnList = 
					(mMyList.getmNameColumnIndexes() != null && mMyList.getmNameColumnIndexes().length == 1)?
					HostedListservList.DB_TABLE_SYSTEM_COLS:
					new HostedObjectSystemColumn[HostedListservList.DB_TABLE_SYSTEM_COLS.length + 1];
			if (locSystemColumnList != HostedListservList.DB_TABLE_SYSTEM_COLS) {
				System.arraycopy(HostedListservList.DB_TABLE_SYSTEM_COLS, 0, locSystemColumnList, 0, 
									HostedListservList.DB_TABLE_SYSTEM_COLS.length);
				locSystemColumnList[locSystemColumnList.length - 1] = HostedListservList.DB_TABLE_FULL_NAME_SYSTEM_COL;
			}
			mSystemColumns = defineSystemColumns(getSystemColumnNames(locSystemColumnList));
			// The index code below takes single user columns at positions 0..sizeOfSingle()-1 and
			// system column k at sizeOfSingle()+k.
			final ZColumnDefinition[] locColumnDefinitions = HostedUtil.getColumnDefinitions(mActualDatabaseUserColumns, 0, mSystemColumns);			
            
			// Define indexes
			//
			final ZIndexDefinition[] locIndexDefinitions = 
					new ZIndexDefinition[mActualDatabaseUserColumns.sizeOfSingle() + 5];
			//
			// Compulsory index
			int ncrmt = 0;
			// Column 0 gets the only unique user-column index, which is why the loop below starts
			// at 1.
			locIndexDefinitions[ncrmt++] =
				new ZIndexDefinition(locTableName + "_" + 0, new ZColumnDefinition[] {locColumnDefinitions[0]}, true);
			//
			// Single user columns indexes
			for (int i = 1; i < mActualDatabaseUserColumns.sizeOfSingle(); i++) {
				locIndexDefinitions[ncrmt++] =
					new ZIndexDefinition(locTableName + "_" + i, new ZColumnDefinition[] {locColumnDefinitions[i]}, false);
			}
			// System-column index names are numbered from sizeOfAll(); their columns sit at
			// sizeOfSingle()+k. The first two system columns are unique and the next two are not.
			ncrmt = mActualDatabaseUserColumns.sizeOfSingle();
			// Example: sizeOfSingle() = 3 and sizeOfAll() = 4 give user indexes T_0 to T_2 in
			// slots 0 to 2, then unique T_4 and T_5 on columns 3 and 4 in slots 3 and 4; with the
			// three indexes below this fills all 3 + 5 = 8 slots.
			locIndexDefinitions[ncrmt++] =
				new ZIndexDefinition(locTableName + "_" + (mActualDatabaseUserColumns.sizeOfAll() + 0),
						     new ZColumnDefinition[] {locColumnDefinitions[mActualDatabaseUserColumns.sizeOfSingle() + 0]}, true);
			locIndexDefinitions[ncrmt++] =
				new ZIndexDefinition(locTableName + "_" + (mActualDatabaseUserColumns.sizeOfAll() + 1),
						     new ZColumnDefinition[] {locColumnDefinitions[mActualDatabaseUserColumns.sizeOfSingle() + 1]}, true);
			//
			// "internal" system columns (LUI) indexes 
			locIndexDefinitions[ncrmt++] =
				new ZIndexDefinition(locTableName + "_" + (mActualDatabaseUserColumns.sizeOfAll() + 2),
						     new ZColumnDefinition[] {locColumnDefinitions[mActualDatabaseUserColumns.sizeOfSingle() + 2]}, false);					     
			locIndexDefinitions[ncrmt++] =
				new ZIndexDefinition(locTableName + "_" + (mActualDatabaseUserColumns.sizeOfAll() + 3),
						     new ZColumnDefinition[] {locColumnDefinitions[mActualDatabaseUserColumns.sizeOfSingle() + 3]}, false);
			// Non-unique composite index over system column 6 and then column 5; in the example
			// above it is named T_10_9 and covers columns 9 and 8, so the system column list must
			// hold at least seven entries.
			locIndexDefinitions[ncrmt++] =
				new ZIndexDefinition(locTableName + "_" + (mActualDatabaseUserColumns.sizeOfAll() + 6) + "_" + (mActualDatabaseUserColumns.sizeOfAll() + 5),
						     new ZColumnDefinition[] {locColumnDefinitions[mActualDatabaseUserColumns.sizeOfSingle() + 6], locColumnDefinitions[mActualDatabaseUserColumns.sizeOfSingle() + 5]}, false);
						     
							 
			ZTableWithIndexes locTableWithIndexes = 
				new ZTableWithIndexes(locTableName, locColumnDefinitions, "HostedListservList table", locIndexDefinitions);
			mDatabaseTable = new DatabaseTableWithIndexes(locTableWithIndexes);
		}
		finally {
			try {
				LUIMain.releaseMainDBConnection(locDBConn);
			} catch (Exception e) {}
		}
	}

	/**
	 * Pairs each name with the system column at the same position; pRealSystemColumnNames must be
	 * at least as long as DB_TABLE_SYSTEM_COLS, and a longer array binds its last name to the
	 * full-name column, matching the extended list built in initWrapper.
	 */
	public ZColumnDefinition[] defineSystemColumns (String[] pRealSystemColumnNames) {
		final ZColumnDefinition[] locReturn = new ZColumnDefinition[pRealSystemColumnNames.length];
		for (int i = 0; i < HostedListservList.DB_TABLE_SYSTEM_COLS.length; i++) {
			locReturn[i] =
				new ZColumnDefinition(pRealSystemColumnNames[i], HostedListservList.DB_TABLE_SYSTEM_COLS[i]);
		}
		if (locReturn.length > HostedListservList.DB_TABLE_SYSTEM_COLS.length) {
			locReturn[locReturn.length - 1] = 
				new ZColumnDefinition(pRealSystemColumnNames[locReturn.length - 1], HostedListservList.DB_TABLE_FULL_NAME_SYSTEM_COL);
		}
		return locReturn;
	}
    
	public synchronized int getmContainerUserColumnCount() {
		return mContainerUserColumnCount;
	}

	/**
	 * A table that exists but holds no rows counts as not created.
	 */
	public synchronized boolean checkIsTableCreated (Connection pConn)
		throws SQLException {

		if (!super.checkIsTableCreated(pConn)) return false;
		final String locTableName = getTableName();
		// Check that the SEQ_NO column exists in the db table
		try (ResultSet rs = pConn.getMetaData().getColumns(pConn.getCatalog(), null, 
											locTableName, "SEQ_NO")) {
			// Without a SEQ_NO column the table is treated as missing before any query is run.
			if (!rs.next()) return false;
		}
		try (Statement stmt = pConn.createStatement()) {
			// Any returned row is enough; the SEQ_NO value itself is not read.
			try (ResultSet rs = stmt.executeQuery("select SEQ_NO from " + locTableName)) {
				return rs.next();
			}
		}
	}

	/**
	 * Does nothing when a table of that name already exists, whatever its columns.
	 */
	public synchronized void createDummyTable () 
		throws SQLException, InternalServerException {

		ExConnection locConn = null;

		try {
			locConn = LUIMain.getMainDBConnection();
			final String locTableName = getTableName();

			final boolean locTableExists = DBUtil.checkTableExists(locTableName, locConn);

			if (!locTableExists) {
				// Placeholder with a nullable boolean DUMMY column, the third standard system
				// column and no indexes.
				ZTableWithIndexes locTableDefinition = new ZTableWithIndexes(
					locTableName, 
					new ZColumnDefinition[] {
						new ZColumnDefinition("DUMMY", JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.AS_NULL, ""),
						new ZColumnDefinition(HostedListservList.DB_TABLE_SYSTEM_COLS[2])
					},
					"This is a dummy table to prevent LISTSERV from creating this table.",
					null);
				LUIMain.getMainDBPlugin().createTable(locTableDefinition, locConn, LUIMain.sLogger, true);
			}
		}
		finally {
			try {
				LUIMain.releaseMainDBConnection(locConn);
			} catch (Exception e) {}
		}
		
	}
}
