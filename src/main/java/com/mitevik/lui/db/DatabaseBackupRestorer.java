/*
 * Restores a system database from a backup folder that holds one zip file per table plus a
 * serialized HostedTables.dat. The constructor resolves and checks the folder and reads the store
 * version. restore() then works on one connection with autocommit off, in this order: it empties
 * or checks the target, restores system tables, then profile tables, then hosted tables. Only
 * after all of these does it remove the restore entry from the ini. finishRestore() must run
 * afterwards on the same instance, because it reads the container and list sets that
 * restoreHostedTables() fills. mNameOfTableCurrentlyBeingRestored is updated at each step so error
 * messages can name the failing file.
 */
package com.mitevik.lui.db;

import com.mitevik.lib.backup.BackupRestorer;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.BatchProcessor;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SystemStartupAbortedException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIBackupSlave;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.PendingConfirmationsTable;
import com.mitevik.lui.db.tables.SubscriberCountStatsTable;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.BackupState;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.RecipientProfileSynchronizer;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores tables from a backup folder into the main system database.
 */
public class DatabaseBackupRestorer {

	/**
	 * Replaced in the constructor by a path under LUIMain.getHome() when the given name is
	 * relative; once construction succeeds it names an existing directory.
	 */
	private File mBackupFolder;
	/**
	 * Set before each table step so the catch blocks in restore() can name the file, which they do
	 * by appending ".zip"; for the serialized file it holds a descriptive phrase instead of a
	 * table name.
	 */
	private String mNameOfTableCurrentlyBeingRestored;

	/**
	 * Version of the tables in the store
	 */
	private final int mStoreVersion;
	
	/**
	 * Stays null until restoreHostedTables() reads HostedTables.dat, and stays null for store
	 * versions below 10; completeListContainerRestore() does nothing while it is null.
	 */
	private HashSet<LUIBackupSlave.ZContainerBackupInfo> mContainersBackedUp;
	/**
	 * Read from the same file right after the container set, and iterated only when the container
	 * set is non-null.
	 */
	private HashSet<LUIBackupSlave.ZHostedListBackupInfo> mListsBackedUp;

	/**
	 * May be null; restoreProfileTable() then treats backup lines as having no escaped line
	 * breaks.
	 */
	private final BackupRestorer.ZVersionNumber mBackupVersion;

	/**
	 * @param backupFolderName folder name to restore tables from. If this folder name is relative, then it is assumed to be relative to the LUI home directory. If it is absolute, just use it.
	 * @param backupVersion the version number of the backup in this folder.
	 */
	public DatabaseBackupRestorer(String backupFolderName, BackupRestorer.ZVersionNumber backupVersion) throws IOException, ZXObjectStoreException {

		mBackupFolder = new File(backupFolderName);

		// For example, "backups/b1" becomes a path under the LUI home directory, while an absolute
		// path is used as given.
		if (!mBackupFolder.isAbsolute()) {
			mBackupFolder = new File(LUIMain.getHome(), backupFolderName);
		}

		// Existence is tested before the directory check, so a missing or unreadable path gets the
		// permissions hint rather than the "not a folder" message.
		if (!mBackupFolder.exists()) {
			throw new IOException("Given backup restore folder does not exist or " +
				"access to the folder is not allowed (check file permissions)");
		} else if (!mBackupFolder.isDirectory()) {
			// The suffix test ignores case, so both "backup.zip" and "Backup.ZIP" get the message
			// that points to the ZIP-file restore mechanism.
			if (mBackupFolder.getName().toLowerCase().endsWith(".zip")) {
				throw new IOException("Given backup restore folder is not a folder. Are you attempting to restore a new-style backup in ZIP-file " +
					"format? If so, then do not use the " + LUIIni.Entry.RESTORE_BACKUP.mName + "entry in lui.ini, but instead use the new " +
					"backupRestore.ini with a BackupFile entry (see documentation for details).");
			} else {
				throw new IOException("Given backup restore folder is not a folder");
			}
		}
		
		mBackupVersion = backupVersion;

		// An absent key yields version 0. That selects the version-0 table list, the old-style
		// profile path (below 3), and no hosted tables (below 10).
		Integer tVers = (Integer)LUIMain.getStore().get("LUIMain.Version");

		if (tVers == null) {
			mStoreVersion = 0;
		} else {
			mStoreVersion = tVers;
		}

	}

