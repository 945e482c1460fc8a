/*
 * Connects to a MySQL server through the Connector/J driver and turns the plugin's table, column
 * and type requests into MySQL DDL. prepareConnection builds a JDBC URL from the parameter
 * container and wraps the driver connection in WrappedConnection. The streaming prepare and
 * cleanup calls toggle a flag on that wrapper, and while it is off, statements are created in
 * streaming mode. verifyDBVersion reads the server version and sets two flags that createTable and
 * renameColumn consult later. It must therefore run before them, and until it does, both flags are
 * false. getDatatype maps plugin data types to MySQL column types for createTable, renameColumn
 * and the base class's varchar resizing.
 */
package com.mitevik.lui.db.mysql;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.ZTable;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * <h1>MySQL Connector/J Driver Plugin</h1>
 * <p>This <tt>SystemDatabasePlugin</tt> implements using a MySQL database via the MySQL Connector/J JDBC driver.</p>
 *
 * <h2>Driver Notes</h2>
 * <ul>
 *   <li><p><b>Streaming data</b>:
 *     The MySQL Connector/J driver does by default load the entire result to memory instead of streaming data when a statement is executed with a result set.
 *     On a connection prepared for streaming access, statements are created forward-only and read-only with a fetch size of <tt>Integer.MIN_VALUE</tt>.
 *     Because this has side effects, the <tt>prepareConnectionForStreamingAccess()</tt>
 *     and <tt>cleanupConnectionAfterStreamingAccess()</tt> methods are implemented by this plugin.</p>
 * </ul>
 */
public class MySQLConnectorJDriverPlugin extends MySQLDriverPluginBase {
    /**
     * Display name for this class.
     */
    public static final String DISPLAY_NAME = "MySQL ConnectorJ Driver Database Plugin";

    /**
     * The MySQL JDBC driver class name for register with the DriverManager.
     */
    public static final String DRIVER_CLASS_NAME = "com.mysql.cj.jdbc.Driver";

    /**
     * Set by verifyDBVersion: true unless the server version starts with "4.", and false before
     * that call. createTable uses it to choose ENGINE= over the older TYPE= syntax.
     */
    private boolean mMySQLVersionIs5OrLater;

    /**
     * Set by verifyDBVersion: true when the version starts with none of "4.", "5.", "6." or "7.",
     * so both "8.0.33" and "10.4.1" count. When true, renameColumn delegates to the superclass
     * instead of building its own CHANGE statement.
     */
    private boolean mMySQLVersionIs8OrLater;

    /**
     * Switches the wrapper out of concurrent mode, so every later plain createStatement or
     * prepareStatement call returns a streaming statement. The cast needs the unwrapped connection
     * to be a WrappedConnection created by prepareConnection; any other connection raises
     * ClassCastException. Pair this with cleanupConnectionAfterStreamingAccess.
     */
    @Override
    public void prepareConnectionForStreamingAccess(Connection streamingAccessConnection) {
        ((WrappedConnection)ExConnection.unwrap(streamingAccessConnection)).setmConcurrentStatementsAllowed(false);
    }

    @Override
    public boolean isExtraConnectionRequiredForStreamingAccess() {
        // Reports true, telling the caller that streaming access needs a connection of its own,
        // because prepareConnectionForStreamingAccess changes how that whole connection creates
        // statements.
        return true;
    }

    /**
     * Restores normal statement creation. Statements already created in streaming mode keep their
     * forward-only, read-only settings and their Integer.MIN_VALUE fetch size.
     */
    @Override
    public void cleanupConnectionAfterStreamingAccess(Connection streamingAccessConnection) {
        ((WrappedConnection)ExConnection.unwrap(streamingAccessConnection)).setmConcurrentStatementsAllowed(true);
    }

    @Override
    public String getDriverClassName() {
        return DRIVER_CLASS_NAME;
    }

