package com.mitevik.lui.db;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.TreeSet;
import java.util.Vector;

public class DBUtil {
	/** number of items per commit */
	public static final int COMMIT_SIZE = 1000;

	/** number of items per batch */
	public static final int BATCH_SIZE = 100;

    /**
     * used to identify individual user references in the
     * varchar columns: N[0-9]+
     */
    public static final String ID_TYPE_USER_REF = "N";

    /**
     * used to identify group references in the
     * varchar columns: G[A-Za-z0-9_\\-]+
     */
    public static final String ID_TYPE_GROUP = "G";

    // Hidden constructor:
    private DBUtil() { }

	public static void initDatabaseTables(int limitVersion)
        throws SQLException, InternalServerException
    {
        int createCount = 0;
        try (Connection mConn = LUIMain.getMainDBConnection()) {
            for (DatabaseTableWithIndexes tableDef : TableList.getTables(limitVersion).values()) {
	            // A false result is counted as a created table.
	            if (!tableDef.checkIfTableExistsAndInitIfNecessary(mConn, true))
	                createCount++;
	        }
		}
        if (createCount == 0)
            LUIMain.sLogger.log("All database tables for version " + limitVersion + " found.");
        else
            LUIMain.sLogger.log("Created " + createCount + " missing database tables for version " + limitVersion + ".");
    }

	/*
	 * Remove all temporary tables from database
	 */
	public static void dropTempTables()
		throws SQLException
	{
		LUIMain.sLogger.log("Removing temporary tables from database...");
		try (Connection mConn = LUIMain.getMainDBConnection()) {
	        // Names are collected first so that the metadata result set is closed before any table is
	        // dropped.
	        Vector<String> tableNames = new Vector<String>();
	        try (ResultSet rset = mConn.getMetaData().getTables(mConn.getCatalog(), null, "LUI_TEMP%", new String[] { "TABLE" })) {
		        while (rset.next())
		        	tableNames.add(rset.getString("TABLE_NAME"));
	        }
	        for (String tableName : tableNames) {
		        	// Each drop is committed on its own and a failure is only logged, so one table
		        	// that cannot be dropped does not stop the rest.
		        	try (Statement stmt = mConn.createStatement()) {
		                stmt.executeUpdate("DROP TABLE " + tableName);
		                mConn.commit();
		                LUIMain.sLogger.log("Temporary table " + tableName + " dropped");
		        	} catch (SQLException ex) {
		                LUIMain.sLogger.log("Unable to drop temporary table " + tableName + ": " + ex + ", continuing anyway...");
		        	}
		        }
		}
	}

	public static void dropLUITables(Connection conn, SystemDatabasePlugin plugin) throws SQLException {
		Vector<String> tableNames = new Vector<String>();
		// Names are collected first so that the metadata result set is closed before any table is
		// dropped.
		try (ResultSet rset = conn.getMetaData().getTables(conn.getCatalog(), null, "LUI%", new String[] { "TABLE" })) {
			while (rset.next())
				tableNames.add(rset.getString("TABLE_NAME"));
		}
		for (String tableName : tableNames) {
			try {
				plugin.dropTable(tableName, conn);
			} catch (SQLException ex) {
				LUIMain.sLogger.log("Unable to drop LUI table " + tableName + ": " + ex + ", continuing anyway...");
			}
		}
	}

	/**
	 * @param tableName
	 * @param conn the DB connection
	 * @return true if table exists in system catalog
	 */
	public static boolean checkTableExists(String tableName, Connection conn)
	    throws SQLException
	{
		// The name is passed as a metadata pattern, so this is true as soon as one table matches.
		try (ResultSet result = conn.getMetaData().getTables(conn.getCatalog(), null, tableName, new String[] {"TABLE"})) {
			return result.next();
		}
	}

	/**
	 * This method will call getString followed by re-endcoding the input from the database
	 * using given charset.
	 * This is a utility method applacating the missing charset feature of drivers.
	 */
    public static String getStringCharsetSafe(ResultSet rset, int col, String charSet)
    	throws SQLException, InternalServerException
    {
    	String str = rset.getString(col);
    	try {
	    	// Undoes a driver that decoded bytes as ISO-8859-1: getBytes("ISO8859_1") gives back
	    	// the original byte for each char, and these bytes are then decoded with charSet.
	    	// Example with UTF-8: stored bytes C3 A9 arrive as "Ã©" and come back as "é".
	    	if (str != null)
	    		str = new String(str.getBytes("ISO8859_1"), charSet);
			return str;
		} catch (UnsupportedEncodingException ex) {
			throw new InternalServerException("Charset error", ex);
		}
    }

    /**
     * Same as above method, but the value is re-encoded using ISO8859_1.
     */
    public static String getStringCharsetSafeISO1(ResultSet rset, int col)
		throws SQLException
	{
		String str = rset.getString(col);
		try {
			// This is a round trip through ISO-8859-1, so characters outside that set come back as
			// '?'.
			if (str != null)
				str = new String(str.getBytes("ISO8859_1"), "ISO8859_1");
		} catch (UnsupportedEncodingException ex) { }
		return str;
	}

