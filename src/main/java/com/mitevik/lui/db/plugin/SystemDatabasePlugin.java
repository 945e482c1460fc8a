package com.mitevik.lui.db.plugin;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CommandMonitor;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseBackupRestorer;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.ibm.DB2V82ThinDriverPlugin;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin;
import com.mitevik.lui.db.oracle.OracleRACThinDriverPlugin;
import com.mitevik.lui.db.oracle.OracleThinDriverPlugin;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;
import com.mitevik.lui.db.sqlserver.JTDSDriverPlugin;
import com.mitevik.lui.db.sqlserver.MSSQLDriverPlugin;
import com.mitevik.lui.db.tables.SystemInfoTable;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Database specific stuff for internal use
 */
public abstract class SystemDatabasePlugin extends JDBCPlugin {

	/**
	 * connection parameters that were specified by user
	 */
	protected JDBCPluginParameters mSystemConnectionParameters;
	
	private TreeSet<String> mReservedWordsSet = null;

	public static final int CONNECTION_TIMEOUT = 30;

	private static final Vector<SystemDatabasePlugin> DATABASE_PLUGINS =
            new Vector<>();

	/**
	 * Opens a new connection with the system connection parameters.
	 */
	public Connection openSystemConnection(
			EMailNotifyLogger logger) 
		throws SQLException {
		
		return 
			this.openConnection(
				this.mSystemConnectionParameters, 
				true,
				logger);
	}

	public Connection openSystemConnection(
			JDBCPluginParameters parameters,
			EMailNotifyLogger logger) 
		throws SQLException {
		
		return 
			this.openConnection(
				parameters, 
				true,
				logger);
	}

    public static Iterator<SystemDatabasePlugin> getAllPlugins() {
        initPlugins();

        // Callers get a read-only view, so they cannot add or remove entries in the shared plugin
        // list.
        return new ReadOnlyIterator<>(DATABASE_PLUGINS.iterator());
    }

    private static void initPlugins() {
        // The list is filled only while it is empty, so the six plugins are added once and every
        // later call reuses the same instances in this order.
        if (DATABASE_PLUGINS.isEmpty()) {
            DATABASE_PLUGINS.add(new MySQLConnectorJDriverPlugin());
            DATABASE_PLUGINS.add(new JTDSDriverPlugin());
            DATABASE_PLUGINS.add(new MSSQLDriverPlugin());
            DATABASE_PLUGINS.add(new OracleThinDriverPlugin());
            DATABASE_PLUGINS.add(new OracleRACThinDriverPlugin());
            DATABASE_PLUGINS.add(new DB2V82ThinDriverPlugin());
        }
    }

    public static int getCountOfAllPlugins() {
        initPlugins();

        return DATABASE_PLUGINS.size();
    }

	public boolean isInternalDB() {
		// Requires setSystemConnectionParameters to have run first, since the field is
		// dereferenced directly.
		return this.mSystemConnectionParameters.isInternalDB();
	}

	/**
	 * Sets system connection parameters.
	 * This method must be called before the plugin is used.
	 * @param systemConnectionParameters connection parameters
	 * @throws IllegalArgumentException if method was already called before.
	 */
	public final void setSystemConnectionParameters(JDBCPluginParameters systemConnectionParameters,
													EMailNotifyLogger logger) {
		// A second call is rejected only if the first stored a non-null value; passing null leaves
		// the plugin unset, and another call is then accepted.
		if( this.mSystemConnectionParameters != null ) {
			throw new IllegalArgumentException(
				"Method may only be called once for the plugin."
			);
		}

		this.mSystemConnectionParameters = systemConnectionParameters;
		// The log line is written after the field is assigned, so it is written only when the
		// parameters were accepted.
		logger.log("System DB-plugin " + this.getDisplayName() + " V. " + this.getVersion() + " initialized");
	}

	/**
	 * Returns system database connection parameters
	 * @return database connection parameters (cloned object)
	 */
	public JDBCPluginParameters getSystemConnectionParameters() {
		// A copy is returned so callers cannot change the stored system parameters; calling this
		// before setSystemConnectionParameters fails with a NullPointerException.
		return (JDBCPluginParameters) this.mSystemConnectionParameters.clone();
	}

	/**
	 * Returns info about system db connection parameters
	 * @return formatted parameters with which database is connected
	 */
	public String getSystemConnectionParametersInfo() {
		return this.mSystemConnectionParameters.toString();
	}

	public enum SystemDatabaseConnectionState {
		EMPTY,			// empty - no tables of LUI
		OTHER_INSTANCE,	// used by other LUI instance
		MY_CURRENT_DATABASE		// used by my current LUI instance
	}

