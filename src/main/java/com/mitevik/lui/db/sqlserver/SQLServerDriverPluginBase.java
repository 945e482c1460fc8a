/*
 * Generates and runs SQL Server specific schema changes (create, rename and alter tables, columns,
 * indexes and default constraints) plus a few SQL text fragments for a system database plugin.
 * Each change is built as a string, logged through logWithPrefix, executed on the caller's
 * connection and committed at once, so a multi-step operation is not atomic. Dropping or altering
 * a column first removes indexes and default constraints on it, then issues the change.
 * getDatatype supplies the column type text for create, add and alter. The database major version
 * is cached per connection in a Hashtable, and the entry is removed when a dead connection is
 * cleaned up.
 */
package com.mitevik.lui.db.sqlserver;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Überschreibt spezifisches Generierungs- und Änderungsverhalten des SQLServer-Driver-PluginBase.
 */
public abstract class SQLServerDriverPluginBase extends SystemDatabasePlugin
{
	//Buffer for the database major version to prevent excess queries. (Connection, Version)
	private Hashtable<Connection, Integer> mDatabaseMajorVersionBuffer = new Hashtable<Connection, Integer>();

	public SQLServerDriverPluginBase()
	{

	}

	public void renameTable(String aOldTableName, String aNewTableName, Connection aConn, EMailNotifyLogger aLog)
	throws SQLException
	{
		// Table names are placed between double quotes as the two sp_rename arguments; the rename
		// is committed immediately.
		String renameTableStatement = "EXEC sp_rename \"" + aOldTableName + "\", \"" + aNewTableName + "\"";

		logWithPrefix(aLog, renameTableStatement);

		try (Statement select = aConn.createStatement())
		{
			select.executeUpdate(renameTableStatement);
			aConn.commit();
		}
	}

	/**
	 * Yields e.g. "ALTER TABLE T ADD AGE INT NOT NULL" followed by whatever appendDefaultClause
	 * adds, then WITH VALUES. WITH VALUES is added only for a non-empty default value, so SQL
	 * Server also fills existing rows with that default.
	 */
	public void addNewColumn(String aTableName, ZColumnDefinition aColumn, Connection aConn, EMailNotifyLogger aLog, String aDefaultValue, String aDefaultExpression)
	throws SQLException, UnsupportedEncodingException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ");
		sql.append(aTableName);
		sql.append(" ADD ");
		sql.append(aColumn.mName);
		sql.append(' ');
		sql.append(getDatatype(aColumn.mDatatype, aColumn.mSize, aColumn.mScale));

		// Only NullableType.NO adds NOT NULL; any other nullable type leaves the column nullable.
		if (aColumn.mNullableType == NullableType.NO)
		{
			sql.append(" NOT NULL");
		}

		appendDefaultClause(aColumn, aDefaultValue, aDefaultExpression, sql);

		if (aDefaultValue != null && !aDefaultValue.isEmpty())
		{
			sql.append(" WITH VALUES");
		}

		logWithPrefix(aLog, sql);