    /**
     * <p>Creates a JDBC URL for the MySQL Connector/J driver.</p>
     *
     * <p>The connection string parameters used are:</p>
     *
     * <dl>
     *   <dt><tt>useUnicode=true</tt></dt>
     *   <dt><tt>characterEncoding=UTF-8</tt></dt>
     *     <dd>This is the character set decoder/encoder used on the way into and out of the MySQL server.</dd>
     *   <dt><tt>allowPublicKeyRetrieval=true</tt></dt>
     *   <dt>the given SSL parameters</dt>
     *   <dt><tt>serverTimezone=UTC</tt></dt>
     *   <dt><tt>connectTimeout=30000</tt></dt>
     * </dl>
     */
    private String createURL(String databaseHost, String databasePort, String databaseName, final String sslParameters) {

        // The instance offset suffix is only applied when assertions are enabled.
        assert (databaseName = DevelopmentUtilLib.instanceOffsetStringSuffix(databaseName)) != "dummy";

        return "jdbc:mysql://"
                + databaseHost
                + ":"
                + databasePort
                + "/"
                + databaseName
                + "?useUnicode=true&"
                + "characterEncoding=UTF-8&"
                + "allowPublicKeyRetrieval=true&"
                + sslParameters + "&"
                + "serverTimezone=UTC&"
                + "connectTimeout=30000";
    }

    /**
     * <p>This implementation takes no action; the database version is checked in <tt>verifyDBVersion()</tt>.</p>
     */
    @Override
    public void verifyDBVersionForSystemConnection(Connection systemConnection, EMailNotifyLogger logger) {
    }

    @Override
    public void checkIfConnectionIsUsable(Connection connection) throws SystemDatabasePlugin.ConnectionNotUsableException
    {
        // Any failure, including a Throwable that is not an SQLException, becomes
        // ConnectionNotUsableException. The query result is never read; only whether the server
        // answers matters.
        try
        {


            // Closing the statement through try-with-resources also closes the result set that
            // executeQuery opened.
            try (final Statement stmt = connection.createStatement() ) {
                stmt.executeQuery( "select @@global.version" );
            }
        } catch (Throwable e) {
            throw new SystemDatabasePlugin.ConnectionNotUsableException( e );
        }
    }

    @Override
    public void verifyDBVersion(Connection connection) throws SQLException {
        try {
            try (final Statement stmt = connection.createStatement() ) {
                final ResultSet rs = stmt.executeQuery( "select @@global.version" );
                rs.next();
                final String version = rs.getString( 1 );
                // Examples: "4.1.22" sets both flags false; "5.7.40" sets 5OrLater true and
                // 8OrLater false; "8.0.33" sets both true. "4.0.27" sets 5OrLater false and then
                // throws at the next check, leaving 8OrLater unchanged.
                final boolean versionIs4x = version.startsWith( "4." );
                mMySQLVersionIs5OrLater = !versionIs4x;

                if( version.startsWith( "4.0" ) ) {
                    throw new SQLException( "The " + getDisplayName() + " can not be used for MySQL prior to version 4.1." );
                }
                mMySQLVersionIs8OrLater = !versionIs4x && !version.startsWith( "5." ) && !version.startsWith( "6." ) && !version.startsWith( "7." );
            }
        }
        catch( SQLException e ) {
            // A syntax error on '@global.version' is reported as the same pre-4.1 version error.
            // Every other SQLException is rethrown unchanged.
            if( e.getMessage().contains( "You have an error in your SQL syntax near '@global.version' at line 1" ) ) {
                throw new SQLException(
                        "The " + getDisplayName()
                                + " can not be used for MySQL prior to version 4.1." );
            }
            else {
                throw e;
            }
        }
    }


    @Override
    protected Connection prepareConnection(final JDBCPluginParameters parameters, final boolean isSystemConnection, final EMailNotifyLogger logger) throws SQLException {
        // Create URL and properties.
        if ( !( parameters instanceof MySQLConnectorJDriverParameters ) ) {
            // Only the container type that createParameterContainer returns is accepted, because
            // the parameter names read below belong to it.
            throw new IllegalArgumentException( "Wrong parameter container for this plugin" );
        }

        final String userName = parameters.getParameterValue( "userName" );

        final String ssl;
        // Without an explicit sslParameters entry, the SSLOption default is used, so the URL
        // always contains an SSL segment.
        if ( parameters.hasParameter( "sslParameters" ) ) {
            ssl = parameters.getParameterValue( "sslParameters" );
        }
        else {
            ssl = MySQLConnectorJDriverParameters.SSLOption.getDefaultValue();
        }

        final String url =
                createURL(
                        parameters.getParameterValue( "databaseHost" ),
                        parameters.getParameterValue( "databasePort" ),
                        parameters.getParameterValue( "databaseName" ),
                        ssl
                );

        // The log line includes the full URL and the user name but not the password.
        if( isSystemConnection ){
            logWithPrefix(logger,"Getting system database connection from " + url + " for user " + userName );
        }
        else{
            logWithPrefix(logger,"Getting user database connection from " + url + " for user " + userName );
        }

        // Every connection opened here is a WrappedConnection that starts with concurrent
        // statements allowed. The streaming prepare and cleanup methods rely on this type when
        // they cast.
        return new WrappedConnection( DriverManager.getConnection(url, userName, parameters.getParameterValue( "userPassword" ) ));
    }

