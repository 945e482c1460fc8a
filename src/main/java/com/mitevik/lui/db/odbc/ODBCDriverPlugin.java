/*
 * Opens user database connections through the JDBC-ODBC bridge driver named in DRIVER_CLASS_NAME,
 * turning the data source name from an ODBCDriverParameters container into a "jdbc:odbc:" URL. It
 * creates that container type, skips the schema version check and rejects any other container type
 * with IllegalArgumentException.
 */
package com.mitevik.lui.db.odbc;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

@Deprecated
public class ODBCDriverPlugin extends JDBCPlugin
{
    private static final String DISPLAY_NAME = "ODBC Driver Database Plugin";
    private static final String DRIVER_CLASS_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";

    @Override
    public String getDriverClassName()
    {
        return DRIVER_CLASS_NAME;
    }

    private String createURL(String aDSN)
    {
        // For example, a data source name of "sales" yields "jdbc:odbc:sales".
        return "jdbc:odbc:" + aDSN;
    }

    @Override
    protected Connection
    prepareConnection(JDBCPluginParameters aParameters, boolean aSystem, EMailNotifyLogger aLogger) throws SQLException
    {
        // Only user connections are expected; with assertions enabled, a system connection request
        // fails here.
        assert !aSystem;

        if (!(aParameters instanceof ODBCDriverParameters))
        {
            throw new IllegalArgumentException("Wrong parameter container for this plugin");
        }
        String userName = aParameters.getParameterValue(ODBCDriverParameters.KEY_USER_NAME);
        String url = createURL(aParameters.getParameterValue(ODBCDriverParameters.KEY_DSN));
        // The log line carries the URL and user name only; the password goes straight to
        // DriverManager, whose SQLException on failure propagates to the caller.
        aLogger.log("ODBCDriverPlugin: Getting user database connection from " + url +
                " for user " + userName);
        return DriverManager.getConnection(url, userName, aParameters.getParameterValue(ODBCDriverParameters.KEY_PASSWORD));
    }

    @Override
    public void
    verifyDBVersion(Connection aConnection) throws SQLException
    {
        // No version check for ODBC data sources.
    }

    @Override
    public JDBCPluginParameters createParameterContainer()
    {
        return new ODBCDriverParameters();
    }

    @Override
    public String getDisplayName()
    {
        return DISPLAY_NAME;
    }
}