		try (PreparedStatement exec = aConn.prepareStatement(sql.toString()))
		{
			exec.executeUpdate();
			aConn.commit();
		}
	}

	public void renameColumn(
		String aTableName,
		String aOldName,
		ZColumnDefinition aNewName,
		Connection aConn,
		EMailNotifyLogger aLog,
		ZIndexDefinition[] aAdditionalIndexDefinitions)
	throws SQLException
	{
		// Produces "sp_rename 'T.OLD', 'NEW', 'COLUMN'"; only mName is read from the new column
		// definition.
		StringBuilder sql = new StringBuilder();
		sql.append("sp_rename '");
		sql.append(aTableName);
		sql.append('.');
		sql.append(aOldName);
		sql.append("', '");
		sql.append(aNewName.mName);
		sql.append("', 'COLUMN'");

		logWithPrefix(aLog, sql);

		try (Statement select = aConn.createStatement())
		{
			select.execute(sql.toString());
			aConn.commit();
		}
	}

	public void dropColumns(
		String aTableName,
		Collection<String> aColumns,
		Connection aConn,
		EMailNotifyLogger aLog)
	throws SQLException
	{
		// Indexes and default constraints are removed before the DROP COLUMN, because SQL Server
		// rejects dropping a column that is still referenced by them.
		dropIndexesWithColumns(aTableName, aColumns, aConn, aLog);

		for (String column : aColumns)
		{
			removeDefaultConstraintsOnColumn(aTableName, column, aConn, aLog);
		}

		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ");
		sql.append(aTableName);
		sql.append(" DROP COLUMN ");

		// A comma goes before every column except the first, so ["A","B"] gives "ALTER TABLE T
		// DROP COLUMN A,B" as one statement.
		boolean firstColumn = true;
		for (String column : aColumns)
		{
			if (!firstColumn)
			{
				sql.append(',');
			}

			sql.append(column);
			firstColumn = false;
		}

		logWithPrefix(aLog, sql);

		try (Statement statement = aConn.createStatement())
		{
			statement.execute(sql.toString());
			aConn.commit();
		}
	}

	/**
	 * Looks up default constraint names in the catalog views by table and column name, limited to
	 * the dbo schema, and drops each one with its own statement and commit. If there is no default
	 * constraint, nothing is executed.
	 */
	private void removeDefaultConstraintsOnColumn(String aTableName, String aColumn, Connection aConn, EMailNotifyLogger aLog)
	throws SQLException
	{
		String sql = "SELECT default_constraints.name"
			+ " FROM sys.all_columns"
			+ " INNER JOIN sys.tables ON all_columns.object_id = tables.object_id"
			+ " INNER JOIN sys.schemas ON tables.schema_id = schemas.schema_id"
			+ " INNER JOIN sys.default_constraints ON all_columns.default_object_id = default_constraints.object_id"
			+ " WHERE schemas.name = 'dbo'"
			+ " AND tables.name = ?"
			+ " AND all_columns.name = ?";

		try (PreparedStatement select = aConn.prepareStatement(sql))
		{
			select.setString(1, aTableName);
			select.setString(2, aColumn);

			ResultSet rs = select.executeQuery();
			// Each drop runs on a second statement of the same connection while this result set is
			// still open.
			while (rs.next())
			{
				String defaultConstraintName = rs.getString(1);

				StringBuilder sql2 = new StringBuilder();
				sql2.append("ALTER TABLE ");
				sql2.append(aTableName);
				sql2.append(" DROP CONSTRAINT ");
				sql2.append(defaultConstraintName);

				logWithPrefix(aLog, sql2);

				try (Statement statement = aConn.createStatement())
				{
					statement.execute(sql2.toString());
					aConn.commit();
				}
			}
		}
	}

	protected String getIndexNameForDrop(String aTableName, String aIndexName)
	{
		// Gives the table-qualified form "T.IX" that is used when dropping an index.
		return aTableName + '.' + aIndexName;
	}

	public String getBitTestString(String aValueColumn, String aBitFlag)
	{
		// Bitwise AND in T-SQL, e.g. ("FLAGS","4") gives "FLAGS&4".
		return aValueColumn + '&' + aBitFlag;
	}

	public String getConcatString(String aStringLeft, String aStringRight)
	{
		// T-SQL concatenates strings with '+', e.g. "A+B".
		return aStringLeft + '+' + aStringRight;
	}


	/**
	 * Folds several columns into one distinct key for counting. ["A","B"] with flags [true,false]
	 * gives "count(distinct A+'-'+CAST(B AS NVARCHAR))". The flag array is indexed in parallel and
	 * must be at least as long as the column list.
	 */
	public String getCountDistinctString(String[] aColumnList, boolean[] aColumnVarcharFlag)
	{
		StringBuilder sb = new StringBuilder("count(distinct ");
		for(int i = 0; i < aColumnList.length; i++)
		{
			if(i > 0)
			{
				sb.append("+'-'+");
			}

			if(aColumnVarcharFlag[i])
			{
				sb.append(aColumnList[i]);
			}
			else
			{
				sb.append("CAST(");
				sb.append(aColumnList[i]);
				sb.append(" AS NVARCHAR)");
			}
		}

		sb.append(')');

		return sb.toString();
	}

	public String getChangeVarcharSizeString(String aTableName, String aColumnName, int aNewSize, boolean aNullable)
	throws SQLException
	{
		// E.g. ("T","C",50,false) gives "alter table T alter column C NVARCHAR(50) COLLATE
		// SQL_Latin1_General_CP1_CS_AS NOT NULL".
		return "alter table " + aTableName + " alter column " + aColumnName + " " + getDatatype(JDBCPluginDataType.STRING, aNewSize, 0) + (aNullable ? "" : " NOT NULL");
	}

	public boolean isFullTransactionsSupported()
	{
		return false;
	}

	/**
	 * Inserts TOP with one more row than the limit into a SELECT. Input that does not start with
	 * "select" after trimming is returned unchanged. "select distinct a from t" with 100 becomes
	 * "select distinct TOP 101  a from t".
	 */
	public String optimizeSQLForLimitedResultRows(String aSQL, int aMaxResultRows)
	{
		String sql = DBUtil.trimSQLStatement(aSQL);

		String sqlLowerCase = sql.toLowerCase();
		if (sqlLowerCase.startsWith("select"))
		{
			// 6 is the length of "select"; the loop skips the whitespace after it so DISTINCT can
			// be found directly.
			int positionAfterSelectWordStart = 6;

			while (positionAfterSelectWordStart < sqlLowerCase.length() && Character.isWhitespace(sqlLowerCase.charAt(positionAfterSelectWordStart)))
			{
				positionAfterSelectWordStart++;
			}

			if (positionAfterSelectWordStart < sqlLowerCase.length() && sqlLowerCase.indexOf("distinct", positionAfterSelectWordStart) == positionAfterSelectWordStart)
			{
				// 8 is the length of "distinct"; TOP must follow DISTINCT, so it is inserted after
				// that keyword.
				int positionAfterDistinctWord = positionAfterSelectWordStart + 8;
				sql = sql.substring(0, positionAfterDistinctWord) + " TOP " + (aMaxResultRows+1) + ' ' + sql.substring(positionAfterDistinctWord);
			}
			else
			{
				// Without DISTINCT, TOP goes straight after the six letters of SELECT, and the
				// original spacing is kept after it.
				sql = sql.substring(0, 6) + " TOP " + (aMaxResultRows+1) + ' ' + sql.substring(6);
			}
		}

		return sql;
	}

	/**
	 * No-op hook that createTable calls before building its statement; subclasses may override it.
	 */
	protected void prepareForCreateTable(ZTable aTable, ZIndexDefinition[] aIndexInformations, EMailNotifyLogger aLog, Connection aConn)
	throws SQLException
	{
	}

	/**
	 * Builds "CREATE TABLE T (A INT NOT NULL,B BIT)" from the table's columns. Indexes are created
	 * only when the index array is non-null and aCreateIndexes is true. Any failure is rethrown
	 * wrapped with the full CREATE text.
	 */
	public void createTable(ZTable aTable, ZIndexDefinition[] aIndexInformations, Connection aConn, EMailNotifyLogger aLog, boolean aCreateIndexes)
	throws SQLException
	{
		prepareForCreateTable(aTable, aIndexInformations, aLog, aConn);

		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append(aTable.mName);
		sb.append(" (");

		for (int i = 0; i < aTable.mColumns.length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(aTable.mColumns[i].mName);
			sb.append(' ');

			sb.append(getDatatype(aTable.mColumns[i].mDatatype, aTable.mColumns[i].mSize, aTable.mColumns[i].mScale));

			// Nullability here is taken from mIsNullable, whereas addNewColumn and updateColumn
			// compare against NullableType.NO.
			if (!aTable.mColumns[i].mNullableType.mIsNullable)
			{
				sb.append(" NOT NULL");
			}
		}

		sb.append(')');

		logWithPrefix(aLog, sb);

		// Tells a failed CREATE apart from a failed index creation, so the drop below is attempted
		// only when the table exists.
		boolean tableCreated = false;
		try (Statement exec = aConn.createStatement())
		{
			exec.executeUpdate(sb.toString());
			tableCreated = true;

			if (aIndexInformations != null && aCreateIndexes)
			{
				createIndexes(aTable.mName, aIndexInformations, aConn, aLog);
			}
		}
		catch (SQLException e)
		{
			// If the table was created, it may exist without its indexes at this point, so it is
			// dropped. A failed drop is logged and notified, but the create error is still thrown.
			if (tableCreated)
			{
				logWithPrefix(aLog, "Error in create table, dropping table " + aTable.mName);
				try (Statement exec = aConn.createStatement())
				{
					exec.executeUpdate("DROP TABLE " + aTable.mName);
				}
				catch (SQLException re)
				{
					aLog.logAndNotify(getClass().getSimpleName() + ": Unable to drop table " + aTable.mName + ": " + Util.getStackTrace(re));
				}
			}


			// The message shows the failing statement, and getMessage appends the original error's
			// message from the chained next exception set just below.
			final SQLException ret = new SQLException("Error in creating table while executing:\r\n" + sb){
				@Override
				public String getMessage() {
					return super.getMessage() + "\r\n" +
							"Original SQLException was:\r\n" +
							getNextException().getMessage();
				};
			};
			ret.setNextException(e);
			throw ret;
		}
		finally
		{
			// The commit runs after success and after failure; an error from it is ignored, so it
			// cannot replace the exception being thrown.
			try
			{
				aConn.commit();
			}
			catch (SQLException e)
			{

			}
		}
	}

	public void createIndexInternal(String aTableName, ZIndexDefinition aIndexInformationFull, Connection aConn, EMailNotifyLogger aLog)
	throws SQLException
	{
		// E.g. a unique index IX on columns A and B gives "CREATE UNIQUE INDEX IX ON T (A,B)".
		StringBuilder sb = new StringBuilder("CREATE ");
		if (aIndexInformationFull.mUnique)
		{
			sb.append("UNIQUE ");
		}
		sb.append("INDEX ");
		sb.append(aIndexInformationFull.mName);
		sb.append(" ON ");
		sb.append(aTableName);
		sb.append(" (");

		for (int i = 0; i < aIndexInformationFull.mIndexColumns.length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(aIndexInformationFull.mIndexColumns[i].mName);
		}

		sb.append(')');

		logWithPrefix(aLog, sb);

		try (Statement stmt = aConn.createStatement())
		{
			stmt.executeUpdate(sb.toString());
			aConn.commit();
		}
	}

	public boolean hasGlobalIndexNames()
	{
		return false;
	}

	public boolean isIndexRenamingSupported()
	{
		return false;
	}

	public void renameGlobalIndex(String aOldName, String aNewName, Connection aConn, EMailNotifyLogger aLog)
	{
		// Always throws; this matches isIndexRenamingSupported returning false.
		throw new UnsupportedOperationException();
	}

	/**
	 * Runs in this order: drop indexes containing the column (only when additional index
	 * definitions are given), replace the default constraint (only for a non-empty default value),
	 * ALTER COLUMN, then recreate the given indexes. Each step commits separately.
	 */
	public void updateColumn(String aTableName, ZColumnDefinition aColumn, boolean aModifyNull, Connection aConn, EMailNotifyLogger aLog, String aDefaultValue, String aDefaultExpression, ZIndexDefinition[] aAdditionalIndexDefinitions)
	throws SQLException, UnsupportedEncodingException
	{
		//We need to remove any indexes that have this column, before modifying it.

		if (aAdditionalIndexDefinitions != null)
		{
			Vector v = new Vector();
			v.add(aColumn.mName);
			this.dropIndexesWithColumns(aTableName, v, aConn, aLog);
		}

		if (aDefaultValue != null && !aDefaultValue.isEmpty())
		{
			// delete old default constraint
			removeDefaultConstraintsOnColumn(aTableName, aColumn.mName, aConn, aLog);

			// install new default constraint
			StringBuilder sql = new StringBuilder();
			sql.append("ALTER TABLE ");
			sql.append(aTableName);
			sql.append(" ADD ");

			appendDefaultClause(aColumn, aDefaultValue, aDefaultExpression, sql);

			// "FOR column" binds the new default constraint to the column, e.g. "ALTER TABLE T
			// ADD" followed by the default clause and then "FOR C".
			sql.append(" FOR ");
			sql.append(aColumn.mName);
			sql.append(' ');

			logWithPrefix(aLog, sql);

			try (PreparedStatement exec = aConn.prepareStatement(sql.toString()))
			{
				exec.executeUpdate();
				aConn.commit();
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(aTableName);
		sb.append(" ALTER COLUMN ");
		sb.append(aColumn.mName);
		sb.append(' ');
		sb.append(getDatatype(aColumn.mDatatype, aColumn.mSize, aColumn.mScale));

		if (aColumn.mNullableType == NullableType.NO)
		{
			sb.append(" NOT NULL");
		}

		logWithPrefix(aLog, sb);

		try (PreparedStatement exec = aConn.prepareStatement(sb.toString()))
		{
			exec.executeUpdate();
			aConn.commit();
		}

		if (aAdditionalIndexDefinitions != null)
		{
			for (ZIndexDefinition index : aAdditionalIndexDefinitions)
			{
				// Only the supplied definitions are recreated; indexes dropped above that are not
				// in this array are not restored here.
				this.createIndex(aTableName, index, aConn, aLog);
			}
		}

		aConn.commit();
	}

	/**
	 * Maps plugin types to SQL Server column types. Strings become case-sensitive NVARCHAR with a
	 * default length of 4000 when the size is 0 or negative. DOUBLE maps to FLOAT and FLOAT to
	 * REAL. DECIMAL uses size as precision and scale as scale, e.g. (10,2) gives DECIMAL(10,2).
	 * Unmapped types throw SQLException.
	 */
	protected String getDatatype(JDBCPluginDataType aType, int aSize, int aScale)
	throws SQLException
	{
		if (aType == JDBCPluginDataType.STRING)
		{
			return "NVARCHAR(" + (aSize > 0 ? aSize : 4000) + ") COLLATE SQL_Latin1_General_CP1_CS_AS";
		}
		else if (aType == JDBCPluginDataType.BOOLEAN)
		{
			return "BIT";
		}
		else if (aType == JDBCPluginDataType.POSITIVE_BYTE)
		{
			return "TINYINT";
		}
		else if (aType == JDBCPluginDataType.SHORT)
		{
			return "SMALLINT";
		}
		else if (aType == JDBCPluginDataType.INT)
		{
			return "INT";
		}
		else if (aType == JDBCPluginDataType.LONG)
		{
			return "BIGINT";
		}
		else if (aType == JDBCPluginDataType.FLOAT)
		{
			return "REAL";
		}
		else if (aType == JDBCPluginDataType.DOUBLE)
		{
			return "FLOAT";
		}
		else if (aType == JDBCPluginDataType.CHAR)
		{
			return "NCHAR(1)";
		}
		else if (aType == JDBCPluginDataType.DECIMAL)
		{
			return "DECIMAL(" + aSize + ',' + aScale + ')';
		}

		throw new SQLException("Unknown JDBCPluginDataType");
	}

	public String castColumn(String aColumn, JDBCPluginDataType aType)
	throws SQLException
	{
		// LONG is the only type that can be cast; every other type throws.
		if (aType == JDBCPluginDataType.LONG)
		{
			return "CAST(" + aColumn + " AS BIGINT)";
		}

		throw new SQLException("Unsupported JDBCPluginDataType");
	}

	/**
	 * Helper method that determines the major version of the used database
	 * with the given connection.
	 *
	 * @return major version of the database
	 */
	protected int getDatabaseMajorVersion(Connection aConn)
	throws SQLException
	{
		// The cache is keyed by the connection object, so the version query runs once per
		// connection.
		Integer majorNumber = this.mDatabaseMajorVersionBuffer.get(aConn);
		if (majorNumber == null)
		{
			try (Statement stmt = aConn.createStatement())
			{
				/*
				 * Try to receive the version with this statement.
				 * On error we will try the old way.
				 */
				SQLException e1 = null;
				String productVersion = null;
				// SERVERPROPERTY returns a dotted string; the digits before the first dot are the
				// major number, e.g. "12.3.4" gives 12.
				try (ResultSet rs = stmt.executeQuery("select CONVERT(varchar(200),SERVERPROPERTY('productversion'))"))
				{
					rs.next();
					productVersion = rs.getString(1);
				}
				catch (SQLException re)
				{
					e1 = re;
				}

				if(e1 == null)
				{
					int separatorIndex = productVersion.indexOf('.');
					if (separatorIndex == -1)
					{
						throw new SQLException("Could not determine database major version (" + productVersion + ")");
					}

					try
					{
						majorNumber = Integer.valueOf(productVersion.substring(0, separatorIndex).trim());
					}
					catch (NumberFormatException nfe)
					{
						throw new SQLException("Could not determine database major version (" + productVersion + ")");
					}
				}
				else
				{
					/*
					 * Try the old way:
					 * Ask the database for the version string and extract
					 * the major number between the first '-' and the following '.'.
					 * If this fails too, the first error is thrown.
					 */
					String timestamp;
					try (ResultSet rs = stmt.executeQuery("select @@version"))
					{
						rs.next();
						timestamp = rs.getString(1);
					}
					catch (SQLException e2)
					{
						// When the fallback also fails, the first query's error is thrown, not the
						// second one.
						throw e1;
					}

					// The major number is read between the first '-' and the next '.', e.g.
					// "Server - 9.00.1" gives " 9", which is trimmed to 9.
					int minusIndex = timestamp.indexOf('-');
					if (minusIndex == -1)
					{
						throw e1;
					}
					int separatorIndex = timestamp.indexOf('.', minusIndex);
					if (separatorIndex == -1)
					{
						throw e1;
					}
					try
					{
						majorNumber = Integer.valueOf(timestamp.substring(minusIndex + 1, separatorIndex).trim());
					}
					catch (NumberFormatException nfe)
					{
						throw e1;
					}
				}

				// The version is stored only after it has been parsed; failures are not cached, so
				// the next call tries again.
				this.mDatabaseMajorVersionBuffer.put(aConn, majorNumber);
			}
		}

		return majorNumber.intValue();
	}

	public long getDBSize(Connection aConn)
	throws SQLException, UnsupportedOperationException
	{
		long ret = -1;
		// sp_spaceused may first return update counts. The loop skips them until a result set
		// appears, and throws when getMoreResults reports no result and the update count is -1,
		// meaning no more results.
		try (CallableStatement stmt = aConn.prepareCall("exec sp_spaceused @updateusage='false'"))
		{
			boolean hasResults = stmt.execute();

			while (!hasResults)
			{
				hasResults = stmt.getMoreResults();
				if(!hasResults && stmt.getUpdateCount() == -1)
				{
					throw new SQLException("Unable to determine database size (No ResultSet).");
				}
			}

			ResultSet rs = stmt.getResultSet();
			if (!rs.next())
			{
				throw new SQLException("Unable to determine database size (Empty ResultSet).");
			}

			// The second column is a size with a unit after a space; the number before the space
			// is multiplied by 1024*1024 and rounded, e.g. "2.5 MB" gives 2621440.
			String strValue = rs.getString(2).trim();
			int pos = strValue.indexOf(' ');

			double value = Double.parseDouble(strValue.substring(0, pos));
			ret = Math.round(value * 1024 * 1024);

		}

		return ret;
	}

	public void prepareConnectionForSafeQueryOnEventsTable(Connection who)
	throws SQLException
	{
		final DatabaseMetaData databaseMetadata = who.getMetaData();

		// Read uncommitted lets queries on the events table read without taking shared locks; it
		// is set only when the driver reports support for it.
		if (databaseMetadata.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
		{
			who.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
	}

	public void undoPrepareConnectionForSafeQueryOnEventsTable(Connection who)
	throws SQLException
	{
		final DatabaseMetaData databaseMetadata = who.getMetaData();

		// Sets read committed when it is supported, whatever level the connection had before
		// prepareConnectionForSafeQueryOnEventsTable.
		if (databaseMetadata.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED))
		{
			who.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
	}

	@Override
	public void cleanupDeadSystemConnection(ExConnection aConnection, EMailNotifyLogger aLogger)
	{
		super.cleanupDeadSystemConnection(aConnection, aLogger);

		// Removes the cached major version for this connection after the superclass cleanup, so
		// the buffer keeps no entry for the dead connection.
		mDatabaseMajorVersionBuffer.remove(aConnection);
	}
}