	/**
	 * Restores the backup in mBackupFolder into the main system database.
	 * @param makeSafeForSandbox true if hosted LISTSERV lists are to be made safe for a sandbox before the hosted tables are restored.
	 */
	public void restore(boolean makeSafeForSandbox) throws SQLException, InternalServerException, ZXObjectStoreException, IOException,
		InvalidNonEmptyBackupRestoreDatabaseException {

		LUIMain.sLogger.log("Restoring tables from backup");

		try (
			Connection tConnection = LUIMain.waitForAndGetDatabaseConnection(LUIMain::getMainDBPlugin, false)) {

			// Autocommit is off so that rows are committed in explicit steps; the profile restore,
			// for example, commits every 1000 rows and again at the end.
			tConnection.setAutoCommit(false);
			
			try {

				SystemDatabasePlugin tPlugin = LUIMain.getMainDBPlugin();
												
				// An internal database has its existing LUI tables dropped. An external one must
				// already be empty, and this is checked before any table is written, so a
				// non-empty target is left untouched.
				if (tPlugin.isInternalDB()) {
					//We are restoring into an internal-DB system
					DBUtil.dropLUITables(tConnection, tPlugin);
				} else {
					//First ensure that nothing is in the backup restore database in case of an external-DB system
					if (tPlugin.verifySystemInfoInDatabase(tConnection, true)!=SystemDatabasePlugin.SystemDatabaseConnectionState.EMPTY) {
						throw new InvalidNonEmptyBackupRestoreDatabaseException();
					}
				}
				
				// The order matters: restoreProfileTables() reads the tables catalog, which is one
				// of the system tables restored here, and the hosted tables come last.
				restoreSystemTables(tConnection);		
				restoreProfileTables(tConnection);
				restoreHostedTables(makeSafeForSandbox, tConnection);

				// The ini entry is removed and persisted only after all three restore steps
				// succeed; any exception skips this, so the entry stays in place.
				LUIMain.sIniValues.remove(LUIIni.Entry.RESTORE_BACKUP);
				LUIMain.sIniValues.store();

				LUIMain.sLogger.log("Restoring tables completed successfully");

			} catch (ParseException e) {

				// A ParseException can come only from the profile-table step, so the name points
				// to the LUI_<index> table in use at that moment.
				throw new InternalServerException("Could not parse data from backup file " + mNameOfTableCurrentlyBeingRestored +
					".zip: ", e);

			} catch (ExceptionAwareIterator.IteratorException | ClassNotFoundException | BatchProcessor.WorkerException e) {

				throw new InternalServerException("The following error occurred while trying to restore the file " + mNameOfTableCurrentlyBeingRestored +
					".zip: ", e);
				
			}

		} catch (Error | RuntimeException | SQLException | InternalServerException | ZXObjectStoreException | IOException e) {
			
			// Errors and runtime exceptions are also recorded with their stack trace in the
			// database monitor before being rethrown unchanged.
			LUIMain.getSystemDatabaseMonitor().setErrorDuringDatabaseOperation("Error while trying to restore tables from backup: " + Util.getStackTrace(e));
			throw e;
			
		} catch (SystemStartupAbortedException ex) {
			
		} finally {
			
			// Runs on every outcome, including an aborted startup, which is caught without being
			// rethrown, so the pending flag is always cleared.
			LUIMain.getSystemDatabaseMonitor().setBackupRestorePending(false);
			
		}

	}

