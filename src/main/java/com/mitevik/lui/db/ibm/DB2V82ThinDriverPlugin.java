/*
 * Opens DB2 connections through the JCC driver, using the parameter container defined alongside
 * it. prepareConnection builds the JDBC URL from host, port and database name, logs it with the
 * user name, and opens the connection through DriverManager. renameGlobalIndex looks the index up
 * in the syscat.indexes catalog before issuing the rename, then commits on the caller's
 * connection. Parameter containers are always created empty, and getUserName reads from the
 * inherited system connection parameters.
 */
package com.mitevik.lui.db.ibm;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB2V82ThinDriverPlugin extends DB2DriverPluginBase {
	private static final String DISPLAY_NAME = "IBM DB2 V8.2 Thin Driver Database Plugin";
	private static final String DRIVER_CLASS_NAME = "com.ibm.db2.jcc.DB2Driver";
	
	@Override
	public String getDriverClassName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	public boolean hasGlobalIndexNames() {
		return true;
	}

	protected String createURL(String host, String port, String databaseName) {
		return "jdbc:db2://" + host + ":" + port + "/" + databaseName + ":retrieveMessagesFromServerOnGetMessage=true;";
	}

	@Override
	protected Connection prepareConnection(JDBCPluginParameters params, boolean systemConnection, EMailNotifyLogger logger) throws SQLException {
		// Any other container type is rejected before a key is read, because the keys read below
		// are the DB2 thin-driver ones.
		if (!(params instanceof DB2V82ThinDriverParameters)) {
			throw new IllegalArgumentException("Wrong parameter container for this plugin");
		}
		String username = params.getParameterValue(DB2V82ThinDriverParameters.KEY_USER_NAME);
		String url = createURL(
			params.getParameterValue("databaseHost"),
			params.getParameterValue("databasePort"),
			params.getParameterValue(DB2V82ThinDriverParameters.KEY_DATABASE_NAME));
		if (systemConnection) {
			logWithPrefix(logger, "Getting system database connection from " + url + " for user " + username);
		}
		else {
			logWithPrefix(logger, "Getting user database connection from " + url + " for user " + username);
		}
		// The password goes only to the driver call and is kept out of both log messages.
		return DriverManager.getConnection(url, username, params.getParameterValue(DB2V82ThinDriverParameters.KEY_PASSWORD));
	}

	/**
	 * No version check is done, so any server version is accepted.
	 */
	@Override
	public void verifyDBVersion(Connection con) {
	}

	@Override
	public boolean isIndexRenamingSupported() {
		return true;
	}

	@Override
	public synchronized void renameGlobalIndex(String oldIndexName, String newIndexName, Connection con, EMailNotifyLogger logger) throws SQLException {
		logWithPrefix(logger, "Renaming index " + oldIndexName + " to " + newIndexName);
		boolean indexExists;
		// The existence check binds the old name as a parameter and needs an exact match with the
		// catalog's indname. The result set closes with its statement when the try block ends.
		try (PreparedStatement stat = con.prepareStatement("select indname from syscat.indexes where indname=?")) {
			stat.setString(1, oldIndexName);
			ResultSet result = stat.executeQuery();
			indexExists = result.next();
		}
		if (indexExists) {
			try (Statement stat = con.createStatement()) {
				// The names are concatenated into the statement text, because identifiers in DDL
				// cannot be bound as parameters.
				String query = "rename index " + oldIndexName + " to " + newIndexName;
				stat.executeUpdate(query);
				con.commit();
			}
		}
		else {
			// A missing index is logged and skipped rather than raised as an error.
			logWithPrefix(logger, "Index " + oldIndexName + " not found, skipping...");
		}
	}

	
	@Override
	protected int getMaximumBytesInIndexedCol() {
		return 1024;
	}

	@Override
	public JDBCPluginParameters createParameterContainer(boolean forSystemDatabase) {
		// The flag is ignored, so system and user databases get the same kind of empty container.
		return new DB2V82ThinDriverParameters();
	}

	@Override
	public String getDisplayName() {
		return DISPLAY_NAME;
	}

	@Override
	protected String getUserName() {
		// This reads from mSystemConnectionParameters, so the system connection parameters must be
		// set before the call.
		return mSystemConnectionParameters.getParameterValue(DB2V82ThinDriverParameters.KEY_USER_NAME);
	}
}