    @Override
    public JDBCPluginParameters createParameterContainer( final boolean isSystemConnection ) {
        return new MySQLConnectorJDriverParameters();
    }

    @Override
    public void createTable(ZTable table, ZIndexDefinition[] indexes, Connection connection, EMailNotifyLogger logger, boolean asWork) throws SQLException {
        // Build create table statement.
        final StringBuilder tableDef = new StringBuilder( "CREATE TABLE " );
        tableDef.append( table.mName );
        tableDef.append( " (" );

        // Columns are separated by commas with no spaces. Example: column a STRING size 50
        // nullable and column b INT not nullable give "CREATE TABLE T (a VARCHAR(50) BINARY,b INT
        // NOT NULL) CHARACTER SET utf8mb4 ENGINE=InnoDB".
        for( int colI = 0; colI < table.mColumns.length; colI++ ){
            if( colI > 0 )
                tableDef.append( ',' );

            tableDef.append( table.mColumns[ colI ].mName );
            tableDef.append( ' ' );
            tableDef.append( getDatatype( table.mColumns[ colI ].mDatatype, table.mColumns[ colI ].mSize, table.mColumns[ colI ].mScale ) );

            // Nullable columns get no NULL clause and take the server's default nullability.
            if( !table.mColumns[ colI ].mNullableType.mIsNullable ){
                tableDef.append( " NOT NULL" );
            }
        }

        tableDef.append( ") CHARACTER SET utf8mb4 " );

        // Specify integrity enforcing storage engine
        if( mMySQLVersionIs5OrLater ){
            tableDef.append( "ENGINE=InnoDB" );
        }
        else{
            tableDef.append( "TYPE=InnoDB" );
        }

        logWithPrefix(logger,tableDef );
        boolean tableCreated = false;
        try (final Statement stmt = connection.createStatement() ) {
            try{
                stmt.executeUpdate( tableDef.toString() );
                // Set only after CREATE TABLE succeeds, so the catch block below can tell whether
                // there is a table to drop.
                tableCreated = true;
            }
            catch( SQLException se ){
                logWithPrefix(logger,"Error creating table: " + se );
                throw se; // rethrow
            }

            // Add indexes if needed
            if( indexes != null && asWork ){
                createIndexes(table.mName, indexes, connection, logger);
            }
        }
        catch( SQLException se ){
            // Attempt to cleanup
            // Reached both when CREATE TABLE fails and when index creation fails; only in the
            // second case is the new table dropped again. A failing DROP is only logged and
            // notified, so the original error still surfaces.
            if( tableCreated ){
                logWithPrefix(logger,"Error in create table, dropping table " + table.mName);
                try (final Statement stmt = connection.createStatement() ) {
                    stmt.executeUpdate( "DROP TABLE " + table.mName );
                }
                catch( SQLException driveE ){
                    logger.logAndNotify(getClass().getSimpleName() + ": Unable to drop table " + table.mName + ": " + Util.getStackTrace(driveE));
                }
            }

            // The wrapper message carries the full generated statement followed by the original
            // message. setNextException must run before anyone calls getMessage, because
            // getMessage reads getNextException().
            SQLException newSE = new SQLException( "Error in creating table while executing:\r\n" + tableDef ) {
                @Override
                public String getMessage() {
                    return super.getMessage() + "\r\nOriginal SQLException was:\r\n" + getNextException().getMessage();
                }
            };
            newSE.setNextException( se );
            throw newSE;
        }
    }


    /**
     * Implement super.renameTable().
     */
    @Override
    public void renameTable( final String originalName, final String newName, final Connection connection, final EMailNotifyLogger logger ) throws SQLException {
        // Names are concatenated without quoting, so they must already be valid identifiers. The
        // commit ends whatever transaction is open on this connection.
        final String alterTableString = "rename table " + originalName + " to " + newName;
        logWithPrefix(logger,alterTableString);
        try (final Statement stmt = connection.createStatement() ) {
            stmt.execute( alterTableString );
            connection.commit();
        }
    }