	/**
	 * Synchronizes list headers of hosted LISTSERV lists in any list containers in given scopes with the responsible LISTSERV node.
	 * @param suppressNoListservErrors true if errors about a missing LISTSERV definition are not to be reported
	 * @param SpecificScopes cache scopes with list containers whose list headers are to be synchronized; can be null, in which case all scopes are synchronized
	 */
	public static void synchronizeHeadersOfHostedListservLists(boolean suppressNoListservErrors, TreeSet<CacheScope> SpecificScopes) throws ExceptionAwareIterator.IteratorException, InternalServerException {

		ExceptionAwareIterator tIter;
		ListContainer tContainer;
		HostedListservList tHostedList;
		// Holds two-element arrays of {owner scope, exception}. Failures are gathered here so that
		// one failing list does not stop the others, and they are reported together at the end.
		Vector tFailedListsWithScopes = new Vector();
		boolean tFirstError = true;

		tIter = LUIMain.getListContainerCache().getEntryList();

		while (tIter.hasNext()) {

			tContainer = (ListContainer)((CacheBase.EntryInfo)tIter.next()).mEntry;

			// The container's write lock is held while all of its hosted lists are synchronized.
			try (Sync.Lock writeLock = Sync.getWriteLock(tContainer)) {

				// A null scope set means every container qualifies; otherwise the container owner
				// must be in the set.
				if ((SpecificScopes == null) || SpecificScopes.contains(tContainer.getmOwner())) { //If there is no scope list at all or this container's scope is in range

					Iterator tListIter = tContainer.getHostedLists();

					while (tListIter.hasNext()) {

						HostedListBase basicHostedList = (HostedListBase)tListIter.next();

						// Only LISTSERV-hosted lists that are completely defined are synchronized;
						// other hosted list types are skipped.
						if (basicHostedList instanceof HostedListservList &&
								basicHostedList.isCompletelyDefined()) {

							tHostedList = (HostedListservList)basicHostedList;
							try {

								LUIMain.sLogger.log(basicHostedList, basicHostedList.getmOwner(), "Synchronizing header of hosted LISTSERV list with LISTSERV");
								// The table wrapper is initialized with the container's sequence
								// number and user columns before the header transfer, which runs
								// through the connector for the list owner's scope.
								tHostedList.getmTableWrapper().initWrapper(tContainer.getSeqNo(), tContainer.getmUserColumns());
								tHostedList.getAndSyncHeaderWithLISTSERV(
									ScopeLevelListservConnector.getConnector(basicHostedList.getmOwner()), HostedListservList.HeaderSyncMode.TRANSFER_CHANGES);

							} catch (ListservConnection.NoListservDefinedException e) {

								// A missing LISTSERV definition is recorded only when not
								// suppressed; any other exception is always recorded.
								if (!suppressNoListservErrors) {
									tFailedListsWithScopes.addElement(new Object[] {tHostedList.getmOwner(), e});
								}

							} catch (Exception e) {

								tFailedListsWithScopes.addElement(new Object[] {tHostedList.getmOwner(), e});

							}

						}

					}

				}

			}

		}

		// The report is written in two passes over the same pairs: first the messages, then the
		// stack traces. Each entry after the first is preceded by a "Next ..." separator.
		if (!tFailedListsWithScopes.isEmpty()) {

			StringBuilder b = new StringBuilder("While restoring the backup and synchronizing hosted LISTSERV " +
				"lists with their responsible LISTSERV node, some problems were encountered." +
				"\r\nNote that the problems reported below are only related to communication with LISTSERV " +
				"nodes and can be fixed by reviewing configuration settings in LISTSERV Maestro and/or LISTSERV " +
				"or the network in between. They do *not* affect the success or failure of the backup restoration.\r\n\r\n" +
				"Problem messages follow below:\r\n\r\n");

			Object tScopeAndE[];
			CacheScope tFailedScope;
			Exception e;

			for (int i=0;i<tFailedListsWithScopes.size();i++) {

				tScopeAndE = (Object[])tFailedListsWithScopes.elementAt(i);
				tFailedScope = (CacheScope)tScopeAndE[0];
				e = (Exception)tScopeAndE[1];

				if (!tFirstError) {

					b.append("\r\nNext message was:\r\n");

				} else {

					tFirstError = false;

				}

				b.append(EMailNotifyLogger.getMessage(tFailedScope,
					e.toString()));

			}

			// The flag is reset so that the trace pass again omits the separator before its first
			// entry.
			tFirstError = true;

			b.append("\r\n\r\nProblem stack traces follow below:\r\n\r\n");

			for (int i=0;i<tFailedListsWithScopes.size();i++) {

				tScopeAndE = (Object[])tFailedListsWithScopes.elementAt(i);
				tFailedScope = (CacheScope)tScopeAndE[0];
				e = (Exception)tScopeAndE[1];

				if (!tFirstError) {

					b.append("\r\nNext trace was:\r\n");

				} else {

					tFirstError = false;

				}

				b.append(EMailNotifyLogger.getMessage(tFailedScope,
					Util.getStackTrace(e)));

			}

			// Sent as a single combined notification rather than one per failure.
			LUIMain.sLogger.logAndNotify(b.toString());

		}

	}

	public File getmBackupFolder() {

		return mBackupFolder;

	}
	
	/**
	 * Protected so a subclass can change the batching decision in restoreProfileTable(); by
	 * default the main database plugin decides.
	 */
	protected boolean isBatchInsertSupported(Connection tDBConnection) {
		
		return LUIMain.getMainDBPlugin().isBatchInsertSupported(tDBConnection);
		
	}

