package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.oracle.OracleDriverPluginBase;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tables.JobCatalogTable;
import com.mitevik.lui.db.tables.TablesCatalogTable;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

/**
 * Keeps the recipient profile tables LUI_&lt;index&gt; in step with the jobs that track their
 * recipients. Each profile table holds the column LUI_PR_ID and one column per profile field.
 * The tables catalog lists every profile table with its field names (USER_NAMES), their database
 * safe column names (DB_NAMES) and whether it holds personal profiles; the job catalog names the
 * profile table of each job. Jobs whose profile fields are the same share one table.
 */
public class RecipientProfileSynchronizer
{
	/**
	 * Name of the profile ID column of every profile table.
	 */
	public static final String PROFILE_ID_COLUMN = "LUI_PR_ID";

	/**
	 * Number of inserted profiles after which an inserter commits.
	 */
	private static final int COMMIT_INTERVAL = 1000;

	/**
	 * Serializes the creation of profile tables and their catalog entries.
	 */
	private static final Object CATALOG_LOCK = new Object();

	/**
	 * Profile table of a job as read from the catalogs.
	 */
	public static class ZProfileTableInfo
	{
		public final int mTableIndex;
		public final String[] mUserNamesOfTable;
		public final String[] mDBNamesOfTable;
		/**
		 * Select of the profile ID by the values of all profile columns, one parameter per
		 * column in the order of mUserNamesOfTable.
		 */
		public final String mSelectStatementSQL;

		ZProfileTableInfo(int pTableIndex, String[] pUserNames, String[] pDBNames)
		{
			mTableIndex = pTableIndex;
			mUserNamesOfTable = pUserNames;
			mDBNamesOfTable = pDBNames;
			mSelectStatementSQL = getSelectSQL(getTableName(pTableIndex), pDBNames);
		}
	}

	/**
	 * Inserts the profiles of the recipients of one job into its profile table. A profile with
	 * the same values as an existing one gets the existing profile's ID.
	 */
	public static class Inserter implements AutoCloseable
	{
		private final ZProfileTableInfo mTableInfo;
		private final Connection mConnection;
		private final PreparedStatement mSelectStatement;
		private final PreparedStatement mInsertStatement;
		private final String mInsertSQL;
		private final boolean mIsOracle;
		private int mUncommittedCount;

		private Inserter(ZProfileTableInfo pTableInfo) throws SQLException
		{
			mTableInfo = pTableInfo;
			mIsOracle = LUIMain.getMainDBPlugin() instanceof OracleDriverPluginBase;
			mConnection = LUIMain.getMainDBConnection();
			try
			{
				mSelectStatement = mConnection.prepareStatement(pTableInfo.mSelectStatementSQL);
				StringBuilder tSQL = new StringBuilder("insert into ").append(getTableName(pTableInfo.mTableIndex))
					.append(" (").append(PROFILE_ID_COLUMN);
				for (String tDBName : pTableInfo.mDBNamesOfTable)
				{
					tSQL.append(", ").append(tDBName);
				}
				tSQL.append(") values (?");
				for (int i = 0; i < pTableInfo.mDBNamesOfTable.length; i++)
				{
					tSQL.append(", ?");
				}
				mInsertSQL = tSQL.append(')').toString();
				mInsertStatement = mConnection.prepareStatement(mInsertSQL);
			}
			catch (SQLException | RuntimeException e)
			{
				LUIMain.releaseMainDBConnection(mConnection);
				throw e;
			}
		}

		public int getTableIndex()
		{
			return mTableInfo.mTableIndex;
		}