    @Override
    public void renameColumn(
            final String tableName,
            final String originalName,
            final ZColumnDefinition newColumn,
            final Connection connection,
            final EMailNotifyLogger logger,
            final ZIndexDefinition[] indexesToPostpone ) throws SQLException {
        // On 8 or later the superclass performs the rename. Older servers get ALTER TABLE ...
        // CHANGE, which restates the full column definition together with the new name.
        if( mMySQLVersionIs8OrLater ){
            super.renameColumn( tableName, originalName, newColumn, connection, logger, indexesToPostpone );
        }
        else{
            // Example: table t, old name a, new column b STRING size 40 with NullableType.NO gives
            // "ALTER TABLE t CHANGE `a` `b` VARCHAR(40) BINARY NOT NULL".
            final StringBuilder alterTableString = new StringBuilder();
            alterTableString.append( "ALTER TABLE " );
            alterTableString.append( tableName );
            alterTableString.append( " CHANGE " );
            alterTableString.append( '`' );
            alterTableString.append( originalName );
            alterTableString.append( '`' );
            alterTableString.append( " " );
            alterTableString.append( '`' );
            alterTableString.append( newColumn.mName );
            alterTableString.append( '`' );
            alterTableString.append( " " );
            alterTableString.append( getDatatype( newColumn.mDatatype, newColumn.mSize, newColumn.mScale ) );
            // Only NullableType.NO adds NOT NULL; any other value leaves the column without a
            // nullability clause.
            if( newColumn.mNullableType == NullableType.NO ){
                alterTableString.append( " NOT NULL" );
            }

            logWithPrefix(logger,alterTableString );
            try (final Statement stmt = connection.createStatement() ) {
                stmt.execute( alterTableString.toString() );
                connection.commit();
            }
        }
    }


    /**
     * Returns the display name.
     */
    @Override
    public String getDisplayName(){
        return DISPLAY_NAME;
    }


    /**
     * Converts the JDBC plugin data types into their underlying database specific column type for the MySQL database.
     * BOOLEAN is associated with TINYINT. POSITIVE_BYTE is associated with TINYINT.
     * SHORT is associated with SMALLINT. INT is associated with INT.
     * FLOAT is associated with FLOAT. LONG is associated with BIGINT.
     * DOUBLE is associated with DOUBLE. CHAR is associated with CHAR(1).
     * DECIMAL is associated with DECIMAL. STRING is associated with VARCHAR
     * for sizes from 1 to 191, otherwise with TEXT.
     */
    @Override
    protected String getDatatype(
            final JDBCPluginDataType obeakType,
            final int propertySize,
            final int scaleSize ) throws SQLException {
        // Examples: size 191 gives "VARCHAR(191) BINARY", while 192, 0 or -1 give "TEXT BINARY".
        // The 191 bound matches the 191-character index prefix used in the base class's
        // createIndexInternal.
        if( obeakType == JDBCPluginDataType.STRING ) {
            // Utilize better varchar implementation if possible.
            if( propertySize > 0 && propertySize < 192 ) {
                // BINARY selects the binary collation of the column's character set, so
                // comparisons on these columns are case-sensitive.
                return "VARCHAR(" + propertySize + ") BINARY";
            }

            return "TEXT BINARY";
        }
        else if( obeakType == JDBCPluginDataType.BOOLEAN
                || obeakType == JDBCPluginDataType.POSITIVE_BYTE ) {
            return "TINYINT"; // 1 byte.
        }
        else if( obeakType == JDBCPluginDataType.SHORT ) {
            return "SMALLINT"; // 2 bytes.
        }
        else if( obeakType == JDBCPluginDataType.INT ) {
            return "INT"; // 4 bytes.
        }
        else if( obeakType == JDBCPluginDataType.LONG ) {
            return "BIGINT"; // 8 bytes.
        }
        else if( obeakType == JDBCPluginDataType.FLOAT ) {
            return "FLOAT";
        }
        else if( obeakType == JDBCPluginDataType.DOUBLE ) {
            return "DOUBLE";
        }
        else if( obeakType == JDBCPluginDataType.CHAR ) {
            return "CHAR(1)";
        }
        else if( obeakType == JDBCPluginDataType.DECIMAL ) {
            // Size and scale are inserted unchecked: size 10 with scale 2 gives "DECIMAL(10,2)".
            return "DECIMAL(" + propertySize + "," + scaleSize + ")";
        }
        else{
            // Any other type, including null, reaches this branch, because every comparison above
            // fails.
            throw new SQLException( "Unknown JDBCPluginDataType" );
        }
    }


