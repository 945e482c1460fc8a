/*
 * Builds jTDS connection URLs for SQL Server, opens connections with the user name and password
 * passed separately from the URL, and checks the server and driver versions before a system
 * database is used. prepareConnection reads host, port or instance, database name and SSL flag
 * from a JTDSDriverParameters container, turns them into a URL through createURL, logs it with the
 * user name, and asks DriverManager for the connection. verifyDBVersionForSystemConnection relies
 * on getDatabaseMajorVersion, which calls the driver's connection reflectively.
 */
package com.mitevik.lui.db.sqlserver;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.sourceforge.jtds.jdbc.Driver;

/**
 * Subscriber database plugin that uses the jTDS driver to access an SQL Server database.
 * <p>
 * The plugin does not support users or password in the database connection URL but needs it as the dedicated parameter
 * userName/userPassword.
 */
public class JTDSDriverPlugin extends SQLServerDriverPluginBase
{

  public JTDSDriverPlugin()
  {
    super();
  }

  @Override
  public String getDriverClassName()
  {
    return "net.sourceforge.jtds.jdbc.Driver";
  }

  @Override
  public String getDisplayName()
  {
    return "SQL Server jTDS Driver Database Plugin";
  }

  private String createURL(String pDatabaseHost, String pDatabasePortOrInstanceName, String pDatabaseName, String pSSL)
  {
    assert ((pDatabaseName = DevelopmentUtilLib.instanceOffsetStringSuffix(pDatabaseName)) != "dummy");
    // try to interpret host-port as port, if this is not a number, it is an instance name
    try
    {
      //@formatter:off
      Integer.parseInt(pDatabasePortOrInstanceName);
      return ("jdbc:" + "jtds:sqlserver://" + pDatabaseHost + ":" + pDatabasePortOrInstanceName
            + "/" + pDatabaseName + ";ssl=" + pSSL + ";useCursors=true"
            + ";loginTimeout=30");
      //@formatter:on
    }
    catch (Exception e)
    {
      //@formatter:off
      return ("jdbc:" + "jtds:sqlserver://" + pDatabaseHost
              + "/" + pDatabaseName + ";ssl=" + pSSL + ";useCursors=true"
              + ";instance=" + pDatabasePortOrInstanceName 
              + ";loginTimeout=30");
      //@formatter:on
    }
  }

  @Override
  protected Connection prepareConnection(JDBCPluginParameters pParameters, boolean pIsPrimaryLISTSERVCatalog,
      EMailNotifyLogger pLog) throws SQLException
  {
    // Only this container type defines the user, password, database name and SSL keys read below.
    if (!(pParameters instanceof JTDSDriverParameters))
      throw new IllegalArgumentException("Wrong parameter container for this plugin");

    String userName = pParameters.getParameterValue(JTDSDriverParameters.KEY_USER_NAME);
    // Host and port are read by literal key names, while the other values use the container's key
    // constants.
    String currentURL = createURL(pParameters.getParameterValue("databaseHost"),
        pParameters.getParameterValue("databasePort"), //
        pParameters.getParameterValue(JTDSDriverParameters.KEY_DATABASE_NAME), //
        pParameters.getParameterValue(JTDSDriverParameters.KEY_SSL));
    if (pIsPrimaryLISTSERVCatalog)
    {
      // Only the URL and user name are logged; the password never enters the log line.
      pLog.log("JTDSDriverPlugin: Getting system database connection from " + currentURL + " for user " + userName);
    }
    else
    {
      pLog.log("JTDSDriverPlugin: Getting user database connection from " + currentURL + " for user " + userName);
    }

    // Credentials go as separate arguments because the URL built above carries no user or
    // password.
    Connection connection = DriverManager.getConnection(currentURL, //
    		userName, pParameters.getParameterValue(JTDSDriverParameters.KEY_PASSWORD));

    return connection;
  }

  @Override
  public void verifyDBVersionForSystemConnection(Connection pConnection, EMailNotifyLogger pLogger)
      throws SQLException
  {
    int dbType = getDatabaseMajorVersion(pConnection);
    // Major version 8 and above is accepted; the message names version 8 as SQL Server 2000.
    if (dbType < 8)
    {
      throw new SQLException("Your SQL Server version is not supported as a system database. "
          + "Please upgrade to SQL Server 2000 or later or use any of the other supported databases.");
    }
    
    // check that the currently used jTDS driver version is at least 1.2.7
    String driverVersion = Driver.getVersion();
    // The driver version must have the form major.minor.release with three numeric parts; a string
    // with fewer dots or a non-numeric part falls through to the exception below.
    int firstDot = driverVersion.indexOf('.');
    if ( firstDot > -1 ) {
	    int secondDot = driverVersion.indexOf('.', firstDot+1);
	    if ( secondDot > -1 ) {
	    	try {
	    		int major = Integer.parseInt(driverVersion.substring(0, firstDot));
	    		int minor = Integer.parseInt(driverVersion.substring(firstDot+1, secondDot));
	    		int release = Integer.parseInt(driverVersion.substring(secondDot+1));
	    		// Passes only for versions above 1.2.6, e.g. 1.2.7 passes on the release check,
	    		// 1.3.0 on the minor check, and 1.2.6 falls through to the error.
	    		if ( major > 1 || major == 1 && minor > 2 || major == 1 && minor == 2 && release > 6 ) {
	    			return;
	    		}
	    	} catch( NumberFormatException nfe ) {
	    		// Do nothing -> error path
	    	} catch( StringIndexOutOfBoundsException notExpected ) {
	    		// Do nothing -> Error path
	    	}
	    }
    }
    // Error path
    throw new SQLException(
    		"The jTDS driver that is used for the system database access is outdated. "
    		+ "The driver must be at least of version 1.2.7 (current version: "
    		+ driverVersion + "). "
    		+ "To fix this: Stop LISTSERV Maestro. Delete the jtds-" +driverVersion + ".jar file "
    		+ "from [application_folder]/lib/. Replace it with the JAR file of the newest driver "
    		+ "(at least version 1.2.7, but newest is recommended). Restart LISTSERV Maestro.");
  }

  /**
   * User database connections skip both the server and driver version checks.
   */
  @Override
  public void verifyDBVersion(Connection pConnection)
  {
    // No check required.
  }

  @Override
  public JDBCPluginParameters createParameterContainer(boolean pPreselectPluginDefaults)
  {
    return new JTDSDriverParameters();
  }
  
  @Override
  protected int getDatabaseMajorVersion(Connection pConnection)
  {
    // Unwrapping makes the reflective lookup run on the driver's own connection class, not on the
    // wrapper.
    pConnection = ExConnection.unwrap(pConnection);
    try
    {
      // Every reflection failure, and a result that is not an Integer, is rethrown as an Error,
      // not as an SQLException.
      java.lang.reflect.Method method = pConnection.getClass().getMethod(("getDatabaseMajorVersion"), new Class[0]);
      return ((Integer) method.invoke(pConnection, new Object[0])).intValue();
    }
    catch (NoSuchMethodException e)
    {
      throw new Error(e);
    }
    catch (IllegalAccessException e)
    {
      throw new Error(e);
    }
    catch (InvocationTargetException e)
    {
      throw new Error(e);
    }
    catch (ClassCastException e)
    {
      throw new Error(e);
    }
  }
}