	/**
	 * Restores the system tables from the backup into the database.
	 */
	protected void restoreSystemTables(Connection tDBConnection)
			throws IOException, SQLException, BatchProcessor.WorkerException, ExceptionAwareIterator.IteratorException, InternalServerException {

		// The table map is chosen by store version, so a backup from an older store restores that
		// version's table set.
		Set tSet = TableList.getTables(mStoreVersion).entrySet();
		StandardBackupTable tTable;
		File tFile;

		//Build list of table backup files whose size is zero
		EnumSet<TableID> tEmptyTableBackupFiles = EnumSet.noneOf(TableID.class);
		
		// The first pass only validates. A required table that belongs in the standard restore but
		// has no zip file raises IOException before any table is created or filled.
		for (Map.Entry<TableID, StandardBackupTable> entry : (Set<Map.Entry<TableID, StandardBackupTable>>)tSet) {

			tTable = entry.getValue();

			if ((tTable != null) && tTable.isTableThatMustExist() && tTable.isIncludeInStandardBackupRestore(mStoreVersion)) {

				tFile = new File(mBackupFolder, tTable.getName() + ".zip");

				if (!tFile.exists()) {

					throw new IOException("Backup file " + tTable.getName() + ".zip not found in backup folder \"" + mBackupFolder + "\"");

				}

				// A zero-length zip is recorded by table ID; the second pass still creates the
				// table but skips loading data into it.
				if (tFile.length()==0) { //Empty file: nothing to restore for this table
					
					tEmptyTableBackupFiles.add(entry.getKey());
					
				}
				
			}

		}

		//Now do the restoring
		for (Map.Entry<TableID, StandardBackupTable> entry : (Set<Map.Entry<TableID, StandardBackupTable>>)tSet) {

			tTable = entry.getValue();

			// Every must-exist table is created if it is absent, even one excluded from the
			// standard restore, so the schema is complete afterwards.
			if ((tTable != null) && tTable.isTableThatMustExist()) {

				mNameOfTableCurrentlyBeingRestored = tTable.getName();

				boolean tTableCreated = false;
				
				// Only tables created here get indexes in this method; tables that already existed
				// keep whatever indexes they had.
				if (!tTable.existsTable(tDBConnection)) {

					tTable.checkIfTableExistsAndInitIfNecessary(tDBConnection, false);
					tTableCreated = true;

				}

				if (tTable.isIncludeInStandardBackupRestore(mStoreVersion) && !tEmptyTableBackupFiles.contains(entry.getKey())) {

					// Values are written with a plain string setter and UTF-8, unlike selection
					// lists, which use their own charset.
					tTable.restoreFromBackup(mBackupFolder, mNameOfTableCurrentlyBeingRestored,
							"UTF-8", tDBConnection, new StringInStatementSetter(), null,
							mBackupVersion);

				}

				if (tTableCreated) {  //Indexes are only created for tables created here, after their data was restored
					tTable.createIndexes(tDBConnection);
				}
				
			}

		}

	}