    @Override
    public String castColumn( final String columnExpression, final JDBCPluginDataType type ) throws SQLException {
        // Only LONG is supported, and CAST ... AS SIGNED yields a signed 64-bit integer in MySQL.
        // Every other type throws.
        if( type == JDBCPluginDataType.LONG ) {
            return "CAST(" + columnExpression + " AS SIGNED)";
        }
        else{
            throw new SQLException( "Unsupported JDBCPluginDataType" );
        }
    }

    /**
     * Connection wrapper which creates streaming statements while concurrent statements are not allowed.
     */
    private static class WrappedConnection implements Connection {
        /**
         * The driver connection that all supported calls delegate to. It is set once, in the
         * constructor.
         */
        private Connection mWrappedConnection;

        /**
         * True for normal use and false between the streaming prepare and cleanup calls. While
         * false, the two plain statement factories return streaming statements and the overloads
         * with explicit result set settings throw.
         */
        private boolean mConcurrentStatementsAllowed = true;

        private WrappedConnection( final Connection wrappedConnection ) {
            mWrappedConnection = wrappedConnection;
        }

        public void setmConcurrentStatementsAllowed( final boolean value ) {
            mConcurrentStatementsAllowed = value;
        }

        public Statement createStatement() throws SQLException {
            if( mConcurrentStatementsAllowed ) {
                return mWrappedConnection.createStatement();
            }
            else {
                // Forward-only, read-only with fetch size Integer.MIN_VALUE is the combination
                // Connector/J treats as row-by-row streaming, as the class notes describe.
                final Statement stmt = mWrappedConnection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
                stmt.setFetchSize( Integer.MIN_VALUE );
                return stmt;
            }
        }

