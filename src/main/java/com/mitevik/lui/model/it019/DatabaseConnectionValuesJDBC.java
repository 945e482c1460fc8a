/*
 * Holds a JDBC plugin class name and its connection parameters as one set of database connection
 * values. Once both are set, isComplete reports true and host/port listing becomes possible.
 * verify checks the SQL, loads the plugin by class name, opens a connection through it and runs
 * the query capped at one row. Once the object is petrified, reset, both setters and the
 * parameters getter throw PetrificationException; the plugin-class getter does not.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

public class DatabaseConnectionValuesJDBC extends DatabaseConnectionSettings.Values {
    private static final long serialVersionUID = -7728168378832642307L;
    /**
     * An empty string, not null, means no plugin is chosen; isComplete depends on this.
     */
    private String mDatabasePluginClass;
    private JDBCPluginParameters mDatabaseParameters;

    public DatabaseConnectionValuesJDBC() {
        this.mDatabasePluginClass = "";
    }

    public DatabaseConnectionValuesJDBC(String in_plugin_name, JDBCPluginParameters in_paramters) {
        this.mDatabasePluginClass = "";
        this.mDatabasePluginClass = in_plugin_name;
        this.mDatabaseParameters = in_paramters;
    }

    /**
     * Parameters are cloned so later changes to the copy's parameters do not reach the source
     * object.
     */
    public DatabaseConnectionValuesJDBC(DatabaseConnectionValuesJDBC in_copy) {
        this.mDatabasePluginClass = "";
        this.mDatabasePluginClass = in_copy.mDatabasePluginClass;
        if (in_copy.mDatabaseParameters != null) {
            this.mDatabaseParameters = (JDBCPluginParameters) in_copy.mDatabaseParameters.clone();
        }
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    @Nullable
    public Iterator<String> getHostAndPortList() {
        // The completeness check runs first, which ensures the parameters are non-null before they
        // are dereferenced. Returns null when the values are incomplete or the plugin does not
        // support host/port connections.
        if (!isComplete() || !this.mDatabaseParameters.isHostAndPortConnectionSupported()) {
            return null;
        }
        return this.mDatabaseParameters.getHostAndPortList();
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    public boolean isComplete() {
        // Both parts are needed: after reset, the parameters are null and the class is empty, so
        // this returns false.
        return this.mDatabaseParameters != null && !this.mDatabasePluginClass.isEmpty();
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    public void verify(DatabaseSource db_source, String sql, CacheScope in_scope) throws SQLException, InternalServerException, HostAndPortNotOnUserDatabaseWhiteListException {
        // The SQL is validated before any connection is opened, so a rejected statement never
        // reaches the database.
        DBUtil.validateAllowedSelectStatement(sql);
        JDBCPlugin my_db_impl = LUIMain.instantiateDBPlugin(this.mDatabasePluginClass);
        // Try-with-resources closes the statement and then the connection, even when the query
        // throws.
        try (Connection conn = openConnection(my_db_impl, in_scope); Statement stmt = conn.createStatement()) {
            // The result is discarded; success means the query ran without throwing. The row limit
            // keeps the check cheap.
            stmt.executeQuery(my_db_impl.optimizeSQLForLimitedResultRows(sql, 1));
        }
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    public boolean equalsIgnorePassword(DatabaseConnectionSettings.Values in_other) {
        // Unlike equals, this compares parameters through their own equalsIgnorePassword. Null
        // parameters match only null parameters.
        return (in_other instanceof DatabaseConnectionValuesJDBC) && Util.areObjectsEqual(this.mDatabasePluginClass, ((DatabaseConnectionValuesJDBC) in_other).mDatabasePluginClass) && (this.mDatabaseParameters == null ? ((DatabaseConnectionValuesJDBC) in_other).mDatabaseParameters == null : this.mDatabaseParameters.equalsIgnorePassword(((DatabaseConnectionValuesJDBC) in_other).mDatabaseParameters));
    }

    public void reset() {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        setmDatabasePluginClass("");
        setmDatabaseParameters(null);
    }

    @Override // com.mitevik.lui.model.it019.DatabaseConnectionSettings.Values
    public String getName() {
        // Returns an empty name when no parameters are set.
        return this.mDatabaseParameters == null ? "" : this.mDatabaseParameters.getConnectionSettingsDefaultName(true);
    }

    /**
     * The caller owns the returned connection and must close it.
     */
    public Connection openConnection(JDBCPlugin in_db_implementation, CacheScope in_scope) throws SQLException, HostAndPortNotOnUserDatabaseWhiteListException {
        Connection connection = in_db_implementation.openConnection(this.mDatabaseParameters, LUIMain.sLogger, in_scope);
        // The connection is prepared for streaming access before it is returned.
        in_db_implementation.prepareConnectionForStreamingAccess(connection);
        return connection;
    }

    public JDBCPluginParameters getmDatabaseParameters() {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        return this.mDatabaseParameters;
    }

    public void setmDatabaseParameters(JDBCPluginParameters mDatabaseParameters) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        this.mDatabaseParameters = mDatabaseParameters;
    }

    public String getmDatabasePluginClass() {
        return this.mDatabasePluginClass;
    }

    public void setmDatabasePluginClass(String mDatabasePluginClass) {
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        this.mDatabasePluginClass = mDatabasePluginClass;
    }

    /**
     * Compares the plugin class and the parameters with full equality, in contrast to
     * equalsIgnorePassword.
     */
    public boolean equals(Object o) {
        return (o instanceof DatabaseConnectionValuesJDBC) && Util.areObjectsEqual(((DatabaseConnectionValuesJDBC) o).mDatabasePluginClass, this.mDatabasePluginClass) && Util.areObjectsEqual(((DatabaseConnectionValuesJDBC) o).mDatabaseParameters, this.mDatabaseParameters);
    }
}