	/**
	 * Restores the profile tables listed in the tables catalog from the backup
	 */
	private void restoreProfileTables (Connection tDBConnection) throws SQLException, IOException, ParseException, InternalServerException {

		// The catalog read here was itself filled by restoreSystemTables(), so one row exists per
		// profile table in the backup.
		try (Statement tStmt = tDBConnection.createStatement()) {

			String tCatalogTableName = TableList.getTableName(TableID.TABLES_CATALOG_TABLE, mStoreVersion);

			ResultSet tRsFieldsCount = tStmt.executeQuery("select TABLE_INDEX, DB_NAMES, PERSONAL_PROFILE from " + tCatalogTableName);

			while (tRsFieldsCount.next()) {

				int tTableIndex = tRsFieldsCount.getInt("TABLE_INDEX");

				String tDBNames = tRsFieldsCount.getString("DB_NAMES");

				// DB_NAMES is a semicolon-separated column list. For example, "A;B;C" gives three
				// names, so tFieldsCount becomes 4: one ID column plus the three names.
				StringTokenizer tDBNamesTk = new StringTokenizer(tDBNames, ";");

				String tDBNamesSplit[] = new String[tDBNamesTk.countTokens()];

				int i = 0;

				while (tDBNamesTk.hasMoreTokens()) {

					tDBNamesSplit[i++] = tDBNamesTk.nextToken();

				}

				int tFieldsCount = tDBNamesSplit.length + 1;

				boolean tPersonalProfile = tRsFieldsCount.getBoolean("PERSONAL_PROFILE");
				
				mNameOfTableCurrentlyBeingRestored = "LUI_" + tTableIndex;
				
				ZTableWithIndexes tProfileTableDef;
				SystemDatabasePlugin tPlugin = LUIMain.getMainDBPlugin();

				if (mStoreVersion >= 3) { //For System-DB version 3 and above, we use the new, safe sync mechanism

					tProfileTableDef = RecipientProfileSynchronizer.getDBSafeProfileTableDefinition("LUI_" + tTableIndex,
							tDBNamesSplit, tPlugin,	tDBConnection);
					
					tPlugin.createTable(tProfileTableDef, tDBConnection, LUIMain.sLogger, false);
										
					// When the plugin-safe definition ends up with column names other than the
					// stored ones, the catalog row is rewritten with the actual names and
					// committed at once.
					boolean tHasExpected = RecipientProfileSynchronizer.hasExpectedColumnNames(tProfileTableDef, tDBNamesSplit);
					
					if (!tHasExpected) { //We have to synchronize this table's definition again

						try (PreparedStatement tUpdate = tDBConnection.prepareStatement("update " + tCatalogTableName + " set DB_NAMES = ? where TABLE_INDEX = ?")) {
							
							tUpdate.setString(1, RecipientProfileSynchronizer.getActualDBNamesString(tProfileTableDef));
							tUpdate.setInt(2, tTableIndex);
							tUpdate.executeUpdate();
							
						}
						
						tDBConnection.commit();
						
					}
					
				} else { //System-DB version lower than version 3 requires the old-style method
										
					// In the old-style path a personal profile has no ID column, so the count
					// drops back to the number of names. For "A;B;C" on table 7, that gives
					// columns A, B, C with non-unique indexes IDX_LUI_7_0 to IDX_LUI_7_2.
					StringTokenizer tDBNamesTkRestore = new StringTokenizer(tDBNames, ";");

					if (tPersonalProfile) {

						tFieldsCount--;

						ZColumnDefinition[] tColumns = new ZColumnDefinition[tFieldsCount];

						int i2 = 0;

						while (tDBNamesTkRestore.hasMoreTokens()) {

							String tDBName = tDBNamesTkRestore.nextToken();

							tColumns[i2++] = new ZColumnDefinition(tDBName, JDBCPluginDataType.STRING, -1, 0,
								NullableType.AS_EMPTY_STRING, "Profile value");

						}

						ZIndexDefinition[] tIndexDefs = new ZIndexDefinition[tColumns.length];

						for (int i3 = 0;i3<tColumns.length;i3++) {

							tIndexDefs[i3] = new ZIndexDefinition("IDX_" + mNameOfTableCurrentlyBeingRestored + "_" + i3,
								new ZColumnDefinition[] {tColumns[i3]},
								false);

						}

						tProfileTableDef = new ZTableWithIndexes(mNameOfTableCurrentlyBeingRestored, tColumns, "LUI personal profile table",
							tIndexDefs);

					} else {

						// An anonymous profile puts LUI_PR_ID (length 100) first, with the only
						// unique index, IDX_..._0; each remaining column gets a non-unique index.
						ZColumnDefinition[] tColumns = new ZColumnDefinition[tFieldsCount];

						tColumns[0] = new ZColumnDefinition("LUI_PR_ID", JDBCPluginDataType.STRING, 100, 0,
							NullableType.AS_EMPTY_STRING, "ID of this profile");

						int i2 = 1;

						while (tDBNamesTkRestore.hasMoreTokens()) {

							String tDBName = tDBNamesTkRestore.nextToken();

							tColumns[i2++] = new ZColumnDefinition(tDBName, JDBCPluginDataType.STRING, -1, 0,
								NullableType.AS_EMPTY_STRING, "Profile value");

						}

						ZIndexDefinition[] tIndexDefs = new ZIndexDefinition[tColumns.length];

						tIndexDefs[0] = new ZIndexDefinition("IDX_" + mNameOfTableCurrentlyBeingRestored + "_0",
								new ZColumnDefinition[] {tColumns[0]},
								true);

						for (int i3 = 1;i3<tColumns.length;i3++) {

							tIndexDefs[i3] = new ZIndexDefinition("IDX_" + mNameOfTableCurrentlyBeingRestored + "_" + i3,
								new ZColumnDefinition[] {tColumns[i3]},
								false);

						}

						tProfileTableDef = new ZTableWithIndexes(mNameOfTableCurrentlyBeingRestored, tColumns, "LUI anonymous profile table",
							tIndexDefs);

					}

					tPlugin.createTable(tProfileTableDef, tDBConnection, LUIMain.sLogger, false);

				}
				
				// Data is loaded before the indexes are created, so inserts do not maintain
				// indexes row by row.
				restoreProfileTable(mBackupFolder, mNameOfTableCurrentlyBeingRestored, tFieldsCount, tDBConnection);

				//Create the indexes after the data was restored

				tPlugin.createIndexes(tProfileTableDef.mName, tProfileTableDef.mIndexes, tDBConnection, LUIMain.sLogger);

			}

		}

	}