        public PreparedStatement prepareStatement( final String sql ) throws SQLException {
            if( mConcurrentStatementsAllowed ) {
                return mWrappedConnection.prepareStatement( sql );
            }
            else {
                // Same streaming setup as createStatement, applied to prepared statements.
                final PreparedStatement stmt = mWrappedConnection.prepareStatement( sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
                stmt.setFetchSize( Integer.MIN_VALUE );
                return stmt;
            }
        }

        /**
         * Callable statements are unsupported in either mode.
         */
        public CallableStatement prepareCall( final String sql ) {
            throw new UnsupportedOperationException();
        }

        public String nativeSQL( final String sql ) {
            throw new UnsupportedOperationException();
        }

        public void setAutoCommit( final boolean autoCommit ) throws SQLException {
            mWrappedConnection.setAutoCommit( autoCommit );
        }

        public boolean getAutoCommit() throws SQLException {
            return mWrappedConnection.getAutoCommit();
        }

        public void commit() throws SQLException {
            mWrappedConnection.commit();
        }

        public void rollback() throws SQLException {
            mWrappedConnection.rollback();
        }

        public void close() throws SQLException {
            mWrappedConnection.close();
        }

        public boolean isClosed() throws SQLException {
            return mWrappedConnection.isClosed();
        }

        public DatabaseMetaData getMetaData() throws SQLException {
            return mWrappedConnection.getMetaData();
        }

        public void setReadOnly( final boolean readOnly ) throws SQLException {
            mWrappedConnection.setReadOnly( readOnly );
        }

        public boolean isReadOnly() throws SQLException {
            return mWrappedConnection.isReadOnly();
        }

        public void setCatalog( final String catalog ) throws SQLException {
            mWrappedConnection.setCatalog( catalog );
        }

        public String getCatalog() throws SQLException {
            return mWrappedConnection.getCatalog();
        }

        public void setTransactionIsolation( final int level ) throws SQLException {
            mWrappedConnection.setTransactionIsolation( level );
        }

        public int getTransactionIsolation() throws SQLException {
            return mWrappedConnection.getTransactionIsolation();
        }

        public SQLWarning getWarnings() throws SQLException {
            return mWrappedConnection.getWarnings();
        }

        public void clearWarnings() throws SQLException {
            mWrappedConnection.clearWarnings();
        }

        /**
         * In streaming mode this throws rather than return a statement built with the caller's
         * settings, which would not stream.
         */
        public Statement createStatement( final int resultSetType, final int resultSetConcurrency ) throws SQLException {
            if( mConcurrentStatementsAllowed ) {
                return mWrappedConnection.createStatement( resultSetType, resultSetConcurrency );
            }
            else {
                throw new UnsupportedOperationException();
            }
        }

        public PreparedStatement prepareStatement( final String sql, final int resultSetType, final int resultSetConcurrency ) throws SQLException {
            if( mConcurrentStatementsAllowed ) {
                return mWrappedConnection.prepareStatement( sql, resultSetType, resultSetConcurrency );
            }
            else {
                throw new UnsupportedOperationException();
            }
        }

        public CallableStatement prepareCall( final String sql, final int resultSetType, final int resultSetConcurrency ) {
            throw new UnsupportedOperationException();
        }

        public Map<String, Class<?>> getTypeMap() throws SQLException {
            return mWrappedConnection.getTypeMap();
        }

        public void setTypeMap( final Map<String, Class<?>> map ) throws SQLException {
            mWrappedConnection.setTypeMap( map );
        }

        public void setHoldability( final int holdability ) throws SQLException {
            mWrappedConnection.setHoldability( holdability );
        }

        public int getHoldability() throws SQLException {
            return mWrappedConnection.getHoldability();
        }

        public Savepoint setSavepoint() throws SQLException {
            return mWrappedConnection.setSavepoint();
        }

        public Savepoint setSavepoint( final String name ) throws SQLException {
            return mWrappedConnection.setSavepoint( name );
        }

        public void rollback( final Savepoint savepoint ) throws SQLException {
            mWrappedConnection.rollback( savepoint );
        }

        public void releaseSavepoint( final Savepoint savepoint ) throws SQLException {
            mWrappedConnection.releaseSavepoint( savepoint );
        }

        public Statement createStatement( final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability ) throws SQLException {
            if( mConcurrentStatementsAllowed ) {
                return mWrappedConnection.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
            }
            else {
                throw new UnsupportedOperationException();
            }
        }

        public PreparedStatement prepareStatement( final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability ) throws SQLException {
            if( mConcurrentStatementsAllowed ) {
                return mWrappedConnection.prepareStatement( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
            }
            else {
                throw new UnsupportedOperationException();
            }
        }

        public CallableStatement prepareCall( final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability ) {
            throw new UnsupportedOperationException();
        }

        /**
         * Overloads that return generated keys throw in both modes.
         */
        public PreparedStatement prepareStatement( final String sql, final int autoGeneratedKeys ) throws SQLException {
            throw new UnsupportedOperationException();
        }

        public PreparedStatement prepareStatement( final String sql, final int[] columnIndexes ) throws SQLException {
            throw new UnsupportedOperationException();
        }

        public PreparedStatement prepareStatement( final String sql, final String[] columnNames ) throws SQLException {
            throw new UnsupportedOperationException();
        }

        public Clob createClob() {
            throw new UnsupportedOperationException();
        }

        public Blob createBlob() {
            throw new UnsupportedOperationException();
        }

        public NClob createNClob() {
            throw new UnsupportedOperationException();
        }

        public SQLXML createSQLXML() {
            throw new UnsupportedOperationException();
        }

        /**
         * isValid throws; checkIfConnectionIsUsable tests a connection by running a query instead.
         */
        public boolean isValid( final int timeout ) {
            throw new UnsupportedOperationException();
        }

        public void setClientInfo( final String name, final String value ) {
            throw new UnsupportedOperationException();
        }

        public void setClientInfo( final Properties properties ) {
            throw new UnsupportedOperationException();
        }

        public String getClientInfo( final String name ) {
            throw new UnsupportedOperationException();
        }

        public Properties getClientInfo() {
            throw new UnsupportedOperationException();
        }

        public Array createArrayOf( final String typeName, final Object[] elements ) {
            throw new UnsupportedOperationException();
        }

        public Struct createStruct( final String typeName, final Object[] attributes ) {
            throw new UnsupportedOperationException();
        }

        /**
         * unwrap throws and isWrapperFor reports false, so JDBC callers cannot reach the driver
         * connection through this wrapper.
         */
        public <T> T unwrap( final Class<T> iface ) {
            throw new UnsupportedOperationException();
        }

        public boolean isWrapperFor( final Class<?> iface ) {
            return false;
        }

        /**
         * Schema, abort and network-timeout calls throw in both modes.
         */
        public void setSchema( final String s ) {
            throw new UnsupportedOperationException();
        }

        public String getSchema() {
            throw new UnsupportedOperationException();
        }

        public void abort( final Executor executor ) {
            throw new UnsupportedOperationException();
        }

        public void setNetworkTimeout( final Executor executor, final int milliseconds ) {
            throw new UnsupportedOperationException();
        }

        public int getNetworkTimeout() {
            throw new UnsupportedOperationException();
        }
    }
}
