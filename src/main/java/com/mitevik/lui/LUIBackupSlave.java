/*
 * Runs this component's part of a backup directed by a backup master. guardForBackup closes the
 * request gate. doBackup builds the filters, table writers and hosted-object plans, then hands
 * them to a BackupThread through a wait/notify handshake on the thread object. During that
 * handshake it commits the placeholder catalog rows and takes both event mutexes. Each finished
 * part reports through endBackup, and mCurrentBackupsRunning is set to the number of reports
 * expected; once it is zero and completion is still successful, an archivation thread starts.
 * unguardForBackup reopens the gate and can stop the thread between parts.
 */
package com.mitevik.lui;

import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.backup.BackupSlaveBaseImpl;
import com.mitevik.lib.backup.SandboxBackupType;
import com.mitevik.lib.backup.ZXBackupException;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.StringFromResultSetGetterCharsetSafe;
import com.mitevik.lui.db.TableBackupWriter;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.db.tables.EventsIDTable;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ArchivationThread;
import com.mitevik.lui.model.BackupState;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.report.TrackingEventManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

//Backup slave of the LUI component: backs up database tables, hosted objects, store, registry and lui.ini
public class LUIBackupSlave extends BackupSlaveBaseImpl
{
	//member
    private BackupThread          mBackupThread;
    /**
     * Profile tables found in the tables catalog during doBackup, one per catalog row, each named
     * LUI_ followed by its index; the backup thread reads this list later.
     */
    private LinkedList<ZTable>    mProfileTablesToBackUp;
    /**
     * Hosted container, list and selection-list plans made by doBackup. The backup thread shrinks
     * them when an object no longer needs backing up, then sets them to null. Because the
     * is...BeingBackedUp queries read them from other threads, every change after preparation is
     * made under this object's monitor.
     */
    private HashSet<ZContainerBackupInfo> mHostedContainersToBackUp;
    private HashSet<ZHostedListBackupInfo> mHostedListsToBackUp;
    private HashSet<ZSelectionListBackupInfo> mHostedSelectionListsToBackUp;
    /**
     * Tell the backup thread which event mutexes doBackup acquired, so it releases only those.
     * Both are written inside the handshake on the thread object's monitor before notifyAll, so
     * the thread sees them once it wakes.
     */
    private boolean               mHasEventInsertMutex;
    private boolean               mHasEventDeleteMutex;

	//const
    public static final String    HOSTED_TABLES_LIST_FILE = "HostedTables.dat";
    /**
     * Prefix of the job ids of the placeholder rows written to the job catalog, one per profile
     * table, e.g. BACKUP12 for table index 12; deleteBackupMarkersInJobCatalog finds them by this
     * prefix.
     */
    public static final String    JOB_CATALOG_PLACEHOLDER = "BACKUP";

	/**
	 * Registers with the base class under the component and RMI names given here, using the hub
	 * address built by determineHubHostAndRMIPort and a folder named after the instance; the
	 * number of old backups to keep is only passed through and logged.
	 */
	public LUIBackupSlave(String aInstanceName, int aMaxBackupsToKeep) throws
		java.rmi.RemoteException, ZXBackupException, java.rmi.AlreadyBoundException
	{
		super("LUI", "LUIBackupSlave", LUIMain.determineLuiRMIPort(),
			LUIMain.getHostName(), determineHubHostAndRMIPort(), "BackupMaster", "hub.reg.main",
			new File(aInstanceName), aMaxBackupsToKeep, LUIMain.getSSLFactoryProvider(),
			LUIMain.sLogger);

		LUIMain.sLogger.log("Old backups to keep are: " + aMaxBackupsToKeep);
	}//LUIBackupSlave

    /**
     * Builds host:port from the registry hub host entry, defaulting to localhost, and the hub RMI
     * port; e.g. no host entry and a port of 2000 give localhost:2000.
     */
    private static String determineHubHostAndRMIPort()
    {
        return LUIMain.sIniValues.getIniString(LUIIni.Entry.REGISTRY_HUB_HOST, "localhost")
            + ":" + LUIMain.determineHubRMIPort();
    }
    
	/**
	 * Closes the gate before the base class guards, and reopens it if guarding fails, so a failed
	 * guard does not leave requests blocked. Checked backup and store exceptions are rethrown
	 * unchanged; any other throwable is wrapped in a ZXObjectStoreException.
	 */
	@Override
	public void guardForBackup(String aBackupUniqueID, BackupMaster.BackupType backupType,
		long aMillisToWaitForGateToBecomeEmpty) throws ZXBackupException, Gatekeeper.GateNotEmptyException,
			ZXObjectStoreException
	{
        mLogger.log(mRMIName + ": Being guarded for backup");
        SystemStatisticsCollector systemStatisticsCollector = LUIMain.getSystemStatisticsCollector();
        if (systemStatisticsCollector != null)
        {
            // The statistics are stored inside a gate entry that the try-with-resources leaves
            // again before closeGate, so this thread is not itself inside the gate while closeGate
            // waits for it to empty. A store failure is only logged and does not stop guarding.
            try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
            {
                systemStatisticsCollector.storeRequestStatistics();
            }
            catch (ZXObjectStoreException e)
            {
                LUIMain.sLogger.log("Unable to store request statistics:\r\n" + Util.getStackTrace(e));
            }
        }
        mLogger.log(mRMIName + ": Closing gate (maxWaitTime: " + aMillisToWaitForGateToBecomeEmpty + ")");
        LUIMain.GATEKEEPER.closeGate(aMillisToWaitForGateToBecomeEmpty);
		try
		{
			super.guardForBackup(aBackupUniqueID, backupType, aMillisToWaitForGateToBecomeEmpty);
            mLogger.log(mRMIName + ": Guarding complete");
		}
		catch (ZXObjectStoreException | ZXBackupException e)
		{
			LUIMain.GATEKEEPER.openGate();
			throw e;
		}
		catch (Throwable e)
		{
			LUIMain.GATEKEEPER.openGate();
			throw new ZXObjectStoreException("Unexpected error while guarding for backup", e);
		}
	}//guardForBackup

