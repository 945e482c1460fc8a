package com.mitevik.lui.db.oracle;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>Database plugin for Oracle Thin Driver databases.</p>
 */
public class OracleThinDriverPlugin extends OracleDriverPluginBase {

    private static final String DISPLAY_NAME = "Oracle Thin Driver Database Plugin";

    /**
     * Legacy join mode is on until setLegacyJoinMode switches it off.
     */
    private boolean mLegacyJoinMode = true;

    @Override
    protected Connection prepareConnection(JDBCPluginParameters theConnectionParameters, boolean theIsSystemDB, EMailNotifyLogger theLogger) throws SQLException {
        // Only this plugin's parameter type carries the userName, databaseHost, databasePort,
        // oracleSID and userPassword entries read below, so any other container is rejected before
        // a connection is attempted.
        if (!(theConnectionParameters instanceof OracleThinDriverParameters)) {
            throw new IllegalArgumentException("Wrong parameter container for this plugin");
        }
        String userName = theConnectionParameters.getParameterValue("userName");
        // with assertions enabled, the user name gets an instance-specific suffix
        assert ((userName = DevelopmentUtilLib.instanceOffsetStringSuffix(userName)) != "dummy");
        String url = createURL(theConnectionParameters.getParameterValue("databaseHost"),
                theConnectionParameters.getParameterValue("databasePort"), theConnectionParameters.getParameterValue("oracleSID"));
        if (theIsSystemDB) {
            logWithPrefix(theLogger,"Getting system database connection from " + url + " for user " + userName);
        } else {
            logWithPrefix(theLogger,"Getting user database connection from " + url + " for user " + userName);
        }
        Connection connection = DriverManager.getConnection(url, userName, theConnectionParameters.getParameterValue("userPassword"));
        // Both session settings are applied before the connection is returned, so every caller
        // sees binary sorting and comparison. Only the statement is closed here; the connection
        // stays open unless a setting fails.
        try (Statement s = connection.createStatement()) {
            // make sure binary sorting is active regardless of DB settings
            s.executeUpdate("alter session set nls_sort=binary");
            s.executeUpdate("alter session set nls_comp=binary");
        } catch (SQLException e) {
            try {
                connection.close();
            } catch (SQLException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
        return connection;
    }

    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public JDBCPluginParameters createParameterContainer(boolean theIsSystemDB) {
        return new OracleThinDriverParameters(theIsSystemDB);
    }

    @Override
    protected int getMaximumKeyLength() {
        // Read from the system connection parameters. getParameterValue throws
        // IllegalArgumentException if the entry is absent, and a null or non-numeric value makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(mSystemConnectionParameters.getParameterValue("maximumKeyLength"));
    }

    @Override
    protected boolean isLegacyJoinMode() {
        return mLegacyJoinMode;
    }

    public void setLegacyJoinMode(boolean legacyJoinMode) {
        mLegacyJoinMode = legacyJoinMode;
    }
}