	/**
	 * Restores a profile table from its zip file in the backup folder
	 */
	private void restoreProfileTable(File tBackupFolder, String tTableName, int tFieldsCount, Connection tDBConnection)
			throws IOException, SQLException, ParseException {

		// The rows are read from the entry "<table>.txt" inside "<table>.zip".
		File tFile = new File(tBackupFolder, tTableName + ".zip");
		String tEntry = tTableName + ".txt";

		LUIMain.getSystemDatabaseMonitor().setAndLogCurrentActivityStep("Restoring table " + tTableName + " from entry " + tEntry +
			" in zip file " + tFile.getName() + " ...");

		// Line breaks inside values are unescaped only for backups at or above the first version
		// that escaped them; a null version counts as older.
		final boolean tUnescapeLines = mBackupVersion!=null && mBackupVersion.isGreaterOrEqual(DatabaseTable.FIRST_BACKUP_VERSION_WITH_ESCAPED_LINEBREAKS);
		
		String tLine;
		Vector tValues;
		StringBuilder tInsertBB = new StringBuilder("insert into ");

		tInsertBB.append(tTableName);
		tInsertBB.append(" values (");

		// For example, tFieldsCount 3 yields "insert into LUI_7 values (?,?,?)".
		for(int j = 0;j<tFieldsCount;j++) {

			if (j > 0) {
				tInsertBB.append(",?");
			} else {
				tInsertBB.append('?');
			}

		}

		tInsertBB.append(')');

		int tLines = 0;
		int tBatchSize = 0;

		try (ZipFile tZip = new ZipFile(tFile);
			PreparedStatement tStmt = tDBConnection.prepareStatement(tInsertBB.toString())) {

			ZipEntry tZipEntry = tZip.getEntry(tEntry);

			BufferedReader tIn = new BufferedReader(new InputStreamReader(tZip.getInputStream(tZipEntry), StandardCharsets.UTF_8));

			boolean tBatchInsertSupported = isBatchInsertSupported(tDBConnection);
			
			while ((tLine = tIn.readLine()) != null) {

				if (tUnescapeLines) {

					tLine = DatabaseTable.unescapeLinebreaks(tLine);

				}

				// Each line is one row: values are split on commas, with double quotes grouping
				// values that contain commas.
				tValues = Util.splitQuoted(tLine, '"', ',');

				// Any row whose value count differs from the table's column count aborts the whole
				// table with IOException.
				if (tValues.size() != tFieldsCount) {

					throw new IOException("Table backup file " + tTableName + ".zip does not contain " +
						"table of right format");

				}

				for (int i = 0;i < tValues.size();i++) {

					tStmt.setString(i + 1,(String)tValues.elementAt(i));

				}

				// With batching, rows are sent in groups of 100. Every multiple of 1000 is also a
				// multiple of 100, so the commit below always follows an executed batch.
				if (tBatchInsertSupported) {

					tStmt.addBatch();
					tBatchSize++;

					if (tBatchSize >= 100) {

						tStmt.executeBatch();
						tStmt.clearBatch();
						tBatchSize = 0;

					}

				} else {

					tStmt.executeUpdate();

				}

				tLines++;

				// Commits every 1000 rows to keep transactions bounded, and logs progress every
				// 100000 rows.
				if (tLines % 1000 == 0) {

					tDBConnection.commit();
					
					if (tLines % 100000 == 0) {

						LUIMain.sLogger.log("Restored " + tLines + " lines into profile table " + tTableName +
							". More lines to process, please wait.");

					}

				}

			}

			LUIMain.sLogger.log("Restored all " + tLines + " lines into profile table " + tTableName +
				". Done.");


			// Sends the last partial batch. For example, 250 rows are sent as two batches of 100
			// during the loop and the last 50 here.
			if (tBatchInsertSupported && tBatchSize > 0) {

				tStmt.executeBatch();
				tStmt.clearBatch();

			}

			tDBConnection.commit();
			
			LUIMain.sLogger.log("Restored " + tLines + " lines into profile table " + tTableName);

		}

	}
	