	/**
	 * Holds this slave's monitor throughout, so endBackup calls from the backup thread, its
	 * workers or the store and registry wait until the counter of expected reports is fully set
	 * here. The order is: base preparation, integrity check, optional migration filter, system
	 * table writers, profile and hosted discovery, thread handshake, then store, registry and
	 * lui.ini. A failure during table preparation closes the queued writers, releases all
	 * connections and is rethrown as a ZXBackupException.
	 */
	@Override
	public synchronized void doBackup() throws ZXBackupException
	{
        mLogger.log(mRMIName + ": Initiating backup");
        //Backup starten
		super.doBackup();

		//Wir checken nun Integrität vor einem Backup
		preBackupIntegrityCheck();

        //row-filtered backup for migration, preparation: get the ids and refs of all jobs whose owning
        //groups or accounts have a disabled scope
		mJobIdsForRowFilter = null;
        // The filter sets stay null for every backup type but MIGRATION. In a migration where no
        // scope is disabled they are empty but not null, and the writers receive whichever value
        // results.
        mJobRefsForRowFilter = null;
        if (mBackupType==BackupMaster.BackupType.MIGRATION)
        {
            mLogger.log(mRMIName + ": Preparing backup for scope migration");
            mJobIdsForRowFilter = new TreeSet<String>();
            mJobRefsForRowFilter = new TreeSet<Integer>();
            try
            {
                Vector<GroupInfoBase> groups = LUIMain.getAccountValidator().getGroups();
                // One OR-joined where clause serves both queries. Group conditions come before
                // account conditions, and parameters are bound in the same order, so the positions
                // match. E.g. disabled groups g1 and g2 and account 7 give three placeholders: 1
                // and 2 bound to g1 and g2, 3 bound to 7.
                StringBuilder whereClause = new StringBuilder();
                Vector<String> groupsForPreparedStatement = new Vector<String>();
                for (GroupInfoBase group: groups)
                {
                    if (new CacheScope(group).isScopeDisabled())
                    {
                        if (!whereClause.isEmpty())
                        {
                            whereClause.append(" OR ");
                        }
                        whereClause.append("summaries.").append(JobSummariesTable.Col.OWNER_GROUP).append("=?");
                        groupsForPreparedStatement.add(group.getUniqueGroupId());
                    }
                }
                //Hosted implementation: check migration mode for every account too
                Iterator<UserAccount> accounts = LUIMain.getAccounts();
                Vector<Integer> accountsForPreparedStatement = new Vector<Integer>();
                while (accounts.hasNext())
                {
                    UserAccount account = accounts.next();
                    // Accounts are tested by their sequence number, which is also the value bound
                    // for the OWNER_REF condition.
                    if (new CacheScope(account.getmSeqNo()).isScopeDisabled())
                    {
                        if (!whereClause.isEmpty())
                        {
                            whereClause.append(" OR ");
                        }
                        whereClause.append("summaries.").append(JobSummariesTable.Col.OWNER_REF).append("=?");
                        accountsForPreparedStatement.add(account.getmSeqNo());
                    }
                }
                //table JobSummariesTable.get().getName() contains job_id and user_ref (among other things)
                if (!groupsForPreparedStatement.isEmpty() || !accountsForPreparedStatement.isEmpty())
                {
                    //query #1: get job ids
                    String getJobIdsSql = "select summaries." + JobSummariesTable.Col.JOB_ID + " from " +
                        JobSummariesTable.get().getName() + " summaries where " + whereClause;
                    //query #2: get job refs using sql with join:
                    TableJoinTree joinTree = new TableJoinTree(
                        JobSummariesTable.name() + " summaries",
                        JobsTable.name() + " jobs",
                        "summaries.job_id",
                        "jobs.job_id",
                        false);
                    // The second query selects the jobs table's REF column through a join of
                    // summaries and jobs on job_id, limited by the same where clause. The two sets
                    // therefore describe the same jobs, once by id and once by ref.
                    String getJobRefs = LUIMain.getMainDBPlugin().getJoin(
                        "jobs." + JobsTable.Col.REF,
                        joinTree,
                        whereClause.toString());
                    // Both statements run on one connection that the try-with-resources closes;
                    // each value is set on both statements with the same index.
                    try (Connection connection = LUIMain.getMainDBConnection();
                        PreparedStatement getJobIdsPreparedStatement = connection.prepareStatement(getJobIdsSql);
                        PreparedStatement getJobRefsPreparedStatement = connection.prepareStatement(getJobRefs))
                    {
                        int parameterIndex = 1;
                        for (String groupId : groupsForPreparedStatement)
                        {
                            getJobIdsPreparedStatement.setString(parameterIndex, groupId);
                            getJobRefsPreparedStatement.setString(parameterIndex, groupId);
                            parameterIndex++;
                        }
                        for (int accountRef : accountsForPreparedStatement)
                        {
                            getJobIdsPreparedStatement.setInt(parameterIndex, accountRef);
                            getJobRefsPreparedStatement.setInt(parameterIndex, accountRef);
                            parameterIndex++;
                        }
                        ResultSet jobIdsResult = getJobIdsPreparedStatement.executeQuery();
                        while (jobIdsResult.next())
                        {
                            mJobIdsForRowFilter.add(jobIdsResult.getString(1));
                        }
                        jobIdsResult.close();
                        ResultSet jobRefsResult = getJobRefsPreparedStatement.executeQuery();
                        while (jobRefsResult.next())
                        {
                            mJobRefsForRowFilter.add(jobRefsResult.getInt(1));
                        }
                        jobRefsResult.close();
                    }
                }
            }
            catch (SQLException | ZXObjectStoreException | ZXRemoteException e)
            {
                // Any database, store or remote failure while collecting the filter aborts the
                // backup before any table writer exists.
                throw new ZXBackupException("Error when preparing migration backup", e);
            }
        }

        //Wir starten Threads
		mCurrentBackupsRunning = 0;
		
        // Hands out main database connections for this backup and remembers each one, so either
        // the failure path below or the backup thread can release them.
        ConnectionBookkeeper connectionBookkeeper = new ConnectionBookkeeper();
        LinkedList<TableBackupWriter> writerList = new LinkedList<TableBackupWriter>();
		try
		{
            // When tables must be written synchronously, the counter, reset to zero just before,
            // is raised by one. The endBackup reports for those tables, made in this thread below,
            // then do not leave it at zero, and archiving cannot start early. The assignment after
            // the handshake replaces the value.
            if (connectionBookkeeper.isSynchronousBackupRequiredForSomeTables())
			{
				++mCurrentBackupsRunning;
			}

            //we backup all system tables
			for (StandardBackupTable table: TableList.getTables(52).values())
			{
				// Only tables that must exist and take part in the standard write are handled. The
				// plugin's full-transaction support decides between queuing and immediate writing,
				// so within one backup all such tables go the same way.
				if (table.isTableThatMustExist() && table.isIncludedInStandardBackupWrite())
				{
					// With separate streaming connections each table gets its own connection;
					// otherwise every table shares one.
					Connection connection = connectionBookkeeper.getConnection();
					if (connectionBookkeeper.isAsynchronousBackupPossible())
					{
                        // Asynchronous case: the writer is only created and queued here; a worker
                        // thread in backupSystemTables writes its data later.
                        PreparedStatement preparedStatementForTableDataWriting = null;
                        TableBackupWriter backupWriter  = null;
						try
						{
                            preparedStatementForTableDataWriting = table.getStatementForTableData(connection);
                            backupWriter = new TableBackupWriter(
                                this.mBackupTempFolder,
								table,
                                preparedStatementForTableDataWriting,
								"UTF-8",
                                mBackupType,
                                mJobIdsForRowFilter,
                                mJobRefsForRowFilter);
							writerList.add(backupWriter);
						}
						finally
						{
                            // If the writer constructor failed, nothing owns the statement yet, so
                            // it is closed here; once a writer exists, closing is left to its
                            // closeBackup.
                            if (backupWriter==null && (preparedStatementForTableDataWriting!=null))
							{
								try
								{
                                    preparedStatementForTableDataWriting.close();
								}
								catch (Exception e)
								{
									// can't recover from this
								}
							}
						}
					}//end asynchronous backup
					else
					{
						// Synchronous case: the table is counted, then written at once in this
						// thread, and success with row count and durations, or failure with a
						// stack trace, goes to endBackup.
						++mCurrentBackupsRunning;
						TableBackupWriter writer = null;
                        PreparedStatement preparedStatementForTableDataWriting = null;
						try
						{
                            preparedStatementForTableDataWriting = table.getStatementForTableData(connection);
                            writer = new TableBackupWriter(
                                this.mBackupTempFolder,
								table,
                                preparedStatementForTableDataWriting,
								"UTF-8",
                                this.mBackupType,
                                mJobIdsForRowFilter,
                                mJobRefsForRowFilter);
							long startTS = System.currentTimeMillis();
							final int rows = writer.writeToBackup();
							final long writeDuration = System.currentTimeMillis() - startTS;
							endBackup(true,
								getTableBackupLogEntry(
									table.getName(), "system synch", rows, writer.getQueryDuration(), writeDuration));
						}
						catch (Exception e)
						{
							endBackup(false, "Error during backup of table " + table.getName() + " (system synch):"
								+ "\r\n" + Util.getStackTrace(e));
						}
						finally
						{
                            // The statement is closed directly only when no writer took it over;
                            // otherwise closeBackup releases the writer. Errors while closing are
                            // ignored in both cases.
                            if (writer==null)
							{
								if (preparedStatementForTableDataWriting!=null)
								{
									try
									{
                                        preparedStatementForTableDataWriting.close();
									}
									catch (Exception e)
									{
										// can't recover from this
									}
								}
							}
							else
							{
								try
								{
									writer.closeBackup();
								}
								catch (Exception e)
								{
									// can't recover from this
								}
							}
						}
					}//end synchronous backup
				}//end if table is standard table, must exist
			}//end loop over all system tables

            //Wir sammeln die Profile Tabellen, um diese normal zu backup
			Connection backupPreparationMainDBConnection = connectionBookkeeper.getMainDBConnection(false);
			// Each catalog row describes a profile table LUI_<index>, whose value columns are
			// named in DB_NAMES separated by semicolons.
			mProfileTablesToBackUp = new LinkedList<ZTable>();
			try (Statement stmt = backupPreparationMainDBConnection.createStatement())
			{
				ResultSet rs = stmt.executeQuery(
					"select " + TablesCatalogTable.Col.TABLE_INDEX + ", " + TablesCatalogTable.Col.DB_NAMES
						+ " from " + TablesCatalogTable.name());
				while (rs.next())
				{
					//Wir müssen eine ZTableWithIndexes für jede Profile Tabelle Erstellen wo es Profil Werte gibt
					final int tableIndex = rs.getInt(1);
					final String dbNames = rs.getString(2);
					StringTokenizer tokener = new StringTokenizer(dbNames, ";");
					// One slot per name plus the leading non-null LUI_PR_ID column. E.g. DB_NAMES
					// "A;B" gives three columns, LUI_PR_ID, A and B, and the value columns read
					// null as an empty string. A null DB_NAMES makes StringTokenizer throw, which
					// ends preparation through the outer catch.
					ZColumnDefinition colDef[] = new ZColumnDefinition[tokener.countTokens() + 1];
					colDef[ 0 ] = new ZColumnDefinition("LUI_PR_ID", JDBCPluginDataType.STRING, -1, 0,
						NullableType.NO, "Profile ID");
					int i = 1;
					while (tokener.hasMoreTokens())
					{
						colDef[ i++ ] = new ZColumnDefinition(tokener.nextToken(";"), JDBCPluginDataType.STRING, -1, 0,
							NullableType.AS_EMPTY_STRING, "Profile value");
					}
					// The backup thread later uses this table for its select SQL and its name in
					// log messages. The same LUI_ plus index name is what
					// deleteBackupMarkersInJobCatalog checks when a removal fails.
					String tableName = "LUI_" + tableIndex;
					mProfileTablesToBackUp.add(new ZTableWithIndexes(tableName, colDef, "dummy", null));
					//Creating a placeholder entry in the job catalog
					try (PreparedStatement ps = backupPreparationMainDBConnection.prepareStatement(
						"insert into " + JobCatalogTable.name() + "(job_id, table_index) values (?,?)"))
					{
						// The placeholder row is written on the preparation connection and is
						// committed only in the handshake below, before the backup thread is
						// released. E.g. table index 12 gives job id BACKUP12 with table index 12.
						ps.setString(1, JOB_CATALOG_PLACEHOLDER + tableIndex);
						ps.setInt(2, tableIndex);
						ps.executeUpdate();
					}
				}
			}

            //Wir sammeln die gehosteten Objekte
			int hostedBackupsToRun = 0;
			// Each planned container, hosted list and selection list adds one to
			// hostedBackupsToRun, because the backup thread reports each through endBackup; the
			// extra one after the loops stands for the HostedTables.dat file.
			mHostedContainersToBackUp = new HashSet<ZContainerBackupInfo>();
			mHostedListsToBackUp = new HashSet<ZHostedListBackupInfo>();
			ExceptionAwareIterator containers = LUIMain.getListContainerCache().getEntryList();
			while (containers.hasNext())
			{
				ListContainer listContainer = (ListContainer) ((CacheBase.EntryInfo) containers.next()).mEntry;
				String containerSeqNo = listContainer.getmSeqNo();
				// Containers without a created table are skipped together with their lists. The
				// largest subscriber sequence number is read now, on the preparation connection,
				// and stored so the later write receives the value from this moment.
				if (listContainer.ismTableCreated())
				{
					long maxSubscriberSeqNo = listContainer.getMaxSubscriberSeqNo(backupPreparationMainDBConnection);
					mHostedContainersToBackUp.add(
						new ZContainerBackupInfo(listContainer.getmOwner(), containerSeqNo,
							listContainer.getmTableWrapper().getmDatabaseTable().getName(), maxSubscriberSeqNo));
					++hostedBackupsToRun;
					for (Iterator<HostedListBase> hl = listContainer.getHostedLists(); hl.hasNext(); )
					{
						HostedListBase hostedList = hl.next();
						// A list is planned only when both its container's table and its own table
						// exist; it carries the container's largest subscriber sequence number.
						if (hostedList.ismTableCreated())
						{
							mHostedListsToBackUp.add(
								new ZHostedListBackupInfo(listContainer.getmOwner(), containerSeqNo,
									hostedList.getmSeqNo(),
									hostedList.getmTableWrapper().getmDatabaseTable().getName(), maxSubscriberSeqNo));
							++hostedBackupsToRun;
						}
					}
				}
			}

            //Wir sammeln die gehosteten Auswahllisten
			mHostedSelectionListsToBackUp = new HashSet<ZSelectionListBackupInfo>();
			// Every cached selection list is planned, with no table-created check, keyed by its
			// sequence number together with the scope and table name needed to fetch it again.
			ExceptionAwareIterator selectionLists = LUIMain.getSelectionListCache().getEntryList();
			while (selectionLists.hasNext())
			{
				DBSelectionList selectionList = (DBSelectionList) ((CacheBase.EntryInfo) selectionLists.next()).mEntry;
				mHostedSelectionListsToBackUp.add(
					new ZSelectionListBackupInfo(selectionList.getmCacheScope(),
						selectionList.getmSeqNo(), selectionList.getmTable().getName()));
				++hostedBackupsToRun;
			}
			++hostedBackupsToRun; //for hosted objects file

            //Wir können nun Backup tragen
			mBackupThread = new BackupThread(writerList, connectionBookkeeper);
			// This thread holds the thread object's monitor while starting it. run, which is
			// synchronized on the same object, therefore cannot send its start notification until
			// the wait below has released the monitor, so the notification is not lost.
			synchronized (mBackupThread)
			{
				mBackupThread.start();
				try
				{
					// An interrupt here is ignored and preparation continues as if the start
					// signal had arrived.
					mBackupThread.wait();                                            // wait for start signal
				}
				catch (InterruptedException e)
				{
					// do nothing
				}
				try
				{
					// The commit makes the placeholder rows written on the preparation connection
					// permanent before any table is read. Each flag is set right after its
					// acquire, so the thread later releases only the mutexes actually taken.
					backupPreparationMainDBConnection.commit();
                    //We get the two mutexes, to make sure no events are inserted or deleted during backup
					TrackingEventManager.INSERT_MUTEX.acquire();
					mHasEventInsertMutex = true;
					TrackingEventManager.DELETE_MUTEX.acquire();
					mHasEventDeleteMutex = true;
					// The expected count is now set outright: one per queued system table writer,
					// per planned hosted object plus the hosted tables file, per profile table,
					// and two for the event tables. E.g. 4 writers, 2 containers holding 3 lists,
					// 1 selection list and 5 profile tables give 4 + 7 + 5 + 2 = 18.
					mCurrentBackupsRunning = writerList.size() + hostedBackupsToRun + mProfileTablesToBackUp.size();
					mCurrentBackupsRunning += 2; //for the two event table backups
					// The thread still cannot proceed until this block is left, because it must
					// reacquire the monitor to return from its wait.
					mBackupThread.notifyAll(); //wake up thread
				}
				catch (SQLException e)
				{
					// If the commit fails, interrupting the waiting thread makes it return without
					// backing up and without releasing connections, since the catch below releases
					// them.
					mBackupThread.interrupt();
					throw e;
				}
			}
		}
		catch (Throwable e)
		{
            // On any failure during preparation, the queued writers are closed and all connections
            // released before rethrowing; errors while closing are swallowed so the original cause
            // is the one reported.
            for (TableBackupWriter backupWriter: writerList)
            {
                try
                {
                    backupWriter.closeBackup();
                }
                catch (Throwable ignored)
                {
                    //nothing
                }
            }
			try
			{
				connectionBookkeeper.releaseConnections();
			}
            catch (Throwable ignored)
			{
                // nothing
			}

			throw new ZXBackupException("Internal error during preparation of table backup:\r\n"
				+ Util.getStackTrace(e));
		}

        //Backup ini file and store other backup jobs
		++mCurrentBackupsRunning;

		// lui.ini is looked for in the folder named by the home system property, falling back to
		// the working directory. The two unconditional increments and the one made when lui.ini
		// exists add the reports expected from the store, registry and lui.ini steps below.
		File iniFile = new File(System.getProperty("mitevik.lui.home", System.getProperty("user.dir")) + File.separator + "lui.ini");
		if (iniFile.exists())
		{
			++mCurrentBackupsRunning;
		}

		++mCurrentBackupsRunning;

		// Test-bed backups pass sandbox backup types to the store and registry; every other type
		// passes null.
		if (mBackupType == BackupMaster.BackupType.TEST_BED)
		{
			LUIMain.getStore().doBackup(this, mBackupTempFolder, SandboxBackupType.SANDBOX_WITH_INDICATOR_FILE, null);
			LUIMain.getRegistry().getWrappedRegistry().doBackup(this, mBackupTempFolder, SandboxBackupType.SANDBOX, null);
		}
		else
		{
			LUIMain.getStore().doBackup(this, mBackupTempFolder, null, null);
			LUIMain.getRegistry().getWrappedRegistry().doBackup(this, mBackupTempFolder, null, null);
		}

		if (iniFile.exists())
		{
			try
            {
                // The file is copied into the temporary backup folder under its own name. For
                // non-REGULAR backups only the copy is edited, so the running instance's lui.ini
                // keeps its host and port entries.
                File copyOfFile = new File(mBackupTempFolder, iniFile.getName());
				IOUtil.copyFile(iniFile, copyOfFile);
                if (mBackupType == BackupMaster.BackupType.REGULAR)
                {
                    endBackup(true, iniFile.getName() + " successfully backed up.");
                }
                else
                {
                    // For non-regular backups, remove host names and port numbers from the copy of lui.ini
                    LUIIni copyOfIniValues = new LUIIni(copyOfFile);
                    copyOfIniValues.remove(LUIIni.Entry.HOST_NAME);
                    copyOfIniValues.remove(LUIIni.Entry.RMI_PORT);
                    copyOfIniValues.remove(LUIIni.Entry.REGISTRY_HUB_HOST);
                    copyOfIniValues.remove(LUIIni.Entry.HUB_RMI_PORT);
                    copyOfIniValues.remove(LUIIni.Entry.TRACKER_HOST);
                    copyOfIniValues.remove(LUIIni.Entry.TRACKER_RMI_PORT);
                    copyOfIniValues.remove(LUIIni.Entry.CUSTOMER_SYSTEM_INFO_MASTER_SERVER);
                    copyOfIniValues.store();
                    endBackup(true, iniFile.getName() + " successfully backed up and prepared for " + mBackupType.mBackupTypeText + ".");
                }
			}
			catch (java.io.IOException e)
			{
				// A copy or store failure is reported as a failed part rather than thrown, so the
				// number of reports still matches the count.
				endBackup(false, "Error backing up " + iniFile.getName() + ":\r\n" + Util.getStackTrace(e));
			}
		}
		//Backup erfolgreich gestartet
        mLogger.log(mRMIName + ": Backup initiation complete");
	}//doBackup