		/**
		 * Returns the profile ID of the recipient's values of the given profile fields, and
		 * inserts a new profile if none has these values yet.
		 *
		 * @param pRecipient recipient whose merge values are in the order of pHeaderFields
		 * @param pHeaderFields header fields of the recipient's merge values
		 * @param pProfileFields merge field names that make up the profile
		 * @param pConnection connection to insert on, or null for the inserter's own connection
		 */
		public String insert(SendableRecipient pRecipient, HeaderFieldsCollection pHeaderFields,
			List<String> pProfileFields, @Nullable Connection pConnection) throws SQLException
		{
			String[] tValues = getProfileValues(pRecipient, pHeaderFields, pProfileFields, mTableInfo.mUserNamesOfTable);
			Connection tConnection = (pConnection == null ? mConnection : pConnection);
			String tProfileID = findProfileID(tValues, mSelectStatement, mIsOracle ? mTableInfo.mSelectStatementSQL : null, tConnection);
			if (tProfileID != null)
			{
				return tProfileID;
			}
			tProfileID = UUID.randomUUID().toString().replace("-", "");
			PreparedStatement tInsert = mInsertStatement;
			if (pConnection != null)
			{
				tInsert = pConnection.prepareStatement(mInsertSQL);
			}
			try
			{
				tInsert.setString(1, tProfileID);
				for (int i = 0; i < tValues.length; i++)
				{
					tInsert.setString(i + 2, tValues[i]);
				}
				tInsert.executeUpdate();
			}
			finally
			{
				if (tInsert != mInsertStatement)
				{
					tInsert.close();
				}
			}
			if (pConnection == null && ++mUncommittedCount >= COMMIT_INTERVAL)
			{
				mConnection.commit();
				mUncommittedCount = 0;
			}
			return tProfileID;
		}

		/**
		 * Commits the inserted profiles and gives the connection back.
		 */
		@Override
		public void close() throws SQLException
		{
			try
			{
				mSelectStatement.close();
				mInsertStatement.close();
				mConnection.commit();
			}
			finally
			{
				LUIMain.releaseMainDBConnection(mConnection);
			}
		}
	}

	/**
	 * Returns an inserter into the profile table of the job that is about to be sent to the given
	 * recipients. Personal tracking keeps all merge fields of the recipients in the profile,
	 * anonymous tracking only the job's anonymous tracking columns.
	 */
	public static Inserter getInserter(SendableMailData pJob, SendableRecipientsInfo pRecipients)
		throws SQLException, InternalServerException
	{
		Vector<String> tProfileFields;
		boolean tPersonal = (pJob.getTrackingType() != TrackingType.ANONYMOUS);
		if (tPersonal)
		{
			tProfileFields = new Vector<>();
			for (Headers.HeaderField tField : pRecipients.getHeaderFields())
			{
				if (tField.type() != HeaderFieldType.ADDITIONAL_MERGE_FIELD)
				{
					tProfileFields.add(tField.mergeFieldName());
				}
			}
		}
		else
		{
			tProfileFields = pJob.getTrackingAnonymousColumnList();
		}
		return new Inserter(getOrCreateProfileTable(pJob.getmID(), tProfileFields.toArray(new String[0]), tPersonal));
	}

	/**
	 * Returns an inserter into a profile table for the given profile fields (whose names may repeat),
	 * used when profiles of an archived job are imported.
	 */
	public static Inserter getInserter(String pJobID, String[] pProfileFieldNames, HeaderFieldsCollection pMergeFields,
		boolean pAnonymous) throws SQLException, InternalServerException
	{
		return new Inserter(getOrCreateProfileTable(pJobID, pProfileFieldNames, !pAnonymous));
	}

	/**
	 * Returns the profile table of the job, or null if the job has none.
	 *
	 * @param pRecipients the job's recipients (their profiles are in the table)
	 */
	public static ZProfileTableInfo getProfileTableInfo(SendableMailData pJob, SendableRecipientsInfo pRecipients,
		Connection pConnection) throws SQLException
	{
		try (PreparedStatement tStmt = pConnection.prepareStatement(
			"select tab." + TablesCatalogTable.Col.TABLE_INDEX + ", tab." + TablesCatalogTable.Col.USER_NAMES
				+ ", tab." + TablesCatalogTable.Col.DB_NAMES + " from " + TablesCatalogTable.name() + " tab, "
				+ JobCatalogTable.name() + " job where job." + JobCatalogTable.Col.JOB_ID + "=? and job."
				+ JobCatalogTable.Col.TABLE_INDEX + "=tab." + TablesCatalogTable.Col.TABLE_INDEX))
		{
			tStmt.setString(1, pJob.getmID());
			try (ResultSet tRS = tStmt.executeQuery())
			{
				if (!tRS.next())
				{
					return null;
				}
				return new ZProfileTableInfo(tRS.getInt(1), split(tRS.getString(2)), split(tRS.getString(3)));
			}
		}
	}