    /**
     * Checks if the database from opened connection is used by this system instance, by another
     * instance, or is empty (this means that no table from LUI exists).
     *
     * <p>
     * How it works:
     * <ul>
     *     <li>
     *         If the instance check is not skipped and the system info table exists, the last
     *         connection timestamp stored for this instance ID is compared with the last known
     *         timestamp. If no row exists or the timestamp differs, the database is used by
     *         another instance; otherwise it is the current database of this instance.
     *     </li>
     *     <li>
     *         Otherwise checks if any other table of LUI exists. If yes, the database is not
     *         empty and an exception is thrown; if not, the database is empty.
     *     </li>
     * </ul>
     * </p>
     *
     * @param connection Connection to database.
     * @param skipInstanceCheck if true checks just if there are some tables of LUI only
     * @return  status
     * @throws DatabaseBackupRestorer.InvalidNonEmptyBackupRestoreDatabaseException if other tables of LUI exist
	  */
	public SystemDatabaseConnectionState verifySystemInfoInDatabase(Connection connection,
                                                                    boolean skipInstanceCheck)
            throws SQLException, ZXObjectStoreException,
            DatabaseBackupRestorer.InvalidNonEmptyBackupRestoreDatabaseException {

        SystemInfoTable systemInfoTable = SystemInfoTable.get();

		// Skipping the instance check sends the call to the emptiness check even when the system
		// info table exists; that table alone never makes the database count as non-empty.
		if( !skipInstanceCheck && systemInfoTable.existsTable(connection) ) {
			ZTable table = systemInfoTable.getTableDefinition();

            String query = "select " +
                    SystemInfoTable.Col.LAST_CONNECTION_TIMESTAMP +
                    " from " + table.mName + " where " + SystemInfoTable.Col.INSTANCE_ID + "=?";

            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {

                // The stored timestamp is the last one this instance recorded; the instance ID is
                // bound as the parameter so only this instance's row is read.
                Long currentTimeStamp = (Long) LUIMain.getStore().get("LUIMain.LastConnectionTimestamp");
                preparedStatement.setString(1, LUIMain.getInstanceID());
                try (ResultSet resultSet = preparedStatement.executeQuery()) {

                    // With no stored timestamp, the result is MY_CURRENT_DATABASE whether or not a
                    // row exists.
                    if (currentTimeStamp != null) {
                        // A missing row, or a row whose timestamp differs from the stored one,
                        // means another instance has connected since, so the database is reported
                        // as belonging to it.
                        if (!resultSet.next() || resultSet.getLong(1) != currentTimeStamp) {
                            return SystemDatabaseConnectionState.OTHER_INSTANCE;
                        }
                    }
                }
            }

			return SystemDatabaseConnectionState.MY_CURRENT_DATABASE;
		}
		else {
			boolean otherTablesExist = false;

			// check if some other table exists
			try (
                ResultSet resultSet = connection
					.getMetaData()
					.getTables(
						connection.getCatalog(),
						null,
						"LUI%",
						new String[]{"TABLE"}
					);
            ) {

				while( resultSet.next() ) {
					// The name is compared ignoring case because the case returned by metadata can
					// differ from the table's defined name.
					if( resultSet.getString("TABLE_NAME").equalsIgnoreCase(systemInfoTable.getName()) ) {
						// own table - skip
						continue;
					}
					// One foreign LUI table is enough to count the database as non-empty, so the
					// scan stops at the first one.
					otherTablesExist = true;
					break;
				}
			}

			if( otherTablesExist ) {
				// some other table exists - the database is not empty
				throw new DatabaseBackupRestorer.InvalidNonEmptyBackupRestoreDatabaseException();
			}

			return SystemDatabaseConnectionState.EMPTY;
		}
	}

	public static class ConnectionNotUsableException extends Exception {
		public ConnectionNotUsableException(Throwable e) {
			super(e);
		}
	}

	/**
	 * if connection is used last time 
	 * 	- it can be broken (and so this method has to be implemented too throw exception if connection is broken)
	 * 	- or the error on commit can't be ignored
	 * 
	 * @throws ConnectionNotUsableException if last use of the connection is problematic and connection should be closed
	 */
	public void checkIfConnectionIsUsable(
			Connection connection) 
		throws ConnectionNotUsableException {
		
		
	}
	
	/**
	 * Executes "DROP TABLE myTableName" statement.
	 * @param table The table to drop
	 * @param connection Connection, on which the statement should be executed
	 * @throws SQLException 
	 */
	public void dropTable(DatabaseTable table, Connection connection) throws SQLException {
		dropTable(table.getName(), connection);
	}


	public void dropTable(String tableName, Connection connection) throws SQLException {
		// Dropping a table that does not exist does nothing instead of raising an error.
		if (DBUtil.checkTableExists(tableName, connection)) {
            try (Statement dbStatement = connection.createStatement()) {
                String sql = "DROP TABLE " + tableName;

                logWithPrefix(LUIMain.sLogger, sql);
                dbStatement.executeUpdate(sql);
                // The drop is committed at once, so it cannot be rolled back with earlier work on
                // the same connection.
                connection.commit();
            }
		}
	}

	@Override
	public JDBCPluginParameters createParameterContainer() {
		return this.createParameterContainer(false);
	}
	
	/**
	 * Checks whether the given word is a reserved word of the database,
	 * using the metadata of the given connection.
	 * 
	 * @param word word to check
	 * @param connection connection whose metadata is used
	 * @throws SQLException
	 */
	public boolean isReservedWord(final String word, final Connection connection) 
		throws SQLException {
		
		// Lookup is case-sensitive: the set uses natural String order, so "select" and "SELECT"
		// are different entries.
		return this.getReservedWords(connection.getMetaData()).contains(word);
	}