	/**
	 * Opens the gate in a finally block, so requests are admitted again even when an abort or the
	 * base class unguard throws. An emergency stop aborts the store and registry backups and flags
	 * the backup thread. The thread checks the flag only between items of its loops, so a part
	 * already being written finishes and the event tables are still written.
	 */
	@Override
	public synchronized void unguardForBackup(boolean emergencyStopRequested) throws ZXBackupException
	{
        mLogger.log(mRMIName + ": Being unguarded for backup (emergency unguard: " + emergencyStopRequested + ")");
		try
		{
			if (emergencyStopRequested)
			{
                //Backup of store and registry has to be stopped
				LUIMain.getStore().emergencyAbortBackup();
				LUIMain.getRegistry().getWrappedRegistry().emergencyAbortBackup();
                //Backup of normal objects has to be stopped also (if it is running)
                if (mBackupThread != null)
                {
                    mBackupThread.emergencyStop();
                }
			}
			super.unguardForBackup(emergencyStopRequested);
		}
		finally
		{
            mLogger.log(mRMIName + ": Opening gate");
			//Wir öffnen den Gatekeeper
			LUIMain.GATEKEEPER.openGate();
		}
        mLogger.log(mRMIName + ": Unguarding complete");
	}//unguardForBackup

	/**
	 * Synchronized so that reports from worker threads, the backup thread and doBackup change
	 * shared state one at a time. After the base class has taken the report, an archivation thread
	 * starts when no parts remain expected and overall completion is still successful.
	 */
	@Override
	public synchronized void endBackup(boolean completionReportedSuccess, String completionMessage)
	{
		super.endBackup(completionReportedSuccess, completionMessage);
		if ((mCurrentBackupsRunning == 0) && mCurrentCompletionSuccess)
		{
			new ArchivationThread().start();
		}
	}//endBackup