	/**
	 * Returns the ID of the profile that has the recipient's values, or null if there is none.
	 *
	 * @param pRecipient recipient whose merge values are in the order of pHeaderFields
	 * @param pHeaderFields header fields of the recipient's merge values
	 * @param pProfileFields merge field names that make up the profile
	 * @param pTableFieldIndex for each header field, the index of its profile table column
	 * @param pStatement the prepared {@link ZProfileTableInfo#mSelectStatementSQL}
	 * @param pOracleSelectSQL the select SQL if the database stores empty strings as NULL, else null
	 * @param pConnection connection for selects built from pOracleSelectSQL
	 */
	public static String getProfileID(SendableRecipient pRecipient, HeaderFieldsCollection pHeaderFields,
		List<String> pProfileFields, int[] pTableFieldIndex, PreparedStatement pStatement, @Nullable String pOracleSelectSQL,
		Connection pConnection) throws SQLException
	{
		// every profile table column is the column of one profile field of the header
		int tColumnCount = 0;
		int j = 0;
		for (Headers.HeaderField tField : pHeaderFields)
		{
			if (pProfileFields.contains(tField.mergeFieldName()))
			{
				tColumnCount = Math.max(tColumnCount, pTableFieldIndex[j] + 1);
			}
			j++;
		}
		String[] tValues = new String[tColumnCount];
		Iterator<?> tMergeValues = pRecipient.getMergeValues();
		j = 0;
		for (Headers.HeaderField tField : pHeaderFields)
		{
			Object tValue = (tMergeValues.hasNext() ? tMergeValues.next() : null);
			if (pProfileFields.contains(tField.mergeFieldName()))
			{
				tValues[pTableFieldIndex[j]] = (tValue == null ? null : tValue.toString());
			}
			j++;
		}
		return findProfileID(tValues, pStatement, pOracleSelectSQL, pConnection);
	}

	/**
	 * Builds the definition of a profile table whose column names are safe for the given
	 * database: names that are reserved words there, or that are not valid column names, get
	 * another name.
	 */
	public static ZTableWithIndexes getDBSafeProfileTableDefinition(String pTableName, String[] pColumnNames,
		SystemDatabasePlugin pPlugin, Connection pConnection) throws SQLException
	{
		DatabaseMetaData tMetaData = pConnection.getMetaData();
		TreeSet<String> tReserved = new TreeSet<>(pPlugin.getReservedWords(tMetaData));
		tReserved.add(PROFILE_ID_COLUMN);
		ZColumnDefinition[] tColumns = new ZColumnDefinition[pColumnNames.length + 1];
		tColumns[0] = new ZColumnDefinition(PROFILE_ID_COLUMN, JDBCPluginDataType.STRING, 100, 0,
			NullableType.AS_EMPTY_STRING, "ID of this profile");
		for (int i = 0; i < pColumnNames.length; i++)
		{
			String tName = LUIMain.makeDBSafeColumnHeader(pColumnNames[i], tMetaData, tReserved);
			// names already used in this table are taken for the following columns
			tReserved.add(tName);
			tColumns[i + 1] = new ZColumnDefinition(tName, JDBCPluginDataType.STRING, -1, 0,
				NullableType.AS_EMPTY_STRING, "Profile value");
		}
		ZIndexDefinition[] tIndexes = new ZIndexDefinition[tColumns.length];
		for (int i = 0; i < tColumns.length; i++)
		{
			tIndexes[i] = new ZIndexDefinition("IDX_" + pTableName + "_" + i, new ZColumnDefinition[] {tColumns[i]}, i == 0);
		}
		return new ZTableWithIndexes(pTableName, tColumns, "LUI profile table", tIndexes);
	}

