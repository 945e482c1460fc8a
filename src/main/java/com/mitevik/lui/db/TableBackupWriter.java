package com.mitevik.lui.db;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.io.ExFileOutputStream;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.oracle.OracleDriverPluginBase;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

/**
 * Class for writing tables to backup files
 */
public class TableBackupWriter
{
	private final File					mBackupFolder;
	private final ZTableInfo[]			mTables;
	/**
	 * mResults[i] belongs to mTables[i]. An entry stays null where that table's statement is null.
	 */
	private final ResultSet[]			mResults;
	private final StringFromResultSetGetter mStringGetter;
	/**
	 * Sum in milliseconds of all executeQuery calls; 0 when no query ran.
	 */
	private long				mQueryDuration;
	private final TreeSet<String>		mJobIdsForRowFilter;
	private final TreeSet<Integer>		mJobRefsForRowFilter;
	private final BackupMaster.BackupType	mBackupType;
	
	/**
	 * A simple holder class for a specific table
	 */
	public static class ZTableInfo
	{
		public final DatabaseTable	mTable;
		public final String	mCharset;
		public final PreparedStatement	mStmt;

		public ZTableInfo(DatabaseTable table, String charset, PreparedStatement stmt)
		{
			mTable = table;
			mCharset = charset;
			mStmt = stmt;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param backupFolder
	 *            the place where the table in the given statement is backed up
	 * @param rwt
	 *            optional read-write target to create and use a read lock on to perform the gets on the ResultSet of the given array of tables
	 * @param tables
	 *            the array of tables to use
	 * @param getter
	 *            the method to use for getting a String value from a ResultSet
	 * @param backupType
	 *            the type of backup we are doing
	 * @param jobIdsForRowFilter
	 *            the sorted set of job IDs to filter the backup by, or null
	 * @param jobRefsForRowFilter
	 *            the sorted set of job refs to filter the backup by, or null
	 * @throws SQLException
	 *             if a SQL error occurs
	 */
	public TableBackupWriter(
		File backupFolder,
		Sync.ReadWriteTarget rwt,
		ZTableInfo[] tables,
		StringFromResultSetGetter getter,
		BackupMaster.BackupType backupType,
		TreeSet<String> jobIdsForRowFilter,
		TreeSet<Integer> jobRefsForRowFilter
	) throws SQLException{
		mBackupFolder = backupFolder;
		mBackupType = backupType;
		mJobIdsForRowFilter = jobIdsForRowFilter;
		mJobRefsForRowFilter = jobRefsForRowFilter;
		mTables = tables;
		mStringGetter = getter;
		// Without a read-write target only a single table is allowed (asserted), and its query
		// runs without a lock.
		if(rwt == null)
		{
			assert mTables.length == 1;
			mResults = new ResultSet[1];
			//the statement may be null, in which case no query is run
			if(mTables[0].mStmt != null)
			{
				long time = System.currentTimeMillis();
				mResults[0] = mTables[0].mStmt.executeQuery();
				mQueryDuration = System.currentTimeMillis() - time;
			}
		} else
		{
			try
			{
				mResults = new ResultSet[mTables.length];
				// All queries run under one read lock on rwt. The lock is released before any rows
				// are read in writeToBackup().
				try(Sync.Lock rl = Sync.getReadLock(rwt))
				{
					for(int i = 0; i < mTables.length; i++)
					{
						if(mTables[i].mStmt != null)
						{
							long time = System.currentTimeMillis();
							mResults[i] = mTables[i].mStmt.executeQuery();
							// Durations add up; queries of 120 ms and 30 ms give 150.
							mQueryDuration += System.currentTimeMillis() - time;
						}
					}
				}
			} catch(SQLException e)
			{
				// Every statement gets a close attempt, including those whose queries succeeded.
				// Close failures are ignored so the original SQLException is rethrown. Only this
				// path closes statements on failure.
				for(ZTableInfo zti : tables)
				{
					try
					{
						zti.mStmt.close();
					} catch(Exception ignore){}
				}
				throw e;
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param backupFolder
	 *            the place where the table in the given statement is backed up
	 * @param table
	 *            the table that the given prepared statement represents
	 * @param stmt
	 *            the JDBC {@link PreparedStatement} to execute so that we can get a ResultSet in which the data exists that we will dump out to a backup file
	 * @param charset
	 *            the charset to use
	 * @param getter
	 *            the method to use for getting a String value from a ResultSet
	 * @param backupType
	 *            the type of backup we are doing
	 * @param jobIdsForRowFilter
	 *            the sorted set of job IDs to filter the backup by, or null
	 * @param jobRefsForRowFilter
	 *            the sorted set of job refs to filter the backup by, or null
	 * @throws SQLException
	 *             if a SQL error occurs
	 */
	public TableBackupWriter(File backupFolder, DatabaseTable table, PreparedStatement stmt, String charset, StringFromResultSetGetter getter, BackupMaster.BackupType backupType, TreeSet<String> jobIdsForRowFilter, TreeSet<Integer> jobRefsForRowFilter) throws SQLException
	{
		this(backupFolder, null, new ZTableInfo[] { new ZTableInfo(table, charset, stmt) }, getter, backupType, jobIdsForRowFilter, jobRefsForRowFilter);
	}

	/**
	 * Constructor, using the default {@link StringFromResultSetGetter}
	 * 
	 * @param backupFolder
	 *            the place where the table in the given statement is backed up
	 * @param table
	 *            the table that the given prepared statement represents
	 * @param stmt
	 *            the JDBC {@link PreparedStatement} to execute so that we can get a ResultSet in which the data exists that we will dump out to a backup file
	 * @param charset
	 *            the charset to use
	 * @param backupType
	 *            the type of backup we are doing
	 * @param jobIdsForRowFilter
	 *            the sorted set of job IDs to filter the backup by, or null
	 * @param jobRefsForRowFilter
	 *            the sorted set of job refs to filter the backup by, or null
	 * @throws SQLException
	 *             if a SQL error occurs
	 */
	public TableBackupWriter(File backupFolder, DatabaseTable table, PreparedStatement stmt, String charset, BackupMaster.BackupType backupType, TreeSet<String> jobIdsForRowFilter, TreeSet<Integer> jobRefsForRowFilter) throws SQLException
	{
		this(backupFolder, table, stmt, charset, new StringFromResultSetGetter(), backupType, jobIdsForRowFilter, jobRefsForRowFilter);
	}

	/**
	 * Write the table to a backup file, or a zero length file if the table doesn't require a database table
	 * 
	 * @return the number of rows written
	 * @throws SQLException
	 *             if a SQL error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InternalServerException
	 *             if a server error occurs
	 */
	public int writeToBackup() throws SQLException, IOException, InternalServerException
	{
		int rowcount = 0;
		DatabaseTable table = mTables[0].mTable;
		// One zip per writer, named after the first table, holding the rows of every table in the
		// group.
		String backupFilePath = mBackupFolder.getAbsolutePath() + File.separator + table.getName() + ".zip";
		//set fetch size if it's Oracle
		int size = 0;
		// The fetch size is set only with an Oracle plugin and only when the ini value is above 0.
		// 0 keeps the driver default.
		if(LUIMain.getMainDBPlugin() instanceof OracleDriverPluginBase)
			size = LUIMain.sIniValues.getIniInteger(LUIIni.Entry.ORACLE_CUSTOM_FETCH_SIZE.mName, 0);
		// The first table alone decides whether any data is written for the whole group.
		if(table.isDatabaseTableRequired())
		{
			try(ZipOutputStream zipOut = new ZipOutputStream(new ExFileOutputStream(backupFilePath)))
			{
				for(int i = 0; i < mTables.length; i++)
				{
					// mResults[i] is used directly, so every table here must have had a non-null
					// statement.
					if(size > 0)
						mResults[i].setFetchSize(size);
					// Row counts add up across tables. Each table uses its own charset and a row
					// filter built from the backup type and the job ID and ref sets.
					rowcount += mTables[i].mTable.writeToBackup(mResults[i], zipOut, mTables[i].mCharset, mStringGetter, mTables[i].mTable.getRowFilter(mBackupType, mJobIdsForRowFilter, mJobRefsForRowFilter));
				}
				// finish() completes the zip data; the try-with-resources then closes the file.
				zipOut.finish();
			}
		} else
		{	//create an empty file for a table that doesn't require a database table
			(new File(backupFilePath)).createNewFile();
		}
		return rowcount;
	}

	/**
	 * Close the statements of all tables
	 */
	public void closeBackup()
	{
		// Closes the statements, not the result sets. Failures are ignored so every statement gets
		// a close attempt.
		for(ZTableInfo zti : mTables)
		{
			try
			{
				zti.mStmt.close();
			} catch(Exception ignore){}
		}
	}

	/**
	 * Get the name of the table that we will write to backup (just uses {@link DatabaseTable#getName()} on first table in set)
	 */
	public String getTableName()
	{
		return mTables[0].mTable.getName();
	}

	/**
	 * Get the duration of the query used to get data in mS, or 0 if not calculated
	 */
	public long getQueryDuration()
	{
		return mQueryDuration;
	}
}
