/*
 * Connects to SQL Server through one of two Microsoft JDBC drivers, picked by whether the system
 * class loader can load the newer driver class. getDriverClassName tests for that class once and
 * caches the answer in mIsSQLServer2005Driver. createURL and verifyDBVersion read that field, so
 * getDriverClassName must run before either of them. prepareConnection requires an
 * MSSQLDriverParameters container, builds a URL in the chosen driver's syntax, logs it and opens
 * the connection through DriverManager.
 */
package com.mitevik.lui.db.sqlserver;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MSSQLDriverPlugin extends SQLServerDriverPluginBase {

	// Set to true if the SQL Server 2005 driver is available; null until determined.
	private Boolean mIsSQLServer2005Driver;

	@Override
	public String getDriverClassName() {
		// The class lookup runs only on the first call, and later calls reuse the cached answer.
		if (mIsSQLServer2005Driver == null) {
			try {
				ClassLoader.getSystemClassLoader().loadClass("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				mIsSQLServer2005Driver = true;
			}catch (ClassNotFoundException ex){
				mIsSQLServer2005Driver = false;
			}
		}
		if (mIsSQLServer2005Driver){
			return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		}else{
			return "com.microsoft.jdbc.sqlserver.SQLServerDriver";
		}
	}

	@Override
	public String getDisplayName() {
		return "SQL Server Microsoft Driver Database Plugin";
	}

	private String createURL(String aHostName, String aPort, String aDatabaseName) {
		assert (aDatabaseName = DevelopmentUtilLib.instanceOffsetStringSuffix(aDatabaseName)) != "dummy";
		String portPrefix;
		// A port that parses as an int is joined with a colon, so host "db" and port "1433" give
		// "db:1433". Any other text, null included, is joined with a backslash.
		try{
			Integer.parseInt(aPort);
			portPrefix = ":";
		}catch (Exception e){
			portPrefix = "\\";
		}
		// Unboxing needs getDriverClassName to have set the flag. While it is null this line
		// throws NullPointerException. The two formats differ in scheme and in the case of their
		// property names.
		if (mIsSQLServer2005Driver){
			return "jdbc:sqlserver://" + aHostName + portPrefix + aPort + ";selectMethod=cursor;databaseName=" + aDatabaseName;
		}else{
			return "jdbc:microsoft:sqlserver://" + aHostName + portPrefix + aPort + ";SelectMethod=cursor;DatabaseName=" + aDatabaseName;
		}
	}

	@Override
	protected Connection prepareConnection(JDBCPluginParameters aParameters, boolean aIsSystemDatabaseConnection,
			EMailNotifyLogger aLogger) throws SQLException {

		// The keys read below are those of the container built by createParameterContainer.
		if (!(aParameters instanceof MSSQLDriverParameters)) {
			throw new IllegalArgumentException("Wrong parameter container for this plugin");
		}
		final String username = aParameters.getParameterValue("userName");
		final String url = this.createURL(aParameters.getParameterValue("databaseHost"),
				aParameters.getParameterValue("databasePort"),
				aParameters.getParameterValue("databaseName"));
		if (aIsSystemDatabaseConnection) {
			aLogger.log("MSSQLDriverPlugin: Getting system database connection from " + url + " for user " + username);
		}else {
			aLogger.log("MSSQLDriverPlugin: Getting user database connection from " + url + " for user " + username);
		}

		final Connection c = DriverManager.getConnection(url, username,
				aParameters.getParameterValue("userPassword"));
		return c;
	}

	/**
	 * No version check is made for a system connection with this plugin.
	 */
	@Override
	public void verifyDBVersionForSystemConnection(Connection aConnection, EMailNotifyLogger aLogger) {
	}

	@Override
	public void verifyDBVersion(Connection aConnection) throws SQLException {
		// Per the messages, major version 8 is SQL Server 2000. The newer driver accepts 8 and
		// above, and the older one accepts exactly 8.
		if (mIsSQLServer2005Driver) {
			if (this.getDatabaseMajorVersion(aConnection) < 8){
				throw new SQLException(getDisplayName() + " with the Microsoft driver for SQL Server 2005 can not be used for SQL Server versions prior to SQL Server 2000. "
					+ "Please use a database plugin that supports your SQL Server version.");
			}

		}else {
			if (this.getDatabaseMajorVersion(aConnection) != 8){
				throw new SQLException(getDisplayName() + " with the Microsoft driver for SQL Server 2000 can only be used for SQL Server 2000. "
						+ "Please use a database plugin that supports your SQL Server version.");
			}
		}

	}

	@Override
	public JDBCPluginParameters createParameterContainer(boolean aIsSystemDatabase) {
		return new MSSQLDriverParameters();
	}
}
