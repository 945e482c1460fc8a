package com.mitevik.lui.db.oracle;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Common base of the Oracle plugins (thin driver, cluster, 8i). Oracle stores empty strings as
 * NULL, so string columns are always created nullable; unbounded string columns become
 * VARCHAR2 columns whose length is chosen so that every index stays within the maximum key
 * length of the database.
 */
public abstract class OracleDriverPluginBase extends SystemDatabasePlugin
{
	private static final String DRIVER_CLASS_NAME = "oracle.jdbc.OracleDriver";

	/**
	 * Largest VARCHAR2 column, in characters.
	 */
	private static final int MAX_CHARS_IN_VARCHAR = 4000;

	/**
	 * Worst case bytes of one character in the database character set.
	 */
	private static final int MAX_BYTES_PER_CHARACTER = 3;

	/**
	 * Whether outer joins use Oracle's "(+)" syntax instead of ANSI joins.
	 */
	protected abstract boolean isLegacyJoinMode();

	/**
	 * Maximum total size, in bytes, of the columns of one index.
	 */
	protected abstract int getMaximumKeyLength();

	@Override
	protected String getDriverClassName()
	{
		return DRIVER_CLASS_NAME;
	}

	/**
	 * URL of the thin driver for one instance, e.g. "jdbc:oracle:thin:@dbhost:1521:ORCL".
	 */
	protected String createURL(String aHost, String aPort, String aSID)
	{
		return "jdbc:oracle:thin:@" + aHost + ":" + aPort + ":" + aSID;
	}

	@Override
	public void verifyDBVersion(Connection aConn) throws SQLException
	{
		// Oracle 8 and later are supported.
		if (aConn.getMetaData().getDatabaseMajorVersion() < 8)
		{
			throw new SQLException("Unsupported Oracle version " + aConn.getMetaData().getDatabaseProductVersion());
		}
	}

	@Override
	public void verifyDBVersionForSystemConnection(Connection aConn, EMailNotifyLogger aLogger) throws SQLException
	{
		verifyDBVersion(aConn);
	}

	@Override
	public void renameTable(String aOldName, String aNewName, Connection aConn, EMailNotifyLogger aLogger) throws SQLException
	{
		String sql = "RENAME " + aOldName + " TO " + aNewName;
		logWithPrefix(aLogger, sql);
		try (Statement stmt = aConn.createStatement())
		{
			stmt.execute(sql);
			aConn.commit();
		}
	}

	@Override
	public void createTable(ZTable aTable, ZIndexDefinition[] aIndexes, Connection aConn, EMailNotifyLogger aLogger,
		boolean aCreateIndexes) throws SQLException
	{
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append(aTable.mName).append(" (");
		for (int i = 0; i < aTable.mColumns.length; i++)
		{
			ZColumnDefinition col = aTable.mColumns[i];
			if (i > 0)
			{
				sb.append(',');
			}
			int size = col.mSize;
			if (col.mDatatype == JDBCPluginDataType.STRING && size <= -1)
			{
				size = getUnboundedStringSize(col, aIndexes);
			}
			sb.append(col.mName).append(' ').append(getDatatype(col.mDatatype, size, col.mScale));
			// empty strings are NULL in Oracle, so string columns stay nullable
			if (!col.mNullableType.mIsNullable && col.mDatatype != JDBCPluginDataType.STRING
				&& col.mDatatype != JDBCPluginDataType.CHAR)
			{
				sb.append(" NOT NULL");
			}
		}
		sb.append(')');
		logWithPrefix(aLogger, sb);
		boolean tableCreated = false;
		try (Statement stmt = aConn.createStatement())
		{
			stmt.executeUpdate(sb.toString());
			tableCreated = true;
			if (aIndexes != null && aCreateIndexes)
			{
				createIndexes(aTable.mName, aIndexes, aConn, aLogger);
			}
		}
		catch (SQLException e)
		{
			logWithPrefix(aLogger, "Error in create table, dropping table " + aTable.mName + ". Error was: " + e.getMessage());
			if (tableCreated)
			{
				try (Statement stmt = aConn.createStatement())
				{
					stmt.executeUpdate("DROP TABLE " + aTable.mName);
				}
				catch (SQLException e2)
				{
					logWithPrefix(aLogger, "Unable to drop table " + aTable.mName + ": " + Util.getStackTrace(e2));
				}
			}
			SQLException ex = new SQLException("Error in creating table while executing:\r\n" + sb + "\r\nOriginal SQLException was:\r\n" + e.getMessage());
			ex.setNextException(e);
			throw ex;
		}
		finally
		{
			try
			{
				aConn.commit();
			}
			catch (SQLException ignored)
			{
			}
		}
	}