	private void restoreHostedTables(boolean makeSafeForSandbox, Connection SystemDBConnection) throws IOException, ClassNotFoundException, SQLException,
		BatchProcessor.WorkerException, ExceptionAwareIterator.IteratorException, InternalServerException {

		// Stores below version 10 have no hosted tables; both backed-up sets stay null, which
		// later makes finishRestore skip the statistics step.
		if (mStoreVersion < 10) {

			return;

		}

		ListContainerCache tCache = LUIMain.getListContainerCache();

		// Sandbox adjustments are applied to every cached LISTSERV-hosted list, under each
		// container's write lock, before any hosted data is restored.
		if (makeSafeForSandbox) {

			//Make all hosted LISTSERV lists safe for a sandbox environment

			ExceptionAwareIterator tIter = tCache.getEntryList();

			while (tIter.hasNext()) {

				ListContainer tContainer = (ListContainer)((CacheBase.EntryInfo)tIter.next()).mEntry;

				try (Sync.Lock writeLock = Sync.getWriteLock(tContainer)) {

					Iterator tIter2 = tContainer.getHostedLists();

					while (tIter2.hasNext()) {

						HostedListBase tList = (HostedListBase)tIter2.next();

						if (tList instanceof HostedListservList) {

							((HostedListservList)tList).makeSafeForSandboxBackup();

						}

					}

				}

			}

		}

		mNameOfTableCurrentlyBeingRestored = "List of hosted lists";

		// Deserialization goes through isRestorableClassName(); a rejected class raises
		// InvalidClassException, an IOException, before it is resolved.
		try (ObjectInputStream tIn = new ObjectInputStream(new FileInputStream(new File(mBackupFolder, "HostedTables.dat"))) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isRestorableClassName(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Class not expected in hosted tables backup file");
					}
					return super.resolveClass(desc);
				}
			}) {

			// The two sets are read in a fixed order, containers first and then lists; the file
			// must have been written in the same order.
			mContainersBackedUp = (HashSet<LUIBackupSlave.ZContainerBackupInfo>)tIn.readObject();
			mListsBackedUp = (HashSet<LUIBackupSlave.ZHostedListBackupInfo>)tIn.readObject();

		}

		Iterator<LUIBackupSlave.ZContainerBackupInfo> tIter1 = mContainersBackedUp.iterator();

		LUIBackupSlave.ZContainerBackupInfo tContainerInfo;
		ListContainer tContainer;

		while (tIter1.hasNext()) {

			tContainerInfo = tIter1.next();

			mNameOfTableCurrentlyBeingRestored = tContainerInfo.mTableName;

			// Looked up by scope and sequence number; backup entries without a cached container
			// are ignored.
			tContainer = tCache.getEntry(tContainerInfo.mCacheScope, tContainerInfo.mContainerSeqNo);

			if (tContainer != null) { //Skip backup entries whose container is not in the cache

				tContainer.restoreFromBackup(mBackupFolder, tContainer.getmCharset(), mBackupVersion, SystemDBConnection);

			}

		}

		Iterator<LUIBackupSlave.ZHostedListBackupInfo> tIter2 = mListsBackedUp.iterator();

		LUIBackupSlave.ZHostedListBackupInfo tListInfo;
		HostedListBase tList;

		while (tIter2.hasNext()) {

			tListInfo = tIter2.next();

			mNameOfTableCurrentlyBeingRestored = tListInfo.mTableName;

			tContainer = tCache.getEntry(tListInfo.mCacheScope, tListInfo.mContainerSeqNo);

			if (tContainer != null) { //Skip lists whose container is not in the cache

				// The container is locked while its list is fetched by sequence number and
				// restored.
				try (Sync.Lock writeLock = Sync.getWriteLock(tContainer)) {

					tList = tContainer.getHostedList(tListInfo.mListSeqNo);
					tList.restoreFromBackup(mBackupFolder, tContainer.getmCharset(), mBackupVersion, SystemDBConnection);

				}

			}

		}

		//Now also restore selection list tables

		ExceptionAwareIterator tSelectionListIter = LUIMain.getSelectionListCache().getEntryList();
		DBSelectionList tSelectionList;

		while (tSelectionListIter.hasNext()) {

			tSelectionList = (DBSelectionList)((CacheBase.EntryInfo)tSelectionListIter.next()).mEntry;

			mNameOfTableCurrentlyBeingRestored = tSelectionList.getmTable().getName();

			//Ensure that table exists

			tSelectionList.getmTable().checkIfTableExistsAndInitIfNecessary(SystemDBConnection, true);

			// Selection lists use their own charset for both reading the backup and setting
			// statement values.
			tSelectionList.getmTable().restoreFromBackup(mBackupFolder, mNameOfTableCurrentlyBeingRestored,
					tSelectionList.getmCharset(), SystemDBConnection, new StringInStatementSetterCharsetSafe(tSelectionList.getmCharset(), true), null,
					mBackupVersion);

		}

		//Flush list containers

		tCache.reset();

	}

	/**
	 * Decides which classes the hosted tables backup file may deserialize. Array prefixes are
	 * stripped first. "[I" becomes "I", a primitive array, and is accepted. "[[Ljava.lang.String;"
	 * becomes "java.lang.String" and is then checked by package. Classes directly in java.lang
	 * pass, but "java.lang.reflect.Method" fails because another dot follows the prefix. Anything
	 * under java.util or com.mitevik passes.
	 */
	private static boolean isRestorableClassName(String className) {

		String tName = className;
		boolean tIsArray = false;

		// Any number of leading brackets is removed; for example, "[[I" becomes "I".
		while (tName.startsWith("[")) {
			tName = tName.substring(1);
			tIsArray = true;
		}

		if (tIsArray) {
			if (tName.length() == 1) { //Array of primitives
				return true;
			}
			// Only the "L...;" object form is unwrapped; a non-array name is checked as given.
			if (tName.startsWith("L") && tName.endsWith(";")) {
				tName = tName.substring(1, tName.length() - 1);
			}
		}

		return (tName.startsWith("java.lang.") && tName.indexOf('.', "java.lang.".length()) < 0)
			|| tName.startsWith("java.util.")
			|| tName.startsWith("com.mitevik.");

	}

	/**
	 * Must follow restore() on the same instance. It writes subscriber statistics first, then
	 * synchronizes LISTSERV headers in all scopes, then refreshes interface links.
	 */
	public void finishRestore(boolean suppressNoListservErrors, Connection conSystem)
			throws SQLException, InternalServerException, ExceptionAwareIterator.IteratorException, ZXObjectStoreException, ZXRemoteException {

		completeListContainerRestore(conSystem);

		synchronizeHeadersOfHostedListservLists(suppressNoListservErrors, null);

		WAAccessManager.refreshAllInterfaceLinks(null);

	}

	private void completeListContainerRestore(Connection SystemDBConnection)
			throws SQLException, InternalServerException {

		// With no hosted backup, neither the statistics nor the BACKUP_RESTORED change-log entry
		// is written.
		if (mContainersBackedUp != null) { //If backup didn't include containers/lists - we are ready

			mNameOfTableCurrentlyBeingRestored = PendingConfirmationsTable.name();

			//Now remove confirmations that were recreated from the backup
			PendingDoubleOptinConfirmationsTableTask.getInstance().cleanupConfirmationsAfterBackupRestore();

			mNameOfTableCurrentlyBeingRestored = SubscriberCountStatsTable.name();

			// Parameters are sequence number, object type byte and subscriber count; the fourth
			// column is always 0.
			try (PreparedStatement tStmtStats = SystemDBConnection.prepareStatement(
					"insert into " + SubscriberCountStatsTable.name() + " values (?,?,?,0)")) {

				LUIBackupSlave.ZContainerBackupInfo tContainerInfo;
				ListContainer tContainer;
				HostedListBase tList;

				// The type byte is set once for all containers and switched to the hosted-list
				// value before the second loop.
				tStmtStats.setByte(2, HostedObjectType.LIST_CONTAINER.mCatalogTableRowValue);

				Iterator<LUIBackupSlave.ZContainerBackupInfo> tIter2 = mContainersBackedUp.iterator();

				ListContainerCache tCache = LUIMain.getListContainerCache();

				while (tIter2.hasNext()) {

					tContainerInfo = tIter2.next();

					tContainer = tCache.getEntry(tContainerInfo.mCacheScope, tContainerInfo.mContainerSeqNo);

					if (tContainer != null) { //Skip backup entries whose container is not in the cache

						// The sequence number must be numeric; otherwise Integer.parseInt throws
						// NumberFormatException.
						tStmtStats.setInt(1, Integer.parseInt(tContainer.getmSeqNo()));
						tStmtStats.setLong(3, tContainer.getFilteredSubscriberCount(
								tContainer.getConfirmedSubscribersWhereSQL(), SystemDBConnection));
						tStmtStats.executeUpdate();

					}

				}

				// Container rows are committed before the list rows are written.
				SystemDBConnection.commit();

				tStmtStats.setByte(2, HostedObjectType.HOSTED_LIST.mCatalogTableRowValue);

				Iterator<LUIBackupSlave.ZHostedListBackupInfo> tIter3 = mListsBackedUp.iterator();

				LUIBackupSlave.ZHostedListBackupInfo tListInfo;

				while (tIter3.hasNext()) {

					tListInfo = tIter3.next();

					tContainer = tCache.getEntry(tListInfo.mCacheScope, tListInfo.mContainerSeqNo);

					if (tContainer != null) { //Skip lists whose container is not in the cache

						tList = tContainer.getHostedList(tListInfo.mListSeqNo);

						tStmtStats.setInt(1, Integer.parseInt(tList.getmSeqNo()));

						tStmtStats.setLong(3, tList.getFilteredSubscriberCount(tList.getConfirmedSubscribersWhereSQL(), SystemDBConnection));
						tStmtStats.executeUpdate();

					}

				}

			}

			SystemDBConnection.commit();

			// Logged only after both sets of statistics rows are committed.
			LUIMain.sChangeLogger.log(BackupState.BACKUP_RESTORED);

		}

	}

	public static class InvalidNonEmptyBackupRestoreDatabaseException extends Exception {

		public InvalidNonEmptyBackupRestoreDatabaseException() {
			
			// The message includes the default name of the system connection settings, so the main
			// database plugin must be available when this exception is built.
			super("Target database for backup restoration (" +
				LUIMain.getMainDBPlugin().getSystemConnectionParameters().getConnectionSettingsDefaultName(false) + ") " +
				"is not empty.\r\nPlease provide a connection to an empty database or remove all tables from this one.");
			
		}
		
	}

}