	//Return if the container is Being Backed Up
    public synchronized boolean isContainerBeingBackedUp(String containerSeqNo)
    {
        // The set is null before the first backup and again once HostedTables.dat is written,
        // giving false then. The probe key carries only the container sequence number, because
        // equality compares nothing else.
        return mHostedContainersToBackUp!=null &&
            mHostedContainersToBackUp.contains(ZContainerBackupInfo.getCompatibleKey(containerSeqNo));
    }//isContainerBeingBackedUp

	//Return if the list is Being Backed Up
    public synchronized boolean isListBeingBackedUp(String containerSeqNo, String listSeqNo)
    {
        // The probe compares only the list sequence number with its HL prefix, so the container
        // sequence number passed in does not change the answer.
        return mHostedListsToBackUp!=null &&
            mHostedListsToBackUp.contains(ZHostedListBackupInfo.getCompatibleKey(containerSeqNo, listSeqNo));
    }//isListBeingBackedUp

	//Return if the selection list is Being Backed Up
    public synchronized boolean isSelectionListBeingBackedUp(String selectionListSeqNo)
    {
        // Selection lists match on sequence number; the set becomes null once the backup thread
        // has written all of them.
        return mHostedSelectionListsToBackUp!=null &&
            mHostedSelectionListsToBackUp.contains(ZSelectionListBackupInfo.getCompatibleKey(selectionListSeqNo));
    }//isSelectionListBeingBackedUp

	//Wir validieren die Version im Store vor einem Backup
	private synchronized void preBackupIntegrityCheck() throws ZXPreBackupIntegrityCheckException
	{
		// Passes only when the store holds an Integer under LUIMain.Version equal to 52, the same
		// literal doBackup uses to pick its system table list. A missing value, another number or
		// a store failure raises the integrity exception, which ends doBackup before any writer is
		// created.
		try
		{
			//Wir fragen den Objekt Store nach der Version
			Integer versionFromStore = (Integer) LUIMain.getStore().get("LUIMain.Version");
			//Wir testen die Version aus, um Konsistenz sicherzustellen
			if ((versionFromStore != null) && ((int) versionFromStore == 52))
			{
                //We assume that everything is well
			}
			else
			{
				throw new ZXPreBackupIntegrityCheckException("Incorrect or missing LUIMain.Version");
			}
		}
		catch (ZXObjectStoreException e)
		{
			throw new ZXPreBackupIntegrityCheckException("Error when checking LUIMain.Version.", e);
		}
	}

	/**
	 * Returns true only when all four entries are present with the right kind: lui.ini and
	 * HostedTables.dat as files, luidata and registry as directories. Any missing or wrongly typed
	 * entry gives false.
	 */
	protected boolean isOldStyleBackupFolder()
	{
		File lui = new File(mBackupFolder, "lui.ini");
		if (lui.exists() && lui.isFile())
		{
			File hostedTables = new File(mBackupFolder, HOSTED_TABLES_LIST_FILE);
			if (hostedTables.exists() && hostedTables.isFile())
			{
				File luiData = new File(mBackupFolder, "luidata");
				if (luiData.exists() && luiData.isDirectory())
				{
					File registry = new File(mBackupFolder, "registry");
					if (registry.exists() && registry.isDirectory())
					{
						return true;
					}
				}
			}
		}
		return false;
	}//isOldStyleBackupFolder

	/**
	 * Same literal as the component name passed to the base constructor.
	 */
	protected String getComponentID()
	{
		return "LUI";
	}

	protected String getComponentVersionNumber()
	{
		return "11.0-19";
	}

	protected String getApplicationPrefix()
	{
		return "LMA";
	}

    /*Keeps track of the main database connections used for a backup*/
	public static class ConnectionBookkeeper
	{
		/**
		 * Every connection handed out, in order of opening; releaseConnections goes through all of
		 * them, and the first one is what the backup thread uses for profile, hosted and event
		 * tables.
		 */
		private final LinkedList<Connection> mMainDBConnections;
		/**
		 * Most recently opened connection; later calls return it unchanged when the plugin needs
		 * no separate streaming connections.
		 */
		private Connection mMainDBConnection;
		private final boolean mSeparateMainDBConnectionsRequired;

		public ConnectionBookkeeper()
		{
			mMainDBConnections = new LinkedList<Connection>();
			mSeparateMainDBConnectionsRequired = LUIMain.getMainDBPlugin().isExtraConnectionRequiredForStreamingAccess();
		}//constr