	/**
	 * 
	 * @return - returns sorted set of all reserved words of database (cloned object)
	 * 
	 * method may hit db - works on own connection - so it must not be called during some operation
	 * 
	 * @throws SQLException
	 */
	public TreeSet<String> getReservedWords() 
		throws SQLException {
		
		// The reserved words are determined once and cached for this plugin; this overload opens
		// its own connection, so it must not run inside another operation on the system
		// connection.
		if (this.mReservedWordsSet == null) {
			try(ExConnection connection = LUIMain.getConnectionViaPlugin(this)) {
				this.mReservedWordsSet = this.determineReservedWords(connection.getMetaData());
			}
		}
		
		// A copy is returned so callers can change it without touching the cache.
		return (TreeSet<String>) this.mReservedWordsSet.clone();
	}
	
	public TreeSet<String> getReservedWords(
			final DatabaseMetaData dmd)
		throws SQLException {
		
		// This overload shares the cache with the one above; whichever runs first fixes the set,
		// taken from that call's metadata.
		if (this.mReservedWordsSet == null) {
			this.mReservedWordsSet = this.determineReservedWords(dmd);
		}
		
		// Unlike the no-argument overload, this returns the cached set itself, so any change a
		// caller makes is seen by all later lookups.
		return this.mReservedWordsSet;
	}

	protected TreeSet<String> determineReservedWords(
			final DatabaseMetaData dmd) 
		throws SQLException {
		
		// getSQLKeywords gives a comma-separated list; splitting on both comma and space also
		// drops any blanks after the commas.
		final StringTokenizer reservedWordsST = new StringTokenizer(dmd.getSQLKeywords(),", ");
		
		final TreeSet<String> reservedWords = new TreeSet<>();
		while(reservedWordsST.hasMoreTokens()) {
			reservedWords.add(reservedWordsST.nextToken());
		}

		// The SQL-92 words are added on top, so the result covers them even if the driver reports
		// only its extra keywords.
		reservedWords.addAll(LUIMain.SQL92_RESERVED_WORDS);
		
		return reservedWords;
	}
	
	/**
	 * This clause declares backslash as the LIKE escape character, to match the escaping done by
	 * escapeSearchPatternString.
	 */
	public String getEscapeWithBackslashStringForLIKE() {
		return " escape '\\'";
	}

	/**
	 * It escapes a string to be used as search Pattern on a LIKE SQL statement.
	 * Makes
	 * <li> backslash &#34;\&#34; &#8212;&#62; double backslash &#34;\\&#34;</li>
	 * <li> percent &#34;%&#34; &#8212;&#62; backslash+percent &#34;\%&#34;</li>
	 * <li> undescore &#34;_&#34; &#8212;&#62; backslash+undescore &#34;\_&#34;</li>
	 * <br>This order of substitutions is important and has to be preserved</br>
	 * @param patternString string to be used as search Pattern on a LIKE SQL statement
	 * @param withEscape tells if the escaping should be done or the string returned unchanged
	 * @return escaped string that can safely be used as search Pattern on a LIKE SQL statement
	 */
	public String escapeSearchPatternString(final String patternString, final boolean withEscape) {

		final StringBuilder escapedList = new StringBuilder(patternString);
		if (withEscape) {
			final String oneBackslash  = "\\";
			final String twoBackslash  = oneBackslash + oneBackslash;
			
			// Backslashes must be doubled first; otherwise the backslashes added before "%" and
			// "_" would be doubled too. For example, a%b\c becomes a\%b\\c.
			Util.replaceStringBuilder(escapedList, oneBackslash, twoBackslash);
			Util.replaceStringBuilder(escapedList, "%", oneBackslash + "%");
			Util.replaceStringBuilder(escapedList, "_", oneBackslash + "_");
		}

		return escapedList.toString();
	}

	/**
	 * This method cleans up a dead system connection by closing the wrapped
	 * connection. It is ok if close fails - the closing is logged anyway.

	 * @param connection Connection that was detected as dead and
	 * 					 will be removed from system.
	 */
	public void cleanupDeadSystemConnection(ExConnection connection,
											EMailNotifyLogger logger) {
		
		try {
			// Any failure while closing is ignored, because the connection is being discarded
			// anyway.
			connection.closeWrappedConnection();
		}
		catch( Exception e ) {
			// ok
		}

		// The identity hash code identifies this connection object in the log, so the message can
		// be matched to other log lines about the same object.
		logger.log(
			"System database connection closed (" +
			System.identityHashCode(connection) + ")"
		);
	}

	public abstract JDBCPluginParameters createParameterContainer(boolean isSystemDB);

	/**
	 * @param connection Connection to create table in
	 * @throws SQLException
	 */
	public void createTable(
		ZTableWithIndexes table,
    Connection connection,
    EMailNotifyLogger logger,
    boolean forSystemConnection)
		throws SQLException, InternalServerException {

		// The index list is taken from the table's own definition.
		createTable(table, table.mIndexes, connection, logger, forSystemConnection);
	}
	
	/**
	 * Creates a new table in the active database. Uses the <i>definition</i> parameter
	 * for generating the table structure columns and indexes.
	 *
	 * @param definition structure to be modeled
	 * @param indexes indexes to create for table
     * @param connection connection to database
     * @param logger logger
     * @param forSystemConnection true if called for system DB and not for monitored DB.
     * @throws SQLException indicates sql failure
     * @throws InternalServerException
	 */
  public abstract void createTable(
      ZTable definition,
      ZIndexDefinition[] indexes,
      Connection connection,
      EMailNotifyLogger logger,
      boolean forSystemConnection)
      throws SQLException, InternalServerException;

