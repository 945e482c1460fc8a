package com.mitevik.lui.db.plugin;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.SystemStatusMonitor;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.it019.CacheScope;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.TreeSet;

/**
 * <p>JDBCPlugin class.</p>
 * <p>Base class for JDBC database plugins.</p>
 */
public abstract class JDBCPlugin {

    /**
     * Set only after Class.forName succeeds, so a failed load is tried again on the next call. The
     * flag belongs to this plugin instance.
     */
    private boolean mDriverLoaded;

    private static final int PLUGIN_VERSION = 1;

    /**
     * Do everything necessary to load the JDBC driver class.
     *
     * @param theLogger logger
     * @throws SQLException if the driver class cannot be loaded
     */
    protected void loadJDBCDriver(EMailNotifyLogger theLogger) throws SQLException {
        if (!mDriverLoaded) {
            String driverClassName = getDriverClassName();
            try {
                theLogger.log("Loading JDBC driver for database plugin " + getDisplayName());
                // Loading the class runs its static initializer, which is where a JDBC driver
                // registers itself with DriverManager.
                Class.forName(driverClassName);
                mDriverLoaded = true;
            } catch (ClassNotFoundException cnfe) {
                throw new SQLException("Unable to locate the JDBC driver class " + driverClassName + " for the driver associated with '" + getDisplayName() + "'.\r\n" +
                        "Please make sure that the driver is installed correctly and that you have selected the correct database plugin.");
            } catch (Throwable t) {
                throw new SQLException("Problem during load of JDBC driver class " + driverClassName + ": " + Util.getStackTrace(t));
            }
        }
    }