		/**
		 * A connection newly opened through this call is prepared for streaming access.
		 */
		public Connection getConnection() throws SQLException
		{
			return getMainDBConnection(true);
		}//getConnection

		/**
		 * Returns the earliest connection; LinkedList throws NoSuchElementException when none is
		 * open. doBackup requests the preparation connection before creating the thread, so one
		 * exists by the time the thread asks.
		 */
		public Connection getFirstMainDBConnection()
		{
			return mMainDBConnections.getFirst();
		}//getFirstMainDBConnection

		@SuppressWarnings("unchecked")
		public Iterator<Connection> getMainDBConnectionList()
		{
			// Iterates a shallow copy, so connections added later do not disturb a caller still
			// iterating.
			LinkedList<Connection> list = (LinkedList<Connection>) mMainDBConnections.clone();
			return list.iterator();
		}//getMainDBConnectionList

		/**
		 * With separate connections required, every call opens and records a new connection;
		 * otherwise only the first call does, and later calls return that one whatever their flag.
		 * So in the shared case streaming preparation depends on the first call: with no
		 * qualifying system table, the first connection comes from the preparation request with
		 * false and is not prepared for streaming.
		 */
		public Connection getMainDBConnection(boolean aConnectionForStreamingAccessRequired) throws SQLException
		{
			if (mSeparateMainDBConnectionsRequired || mMainDBConnection == null)
			{
				mMainDBConnection = LUIMain.getMainDBConnection();
				mMainDBConnections.add(mMainDBConnection);
				if (aConnectionForStreamingAccessRequired)
				{
					LUIMain.getMainDBPlugin().prepareConnectionForStreamingAccess(mMainDBConnection);
				}
			}
			return mMainDBConnection;
		}//getMainDBConnection

		/**
		 * This predicate and the next are exact opposites of the plugin's full-transaction
		 * support, so doBackup either writes every qualifying system table synchronously or queues
		 * all of them for parallel writing.
		 */
		public boolean isSynchronousBackupRequiredForSomeTables()
		{
			return !LUIMain.getMainDBPlugin().isFullTransactionsSupported();
		}//isSynchronousBackupRequiredForSomeTables

		public boolean isAsynchronousBackupPossible()
		{
			return LUIMain.getMainDBPlugin().isFullTransactionsSupported();
		}//isAsynchronousBackupPossible

		/**
		 * Releases each recorded connection and ignores individual failures, so one failing
		 * release does not keep the rest open; the list itself is not cleared.
		 */
		public void releaseConnections()
		{
			for (Connection connection: mMainDBConnections)
			{
				try
				{
					LUIMain.releaseMainDBConnection(connection);
				}
				catch (Exception ignored)
				{
					// do nothing
				}
			}
		}//releaseConnections
	}//ConnectionBookkeeper

	/**
	 * Thrown by preBackupIntegrityCheck. The message puts a fixed explanation before the given
	 * reason, and the one-argument form passes a null cause.
	 */
	public static class ZXPreBackupIntegrityCheckException extends ZXBackupException
	{
		public ZXPreBackupIntegrityCheckException(String message)
		{
			this(message, null);
		}//constr

		public ZXPreBackupIntegrityCheckException(String message, Throwable cause)
		{
			super("Pre-Backup integrity check failed. Your system-data is very probably corrupted!\r\n"
				+ "Please restore the last known good backup and/or contact Contoso support.\r\n"
				+ "Reason:\r\n" + message, cause);
		}//constr
	}//ZXPreBackupIntegrityCheckException

	//Thread performing the actual table backups
	private class BackupThread extends Thread
	{
		//member
        private final LinkedList<TableBackupWriter> mWriterList;
		/**
		 * Bookkeeper shared with doBackup; the thread releases its connections at the end unless
		 * it was interrupted before starting work.
		 */
		private final ConnectionBookkeeper mConnectionBookkeeper;
		/**
		 * Volatile, so a stop set by unguardForBackup on another thread is seen by the loops here
		 * without locking.
		 */
		private volatile boolean mIsEmergencyStop;

		//constr
        private BackupThread(LinkedList<TableBackupWriter> aWriterList, ConnectionBookkeeper aConnectionBookkeeper)
		{
			super("Backup");
			mWriterList = aWriterList;
			mConnectionBookkeeper = aConnectionBookkeeper;
		}

		/**
		 * Synchronized on this thread object to take part in the handshake: notifyAll wakes
		 * doBackup, and wait releases the monitor until doBackup has committed and set the
		 * counter. Parts then run in a fixed order: system tables in parallel, then profile
		 * tables, hosted objects and the two event tables, the last three on the first recorded
		 * connection.
		 */
		@Override
		public synchronized void run()
		{
			// Cleared only on the interrupt path, where doBackup's failure handling releases the
			// connections itself, so they are not released twice.
			boolean releaseConnections = true;
			try
			{
				notifyAll(); // signal caller thread to commit database changes
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// the caller releases the connections itself
					releaseConnections = false;
					return; // stop thread
				}

				//backup system tables
				backupSystemTables();
				//backup profiles tables
				Connection con = mConnectionBookkeeper.getFirstMainDBConnection();
				// With one shared connection this is the same connection used to prepare the
				// backup and commit the placeholder rows.
				backupProfileTables(con);
                //hosted objects backup without multithreading
				backupHostedObjects(con);
				backupEvents(con);
			}
			finally
			{
				// This cleanup runs after the parts and also after an interrupt: placeholder
				// catalog rows are removed, connections released, the event mutexes taken are
				// released, and mBackupThread is cleared under the slave's monitor, the lock that
				// unguardForBackup holds when it reads the field.
				try
				{
					LUIBackupSlave.deleteBackupMarkersInJobCatalog();
				}
				catch (Throwable e)
				{
					LUIMain.sLogger.logAndNotify("Error while removing backup markers after backup: "
						+ Util.getStackTrace(e));
				}

				if (releaseConnections)
				{
					try
					{
						mConnectionBookkeeper.releaseConnections();
					}
					catch (Throwable ignored)
					{
					}
				}

				if (mHasEventInsertMutex)
				{
					TrackingEventManager.INSERT_MUTEX.release();
					mHasEventInsertMutex = false;
				}
				if (mHasEventDeleteMutex)
				{
					TrackingEventManager.DELETE_MUTEX.release();
					mHasEventDeleteMutex = false;
				}
				synchronized (LUIBackupSlave.this)
				{
					mBackupThread = null;
				}
			}
		}//run

		/**
		 * Starts one worker thread per queued writer and waits until all have finished. Each name
		 * is added to writersInProcess before its thread starts, so the wait cannot see an empty
		 * list while a started worker is still running. An emergency stop only keeps further
		 * workers from starting.
		 */
		private void backupSystemTables()
		{
			ListIterator<TableBackupWriter> writerListIterator = mWriterList.listIterator();
			if (writerListIterator.hasNext() && !mIsEmergencyStop)
			{
				final Vector<String> writersInProcess = new Vector<String>();
				while (writerListIterator.hasNext() && !mIsEmergencyStop)
				{
					final TableBackupWriter writer = writerListIterator.next();
					writersInProcess.add(writer.getTableName());
					Thread t = new Thread("SysTableBackup_" + writer.getTableName())
					{
						@Override
						public void run()
						{
							String tabName = null;
							try
							{
								tabName = writer.getTableName();
								long startTS = System.currentTimeMillis();
								// Each worker reports its table through endBackup and closes its
								// writer whatever happened. Because endBackup is synchronized on
								// the slave, these reports wait while doBackup still holds that
								// monitor.
								final int rows = writer.writeToBackup();
								final long writeDuration = System.currentTimeMillis() - startTS;
								endBackup(true,
									getTableBackupLogEntry(tabName, "system parallel", rows, writer.getQueryDuration(),
										writeDuration));
							}
							catch (Exception e)
							{
								endBackup(false, "Error during backup of table " + tabName + " (system parallel):"
									+ "\r\n" + Util.getStackTrace(e));
							}
							finally
							{
								try
								{
									writer.closeBackup();
								}
								catch (Exception e)
								{
									// can't recover from this
								}
								// The name is removed under the list's own monitor and waiters are
								// woken, so the loop below rechecks emptiness. Vector.remove drops
								// a single occurrence, so two writers with the same table name are
								// still counted separately.
								synchronized (writersInProcess)
								{
									writersInProcess.remove(writer.getTableName());
									writersInProcess.notifyAll();
								}
							}
						}//run
					};
					t.start();
				}
				synchronized (writersInProcess)
				{
					while (!writersInProcess.isEmpty())
					{
						try
						{
							// Interrupts are ignored; the loop keeps waiting until every worker
							// has removed its name.
							writersInProcess.wait();
						}
						catch (InterruptedException ignored)
						{
						}
					}
				}
			}
		}//backupSystemTables

