/*
 * Plugin for DB2 through the native JDBC driver, which builds "jdbc:db2:<database>" URLs and
 * connects through DriverManager using the user and password in DB2V72DriverParameters. Being a
 * retired system-database plugin, it supplies a message explaining how to move to a supported
 * driver. The first system-connection version check in the JVM logs a warning and sends a
 * notification. Index names are global and cannot be renamed, and the base class's index sizing
 * uses a 254-byte limit per indexed column.
 */
package com.mitevik.lui.db.ibm;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.RetiredFormerSystemDatabasePlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DB2V72DriverPlugin extends DB2DriverPluginBase implements RetiredFormerSystemDatabasePlugin
{
	private static final String DISPLAY_NAME = "IBM DB2 V7.2 Native Driver Database Plugin";
	private static final String DRIVER_CLASS_NAME="COM.ibm.db2.jdbc.app.DB2Driver";

	/**
	 * Static, so the warning is shared by all instances in the class loader and is sent at most
	 * once.
	 */
	private static boolean sHasLoggedWarningAboutNativeDriver;
	
	public String getMessageIfPluginFound()
	{
		return
				"The connection settings use the database plugin \"" + getDisplayName() + "\".\r\n" +
				"This database plugin and the native JDBC driver for DB2 that is used by it are no longer supported for the system database.\r\n" +
				"To solve this problem, check the LISTSERV Maestro administrator's guide for the supported JDBC drivers for DB2. Obtain and " +
				"install one of the supported JDBC drivers. " +
				"Login to the HUB and change the system database connection to use the database plugin for the *new* DB2 JDBC-driver, but " + 
				"with the same connection settings as before.";
	}

	public String getDriverClassName()
	{
		return DRIVER_CLASS_NAME;
	}
	
	private String createURL(final String inDatabase)
	{
		return "jdbc:db2:"+inDatabase;
	}
	
	protected Connection prepareConnection(JDBCPluginParameters inParameters, boolean inIsSystemConnection, EMailNotifyLogger inLogger) throws SQLException
	{
		// Any other parameter container fails at once, because the keys read below exist only in
		// DB2V72DriverParameters.
		if (!(inParameters instanceof DB2V72DriverParameters))
		{
			throw new IllegalArgumentException("Wrong parameter container for this plugin");
		}

		final String aUser = inParameters.getParameterValue(DB2V72DriverParameters.KEY_USER_NAME);
		final String aURL=createURL(inParameters.getParameterValue(DB2V72DriverParameters.KEY_DATABASE_NAME));
		if (inIsSystemConnection)
		{
			inLogger.log("DB2V72DriverPlugin: Getting system database connection from "+aURL+" for user "+aUser);
		}
		else
		{
			inLogger.log("DB2V72DriverPlugin: Getting user database connection from "+aURL+" for user "+aUser);
		}
		// The password is read only here and passed straight to the driver; it is not part of the
		// logged text.
		return DriverManager.getConnection(aURL, aUser, inParameters.getParameterValue(DB2V72DriverParameters.KEY_PASSWORD));
	}

	public void verifyDBVersion(Connection inConn) throws SQLException
	{
		// no version check for this driver
	}
	
	public void verifyDBVersionForSystemConnection(Connection inConn, EMailNotifyLogger inLogger) throws SQLException {
		
		// The flag is set before notifying, so a failing notification is not retried on later
		// checks.
		if (!sHasLoggedWarningAboutNativeDriver) {
			sHasLoggedWarningAboutNativeDriver=true;
			
			inLogger.logAndNotify("You are using the DB2 native driver for your system database.\r\n"+
					    "This native driver is no longer officially supported as a driver for the LISTSERV Maestro system database.\r\n"+
					    "Please switch to the \"V8.2 Thin Driver\" as soon as possible, or use any of the other supported databases, to avoid problems that may arise out of using a not fully compatible driver.");
		}
		
	}
	
	public boolean hasGlobalIndexNames()
	{
		return true;
	}
	
	public boolean isIndexRenamingSupported() {
		return false;
	}
	
	/**
	 * Fits isIndexRenamingSupported returning false: callers must not rename indexes with this
	 * plugin.
	 */
	public void renameGlobalIndex(String inNameString, String inNewNameString, Connection inConn, EMailNotifyLogger inLogger) throws SQLException {
		throw new UnsupportedOperationException();
	}

	public JDBCPluginParameters createParameterContainer(boolean inIsSystemConnection)
	{
		return new DB2V72DriverParameters();
	}
 
	public String getDisplayName()
	{
		return DISPLAY_NAME;
	}


	protected String getUserName() {
		// Reads from the system connection parameters, not from the parameters of a given user
		// connection.
		return mSystemConnectionParameters.getParameterValue(DB2V72DriverParameters.KEY_USER_NAME);
	}

	protected int getMaximumBytesInIndexedCol() {
		// In createTable this caps indexed strings at 254/3 = 84 characters, or VARCHAR(252).
		return 254; 
	}
	
}