    /**
     * <p>Returns true if the vendor's JDBC driver class is already available to the plugin for loading (if it is not, you must install the driver first before you can use the plugin.)</p>
     * <p>Note: will return false if called on a plugin that is not a system database plugin, or on a retired former system database plugin.</p>
     *
     * @param theIsRemote true to perform the check remotely via the system status monitor
     * @return as described
     * @throws InternalServerException if there is a general error
     * @throws UnableToLoadVendorDriverClassException if the vendor driver class is found to exist, but errors occurred when trying to load it
     */
    public boolean isVendorDriverClassAvailable(boolean theIsRemote) throws InternalServerException, UnableToLoadVendorDriverClassException {
        // Only active system database plugins are checked. Every other plugin returns false
        // without looking up the class.
        if (this instanceof SystemDatabasePlugin && !(this instanceof RetiredFormerSystemDatabasePlugin)) {
            String driverClassName = getDriverClassName();
            // The remote answer comes from the system status monitor over RMI. Lookup or
            // communication failures become InternalServerException, not false.
            if (theIsRemote) {
                try {
                    // for remote check, we ask the remote system status monitor (via RMI) if the class is loadable
                    return ((SystemStatusMonitor) NetUtil.lookupRMIObjectWithNamedSockets(AccountValidatorServer.getValidator().getSystemStatusMonitorLookupName(), RegistryHub.getSSLFactoryProvider())).isJDBCDriverVendorClassLoadable(driverClassName);
                } catch (RemoteException | NotBoundException | MalformedURLException | ZXObjectStoreException e) {
                    throw new InternalServerException("Unable to check remotely if vendor driver class " + driverClassName + " is available", e);
                }
            } else {
                try {
                    // A missing class means the driver is not installed, so the result is false. A
                    // RuntimeException or Error means the class exists but cannot be loaded; that
                    // is logged, notified and thrown.
                    Class.forName(driverClassName);
                    return true;
                } catch (ClassNotFoundException e) {
                    return false;
                } catch (RuntimeException | Error e) {
                    LUIMain.sLogger.logAndNotify("Runtime error when trying to load vendor driver class " + driverClassName + ", error was: " + Util.getStackTrace(e));
                    throw new UnableToLoadVendorDriverClassException(e);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * May be called before an attempt is made to open a streaming result set on this plugin. If appropriate and possible, this method can make changes to
     * {@code theConnection} that ensure a streaming result set is opened. For example, if JDBC uses auto-commit mode, the plugin may choose to switch to
     * non-auto-commit mode. This should usually be accompanied by saving the connection's original state, and restoring it in
     * {@link #cleanupConnectionAfterStreamingAccess(java.sql.Connection)}.<br>
     * <br>
     * The default implementation does nothing.
     * @param theConnection connection
     */
    public void prepareConnectionForStreamingAccess(Connection theConnection) {
    }

    /**
     * Called after an attempt to open a streaming result set on this plugin. The point of this method is to restore any changes (where necessary)
     * that were made in method {@link #prepareConnectionForStreamingAccess(java.sql.Connection)}.
     * @param theConnection connection
     */
    public void cleanupConnectionAfterStreamingAccess(Connection theConnection) {
    }

    /**
     * If this method returns true, an attempt will be made to open a separate "Extra Connection" to the user data base for
     * streaming results. The preparation and cleanup of this connection (e.g. for setting auto-commit off and back) can
     * be done in methods {@link #prepareConnectionForStreamingAccess} and
     * {@link #cleanupConnectionAfterStreamingAccess}.<br>
     * <br>
     * The default implementation of this method always returns false.
     *
     * @return as described above
     */
    public boolean isExtraConnectionRequiredForStreamingAccess() {
        return false;
    }

    /**
     * Open a regular user database connection, honoring the white list, and return an {@link com.mitevik.lib.jdbc.ExConnection}
     * (if you specifically need a regular JDBC connection, use {@link #openConnection(JDBCPluginParameters, boolean, com.mitevik.lib.logging.EMailNotifyLogger)}).
     *
     * @param pp parameters
     * @param logger logger
     * @param scope for looking up the HUB Registry
     * @return connection
     * @throws SQLException if there is a problem with the parameters or the connection was not successful
     * @throws HostAndPortNotOnUserDatabaseWhiteListException user database host/port must be included on a white list
     * (see {@link JDBCPluginParameters#isHostAndPortConnectionSupported()}).
     */
    public Connection openConnection(final @NotNull JDBCPluginParameters pp, final @NotNull EMailNotifyLogger logger,
                                     @NotNull CacheScope scope)
            throws SQLException, HostAndPortNotOnUserDatabaseWhiteListException
    {
        // The white list check runs before any connection is opened. Plugins without host and port
        // connections skip it.
        if (pp.isHostAndPortConnectionSupported()) { // not all plugins support host+port
            // verify against white list
            // check specific white list
            TreeSet<String> userDatabaseWhiteList = (TreeSet<String>) LUIMain.getHubRegistry().get(LUIMain.getHubRegKey(scope), HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST);
            // The list for this scope takes precedence. The application-wide list is used only
            // when the scope has none; if both are absent, verifyAgainstWhiteList throws and no
            // connection is made.
            if (userDatabaseWhiteList == null) { // if not present, fall back to application one
                userDatabaseWhiteList = (TreeSet<String>) LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST);
            }
            pp.verifyAgainstWhiteList(userDatabaseWhiteList);
        }

        // The connection is opened as a user database (theIsSystemDB false) and gets no white list
        // check of its own.
        final Connection con = openConnection(pp, false, logger);
        // return an extended connection
        ExConnection econ = new ExConnection(con, logger, null);
        // Closing the returned ExConnection closes the underlying connection and logs its identity
        // hash, matching the hash logged when it was opened.
        econ.setCloseDelegate(() -> {
            // The cleanup call sits inside an assert, so it runs only when assertions are enabled.
            assert econ.developmentUtil_cleanupForRelease();
            con.close();
            logWithPrefix(logger,
                          "User database connection closed (" + System.identityHashCode(con) + ")");
        });
        return econ;
    }

    /**
     * <p>Open a connection to the database (system or user database).</p>
     * <p>Note: parameters are not verified against the list of invalid {@link JDBCPluginParameters#getInvalidParameters() parameters}.
     * If the {@link JDBCPluginParameters#getInvalidParameters()} method returns a non-null result, an assertion failure will occur.</p>
     *
     * @param theConnectionParameters parameters
     * @param theIsSystemDB true if we are connecting to the system database
     * @param theLogger logger
     * @return connection
     * @throws SQLException if there is a problem with the parameters or the connection try was not successful
     */
    protected Connection openConnection(JDBCPluginParameters theConnectionParameters, boolean theIsSystemDB, EMailNotifyLogger theLogger) throws SQLException {
        // Enforced only with assertions enabled. Otherwise invalid parameters reach
        // prepareConnection unchecked.
        assert (theConnectionParameters.getInvalidParameters() == null) : "Unable to open connection, parameters are invalid";
        // The driver must be loaded and registered before prepareConnection asks DriverManager for
        // a connection.
        loadJDBCDriver(theLogger);
        try {
            Connection con = prepareConnection(theConnectionParameters, theIsSystemDB, theLogger);
            try {
                // getMetaData is outside the logging try, so a failure here propagates as
                // SQLException.
                DatabaseMetaData dmd = con.getMetaData();
                try {
                    int major = dmd.getDatabaseMajorVersion();
                    int minor = dmd.getDatabaseMinorVersion();
                    String productName = dmd.getDatabaseProductName();
                    if (theIsSystemDB) {
                        logWithPrefix(theLogger,"Got system database connection" + " to " + productName + " " + major + "." + minor + " (" + System.identityHashCode(con) + ")");
                    } else {
                        logWithPrefix(theLogger,"Got user database connection" + " to " + productName + " " + major + "." + minor + " (" + System.identityHashCode(con) + ")");
                    }
                } catch (Throwable e) {
                    // failures here only affect logging and are ignored
                }
                // The version check runs before the isolation level is changed, on the connection
                // exactly as prepareConnection returned it.
                verifyDBVersion(con);
                // Read committed is set only where the database supports it; otherwise the driver's
                // default isolation stays.
                if (dmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED)) {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }
                return con;
            } catch (Throwable t) {
                // the connection is not handed out, so it is closed before the error propagates
                try {
                    con.close();
                } catch (SQLException closeException) {
                    t.addSuppressed(closeException);
                }
                throw t;
            }
        } catch (SQLException sqle) {
            // For the internal database, any SQLException, including one from verifyDBVersion, is
            // replaced by a message about the internal database. Runtime exceptions pass through
            // unchanged.
            if (theConnectionParameters.isInternalDB()) {
                throw new SQLException("Unable to open connection to internal system database. Make sure that the internal database is installed and running.");
            } else {
                throw sqle;
            }
        }
    }

    protected abstract String getDriverClassName();

    /**
     * Create a connection for the given parameters (plugin subclasses must implement this method for use by
     * {@link #openConnection(JDBCPluginParameters, boolean, com.mitevik.lib.logging.EMailNotifyLogger)}.
     * If this method throws an exception while connecting to the internal database, an exception indicating a problem with the internal database will
     * be thrown for the caller.
     *
     * @param theConnectionParameters parameters
     * @param theIsSystemDB true if we are preparing a connection for the system database
     * @param theLogger logger
     * @return connection
     * @throws SQLException if the connection is unsuccessful for any reasons
     */
    protected abstract Connection prepareConnection(JDBCPluginParameters theConnectionParameters, boolean theIsSystemDB, EMailNotifyLogger theLogger) throws SQLException;

    public abstract JDBCPluginParameters createParameterContainer();

    public abstract String getDisplayName();

    /**
     * Verify the version of the connected database. Called after successfully connecting to the database, subclasses should assume that they have
     * an open connection to the database being tested.<br>
     * <br>
     * This method is not allowed to change the connection state.
     *
     * @param theConnection database connection being tested
     * @throws SQLException if the database does not meet the required version(s).
     */
    public abstract void verifyDBVersion(Connection theConnection) throws SQLException;

    /**
     * Return the plugin version. This is used to check for compatibility of character columns and content between different plugin versions,
     * e.g. unicode support.<br>
     * <br>
     * Version 1 is the default version in this base class.
     *
     * @return plugin version >= 1
     */
    public int getVersion() {
        return PLUGIN_VERSION;
    }

    /**
     * String literals are quoted with a single quote and a quote inside is doubled, e.g. O'Brien
     * becomes 'O''Brien'.
     */
    public char getQuote() {
        return '\'';
    }

    public String getEscapedQuote() {
        return "''";
    }

    /**
     * Modify the given {@code theSQL} String (which is a SQL SELECT statement) such that only the given {@code theMaxRows} are returned from executing
     * this SQL. How this is done depends on the database. For example, in Oracle, a "WHERE rownum <= n" construct may be used. If some special optimization
     * is not possible/necessary, this method must return a modified SQL meaning the same as {@code theSQL} (e.g. a trimmed {@code theSQL}).
     *
     * @param theSQL SQL select statement
     * @param theMaxRows maximum number of rows to return
     * @return (optimized) select statement as described
     */
    public String optimizeSQLForLimitedResultRows(String theSQL, int theMaxRows) {
        // default: no optimization available
        return DBUtil.trimSQLStatement(theSQL);
    }

    /**
     * The prefix is the runtime subclass name, e.g. "OracleThinDriverPlugin: Got user database
     * connection ...".
     */
    protected void logWithPrefix(EMailNotifyLogger theLogger, CharSequence theMessage) {
        theLogger.log(this.getClass().getSimpleName() + ": " + theMessage);
    }

    /**
     * Thrown by method {@link #isVendorDriverClassAvailable(boolean)} if a {@link RuntimeException} or {@link Error} occurs
     * when trying to load the vendor driver class.
     */
    public static class UnableToLoadVendorDriverClassException extends Exception {

        /**
         * Constructor
         *
         * @param theCause cause
         */
        public UnableToLoadVendorDriverClassException(Throwable theCause) {
            // Keeps the original RuntimeException or Error as the cause.
            super(theCause);
        }
    }
}
