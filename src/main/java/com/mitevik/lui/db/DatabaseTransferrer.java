/*
 * Copies the whole system database from the current main plugin's database into a target plugin's
 * database. transfer opens one connection to each and prepares the target: LUI tables are dropped
 * in an internal database, and an external one must be empty. It then copies system tables, the
 * profile tables listed in the catalog, and hosted container, list and selection list tables, in
 * that order, and finally reinitializes the system info table on the target. Throughout, the
 * transferrer is registered with the system status monitor, reports progress steps there and
 * records any failure before rethrowing it.
 */
package com.mitevik.lui.db;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.SystemStartupAbortedException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.SystemInfoTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.RecipientProfileSynchronizer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class DatabaseTransferrer {
	/**
	 * Destination plugin, read by the target connection supplier and by every copy step, so it
	 * must be set before transfer runs.
	 */
	private SystemDatabasePlugin mTransferTargetDatabasePlugin;

	public DatabaseTransferrer(SystemDatabasePlugin transferTargetDatabasePlugin) {
		mTransferTargetDatabasePlugin = transferTargetDatabasePlugin;
	}

	public void setTransferTargetDatabasePlugin(SystemDatabasePlugin transferTargetDatabasePlugin) {
		mTransferTargetDatabasePlugin = transferTargetDatabasePlugin;
	}

	public SystemDatabasePlugin getTransferTargetDatabasePlugin() {
		return mTransferTargetDatabasePlugin;
	}
	
	public void transfer() throws SQLException, InternalServerException, SystemStartupAbortedException {
		LUIMain.sLogger.log("Initiating system database transfer: Getting connections with old and new database settings.");
		SystemStatusMonitorImpl monitor = LUIMain.getSystemDatabaseMonitor();
		try {
			monitor.registerDatabaseTransfer(this);
			// Both connections are closed by try-with-resources when the transfer ends, whether it
			// succeeds or fails.
			try (Connection oldConn = LUIMain.waitForAndGetDatabaseConnection(LUIMain::getMainDBPlugin, true);
					Connection transferConn = LUIMain.waitForAndGetDatabaseConnection(() -> mTransferTargetDatabasePlugin, false)
					) {
				// Target writes are committed explicitly; the profile copy commits every 100 rows
				// and again at the end of each table.
				transferConn.setAutoCommit(false);
				if (mTransferTargetDatabasePlugin.isInternalDB()) {
					monitor.setAndLogCurrentActivityStep("Dropping existing tables in internal database (if any exist)...");
					DBUtil.dropLUITables(transferConn, mTransferTargetDatabasePlugin);
				} else {
					monitor.setAndLogCurrentActivityStep("Checking if target database is actually empty...");
					try {
						SystemDatabasePlugin.SystemDatabaseConnectionState state = mTransferTargetDatabasePlugin.verifySystemInfoInDatabase(transferConn, false);
						// Any state other than EMPTY aborts before anything is written to the
						// target.
						if (state != SystemDatabasePlugin.SystemDatabaseConnectionState.EMPTY) {
							throw new InternalServerException("Found invalid target database state (" + state + ") for transfer, aborted safely. Make sure that the transfer target database (" + mTransferTargetDatabasePlugin.getSystemConnectionParameters().getConnectionSettingsDefaultName(false) + ") is empty, then restart LUI");
						}
					} catch(DatabaseBackupRestorer.InvalidNonEmptyBackupRestoreDatabaseException e) {
						throw new InternalServerException(e);
					}
				}
				monitor.setAndLogCurrentActivityStep("System database transfer: Moving database tables to new database.");
				// Prepared before the bulk reads below, which stream whole tables from the old
				// connection.
				LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(oldConn);
				transferSystemTables(oldConn, transferConn);
				transferProfileTables(oldConn, transferConn);
				transferHostedTables(oldConn, transferConn);
				// Called with recreation allowed, after all other data has been copied.
				SystemInfoTable.get().checkIfTableExistsAndInitIfNecessary(transferConn, mTransferTargetDatabasePlugin, true, true);	//recreate
				LUIMain.sLogger.log("System database transfer: All tables moved successfully.");
			} catch(ZXObjectStoreException e) {
				throw new InternalServerException("Unable to check if transfer target database is empty", e);
			}
		} catch(SQLException|InternalServerException|Error|RuntimeException e) {
			monitor.setErrorDuringDatabaseOperation("Error while trying to transfer system database: " + Util.getStackTrace(e));
			throw e;
		} finally {
			// Unregisters in all cases, including failures.
			monitor.registerDatabaseTransfer(null);
		}
	}

	private void transferSystemTables(Connection oldConn, Connection transferConn) throws SQLException, InternalServerException {
		SystemStatusMonitorImpl monitor = LUIMain.getSystemDatabaseMonitor();
		LUIMain.sLogger.log("Transferring system tables from old to new database");
		// Tables not marked as required are skipped entirely and are not created on the target.
		for(DatabaseTableWithIndexes d : TableList.getTables(52).values()) {
			if(!d.isTableThatMustExist()) {
				continue;	//table not required, don't transfer
			}
			String tabName = d.getTableDefinition().mName;
			monitor.setAndLogCurrentActivityStep("Transferring table " + tabName + " to new database...");
			// Creates the table on the target without recreation and without logging.
			d.checkIfTableExistsAndInitIfNecessary(transferConn, mTransferTargetDatabasePlugin, false, false);	//no log
			if(d.existsTable(oldConn)) {
				// Values are copied as strings through the plain getter and setter pair.
				d.transferTableData(oldConn, transferConn, new StringFromResultSetGetter(), new StringInStatementSetter(), mTransferTargetDatabasePlugin, null);
			} else {
				LUIMain.sLogger.log("Database table " + tabName + " not found in old database. Table left empty in new database.");
			}
			// Indexes are built after the data is loaded, including for tables left empty.
			mTransferTargetDatabasePlugin.createIndexes(d.getName(), d.mIndexes, transferConn, LUIMain.sLogger);
		}
	}

	/**
	 * The catalog on the old database has one row per profile table, holding its index and its
	 * column names joined by semicolons. Each table is recreated on the target as LUI_ plus that
	 * index, so index 7 becomes LUI_7, then filled and indexed.
	 */
	private void transferProfileTables(Connection oldConn, Connection transferConn) throws SQLException, InternalServerException {
		LUIMain.sLogger.log("Transferring profile tables from old to new database");
		Vector<Pair<Integer, String>> profileTables = new Vector<>();
		try (Statement st = oldConn.createStatement()) {
			ResultSet rs = st.executeQuery("select " + TablesCatalogTable.Col.TABLE_INDEX + ", " + TablesCatalogTable.Col.DB_NAMES + " from " + TablesCatalogTable.name());
			while(rs.next()) {
				profileTables.add(new Pair<>(rs.getInt(1), rs.getString(2)));
			}
		}
		// With no catalog rows, the update statement is never prepared.
		if(!profileTables.isEmpty()) {
			try (PreparedStatement updateSt = transferConn.prepareStatement("update " + TablesCatalogTable.name() + " set " + TablesCatalogTable.Col.DB_NAMES + "=?  where " + TablesCatalogTable.Col.TABLE_INDEX + "=?")) {
				for(Pair<Integer, String> profileTableInfo : profileTables) {
					// StringTokenizer skips empty tokens, so "A;;B" yields two column names, A and
					// B.
					StringTokenizer tokenizer = new StringTokenizer(profileTableInfo.mSecond, ";");
					String[] columnNames = new String[tokenizer.countTokens()];
					int i = 0;
					while(tokenizer.hasMoreTokens()) {
						columnNames[i++] = tokenizer.nextToken();
					}
					// The returned definition may use column names adjusted to what the target
					// database accepts.
					ZTableWithIndexes profileTableDef = RecipientProfileSynchronizer.getDBSafeProfileTableDefinition("LUI_" + profileTableInfo.mFirst, columnNames, mTransferTargetDatabasePlugin, transferConn);
					mTransferTargetDatabasePlugin.createTable(profileTableDef, transferConn, LUIMain.sLogger, false);
					// When the adjusted names differ from the stored ones, the target's catalog
					// row gets the adjusted names and is committed right away.
					if(!RecipientProfileSynchronizer.hasExpectedColumnNames(profileTableDef, columnNames)) {
						//target database needed other column names, store them in the catalog
						updateSt.setString(1, RecipientProfileSynchronizer.getActualDBNamesString(profileTableDef));
						updateSt.setInt(2, profileTableInfo.mFirst);
						updateSt.executeUpdate();
						transferConn.commit();
					}
					transferProfileTable(profileTableDef, oldConn, transferConn);
					mTransferTargetDatabasePlugin.createIndexes(profileTableDef.mName, profileTableDef.mIndexes, transferConn, LUIMain.sLogger);
				}
			}
		}
		LUIMain.sLogger.log("Profile table transfer completed");
	}

	/**
	 * Copies every row column by column as strings; null values become empty strings, so this path
	 * never writes SQL NULL.
	 */
	private void transferProfileTable(ZTable profileTableDef, Connection oldConn, Connection transferConn) throws SQLException {
		SystemStatusMonitorImpl monitor = LUIMain.getSystemDatabaseMonitor();
		monitor.setAndLogCurrentActivityStep("Transferring profile table " + profileTableDef.mName + " to new database...");
		try (PreparedStatement insertSt = transferConn.prepareStatement(profileTableDef.getInsertSQL()); Statement selectSt = oldConn.createStatement()) {
			ResultSet rs = selectSt.executeQuery(profileTableDef.getSelectSQL());
			int lineCount = 0;
			while(rs.next()) {
				for(int col = 1; col <= profileTableDef.mColumns.length; col++) {
					String value = rs.getString(col);
					if(value == null) {
						value = "";
					}
					insertSt.setString(col, value);
				}
				insertSt.executeUpdate();
				lineCount++;
				// With 250 rows this commits after rows 100 and 200, and the final commit below
				// covers the last 50.
				if(lineCount % 100 == 0) {	//commit in batches
					transferConn.commit();
				}
			}
			transferConn.commit();
			monitor.setAndLogCurrentActivityStep("Transferred " + lineCount + " lines into table " + profileTableDef.mName);
		}
	}

	/**
	 * Containers whose table was never created are skipped together with all their hosted lists,
	 * and lists are copied using their container's charset. Every selection list gets its backing
	 * table created on the target with recreation allowed, and its data copied with charset-aware
	 * getters and setters.
	 */
	private void transferHostedTables(Connection oldConn, Connection transferConn) throws SQLException, InternalServerException {
		LUIMain.sLogger.log("Transferring hosted container and list tables from old to new database");
		try {
			ExceptionAwareIterator<CacheBase.EntryInfo<ListContainer>> itContainers = LUIMain.getListContainerCache().getEntryList();
			while(itContainers.hasNext()) {
				ListContainer listContainer = itContainers.next().mEntry;
				if(listContainer.ismTableCreated()) {	//table may not have been created yet
					listContainer.transferDatabase(listContainer.getmCharset(), oldConn, transferConn, mTransferTargetDatabasePlugin);
					Iterator<HostedListBase> itHostedLists = listContainer.getHostedLists();
					while(itHostedLists.hasNext()) {
						HostedListBase currHostedList = itHostedLists.next();
						if(currHostedList.ismTableCreated()) {	//table may not have been created yet
							currHostedList.transferDatabase(listContainer.getmCharset(), oldConn, transferConn, mTransferTargetDatabasePlugin);
						}
					}
				}
			}
			LUIMain.sLogger.log("Hosted container and list tables transfer completed");

			LUIMain.sLogger.log("Transferring hosted selection list tables from old to new database");
			ExceptionAwareIterator<CacheBase.EntryInfo<DBSelectionList>> itSelectionLists = LUIMain.getSelectionListCache().getEntryList();
			while(itSelectionLists.hasNext()) {
				DBSelectionList currHostedSelectionList = itSelectionLists.next().mEntry;
				DBSelectionList.BackingTable table = currHostedSelectionList.getmTable();
				table.checkIfTableExistsAndInitIfNecessary(transferConn, mTransferTargetDatabasePlugin, true, true);
				table.transferTableData(oldConn, transferConn, new StringFromResultSetGetterCharsetSafe(currHostedSelectionList.getmCharset()), new StringInStatementSetterCharsetSafe(currHostedSelectionList.getmCharset(), true), mTransferTargetDatabasePlugin, null);
			}
		} catch (ExceptionAwareIterator.IteratorException e) {
			throw new InternalServerException("Unable to transfer hosted tables", e.getCause());
		}
		LUIMain.sLogger.log("Hosted selection list tables transfer completed");
	}
}
