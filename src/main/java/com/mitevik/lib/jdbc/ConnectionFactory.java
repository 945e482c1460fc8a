/*
 * Loads a JDBC driver class by name, then opens connections through DriverManager with the
 * requested auto-commit mode, which defaults to off.
 */
package com.mitevik.lib.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionFactory
{

	public ConnectionFactory(String jdbcDriver) throws SQLException
	{
		try {
			Class.forName(jdbcDriver).newInstance();
		} catch (Exception e) {
			// Any failure to load or instantiate the driver becomes an SQLException that keeps
			// only the original message.
			throw new SQLException(e.getMessage());
		}
	}

	public Connection getConnection(String url, String user, String password, boolean autoCommit) throws SQLException
	{
		Connection conn = DriverManager.getConnection(url, user, password);
		conn.setAutoCommit(autoCommit);
		return conn;
	}

	public Connection getConnection(String url, String user, String password) throws SQLException
	{
		return getConnection(url, user, password, false);
	}
}