  protected abstract void createIndexInternal(String tableName, ZIndexDefinition index, Connection c,
                                              EMailNotifyLogger logger)
      throws SQLException;

  public void createIndex(final String tableName, final ZIndexDefinition index, final Connection c,
                          final EMailNotifyLogger logger)
      throws SQLException {

    // Index creation runs through CommandMonitor, labelled with the index and table names for
    // logging.
    CommandMonitor.execute(
				"Creating index " + index.mName + " on table " + tableName,
				logger,
				SQLException.class,
				arg -> createIndexInternal(tableName, index, c, logger)
		);
	}

	/**
	 * This method renames an existing table.
	 * @param oldName Current (old) name of the table
	 * @param newName New name of the table
	 * @param connection DB connection to use
	 * @throws SQLException on a SQL error
	 */
	public abstract void renameTable(String oldName, String newName, Connection connection,
                                   EMailNotifyLogger logger)
			throws SQLException;
	
	/**
	 * This method returns an SQL string (to be used in queries) that evaluates a bit with the specified position (0 = most significant bit)
	 * on the content of the provided <i>val</i> column, either returning "TRUE" or "FALSE" if the bit is set or not respectively
	 * @param val The name of the column to use
	 * @param pos The position of the bit to evaluate (0 = MSB)
	 * @return SQL string for use in queries
	 */
	public abstract String getBitTestString(String val, String pos);
	
	/**
	 * This method returns an SQL string that concatenates the two input string and is valid for the specific database server
	 * @param s1 First part of the string
	 * @param s2 Second part of the string
	 * @return Concatenation string
	 */
	public abstract String getConcatString(String s1, String s2);
	
	/**
	 * This method returns an SQL string that counts the number of DISTINCT values in the list of provided columns. 
	 * @param columns Columns to check for DISTINCT values
	 * @param isString1Col If [i]==True then the [i]'th entry in <i>columns</i> is a String
	 * @return SQL string for use in queries
	 */
	public abstract String getCountDistinctString(String columns[],boolean isString1Col[]);
	
	/**
	 * This method returns an SQL string that creates an expression to change the size of a VARCHAR field
	 * @param table Table containing the field
	 * @param colName Name of the field to change
	 * @param newSize New maximum length
	 * @param isPlSQL Pass "true" if the statement should be embedded in a PL/SQL statement (required by Oracle)
	 * @return SQL string for use in queries
     * @throws SQLException
	 */
	public abstract String getChangeVarcharSizeString(String table,String colName,int newSize,boolean isPlSQL)
      throws SQLException;
	
	/**
	 * This method returns if the plugin supports full transaction management <br/><br/>
	 * The transaction management concept used by LUI requires all SQL insert, delete or update operations 
	 * which are part of one transaction to be ROLLED BACK if an error occurs during that transaction<br/><br/>
	 * Not all database servers have full support of transactions, so the plugin can state
	 * if it supports transactions properly or not.<br/>
	 * @return True if full transaction is supported by the database connection, false otherwise
	 */
	public abstract boolean isFullTransactionsSupported();
	
	/**
	 * This method verifies the DB version for the system connection to check if the DB server is supported.
	 * @param connection - system connection to verify
	 */
	public abstract void verifyDBVersionForSystemConnection(Connection connection, EMailNotifyLogger logger)
      throws SQLException;

	/**
	 * This method checks if a database server has globally unique index names (SQL Server or not
     * @return true if the database server has globally unique (true for e.g. SQL Server), false otherwise
	 */
	public abstract boolean hasGlobalIndexNames();
	
	/**
	 * This method checks if a database server supports index renaming feature (SQL Server or not)
	 * @return true if the database server supports index renaming (true for SQL Server), false otherwise
	 */
	public abstract boolean isIndexRenamingSupported();
	
	/**
	 * This method prepares connection for a safe SQL query on Events table.
	 * The default implementation does nothing.
	 *
	 * @param connection A DB connection
	 * @Throws SQLException on a SQL error
	 */
	public void prepareConnectionForSafeQueryOnEventsTable(Connection connection) throws SQLException {
		//If needed please prepare other db-plugins.
	}

	/**
	 * This method un-prepares connection after a safe SQL query on Events table.
	 * The default implementation does nothing.
	 *
	 * @param connection A DB connection
	 * @Throws SQLException on a SQL error
	 */
	public void undoPrepareConnectionForSafeQueryOnEventsTable(Connection connection) throws SQLException {
		//If needed please prepare other db-plugins.
	}
	
	/**
	 * This method renames an index 
	 * @param oldIndexName Old name of the index
	 * @param newIndexName New name of the index
	 * @throws SQLException on a SQL error
	 */
	public abstract void renameGlobalIndex(String oldIndexName,String newIndexName,
                                         Connection connection, EMailNotifyLogger logger) throws SQLException;
	
	/**
	 * @param connection
	 * @return - size of db in bytes
	 * @throws SQLException
	 * @throws UnsupportedOperationException - when not implemented
	 */
	public abstract long getDBSize(Connection connection) 
            throws SQLException, UnsupportedOperationException;
	