		/**
		 * Writes the profile tables one after another on the given connection and reports each
		 * through endBackup. A DatabaseTable wraps the ZTable for the writer, and the statement
		 * uses the table's own select SQL. The statement is closed directly only when the writer
		 * was never created.
		 */
		private void backupProfileTables(Connection aReusableConnection)
		{
			ListIterator<ZTable> listIter = mProfileTablesToBackUp.listIterator();
			while (listIter.hasNext() && !mIsEmergencyStop)
			{
				TableBackupWriter backupWriter = null;
                PreparedStatement preparedStatementForTableDataWriting = null;
				ZTable table = listIter.next();
				try
				{
					DatabaseTable databaseTable = new DatabaseTable(table);
                    preparedStatementForTableDataWriting = aReusableConnection.prepareStatement(table.getSelectSQL());
                    backupWriter = new TableBackupWriter(
                        mBackupTempFolder,
                        databaseTable,
                        preparedStatementForTableDataWriting,
                        "UTF-8",
                        mBackupType,
                        mJobIdsForRowFilter,
                        mJobRefsForRowFilter);
                    long startTS = System.currentTimeMillis();
					final int rows = backupWriter.writeToBackup();
					final long writeDuration = System.currentTimeMillis() - startTS;
					endBackup(true, getTableBackupLogEntry(table.mName, "profile", rows, backupWriter.getQueryDuration(), writeDuration));
				}
				catch (Exception e)
				{
					endBackup(false,
						"Error during backup of profile table " + table.mName + ":\r\n" + Util.getStackTrace(e));
				}
				finally
				{
					if (backupWriter==null)
					{
						if (preparedStatementForTableDataWriting!=null)
						{
							try
							{
                                preparedStatementForTableDataWriting.close();
							}
							catch (Exception ignored)
							{
								// can't recover from this
							}
						}
					}
					else
					{
						try
						{
							backupWriter.closeBackup();
						}
						catch (Exception e)
						{
							// can't recover from this
						}
					}
				}
			}
		}//backupProfileTables

		/**
		 * Backs up each planned container with its planned lists, writes HostedTables.dat with the
		 * plans that remain, then writes the selection lists. Each container is fetched again from
		 * the cache by scope and sequence number, so changes since preparation are seen. For
		 * REGULAR backups start and end markers go to the change log, the end marker in a finally
		 * block so it is written even on failure.
		 */
		private void backupHostedObjects(Connection con)
		{

            try
            {
                if (mBackupType == BackupMaster.BackupType.REGULAR)
                {
                    LUIMain.sChangeLogger.log(BackupState.START_OF_HOSTED_BACKUP);
                }

                Iterator<ZContainerBackupInfo> hostedContainers = mHostedContainersToBackUp.iterator();
                TreeSet<String> existingHostedListSeqNos = new TreeSet<>();
                while (hostedContainers.hasNext() && !mIsEmergencyStop)
                {
                    String hostedTableName = null;
                    try
                    {
                        ZContainerBackupInfo zBackupInfo = hostedContainers.next();
                        hostedTableName = zBackupInfo.mTableName;

                        ListContainer listContainer = LUIMain.getListContainerCache()
                            .getEntry(zBackupInfo.mCacheScope, zBackupInfo.mContainerSeqNo);
                        // The container's read lock and database write lock are held while it and
                        // its lists are written. When the container is gone, the write-lock
                        // resource is null, which try-with-resources accepts and does not close.
                        try (Sync.Lock hostedListLock = Sync.getReadLock(listContainer);
                            Sync.Lock listContainerDBWriteLock = listContainer == null ? null :
                                listContainer.getDatabaseWriteLock())
                        {
                            // A container undergoing table conversion is reported as failed
                            // instead of being written, and its lists are not visited.
                            if (listContainer != null && listContainer.ismClosedForConversion())
                            {
                                endBackup(
                                    false,
                                    "Error during backup of hosted table " + hostedTableName + ": List group '" +
                                        listContainer.getmName() + "' ( " + listContainer.getSeqNo() +
                                        ") is undergoing table conversion");
                            } else
                            {
                                long startTS = System.currentTimeMillis();
                                Pair<Integer, Long> rowsWritten;// are only null if we backup a non-existing list, but then there are no sub-lists also
                                // The write gets the container's charset, the bookkeeper for
                                // connections, the planned largest subscriber sequence number and
                                // the row filters. The returned pair holds the rows written and a
                                // duration that is logged as query time.
                                if (listContainer != null &&
                                    (rowsWritten = listContainer.writeToBackup(
                                        mBackupTempFolder,
                                        zBackupInfo.mMaxSubscriberSeqNo,
                                        listContainer.getmCharset(),
                                        mConnectionBookkeeper,
                                        mBackupType,
                                        mJobIdsForRowFilter,
                                        mJobRefsForRowFilter)) != null)
                                {
                                    final long writeDuration = System.currentTimeMillis() - startTS;
                                    endBackup(
                                        true,
                                        getTableBackupLogEntry(
                                            hostedTableName,
                                            "hosted",
                                            rowsWritten.mFirst,
                                            rowsWritten.mSecond,
                                            writeDuration));
                                    // For each list the container now has, the planned list set is
                                    // searched for the same list sequence number; lists outside
                                    // the plan are skipped, and each match produces one report.
                                    Iterator<HostedListBase> hostedLists = listContainer.getHostedLists();
                                    while (hostedLists.hasNext())
                                    {
                                        HostedListBase hostedList = hostedLists.next();
                                        Iterator<ZHostedListBackupInfo> hostedListBackupInfoIterator =
                                            mHostedListsToBackUp.iterator();
                                        while (hostedListBackupInfoIterator.hasNext() && !mIsEmergencyStop)
                                        {
                                            String hostedListTableName = null;
                                            try
                                            {
                                                ZHostedListBackupInfo zHostedListBackupInfo = hostedListBackupInfoIterator.next();
                                                if (!Util.areObjectsEqual(
                                                    zHostedListBackupInfo.mListSeqNo, hostedList.getmSeqNo()))
                                                {
                                                    continue;
                                                }
                                                if (hostedList.ismClosedForConversion())
                                                {
                                                    endBackup(
                                                        false,
                                                        "Error during backup of hosted table " + hostedTableName +
                                                            ": List '" + hostedList.getmName() + "' ( " + hostedList.getmSeqNo() +
                                                            ") is undergoing table conversion");
                                                } else
                                                {
                                                    hostedListTableName = zHostedListBackupInfo.mTableName;
                                                    startTS = System.currentTimeMillis();
                                                    Pair<Integer, Long> subListRowsWritten;
                                                    if ((subListRowsWritten = hostedList.writeToBackup(
                                                        mBackupTempFolder,
                                                        zHostedListBackupInfo.mMaxSubscriberSeqNo,
                                                        listContainer.getmCharset(),
                                                        mConnectionBookkeeper,
                                                        mBackupType,
                                                        mJobIdsForRowFilter,
                                                        mJobRefsForRowFilter)) != null)
                                                    {
                                                        long duration = System.currentTimeMillis() - startTS;
                                                        endBackup(
                                                            true,
                                                            getTableBackupLogEntry(
                                                                hostedListTableName,
                                                                "hosted",
                                                                subListRowsWritten.mFirst,
                                                                subListRowsWritten.mSecond,
                                                                duration));
                                                    } else
                                                    {
                                                        // Removal from a planned set happens under the
                                                        // slave's monitor, because the is...BeingBackedUp
                                                        // queries read the same HashSet from other threads.
                                                        synchronized (LUIBackupSlave.this)
                                                        {
                                                            hostedListBackupInfoIterator.remove();
                                                        }
                                                        endBackup(
                                                            true,
                                                            "Backup of hosted table " + hostedListTableName +
                                                                " no longer necessary.");
                                                    }
                                                }
                                                // Records that the list still exists in a planned
                                                // container, including lists skipped for conversion
                                                // and lists needing no backup. A list whose write
                                                // threw never reaches this line, so it is dropped by
                                                // the pruning below.
                                                existingHostedListSeqNos.add(hostedList.getmSeqNo());
                                            } catch (Exception e)
                                            {
                                                endBackup(
                                                    false,
                                                    "Error during backup of hosted table " + hostedListTableName +
                                                        ":\r\n" + Util.getStackTrace(e));
                                            }
                                        }
                                    }
                                } else
                                {
                                    // A missing container, or a null result from its write,
                                    // removes the plan and counts as a successful part, so the
                                    // report count is still met; its lists are not visited and are
                                    // pruned below.
                                    synchronized (LUIBackupSlave.this)
                                    {
                                        hostedContainers.remove();
                                    }
                                    endBackup(
                                        true,
                                        "Backup of hosted table " + hostedTableName + " no longer necessary.");
                                }
                            }
                        }
                    } catch (Exception e)
                    {
                        // Any exception for a container, including one from fetching or locking
                        // it, is reported as a failed part, and the loop moves on to the next
                        // container.
                        endBackup(
                            false,
                            "Error during backup of hosted table " + hostedTableName + ":\r\n" +
                                Util.getStackTrace(e));
                    }
                }
                synchronized (LUIBackupSlave.this)
                {
                    // Planned lists whose sequence number was never seen are dropped, e.g. lists
                    // of a vanished container or lists deleted since preparation, so
                    // HostedTables.dat names only lists that were present in a planned container.
                    mHostedListsToBackUp.removeIf(s -> !existingHostedListSeqNos.contains(s.mListSeqNo));
                }

                //Nun schreiben wir ein File, mit allen Namen die wir sicher haben und die wir im hosted Restore wollen
                try (FileOutputStream fos = new FileOutputStream(new File(mBackupTempFolder, HOSTED_TABLES_LIST_FILE));
                    ObjectOutputStream oos = new ObjectOutputStream(fos))
                {
                    // Both sets are serialized in this order, containers first, so a reader must
                    // read them back in the same order; the fixed serialVersionUIDs of the plan
                    // classes keep such files readable across builds of these classes.
                    oos.writeObject(mHostedContainersToBackUp);
                    oos.writeObject(mHostedListsToBackUp);
                    oos.close();
                    endBackup(true, "List of backed up hosted tables successfully written.");
                } catch (IOException e)
                {
                    endBackup(
                        false,
                        "Error writing list of backed up hosted tables:\r\n" + Util.getStackTrace(e));
                }
                synchronized (LUIBackupSlave.this)
                {
                    // Setting both sets to null ends the period in which isContainerBeingBackedUp
                    // and isListBeingBackedUp can answer true.
                    mHostedContainersToBackUp = null;
                    mHostedListsToBackUp = null;
                }

                Iterator<ZSelectionListBackupInfo> selectionLists =
                    mHostedSelectionListsToBackUp.iterator();
                while (selectionLists.hasNext() && !mIsEmergencyStop)
                {
                    String selectionListTableName = null;
                    TableBackupWriter backupWriter = null;
                    PreparedStatement preparedStatementForTableDataWriting = null;
                    try
                    {
                        ZSelectionListBackupInfo zSelectionListBackupInfo = selectionLists.next();
                        selectionListTableName = zSelectionListBackupInfo.mTableName;
                        DBSelectionList selectionList = LUIMain.getSelectionListCache().getEntry(
                            zSelectionListBackupInfo.mCacheScope,
                            zSelectionListBackupInfo.mSelectionListSeqNo);
                        // The assert only acts with assertions enabled. Otherwise a selection list
                        // missing from the cache fails on the next line and is reported as a
                        // failed part by the catch below.
                        assert selectionList != null;
                        preparedStatementForTableDataWriting = con.prepareStatement(
                            selectionList.getmTable().getTableDefinition().getSelectSQL());
                        //Beware: selection list tables have a non-standard charset
                        backupWriter = new TableBackupWriter(
                            mBackupTempFolder,
                            selectionList.getmTable(),
                            preparedStatementForTableDataWriting,
                            selectionList.getmCharset(),
                            new StringFromResultSetGetterCharsetSafe(selectionList.getmCharset()),
                            mBackupType,
                            mJobIdsForRowFilter,
                            mJobRefsForRowFilter);
                        long startTS = System.currentTimeMillis();
                        final int rows = backupWriter.writeToBackup();
                        final long writeDuration = System.currentTimeMillis() - startTS;
                        endBackup(
                            true,
                            getTableBackupLogEntry(
                                selectionListTableName, "hosted", rows, backupWriter.getQueryDuration(), writeDuration));
                    } catch (Exception e)
                    {
                        endBackup(
                            false,
                            "Error during backup of hosted table " + selectionListTableName + ":\r\n" +
                                Util.getStackTrace(e));
                    } finally
                    {
                        if (backupWriter == null)
                        {
                            if (preparedStatementForTableDataWriting != null)
                            {
                                try
                                {
                                    preparedStatementForTableDataWriting.close();
                                } catch (Exception e)
                                {
                                    // can't recover from this
                                }
                            }
                        } else
                        {
                            try
                            {
                                backupWriter.closeBackup();
                            } catch (Exception e)
                            {
                                // can't recover from this
                            }
                        }
                    }
                }
                synchronized (LUIBackupSlave.this)
                {
                    // After this, isSelectionListBeingBackedUp answers false.
                    mHostedSelectionListsToBackUp = null;
                }
            }
            finally
            {
                if (mBackupType == BackupMaster.BackupType.REGULAR)
                {
                    LUIMain.sChangeLogger.log(BackupState.END_OF_HOSTED_BACKUP);
                }
            }
		}//backupHostedObjects

