/*
 * Connects to an Oracle cluster through a thin-driver descriptor URL that lists every configured
 * host and port, together with the load-balancing and failover switches and a service name.
 * prepareConnection requires an OracleRACThinDriverParameters container, builds the URL from its
 * parsed host pairs, opens the connection and switches the session to binary sorting and
 * comparison. The connection is closed again if that session setup fails.
 */
package com.mitevik.lui.db.oracle;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.model.HostPortPair;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

public class OracleRACThinDriverPlugin extends OracleDriverPluginBase
{
    private static final String DISPLAY_NAME = "Oracle Thin Driver Cluster Database Plugin";

    public OracleRACThinDriverPlugin()
    {
    }

    /**
     * Example: hosts h1:1521 and h2:1522, service S, load balancing on and failover off give
     * "jdbc:oracle:thin:@(DESCRIPTION=(LOAD_BALANCE=on)(FAILOVER=off)(ADDRESS=(PROTOCOL=TCP)(HOST=h1)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=h2)(PORT=1522))(CONNECT_DATA=(SERVICE_NAME=S)))".
     * The iterator is used up by this call.
     */
    private String createURL(Iterator<HostPortPair> aHostAndPorts, String aService, boolean aLoadBalancing, boolean aFailover)
    {
        StringBuilder sb = new StringBuilder("jdbc:oracle:thin:@");
        sb.append("(DESCRIPTION=");
        sb.append("(LOAD_BALANCE=").append(aLoadBalancing?"on":"off").append(')');
        sb.append("(FAILOVER=").append(aFailover?"on":"off").append(')');
        while (aHostAndPorts.hasNext())
        {
            HostPortPair hostAndPort = aHostAndPorts.next();
            sb.append("(ADDRESS=(PROTOCOL=TCP)(HOST=")
                .append(hostAndPort.mHost)
                .append(")(PORT=")
                .append(hostAndPort.mPort)
                .append("))");
        }
        sb.append("(CONNECT_DATA=(SERVICE_NAME=").append(aService).append("))");
        // This closes the DESCRIPTION group that was opened before the switches.
        sb.append(')');
        return sb.toString();
    }

    @Override
    protected Connection
    prepareConnection(JDBCPluginParameters aParameters, boolean aSystem, EMailNotifyLogger aLogger) throws SQLException
    {
        if (!(aParameters instanceof OracleRACThinDriverParameters))
        {
            throw new IllegalArgumentException("Wrong parameter container for this plugin");
        }
        String userName = aParameters.getParameterValue(OracleRACThinDriverParameters.KEY_USER_NAME);
        // With assertions enabled, the user name gets the instance offset suffix
        assert (userName = DevelopmentUtilLib.instanceOffsetStringSuffix(userName)) != "dummy";
        // The cast holds because of the type check above. Only the exact string "on" enables a
        // switch, so null, "off" or "ON" all give false.
        String url = createURL(((OracleRACThinDriverParameters)aParameters).getHostAndPortPairs(),
                        aParameters.getParameterValue(OracleRACThinDriverParameters.KEY_SERVICE),
                        "on".equals(aParameters.getParameterValue(OracleRACThinDriverParameters.KEY_LOAD_BALANCING)),
                        "on".equals(aParameters.getParameterValue(OracleRACThinDriverParameters.KEY_FAILOVER)));
        // The two log lines differ only in naming a system or a user connection.
        if (aSystem)
        {
            logWithPrefix(aLogger,
                    "Getting system database connection from " + url + " for user "
                            + userName);
        }
        else
        {
            logWithPrefix(aLogger,
                    "Getting user database connection from " + url + " for user "
                            + userName);
        }
        Connection connection = DriverManager.getConnection(url, userName, aParameters.getParameterValue(OracleRACThinDriverParameters.KEY_PASSWORD));

        // Use binary ordering for string comparisons and sorting.
        try (Statement stmt = connection.createStatement())
        {
            stmt.executeUpdate("alter session set nls_sort=binary");
            stmt.executeUpdate("alter session set nls_comp=binary");
        }
        catch (SQLException | RuntimeException e)
        {
            // Runtime exceptions are caught here as well, so the connection is closed on either
            // kind of failure, and the multi-catch rethrow keeps the original exception type.
            try
            {
                connection.close();
            }
            catch (SQLException closeException)
            {
                e.addSuppressed(closeException);
            }
            throw e;
        }
        return connection;
    }

    @Override
    protected boolean
    isLegacyJoinMode()
    {
        // This returns false, unlike the 8i plugin, which builds its difference sets with "(+)"
        // joins.
        return false;
    }


    @Override
    public String getDisplayName()
    {
        return DISPLAY_NAME;
    }

    @Override
    public JDBCPluginParameters
    createParameterContainer(boolean aWithMaxKeyLength)
    {
        return new OracleRACThinDriverParameters(aWithMaxKeyLength);
    }

    @Override
    protected int
    getMaximumKeyLength()
    {
        // A value that passed getParameterError is at least 1578, while a missing value makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(mSystemConnectionParameters.getParameterValue(OracleRACThinDriverParameters.KEY_MAX_KEY_LENGTH));
    }
}