	/**
	 * @param datatype - datatype of column
	 * @param sizeOfField - if size is needed it is used to determine where it is needed
	 * @param scaleOfField - if scale is needed it is used to determine where it is needed
	 * @throws SQLException
	 */
	protected abstract String getDatatype(
			final JDBCPluginDataType datatype,
			final int sizeOfField,
			final int scaleOfField)
		throws SQLException;
	
	/**
	 * This method returns a string that casts a column to an arbitrary data type
	 * @param columnName Name of the column to convert
	 * @param datatype Column data type
	 * @return SQL code snippet to cast the data type
     * @throws SQLException
	 */
	public abstract String castColumn(String columnName,JDBCPluginDataType datatype)
			throws SQLException;
	
	/**
	 * This method adds a new column to an existing table
	 * @param tableName Name of the database table
	 * @param columnInfo Column definition
	 * @throws SQLException
	 */
    public void addNewColumn(String tableName,ZColumnDefinition columnInfo,
                             Connection connection, EMailNotifyLogger logger)
            throws SQLException {
        try {
            // Passing null as the value means appendDefaultClause returns before the encoding is
            // used.
            addNewColumn(tableName, columnInfo, connection, logger, null, null);
        } catch (UnsupportedEncodingException e) {

            /* without a default value no encoding is used, so there can never
              be an UnsupportedEncodingException, we throw an Error here */
            throw new Error("Not supposed to happen", e);
        }
    }

	/**
	 * This method adds a new column to an existing table
	 * @param tableName Name of the database table
	 * @param columnDef Column definition
	 * @throws SQLException
	 */
	public void addNewColumn(String tableName,ZColumnDefinition columnDef, 
                             Connection connection, EMailNotifyLogger logger,
			String valueForNotNullColumn, String encoding)
			throws SQLException, UnsupportedEncodingException {

        // A NOT NULL column needs a value for existing rows; this is checked only when assertions
        // are enabled. An empty string passes the check but still adds no DEFAULT clause.
        assert (columnDef.mNullableType != NullableType.NO) || valueForNotNullColumn != null;

        StringBuilder sb=new StringBuilder();

        sb.append("ALTER TABLE ");
        sb.append(tableName);
        sb.append(" ADD COLUMN ");
        sb.append(columnDef.mName);
        sb.append(' ');
        // Example statement: ALTER TABLE T ADD COLUMN C <type> NOT NULL DEFAULT 0, with the type
        // text produced by the plugin.
        sb.append(this.getDatatype(
          columnDef.mDatatype, columnDef.mSize, columnDef.mScale));

        if (columnDef.mNullableType==NullableType.NO )
            sb.append(" NOT NULL");

        appendDefaultClause(columnDef, valueForNotNullColumn, encoding, sb);

        // The statement is logged before it runs, so a failing statement can still be found in the
        // log.
        logWithPrefix(logger, sb);

        CommandMonitor.execute(
            "Adding column " + columnDef.mName + " on table " + tableName,
            logger,
            SQLException.class,
            arg -> {
                //Execute SQL code
                try (PreparedStatement statement=connection.prepareStatement(sb.toString())) {
                    statement.executeUpdate();
                    // The commit happens right after the update inside the monitored call, so each
                    // added column is committed on its own.
                    connection.commit();
                }
            });
	}
	
	/**
	 * This method modifies an existing column in an existing table
	 * @param tableName Name of the database table
	 * @param columnDef Column definition
	 * @param keepData Preserve data (not used by the default implementation)
	 * @throws SQLException
	 */
  public void updateColumn(
      String tableName, ZColumnDefinition columnDef, boolean keepData,
      Connection connection, EMailNotifyLogger logger,
      String valueForNotNullColumn, String encoding, ZIndexDefinition[] indexes)
      throws SQLException, UnsupportedEncodingException {

      StringBuilder sb=new StringBuilder();

      sb.append("ALTER TABLE ");
      sb.append(tableName);
      // The default uses MODIFY syntax; plugins whose database uses other syntax must override
      // this method.
      sb.append(" MODIFY ");
      sb.append(columnDef.mName);
      sb.append(' ');
      sb.append(this.getDatatype(
          columnDef.mDatatype,columnDef.mSize,columnDef.mScale));

      if (columnDef.mNullableType==NullableType.NO)
          sb.append(" NOT NULL");

      appendDefaultClause(columnDef, valueForNotNullColumn, encoding, sb);

      logWithPrefix(logger, sb);

      CommandMonitor.execute(
              "Modifying column " + columnDef.mName + " on table " + tableName,
              logger,
              SQLException.class,
              arg -> {
                  //Execute SQL code
                  try (PreparedStatement statement=connection.prepareStatement(sb.toString())) {
                      statement.executeUpdate();
                      connection.commit();
                  }
              });
	}
	
	/**
	 * This method drops a column from an existing table
     * Default implementation only works for DB-systems that accept the "DROP COLUMN" syntax
	 * @param tableName Name of the database table
	 * @param columnName Name of the column to drop
	 * @throws SQLException
	 */
	public void dropColumn(String tableName,String columnName,
                           Connection connection, EMailNotifyLogger logger)
      throws SQLException {
        
        Vector<String> v=new Vector<>();
    	v.add(columnName);
    	// A single column is passed through the same path as several, so its indexes are dropped
    	// first as well.
    	dropColumns(tableName,v, connection, logger);
	}