		/**
		 * Writes the events ID table and then the events table on the given connection. Each
		 * produces one report, matching the two that doBackup adds to the counter. Both run while
		 * doBackup's event mutexes are held, and neither checks the emergency stop flag. The ID
		 * table's success message has no row count or durations.
		 */
		private void backupEvents(Connection con)
		{
			{
                PreparedStatement preparedStatementForTableDataWriting = null;
				TableBackupWriter backupWriter = null;
				DatabaseTable table = EventsIDTable.get();
				try
				{
                    preparedStatementForTableDataWriting = table.getStatementForTableData(con);
                    backupWriter = new TableBackupWriter(
                        mBackupTempFolder,
                        table,
                        preparedStatementForTableDataWriting,
                        "UTF-8",
                        mBackupType,
                        mJobIdsForRowFilter,
                        mJobRefsForRowFilter);
					backupWriter.writeToBackup();
					endBackup(true, "Database table " +  table.getName() + " backed up successfully.");
				}
				catch (Exception e)
				{
					endBackup(false, "Error during backup of table " +  table.getName() + ":\r\n"
						+ Util.getStackTrace(e));
				}
				finally
				{
					if (backupWriter==null)
					{
						if (preparedStatementForTableDataWriting!=null)
						{
							try
							{
                                preparedStatementForTableDataWriting.close();
							}
							catch (Exception e)
							{
								// can't recover from this
							}
						}
					}
					else
					{
						try
						{
							backupWriter.closeBackup();
						}
						catch (Exception e)
						{
							// can't recover from this
						}
					}
				}
			}

			{
                PreparedStatement preparedStatementForTableDataWriting = null;
				TableBackupWriter backupWriter = null;
				DatabaseTable table = EventsTable.get();
				try
				{
                    preparedStatementForTableDataWriting = table.getStatementForTableData(con);
                    backupWriter = new TableBackupWriter(
                        mBackupTempFolder,
                        table,
                        preparedStatementForTableDataWriting,
                        "UTF-8",
                        mBackupType,
                        mJobIdsForRowFilter,
                        mJobRefsForRowFilter);
					long startTS = System.currentTimeMillis();
					final int rows = backupWriter.writeToBackup();
					final long writeDuration = System.currentTimeMillis() - startTS;
					endBackup(
						true, getTableBackupLogEntry(table.getName(), "events", rows, backupWriter.getQueryDuration(), writeDuration));
				}
				catch (Exception e)
				{
					endBackup(false, "Error during backup of table " +  table.getName() + ":\r\n"
						+ Util.getStackTrace(e));
				}
				finally
				{
					if (backupWriter==null)
					{
						if (preparedStatementForTableDataWriting!=null)
						{
							try
							{
                                preparedStatementForTableDataWriting.close();
							}
							catch (Exception e)
							{
								// can't recover from this
							}
						}
					}
					else
					{
						try
						{
							backupWriter.closeBackup();
						}
						catch (Exception e)
						{
							// can't recover from this
						}
					}
				}
			}
		}//backupEvents