	/**
	 * Whether the profile columns of the table (all but the profile ID) have the given names.
	 */
	public static boolean hasExpectedColumnNames(ZTableWithIndexes pTable, String[] pColumnNames)
	{
		if (pTable.mColumns.length != pColumnNames.length + 1)
		{
			return false;
		}
		for (int i = 0; i < pColumnNames.length; i++)
		{
			if (!pTable.mColumns[i + 1].mName.equals(pColumnNames[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The profile column names of the table as stored in DB_NAMES of the tables catalog.
	 */
	public static String getActualDBNamesString(ZTableWithIndexes pTable)
	{
		StringBuilder tNames = new StringBuilder();
		for (int i = 1; i < pTable.mColumns.length; i++)
		{
			if (i > 1)
			{
				tNames.append(';');
			}
			tNames.append(pTable.mColumns[i].mName);
		}
		return tNames.toString();
	}

	// internals -----------------------------------------------------------

	private static String getTableName(int pTableIndex)
	{
		return "LUI_" + pTableIndex;
	}

	private static String[] split(String pNames)
	{
		StringTokenizer tTokenizer = new StringTokenizer(pNames, ";");
		String[] tNames = new String[tTokenizer.countTokens()];
		for (int i = 0; i < tNames.length; i++)
		{
			tNames[i] = tTokenizer.nextToken();
		}
		return tNames;
	}

	private static String join(String[] pNames)
	{
		return String.join(";", pNames);
	}

	private static String getSelectSQL(String pTableName, String[] pDBNames)
	{
		StringBuilder tSQL = new StringBuilder("select ").append(PROFILE_ID_COLUMN).append(" from ").append(pTableName);
		for (int i = 0; i < pDBNames.length; i++)
		{
			tSQL.append(i == 0 ? " where " : " and ").append(pDBNames[i]).append("=?");
		}
		return tSQL.toString();
	}

	/**
	 * Picks the values of the table's columns from the recipient's merge values. A header field
	 * goes to the first column of its name that is not filled yet, so repeated names fill their
	 * columns in order.
	 */
	private static String[] getProfileValues(SendableRecipient pRecipient, HeaderFieldsCollection pHeaderFields,
		List<String> pProfileFields, String[] pUserNames)
	{
		String[] tValues = new String[pUserNames.length];
		boolean[] tFilled = new boolean[pUserNames.length];
		Iterator<?> tMergeValues = pRecipient.getMergeValues();
		for (Headers.HeaderField tField : pHeaderFields)
		{
			Object tValue = (tMergeValues.hasNext() ? tMergeValues.next() : null);
			if (pProfileFields != null && !pProfileFields.contains(tField.mergeFieldName()))
			{
				continue;
			}
			for (int i = 0; i < pUserNames.length; i++)
			{
				if (!tFilled[i] && pUserNames[i].equals(tField.mergeFieldName()))
				{
					tValues[i] = (tValue == null ? "" : tValue.toString());
					tFilled[i] = true;
					break;
				}
			}
		}
		for (int i = 0; i < tValues.length; i++)
		{
			if (tValues[i] == null)
			{
				tValues[i] = "";
			}
		}
		return tValues;
	}

	/**
	 * Runs the profile select with the given values. With a select SQL given, the database
	 * stores empty strings as NULL: the select is built for each call, comparing empty values
	 * with "is null".
	 */
	private static String findProfileID(String[] pValues, PreparedStatement pStatement, @Nullable String pSelectSQL,
		Connection pConnection) throws SQLException
	{
		if (pSelectSQL == null)
		{
			for (int i = 0; i < pValues.length; i++)
			{
				pStatement.setString(i + 1, pValues[i] == null ? "" : pValues[i]);
			}
			return readProfileID(pStatement);
		}
		String[] tParts = pSelectSQL.split("=\\?", -1);
		StringBuilder tSQL = new StringBuilder(tParts[0]);
		Vector<String> tParams = new Vector<>();
		for (int i = 0; i < pValues.length; i++)
		{
			if (pValues[i] == null || pValues[i].isEmpty())
			{
				tSQL.append(" is null");
			}
			else
			{
				tSQL.append("=?");
				tParams.add(pValues[i]);
			}
			tSQL.append(tParts[i + 1]);
		}
		try (PreparedStatement tStmt = pConnection.prepareStatement(tSQL.toString()))
		{
			for (int i = 0; i < tParams.size(); i++)
			{
				tStmt.setString(i + 1, tParams.get(i));
			}
			return readProfileID(tStmt);
		}
	}

	private static String readProfileID(PreparedStatement pStatement) throws SQLException
	{
		try (ResultSet tRS = pStatement.executeQuery())
		{
			return tRS.next() ? tRS.getString(1) : null;
		}
	}

	/**
	 * Returns the profile table for the given profile fields, creating table and catalog entry if
	 * there is none yet, and makes it the profile table of the job.
	 */
	private static ZProfileTableInfo getOrCreateProfileTable(String pJobID, String[] pUserNames, boolean pPersonal)
		throws SQLException, InternalServerException
	{
		String tUserNames = join(pUserNames);
		SystemDatabasePlugin tPlugin = LUIMain.getMainDBPlugin();
		synchronized (CATALOG_LOCK)
		{
			Connection tConnection = LUIMain.getMainDBConnection();
			try
			{
				ZProfileTableInfo tInfo = null;
				try (PreparedStatement tStmt = tConnection.prepareStatement(
					"select " + TablesCatalogTable.Col.TABLE_INDEX + ", " + TablesCatalogTable.Col.USER_NAMES + ", "
						+ TablesCatalogTable.Col.DB_NAMES + " from " + TablesCatalogTable.name() + " where "
						+ TablesCatalogTable.Col.PERSONAL_PROFILE + "=?"))
				{
					tStmt.setBoolean(1, pPersonal);
					try (ResultSet tRS = tStmt.executeQuery())
					{
						while (tInfo == null && tRS.next())
						{
							if (tUserNames.equals(tRS.getString(2)))
							{
								tInfo = new ZProfileTableInfo(tRS.getInt(1), pUserNames, split(tRS.getString(3)));
							}
						}
					}
				}
				if (tInfo == null)
				{
					int tTableIndex = 1;
					try (PreparedStatement tStmt = tConnection.prepareStatement(
						"select max(" + TablesCatalogTable.Col.TABLE_INDEX + ") from " + TablesCatalogTable.name());
						 ResultSet tRS = tStmt.executeQuery())
					{
						if (tRS.next())
						{
							tTableIndex = tRS.getInt(1) + 1;
						}
					}
					ZTableWithIndexes tTable = getDBSafeProfileTableDefinition(getTableName(tTableIndex), pUserNames, tPlugin, tConnection);
					tPlugin.createTable(tTable, tConnection, LUIMain.sLogger, true);
					tInfo = new ZProfileTableInfo(tTableIndex, pUserNames, split(getActualDBNamesString(tTable)));
					try (PreparedStatement tStmt = tConnection.prepareStatement(
						"insert into " + TablesCatalogTable.name() + " (" + TablesCatalogTable.Col.TABLE_INDEX + ", "
							+ TablesCatalogTable.Col.DB_NAMES + ", " + TablesCatalogTable.Col.USER_NAMES + ", "
							+ TablesCatalogTable.Col.PERSONAL_PROFILE + ") values (?,?,?,?)"))
					{
						tStmt.setInt(1, tTableIndex);
						tStmt.setString(2, getActualDBNamesString(tTable));
						tStmt.setString(3, tUserNames);
						tStmt.setBoolean(4, pPersonal);
						tStmt.executeUpdate();
					}
				}
				try (PreparedStatement tUpdate = tConnection.prepareStatement(
					"update " + JobCatalogTable.name() + " set " + JobCatalogTable.Col.TABLE_INDEX + "=? where "
						+ JobCatalogTable.Col.JOB_ID + "=?"))
				{
					tUpdate.setInt(1, tInfo.mTableIndex);
					tUpdate.setString(2, pJobID);
					if (tUpdate.executeUpdate() == 0)
					{
						try (PreparedStatement tInsert = tConnection.prepareStatement(
							"insert into " + JobCatalogTable.name() + " (" + JobCatalogTable.Col.JOB_ID + ", "
								+ JobCatalogTable.Col.TABLE_INDEX + ") values (?,?)"))
						{
							tInsert.setString(1, pJobID);
							tInsert.setInt(2, tInfo.mTableIndex);
							tInsert.executeUpdate();
						}
					}
				}
				tConnection.commit();
				return tInfo;
			}
			finally
			{
				LUIMain.releaseMainDBConnection(tConnection);
			}
		}
	}
}