	public void dropColumns(String tableName, Collection<String> columnNames,
                          Connection connection, EMailNotifyLogger logger)
            throws SQLException {
		
		/* drop indexes that contain this column */
		dropIndexesWithColumns(tableName, columnNames, connection, logger);

        /* create statement */
        final StringBuilder sb=new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(tableName);

        boolean isFirst=true;

        // Example for columns A and B: ALTER TABLE T DROP COLUMN A, DROP COLUMN B. An empty
        // collection leaves only "ALTER TABLE T".
        for (String curCol : columnNames) {

            if (!isFirst) {
                sb.append(',');
            }

            sb.append(" DROP COLUMN ");
            sb.append(curCol);

            isFirst=false;
        }

        logWithPrefix(logger, sb);

        /* execute statement */
        try (Statement statement=connection.createStatement()) {

            statement.execute(sb.toString());
            connection.commit();
        }
    }

	public void renameColumn(
      String tableName, String colOldName, ZColumnDefinition colNew,
      Connection connection, EMailNotifyLogger logger,
      ZIndexDefinition[] indexes) throws SQLException {

		/* create statement */
		final StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(tableName);
		sb.append(" RENAME COLUMN ");
		sb.append(colOldName);
		sb.append(" TO ");
		// Only the name of colNew is used by this statement.
		sb.append(colNew.mName);

		logWithPrefix(logger, sb);

		/* execute statement */
		try (Statement statement = connection.createStatement()) {

			statement.execute(sb.toString());
			connection.commit();
		}
	}

    protected void dropIndexesWithColumns(
            final String tableName,
            final Collection<String> columnNames,
            final Connection connection,
            final EMailNotifyLogger logger)
            throws SQLException {

        /* find all the indexes of all columns */
        for (String columnName : columnNames) {
            for (String indexName : DBUtil.getIndexNamesForColumn(
                    connection, tableName, columnName)) {

                // No deprecated name is given, so a failed drop is not retried.
                dropIndex(tableName, indexName, null, connection, logger);
            }
        }
    }

	/**
	 * Helper method for {@link #updateColumn(String, ZColumnDefinition, boolean,
     * Connection, EMailNotifyLogger, String, String, ZIndexDefinition[])}
     * and {@link #addNewColumn(String, ZColumnDefinition, Connection, EMailNotifyLogger, String, String)}
	 * which appends the default value clause to the given statement.
     * @param column
     * @param defaultValue String that is used to generate the default value (may be null, or empty)
     * @param encoding Encoding for string default args
     * @param sb StringBuilder to build statement with
	 */
    protected void appendDefaultClause(ZColumnDefinition column, String defaultValue, String encoding,
                                       StringBuilder sb) throws UnsupportedEncodingException {
        // A null or empty value adds no DEFAULT clause at all.
        if ((defaultValue==null) || (defaultValue.isEmpty()) )
            return;

        sb.append(" DEFAULT ");
        if (column.mDatatype == JDBCPluginDataType.STRING ||
                column.mDatatype == JDBCPluginDataType.CHAR) {
            // The value is encoded with the given charset and the bytes are read back as
            // ISO8859_1, giving one char per byte. A null encoding fails here with a
            // NullPointerException.
            StringBuilder escaped= new StringBuilder(new String(
                    defaultValue.getBytes(encoding), "ISO8859_1"));
            char quote = this.getQuote();
            // Each quote character inside the value is replaced by the plugin's escaped form
            // before the value is wrapped in quotes.
            Util.replaceStringBuilder(escaped, String.valueOf(quote), this.getEscapedQuote());
            sb.append(quote).append(escaped).append(quote);
        } else if (column.mDatatype == JDBCPluginDataType.INT ||
                column.mDatatype == JDBCPluginDataType.BOOLEAN ||
                column.mDatatype == JDBCPluginDataType.POSITIVE_BYTE ) {
            // Parsing before appending means only a number reaches the SQL; text that is not
            // numeric throws NumberFormatException.
            sb.append(Integer.parseInt(defaultValue));
        } else if (column.mDatatype == JDBCPluginDataType.LONG) {
            sb.append(Long.parseLong(defaultValue));
        } else
            throw new IllegalArgumentException(
                    "The JDBCPluginDataType " + column.mDatatype + " is not supported by the current code.");
    }

    /**
	 * This method reorganizes an existing table to make sure that rows are consolidated and overflow is resolved
	 * (valid after a table structure change)
	 * If methods are not available (not supported) or this is not required the method will do nothing
	 * @param table Table name
     * @param connection Connections to be used
	 * @throws SQLException
     */
    public void reorganizeTableAfterStructureChange(
            final String table,
            final Connection connection,
			final EMailNotifyLogger logger)
      	throws SQLException {

        //Do nothing if not supported/required
	}
	
    /**
    * method to check if batchUpdates are supported on the database
    * @param connection Connection for which this information is checked
    * @return returns if batch commands are supported
    */
	public boolean isBatchInsertSupported(final Connection connection) {
		try {
			// Any Throwable, including errors from the driver, makes batch updates count as
			// unsupported.
			return connection.getMetaData().supportsBatchUpdates();
		}
		catch( Throwable e ) {
			return false; // treated as not supported if it cannot be determined
		}
	}