		/**
		 * Only sets the flag; the loops test it before starting their next item.
		 */
		public void emergencyStop()
		{
			mIsEmergencyStop = true;
		}//emergencyStop
	}//BackupThread

	/**
	 * Formats a success line and converts both durations from milliseconds to minutes rounded to
	 * two decimals; e.g. a write of 90000 ms appears as 1.5 min.
	 */
	private static String getTableBackupLogEntry(String tableName, String typeInfo, final int rows, final long queryDuration,
		final long writeDuration)
	{
		return "Database table " + tableName + " backed up successfully. (" +
			typeInfo + ", " +
			rows + " rows, query: " + Util.round(queryDuration / 60000.0, 2) + " min, write: "
			+ Util.round(writeDuration / 60000.0, 2) + " min)";
	}//getTableBackupLogEntry

	/**
	 * Called from the backup thread's finally block after every run, including one interrupted
	 * before work began. Inside a gate entry it finds the job catalog rows whose job id starts
	 * with the placeholder prefix, and removes each one's profile catalog entry and table through
	 * MailJobUtil.
	 */
	public static void deleteBackupMarkersInJobCatalog() throws SQLException
	{
		try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
		{
			// remove the add-on tables of the placeholder catalog entries
			try (Connection connection = LUIMain.getMainDBConnection())
			{
				try (PreparedStatement ps = connection.prepareStatement("select job_id, table_index from "
						+ JobCatalogTable.name() + " where job_id like "
						+ LUIMain.getMainDBPlugin().getStartsWithLikeForPreparedStatement()))
				{
					// The prefix is bound as the parameter of the plugin's starts-with LIKE
					// expression; e.g. a row with job id BACKUP12 matches.
					ps.setString(1, JOB_CATALOG_PLACEHOLDER);
					ResultSet rs = ps.executeQuery();
					while (rs.next())
					{
						// An SQL error is ignored only when the table LUI_<index> does not exist.
						// If the table exists, or the existence check itself fails, the original
						// error is rethrown and ends the cleanup. tableIndex stays -1 when reading
						// the index failed, so the check then looks for LUI_-1.
						int tableIndex = -1;
						try
						{
							tableIndex = rs.getInt(2);
							MailJobUtil.deleteProfileCatalogEntryAndProfileTableForJob(rs.getString(1), tableIndex, connection);
						}
						catch (SQLException se)
						{
							// we ignore errors for non-existent tables
							try
							{
								if (DBUtil.checkTableExists(
									"LUI_" + tableIndex,
									connection))
								{
									throw se;
								}
								// the table does not exist, so the exception is ok
							}
							catch (SQLException ignored)
							{
								// a sql error occurred when checking the table existence, so we throw the original exception
								throw se;
							}
						}
					}
				}
			}
		}
	}//deleteBackupMarkersInJobCatalog

    /**
     * Gives hosted backup plans an identity made of a type prefix and a single sequence number,
     * used by both hashCode and equals. All other fields are ignored, which lets getCompatibleKey
     * probes with null scope and table match real entries. Objects of different classes are never
     * equal, even when their key strings agree.
     */
    private abstract static class ZHostedBackupInfoBase implements Serializable
    {
		private static final long  serialVersionUID = -7786649120764529005L;
        private final String mInternalValueForHashCodeAndEquals;

        protected ZHostedBackupInfoBase(String seqNo)
        {
            // getSeqNoPrefix is called from this constructor before subclass fields are set, so
            // overrides must return a constant, as the shown ones do. E.g. container 17 gives
            // LC:17 and hosted list 17 gives HL:17.
            mInternalValueForHashCodeAndEquals = getSeqNoPrefix() + ":" + seqNo;
        }//constr

        protected abstract String getSeqNoPrefix();

        @Override
        public int hashCode()
        {
            return mInternalValueForHashCodeAndEquals.hashCode();
        }//hashCode

        @Override
        public boolean equals(Object o)
        {
            return o!=null &&
                o.getClass()==getClass() &&
                mInternalValueForHashCodeAndEquals.equals(((ZHostedBackupInfoBase) o).mInternalValueForHashCodeAndEquals);
        }//equals
    }

	/**
	 * Plan for one list container: scope and sequence number to fetch it from the cache again,
	 * table name for log messages, and the largest subscriber sequence number read during
	 * preparation.
	 */
	public static class ZContainerBackupInfo extends ZHostedBackupInfoBase
	{
		private static final long  serialVersionUID = -3117097465775779769L;

		public final CacheScope mCacheScope;
		public final String mContainerSeqNo;
		public final String mTableName;
		public final long mMaxSubscriberSeqNo;

		public ZContainerBackupInfo(CacheScope cacheScope, String containerSeqNo, String tableName, long maxSubscriberSeqNo)
		{
            this(cacheScope, containerSeqNo, tableName, maxSubscriberSeqNo, containerSeqNo);
		}//constr

		/**
		 * The last argument is the sequence number used for identity, which lets the hosted list
		 * subclass key on its list number instead of the container number.
		 */
		public ZContainerBackupInfo(CacheScope cacheScope, String containerSeqNo, String tableName, long maxSubscriberSeqNo, String hashCodeAndEqualsValue)
		{
            super(hashCodeAndEqualsValue);
            mCacheScope = cacheScope;
			mContainerSeqNo = containerSeqNo;
			mTableName = tableName;
			mMaxSubscriberSeqNo = maxSubscriberSeqNo;
		}

        @Override
        protected String getSeqNoPrefix()
        {
            return "LC";
        }

        /**
         * Probe for set lookups: only the sequence number matters, so scope and table name are
         * null and the subscriber number is -1.
         */
        private static ZContainerBackupInfo getCompatibleKey(String containerSeqNo)
        {
            return new ZContainerBackupInfo(null, containerSeqNo, null, -1);
        }
	}//ZContainerBackupInfo


	/**
	 * Plan for one hosted list. It inherits the container fields and is keyed by list sequence
	 * number with prefix HL; it is never equal to a container plan, because equals compares exact
	 * classes.
	 */
	public static class ZHostedListBackupInfo extends ZContainerBackupInfo
	{
		private static final long serialVersionUID = -6703224381831713522L;

		public final String mListSeqNo;

		public ZHostedListBackupInfo(CacheScope cacheScope, String containerSeqNo, String listSeqNo, String tableName, long maxSubscriberSeqNo)
		{
			super(cacheScope, containerSeqNo, tableName, maxSubscriberSeqNo, listSeqNo);
			mListSeqNo = listSeqNo;
		}//constr
		@Override
        protected String getSeqNoPrefix()
        {
            return "HL";
        }

        /**
         * Probe built from the list sequence number; the container sequence number is stored but
         * takes no part in equality.
         */
        private static ZHostedListBackupInfo getCompatibleKey(String containerSeqNo, String listSeqNo)
        {
            return new ZHostedListBackupInfo(null, containerSeqNo, listSeqNo, null, -1);
        }
    }//ZHostedListBackupInfo

    /**
     * Plan for one selection list, keyed by sequence number with prefix LT; unlike the other plans
     * it carries no subscriber sequence number.
     */
    private static class ZSelectionListBackupInfo extends ZHostedBackupInfoBase
    {
		private static final long  serialVersionUID = 3317716294011773529L;
        public final CacheScope mCacheScope;
        public final String mSelectionListSeqNo;
        public final String mTableName;

        private ZSelectionListBackupInfo(CacheScope cacheScope, String selectionListSeqNo, String tableName)
        {
            super(selectionListSeqNo);
            mCacheScope = cacheScope;
            mSelectionListSeqNo = selectionListSeqNo;
            mTableName = tableName;
        }//constr
        @Override
        protected String getSeqNoPrefix()
        {
            return "LT";
        }
        /**
         * Probe carrying only the sequence number, with null scope and table name.
         */
        private static ZSelectionListBackupInfo getCompatibleKey(String seqNo)
        {
            return new ZSelectionListBackupInfo(null, seqNo, null);
        }
	}//ZSelectionListBackupInfo
}//LUIBackupSlave