    /**
     * This method will re-encode the output and call setString to put value to database
     * using given charset.
     * This is a utility method applacating the missing charset feature of drivers.
     */
    public static void setStringCharsetSafe(PreparedStatement stmt, int index, String value, String charSet)
    	throws SQLException, InternalServerException
    {
    	try {
	    	// Inverse of getStringCharsetSafe: the value is encoded with charSet and each byte
	    	// becomes one char, for a driver that writes chars as ISO-8859-1 bytes. value must not
	    	// be null.
	    	stmt.setString(index, new String(value.getBytes(charSet), "ISO8859_1"));
		} catch (UnsupportedEncodingException ex) {
			throw new InternalServerException("Charset error", ex);
		}
    }

    /**
     * Same as above method, but the value is re-encoded using ISO8859_1.
     */
	public static void setStringCharsetSafeISO1(PreparedStatement stmt, int index, String value)
		throws SQLException
	{
		try {
			// Same round trip as the getter: characters outside ISO-8859-1 are stored as '?'.
			// value must not be null.
			stmt.setString(index,  new String(value.getBytes("ISO8859_1"), "ISO8859_1"));
		} catch (UnsupportedEncodingException ex) { }
	}

	/**
	 * Will retrieve the values from rset for column refIndex and typeIndex and deliver a new CacheScope.
	 */
	public static CacheScope getScopeFromLuiID(ResultSet rset, int refIndex, int typeIndex)
		throws SQLException
	{
        // Only type "N" is read as a user reference, and its ref must parse as an integer. Any
        // other type is read as a group. The type column must not be null.
        if (rset.getString(typeIndex).equals(DBUtil.ID_TYPE_USER_REF))
         	return new CacheScope(java.lang.Integer.valueOf(rset.getString(refIndex)));
		else
            return new CacheScope(rset.getString(refIndex));
	}

	/**
	 * Will set the values from scope to stmt at refIndex and typeIndex.
	 */
	public static void setLuiIDFromScope(CacheScope scope, PreparedStatement stmt, int refIndex, int typeIndex)
		throws SQLException
	{
		if (scope.isGroupScope()) {
			stmt.setString(refIndex, scope.getmGroup());
			stmt.setString(typeIndex, ID_TYPE_GROUP);
		}
		else {
			stmt.setString(refIndex, scope.getmRef().toString());
			stmt.setString(typeIndex, ID_TYPE_USER_REF);
		}
	}

	/**
	 * trims (whitespace) and elimiates all trailing ; on a SQL statement to the extent possible
	 */
	public static String trimSQLStatement(String stmt) {
		// Trimming happens once, before semicolons are removed: "select 1 ;; " becomes "select 1 "
		// with its inner trailing space kept.
		stmt = stmt.trim();
		while (stmt.endsWith(";"))
			stmt = stmt.substring(0, stmt.length()-1);
		return stmt;
	}

	/**
	 * Will return successfully if the statement is an SQL select, call or execute statement.
	 */
	public static void validateAllowedSelectStatement(String stmt)
		throws SQLException
	{
		if (isIllegalSelectStatement(stmt))
			throw new SQLException("SQL-statement is not a select/call/execute query.");
	}

	/**
	 * @return true if statement is NOT a select, call or execute query
	 */
	public static boolean isIllegalSelectStatement(String stmt) {
		stmt = stmt.toLowerCase();
		// Only the leading keyword is checked, case-insensitively, and it must be followed by a
		// space. "select\t1" or a statement with leading whitespace counts as illegal.
		return !stmt.startsWith("select ")
				&& !stmt.startsWith("call ")
				&& !stmt.startsWith("{call ")
				&& !stmt.startsWith("exec ")
				&& !stmt.startsWith("execute ");
	}

	/**
	 * This method returns a prepared statement by converting the given values vector with the statement.
	 * Will only support string,number(byte/integer/long),boolean.
	 */
	public static PreparedStatement createPreparedStatement(String stmt, Vector<Object> values, Connection conn)
		throws SQLException
	{
		PreparedStatement result = conn.prepareStatement(stmt);
		for (int i = 0; i < values.size(); i++) {
			Object valueTo = values.elementAt(i);
			// JDBC parameters are 1-based, hence i + 1. A null element is not supported and fails
			// on getClass().
			if (valueTo instanceof java.lang.Byte)
				result.setByte(i + 1, ((Byte)valueTo).byteValue());
			else if (valueTo instanceof Boolean)
				result.setBoolean(i + 1, ((Boolean)valueTo).booleanValue());
			else if (valueTo instanceof Integer)
				result.setInt(i + 1, ((Integer)valueTo).intValue());
			else if (valueTo instanceof Long)
				result.setLong(i + 1, ((Long)valueTo).longValue());
			else if (valueTo instanceof String)
				result.setString(i + 1, (String)valueTo);
			else
				throw new IllegalArgumentException("values vector contains a value with an unsupported type: " + valueTo.getClass());
		}
		return result;
	}