    /**
     * This method creates set difference SQL code using joins.
     * @param LEFT left table name
     * @param LEFT_ON_JOIN_COL left column for join
     * @param RIGHT right table name
     * @param RIGHT_COLS array of right columns to return
     * @param EXCLUDE table whose matching rows are excluded from result set
     * @param ON_EXCLUDED_COL join column on excluded set
     */
    public String getDifferenceSetString(
            final String LEFT, final String LEFT_ON_JOIN_COL, final String[] RIGHT_COLS,
            final String RIGHT, final String EXCLUDE, final String ON_EXCLUDED_COL) {
        
        //Rows of RIGHT joined with LEFT that have no matching row in EXCLUDE are
        //selected with a LEFT OUTER JOIN and an "is null" condition.
        final StringBuilder sb=new StringBuilder();
        boolean isFirst=true;
        // The exclusion join column is left out of both the select list and the group by list.
        for (String curCol : RIGHT_COLS) {
            //Exclude combined join column
            if (!curCol.equals(ON_EXCLUDED_COL)) {
                if (isFirst) {
                    sb.append(RIGHT).append('.').append(curCol);
                    isFirst = false;
                } else {
                    sb.append(", ").append(RIGHT).append('.').append(curCol);
                }
            }
        }
        // Both LEFT and RIGHT are joined on a column with the same name, LEFT_ON_JOIN_COL; group
        // by over the selected columns makes the result rows distinct.
        return "select "+sb+" from ("+LEFT+" inner join "+RIGHT+" on "+LEFT+"." +
                LEFT_ON_JOIN_COL+" = "+RIGHT+"."+LEFT_ON_JOIN_COL+
                ") left outer join "+EXCLUDE+" on "+RIGHT+"."+ON_EXCLUDED_COL+
                " = "+EXCLUDE+"."+ON_EXCLUDED_COL+" where "+EXCLUDE+"."+ON_EXCLUDED_COL+
                " is null group by "+sb+" having count(*) >= 0";
    }

    /**
     * Internal method to obtain JOIN SQL code snippet
     * @param rootTree Tree describing the JOIN structure
     * @return JOIN SQL code using the optional join conditions provided
     */
	public String getJoinTables(TableJoinTree rootTree) {
        final StringBuilder sb=new StringBuilder();
        // The tree node's outer-join flag chooses the join type for this level only; child trees
        // choose their own.
        final String JOIN_STRING=(rootTree.mOuterJoin?" LEFT OUTER JOIN ":" INNER JOIN ");
        if ((rootTree.mLeftChild instanceof String) && (rootTree.mRightChild instanceof String))
            //Simple case: both children are table names
            return rootTree.mLeftChild+JOIN_STRING+rootTree.mRightChild+" ON "+this.getJoinCondition(rootTree);
        // Children are either a table name (String) or a nested TableJoinTree; any other child
        // type fails at the cast.
        if (rootTree.mLeftChild instanceof String)
            //Left child is a table name, right child is enclosed
            sb.append(rootTree.mLeftChild).append(JOIN_STRING).append('(').append(getJoinTables((TableJoinTree)rootTree.mRightChild)).
                    append(") ON ").append(this.getJoinCondition(rootTree));
        else if (rootTree.mRightChild instanceof String)
            //Right child is a table name, left child is enclosed
            sb.append('(').append(getJoinTables((TableJoinTree)rootTree.mLeftChild)).
			    	append(')').append(JOIN_STRING).append(rootTree.mRightChild).
					append(" ON ").append(this.getJoinCondition(rootTree));
        else 
            sb.append('(').append(getJoinTables((TableJoinTree)rootTree.mLeftChild)).
			    	append(')').append(JOIN_STRING).append('(').append(getJoinTables((TableJoinTree)rootTree.mRightChild)).
					append(") ON ").append(this.getJoinCondition(rootTree));
        // Example: a node joining the tree (A, B) with table C gives "(A INNER JOIN B ON c1) INNER
        // JOIN C ON c2".
        return sb.toString();
    }
	
	/**
	 * internal method that provides the join condition (if available)
	 * @param rootTree Join tree
	 * @return join conditions combined with AND
	 */
	protected String getJoinCondition(final TableJoinTree rootTree) {
		final String[] joinCond=rootTree.getJoinConditions();
        final StringBuilder sb=new StringBuilder();
        // An empty condition array gives an empty string, which leaves nothing after "ON".
        for (String condition : joinCond) {
            if (sb.length()>0) sb.append(" AND ");
            sb.append(condition);
        }
		return sb.toString();
	}

    /**
     * This method returns SQL code snippet that in principal modells a simple select from a JOIN table tree
     * @param selectClause What comes after "SELECT"
     * @param rootTree Join tree
     * @param whereClause What comes after "WHERE" WITHOUT that keyword (may be empty/null)
     * @return SQL JOIN clause with select string
     */
    public String getJoin(
        final String selectClause, final TableJoinTree rootTree, final String whereClause) {

        String sql = "SELECT " + selectClause + " FROM " + this.getJoinTables(rootTree);

        // A null or empty where clause leaves out the WHERE keyword entirely.
        if (whereClause != null && !whereClause.isEmpty()) {
            sql += " WHERE " + whereClause;
        }

        return sql;
    }