	/**
	 * Characters of an unbounded string column: the VARCHAR2 maximum, or for an indexed column
	 * its share of the maximum key length among the string columns of its smallest index.
	 */
	private int getUnboundedStringSize(ZColumnDefinition aColumn, ZIndexDefinition[] aIndexes)
	{
		int size = MAX_CHARS_IN_VARCHAR;
		if (aIndexes != null)
		{
			for (ZIndexDefinition index : aIndexes)
			{
				int stringColumns = 0;
				boolean uses = false;
				for (ZColumnDefinition col : index.mIndexColumns)
				{
					uses |= col.mName.equals(aColumn.mName);
					if (col.mDatatype == JDBCPluginDataType.STRING || col.mDatatype == JDBCPluginDataType.CHAR)
					{
						stringColumns++;
					}
				}
				if (uses)
				{
					size = Math.min(size, getMaximumKeyLength() / MAX_BYTES_PER_CHARACTER / stringColumns);
				}
			}
		}
		return size;
	}

	@Override
	protected void createIndexInternal(String aTableName, ZIndexDefinition aIndex, Connection aConn, EMailNotifyLogger aLogger)
		throws SQLException
	{
		StringBuilder sb = new StringBuilder("CREATE ");
		if (aIndex.mUnique)
		{
			sb.append("UNIQUE ");
		}
		sb.append("INDEX ").append(aIndex.mName).append(" ON ").append(aTableName).append(" (");
		for (int i = 0; i < aIndex.mIndexColumns.length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(aIndex.mIndexColumns[i].mName);
		}
		sb.append(')');
		logWithPrefix(aLogger, sb);
		try (Statement stmt = aConn.createStatement())
		{
			stmt.executeUpdate(sb.toString());
			aConn.commit();
		}
	}

	@Override
	public String getBitTestString(String aField, String aBit)
	{
		return "MOD(FLOOR(" + aField + "/" + aBit + "), 2)";
	}

	@Override
	public String getConcatString(String aLeft, String aRight)
	{
		return aLeft + "||" + aRight;
	}

	/**
	 * Non-string columns are converted with TO_CHAR so they can be concatenated, e.g.
	 * count(distinct NAME||'-'||TO_CHAR(ID)).
	 */
	@Override
	public String getCountDistinctString(String[] aColumns, boolean[] aIsString)
	{
		StringBuilder sb = new StringBuilder("count(distinct ");
		for (int i = 0; i < aColumns.length; i++)
		{
			if (i > 0)
			{
				sb.append("||'-'||");
			}
			if (aIsString[i])
			{
				sb.append(aColumns[i]);
			}
			else
			{
				sb.append("TO_CHAR(").append(aColumns[i]).append(')');
			}
		}
		return sb.append(')').toString();
	}

	@Override
	public String getChangeVarcharSizeString(String aTable, String aColumn, int aNewSize, boolean aIsPlSQL) throws SQLException
	{
		String sql = "alter table " + aTable + " modify " + aColumn + " " + getDatatype(JDBCPluginDataType.STRING, aNewSize, 0);
		// inside PL/SQL blocks DDL must run as dynamic SQL
		return aIsPlSQL ? "EXECUTE IMMEDIATE '" + sql + "'" : sql;
	}

	@Override
	public String optimizeSQLForLimitedResultRows(String aSQL, int aMaxRows)
	{
		String sql = DBUtil.trimSQLStatement(aSQL);
		if (sql.toLowerCase().startsWith("select"))
		{
			return "select * from (" + sql + ") where ROWNUM <= " + aMaxRows;
		}
		return sql;
	}

	@Override
	public boolean isFullTransactionsSupported()
	{
		return true;
	}

	@Override
	public boolean hasGlobalIndexNames()
	{
		return true;
	}

	@Override
	public boolean isIndexRenamingSupported()
	{
		return true;
	}