	/**
	 * This method returns the number of columns in an SQL table.
	 */
	public static int getColumnCount(String table, Connection conn)
		throws SQLException
	{
		try (Statement stmt = conn.createStatement()) {
			// "where 1=0" matches no rows, so only the column metadata is fetched.
			ResultSet rset = stmt.executeQuery("select * from " + table + " where 1=0");
			return rset.getMetaData().getColumnCount();
		}
	}

	/**
	 * returns "?,?,?" etc, for the specified number of literal question marks
	 * @param count must be at least 1
	 * @return a comma separated list of the specified number of question marks
	 */
	public static String getInClauseQuestionMarks(int count) {
		assert count >= 1;

		// Example: count 3 gives "?,?,?". With assertions disabled, 0 or a negative count also
		// yields "?".
		if (count == 1)
			return "?";

		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < count; i++)
			marks.append(",?");
		return marks.toString();
	}

	/**
	 * Changes size of a varchar column in the specified table, dropping and re-creating the specified
	 * indexes on the table while doing so.
	 * NOTE: the method will NOT modify the specified collection of indexes
	 * @param sysDb the SystemDatabasePlugin to use
	 * @param tableName the name of the table to change
	 * @param columnName the name of the column to change the size of
	 * @param newSize the new size of the column
	 * @param nullable true if the column can be null
	 * @param indexedColumns the index definitions in which the specified column is included;
	 *                       if not existing, simply keep this collection empty (null works too)
	 * @param conn the DB connection
	 * @param logger the logger for status messages
	 * @throws SQLException on DB error
	 */
    public static void changeVarcharSize(SystemDatabasePlugin sysDb,
                                         String tableName,
                                         String columnName,
                                         int newSize,
                                         boolean nullable,
                                         Collection<ZIndexDefinition> indexedColumns,
                                         Connection conn,
                                         EMailNotifyLogger logger)
        throws SQLException
    {
		// remove the given indexes on the specified table:
        if (indexedColumns != null) {
            // Indexes containing the column are dropped before the change and re-created after it.
            // If the change throws, they are not re-created.
            for (ZIndexDefinition index : indexedColumns)
                sysDb.dropIndex(tableName, index, conn, logger);
        }

        // change the column size:
        String stmtStr = sysDb.getChangeVarcharSizeString(tableName, columnName, newSize, nullable);
        logger.log("Changing size of " + columnName + ": " + stmtStr);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(stmtStr);
            conn.commit();
        }

		// re-create the indexes:
        if (indexedColumns != null) {
            for (ZIndexDefinition index : indexedColumns)
                sysDb.createIndex(tableName, index, conn, logger);
        }
    }

    /**
     * If needed, a new connection will be created for streaming read access (typically not used to write anything).
     * @return the connection to use for streaming read access (typically not used to write anything), or null if the active connection is sufficient
     * @throws SQLException if SQL error occurs
     */
    @Nullable
    public static Connection getStreamingReadConnectionIfNecessary()
        throws SQLException
    {
        SystemDatabasePlugin sysDb = LUIMain.getMainDBPlugin();
        // Returns a pooled connection only when the plugin requires a separate one, and the caller
        // then owns it and must release it. null means the caller's active connection is used.
        if (sysDb.isExtraConnectionRequiredForStreamingAccess()) {
        	ExConnection streamingConn = LUIMain.getMainDBConnection();
            sysDb.prepareConnectionForStreamingAccess(streamingConn);
            return streamingConn;
        }
        return null;
    }

    /**
     * @param conn the DB connection
     * @param tableName the database table to examine
     * @param colName the column whose index names we want
     * @return a TreeSet of the names of the indices on the specified table/column; good for iterating
     * @throws SQLException
     */
	public static TreeSet<String> getIndexNamesForColumn(Connection conn, String tableName, String colName)
		throws SQLException
	{
        TreeSet<String> result = new TreeSet<String>();
        // unique=false returns all indexes, not only unique ones. The TreeSet keeps each name
        // once, in sorted order.
        try (ResultSet rset = conn.getMetaData().getIndexInfo(conn.getCatalog(), null, tableName, false, false)) {
            while (rset.next()) {
                String curColumnName = rset.getString("COLUMN_NAME");
                if (!rset.wasNull() && curColumnName != null && curColumnName.equals(colName)) {
                    String indexName = rset.getString("INDEX_NAME");
                    if (!rset.wasNull() && indexName != null)
                        result.add(indexName);
                }
            }
        }
        return result;
    }

	/**
	 * @param conn the DB connection
	 * @param tableName the database table to examine
	 * @param columnName the database column to examine
	 * @return true if the specified column is present in the specified database table
	 * @throws SQLException if SQL error occurs
	 */
	public static boolean isColumnPresentInDatabaseTable(Connection conn, String tableName, String columnName)
		throws SQLException
	{
		// As in checkTableExists, both names are metadata patterns, and any matching column gives
		// true.
		try (ResultSet rset = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, columnName)) {
            return rset.next();
    	}
	}
}
