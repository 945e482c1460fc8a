/*
 * Builds connections through the Oracle thin driver from a single host, port and SID, and produces
 * difference-set SQL written in Oracle's legacy "(+)" outer join syntax. prepareConnection checks
 * that it got an Oracle8iThinDriverParameters container, builds the URL with the base class's
 * createURL, opens the connection with DriverManager and then switches the session to binary
 * sorting and comparison. The maximum key length is read from the system connection parameters.
 */
package com.mitevik.lui.db.oracle;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

@Deprecated
public class Oracle8iThinDriverPlugin extends OracleDriverPluginBase
{
    private static final String DISPLAY_NAME = "Oracle 8i Thin Driver Database Plugin";

    @Override
    protected boolean
    isLegacyJoinMode()
    {
        // This returns true, which matches the "(+)" join syntax that getDifferenceSetString
        // emits; the RAC plugin returns false.
        return true;
    }

    @Override
    protected Connection
    prepareConnection(JDBCPluginParameters aParameters, boolean aSystem, EMailNotifyLogger aLogger) throws SQLException
    {
        // The keys read below belong to this container's layout, so any other parameter type is
        // rejected before it is used.
        if (!(aParameters instanceof Oracle8iThinDriverParameters))
        {
            throw new IllegalArgumentException("Wrong parameter container for this plugin");
        }
        String userName = aParameters.getParameterValue(Oracle8iThinDriverParameters.KEY_USER_NAME);
        // With assertions enabled, the user name gets the instance offset suffix
        assert (userName = DevelopmentUtilLib.instanceOffsetStringSuffix(userName)) != "dummy";
        // Host, port and SID are read by literal key names rather than through constants of the
        // parameter class.
        String url = createURL(aParameters.getParameterValue("databaseHost"),
                        aParameters.getParameterValue("databasePort"),
                        aParameters.getParameterValue("oracleSID"));
        logWithPrefix(aLogger,
                "Getting connection from " + url + " for user "
                        + userName);
        // The password is read only for this call, so it never appears in the log line above.
        Connection connection = DriverManager.getConnection(url, userName, aParameters.getParameterValue(Oracle8iThinDriverParameters.KEY_PASSWORD));

        // Use binary ordering for string comparisons and sorting.
        try (Statement stmt = connection.createStatement())
        {
            stmt.executeUpdate("alter session set nls_sort=binary");
            stmt.executeUpdate("alter session set nls_comp=binary");
        }
        catch (SQLException e)
        {
            // If the session setup fails, the connection is closed so it does not leak, and any
            // close failure is attached as suppressed so the original SQLException still
            // propagates.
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

    // Uses Oracle's legacy "(+)" outer join syntax
    @Override
    public String getDifferenceSetString(
        String aMainTableName, String aKeyColumnName, String[] aColumnNameArray,
        String aIncludedSetName, String aExcludedSetName, String aSpecialColumnName)
    {
       StringBuilder sbColumn = new StringBuilder();
       boolean firstColumnInList = true;
       for(String curColumnName : aColumnNameArray)
       {
           if(curColumnName.equals(aSpecialColumnName))
           {
               continue;
           }

           // This flag keeps a comma from coming before the first column that is kept, which need
           // not be the first array entry.
           if(firstColumnInList)
           {
              firstColumnInList = false;
              sbColumn.append(aIncludedSetName).append('.').append(curColumnName);
           }
           else
           {
              sbColumn.append(", ").append(aIncludedSetName).append('.').append(curColumnName);
           }
       }

       return "select " + sbColumn + " from " + aMainTableName + ", " + aIncludedSetName + ", " + aExcludedSetName
              + " where " + aMainTableName + "." + aKeyColumnName + " = " + aIncludedSetName + "." + aKeyColumnName
              + " and "+ aIncludedSetName + "."+aSpecialColumnName+" = " + aExcludedSetName + "."+aSpecialColumnName + "(+) and "
              + aExcludedSetName + "."+aSpecialColumnName +" is null"
              + " group by " + sbColumn
              + " having count(*) >= 0";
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
        return new Oracle8iThinDriverParameters(aWithMaxKeyLength);
    }

    @Override
    protected int
    getMaximumKeyLength()
    {
        // A missing or non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(mSystemConnectionParameters.getParameterValue(Oracle8iThinDriverParameters.KEY_MAX_KEY_LENGTH));
    }
}