	@Override
	public void renameGlobalIndex(String aOldName, String aNewName, Connection aConn, EMailNotifyLogger aLogger) throws SQLException
	{
		String sql = "ALTER INDEX " + aOldName + " RENAME TO " + aNewName;
		logWithPrefix(aLogger, sql);
		try (Statement stmt = aConn.createStatement())
		{
			stmt.execute(sql);
			aConn.commit();
		}
	}

	/**
	 * Size of the segments (tables, indexes, LOBs) of the connected user.
	 */
	@Override
	public long getDBSize(Connection aConn) throws SQLException
	{
		try (Statement stmt = aConn.createStatement();
			 ResultSet rs = stmt.executeQuery("select sum(bytes) from user_segments"))
		{
			if (!rs.next())
			{
				throw new SQLException("Unable to determine database size.");
			}
			return rs.getLong(1);
		}
	}

	@Override
	protected String getDatatype(JDBCPluginDataType aType, int aSize, int aScale) throws SQLException
	{
		if (aType == JDBCPluginDataType.STRING)
		{
			return "VARCHAR2(" + (aSize <= -1 ? MAX_CHARS_IN_VARCHAR : aSize) + " CHAR)";
		}
		else if (aType == JDBCPluginDataType.BOOLEAN || aType == JDBCPluginDataType.POSITIVE_BYTE)
		{
			return "NUMBER(3)";
		}
		else if (aType == JDBCPluginDataType.SHORT)
		{
			return "NUMBER(5)";
		}
		else if (aType == JDBCPluginDataType.INT)
		{
			return "NUMBER(10)";
		}
		else if (aType == JDBCPluginDataType.LONG)
		{
			return "NUMBER(19)";
		}
		else if (aType == JDBCPluginDataType.FLOAT)
		{
			return "BINARY_FLOAT";
		}
		else if (aType == JDBCPluginDataType.DOUBLE)
		{
			return "BINARY_DOUBLE";
		}
		else if (aType == JDBCPluginDataType.CHAR)
		{
			return "CHAR(1 CHAR)";
		}
		else if (aType == JDBCPluginDataType.DECIMAL)
		{
			return "NUMBER(" + aSize + "," + aScale + ")";
		}
		throw new SQLException("Unknown JDBCPluginDataType");
	}

	@Override
	public String castColumn(String aColumn, JDBCPluginDataType aType) throws SQLException
	{
		if (aType == JDBCPluginDataType.LONG)
		{
			return "CAST(" + aColumn + " AS NUMBER(19))";
		}
		throw new SQLException("Unsupported JDBCPluginDataType");
	}

	@Override
	public int getTypeForSetNull(JDBCPluginDataType aType) throws SQLException
	{
		// BOOLEAN is stored as a number (see getDatatype)
		if (aType == JDBCPluginDataType.BOOLEAN)
		{
			return Types.NUMERIC;
		}
		return super.getTypeForSetNull(aType);
	}

	/**
	 * In legacy join mode the excluded set is joined with Oracle's "(+)" outer join syntax.
	 */
	@Override
	public String getDifferenceSetString(String aMainTable, String aKeyColumn, String[] aColumns, String aIncludedSet,
		String aExcludedSet, String aSpecialColumn)
	{
		if (!isLegacyJoinMode())
		{
			return super.getDifferenceSetString(aMainTable, aKeyColumn, aColumns, aIncludedSet, aExcludedSet, aSpecialColumn);
		}
		StringBuilder sbColumns = new StringBuilder();
		for (String column : aColumns)
		{
			if (!column.equals(aSpecialColumn))
			{
				if (sbColumns.length() > 0)
				{
					sbColumns.append(", ");
				}
				sbColumns.append(aIncludedSet).append('.').append(column);
			}
		}
		return "select " + sbColumns + " from " + aMainTable + ", " + aIncludedSet + ", " + aExcludedSet
			+ " where " + aMainTable + "." + aKeyColumn + " = " + aIncludedSet + "." + aKeyColumn
			+ " and " + aIncludedSet + "." + aSpecialColumn + " = " + aExcludedSet + "." + aSpecialColumn + "(+) and "
			+ aExcludedSet + "." + aSpecialColumn + " is null"
			+ " group by " + sbColumns
			+ " having count(*) >= 0";
	}
}