	/**
	 * This method returns a string that is appended to the LIKE expression in order 
	 * to to a "starts with" comparison using prepared statement
	 * The default implementation concatenates the parameter placeholder with a quoted "%"
	 * @return additional sql statement
	 */
	public String getStartsWithLikeForPreparedStatement() {
		// With a single quote as the quote character, this concatenates "?" and '%', so the bound
		// value is matched as a prefix.
		return this.getConcatString("?",this.getQuote()+"%"+this.getQuote());
	}

    public int getTypeForSetNull(final JDBCPluginDataType dataType) throws SQLException {
        // returned data type is the constant that is used by java.sql.Types

        if (dataType == JDBCPluginDataType.BOOLEAN) {
            return Types.BOOLEAN;
        } else if (dataType == JDBCPluginDataType.POSITIVE_BYTE) {
            return Types.TINYINT;
        } else if (dataType == JDBCPluginDataType.SHORT) {
            return Types.SMALLINT;
        } else if (dataType == JDBCPluginDataType.INT) {
            return Types.INTEGER;
        } else if (dataType == JDBCPluginDataType.LONG) {
            return Types.BIGINT;
        } else if (dataType == JDBCPluginDataType.FLOAT) {
            return Types.FLOAT;
        } else if (dataType == JDBCPluginDataType.DOUBLE) {
            return Types.DOUBLE;
        } else if (dataType == JDBCPluginDataType.CHAR) {
            return Types.CHAR;
        } else if (dataType == JDBCPluginDataType.STRING) {
            return Types.VARCHAR;
        } else if (dataType == JDBCPluginDataType.DECIMAL) {
            return Types.DECIMAL;
        } else {
            // Data types not mapped above are reported as an SQLException instead of a guessed
            // type.
            throw new SQLException("Unknown JDBCPluginDataType");
        }
    }

	/**
	 * This method create a list of indexes for the specified table
	 * @param tablename Name of the table
	 * @param indexes List of index definitions to create
	 * @throws SQLException
	 */
	public void createIndexes(
      String tablename, ZIndexDefinition[] indexes,
      Connection connection, EMailNotifyLogger logger)
      throws SQLException {

        // A null array means there are no indexes to create.
        if (indexes == null)
            return;

        for (ZIndexDefinition index : indexes)
            createIndex(tablename, index, connection, logger);
	}

	protected String getIndexNameForDrop(String tableName, String indexName) {
		return indexName;
	}

	/**
	 * This method drops an index defined by fieldDefinition.
	 * @param tablename Name of the table
	 * @param indexDef Definition of the index to drop
	 * @throws SQLException
	 */
	public void dropIndex(
      String tablename, ZIndexDefinition indexDef, Connection connection,
      EMailNotifyLogger logger)
      throws SQLException {

		dropIndex(tablename, indexDef.mName, indexDef.mDeprecatedName,
                  connection, logger);
	}

	public void dropIndex(
		String tableName, String indexName, String indexNameDeprecated, 
		Connection connection, EMailNotifyLogger logger)
		throws SQLException {

		try (Statement statement = connection.createStatement()) {

			try {
				final String stmt= "DROP INDEX " + getIndexNameForDrop(tableName, indexName);

				logWithPrefix(logger, stmt);
				statement.executeUpdate(stmt);
			}
			catch(SQLException se) {
				// Without a deprecated name there is nothing to retry, so the first error
				// propagates.
				if ( (indexNameDeprecated == null) ) {
					throw se;
				}

				logger.log("Trying again with deprecated index name " + indexNameDeprecated);

				final String stmt= "DROP INDEX " + getIndexNameForDrop(tableName, indexNameDeprecated);

				logWithPrefix(logger, stmt);
				// The retry uses the same Statement; if it fails too, its exception propagates and
				// the first one is lost.
				statement.executeUpdate(stmt);
			}
			// The commit is reached only after one of the two drop attempts succeeded.
			connection.commit();
		}
	}

	/**
	 * Drops all indexes of a table
	 * @param tablename Table to drop indexes of
     * @param connection Connection to DB
	 * @throws SQLException
	 */
	public void dropAllIndexes(
		final String tablename,
		final Connection connection,
		final EMailNotifyLogger logger)
		throws SQLException {

		// A set is used because getIndexInfo returns one row per index column; collecting all
		// names first also means the metadata result set is closed before any index is dropped.
		final TreeSet<String> indexList = new TreeSet<>();
		try (ResultSet resultSet = connection.getMetaData().getIndexInfo(
				connection.getCatalog(),
				null, // schema
				tablename,
				false, // unique
				false // approximate
			)) {

			while (resultSet.next()) {
				final String indexName = resultSet.getString("INDEX_NAME");
				// Rows with a null INDEX_NAME, such as table statistic rows, are skipped.
				if ( !resultSet.wasNull() ) {
					indexList.add(indexName);
				}
			}
		}

		for (final String indexName : indexList ) {
			// No deprecated name is passed, so each index is dropped by its reported name only.
			dropIndex(tablename, indexName, null, connection, logger);
		}
	}
}
