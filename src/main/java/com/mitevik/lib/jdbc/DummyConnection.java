/*
 * Provides one shared Connection object that serves only as a marker. A caller passes
 * GET_INTERNAL_CONNECTION to tell the callee to get its own connection, and the callee recognizes
 * it with ==. The private constructor makes it the only instance, so that identity check holds.
 * close() does nothing, so code that closes whatever connection it was handed can close the marker
 * as well. Each other method throws an SQLException (an SQLClientInfoException for the two
 * setClientInfo overloads) carrying NOT_A_CONNECTION, so any real use fails at once.
 */
package com.mitevik.lib.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A Connection that stands for no database. Its sentinel GET_INTERNAL_CONNECTION is passed where a
 * method is to get (and release) its own internal connection (see lui.db.ConnectionGetter). It is
 * compared by identity and never used as a connection: every call but close() fails.
 */
public final class DummyConnection implements Connection {

	/**
	 * The single instance; compare it with ==, as equals is not overridden and no second object
	 * can exist.
	 */
	public static final DummyConnection GET_INTERNAL_CONNECTION = new DummyConnection();

	/**
	 * The message of every failure, so a stack trace shows that the marker was used as a real
	 * connection.
	 */
	private static final String NOT_A_CONNECTION = "DummyConnection stands for the internal connection and cannot be used as a connection";

	/**
	 * Private, so no second marker can be created to defeat the identity checks.
	 */
	private DummyConnection() {
	}

	/**
	 * Builds a new exception on each call instead of sharing one, so each failure carries the
	 * stack trace of the method that was misused.
	 */
	private static SQLException notAConnection() {
		return new SQLException(NOT_A_CONNECTION);
	}

	/**
	 * Statement creation throws, so any query sent through the marker fails before it can reach a
	 * database.
	 */
	@Override
	public Statement createStatement() throws SQLException {
		throw notAConnection();
	}

	@Override
	public PreparedStatement prepareStatement(String pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public CallableStatement prepareCall(String pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public String nativeSQL(String pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public void setAutoCommit(boolean pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		throw notAConnection();
	}

	/**
	 * commit and rollback throw, so transaction code that is handed the marker instead of
	 * resolving it fails loudly instead of doing nothing.
	 */
	@Override
	public void commit() throws SQLException {
		throw notAConnection();
	}

	@Override
	public void rollback() throws SQLException {
		throw notAConnection();
	}

	@Override
	public void close() throws SQLException {
		// nothing to release: the sentinel never holds a database connection
	}

	/**
	 * isClosed throws too, so the marker answers as neither an open nor a closed connection;
	 * close() is the one harmless call.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		throw notAConnection();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		throw notAConnection();
	}

	@Override
	public void setReadOnly(boolean pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		throw notAConnection();
	}

	@Override
	public void setCatalog(String pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public String getCatalog() throws SQLException {
		throw notAConnection();
	}

	@Override
	public void setTransactionIsolation(int pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		throw notAConnection();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		throw notAConnection();
	}

	@Override
	public void clearWarnings() throws SQLException {
		throw notAConnection();
	}

	@Override
	public Statement createStatement(int pA, int pB) throws SQLException {
		throw notAConnection();
	}

	@Override
	public PreparedStatement prepareStatement(String pA, int pB, int pC) throws SQLException {
		throw notAConnection();
	}

	@Override
	public CallableStatement prepareCall(String pA, int pB, int pC) throws SQLException {
		throw notAConnection();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw notAConnection();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public void setHoldability(int pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public int getHoldability() throws SQLException {
		throw notAConnection();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw notAConnection();
	}

	@Override
	public Savepoint setSavepoint(String pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public void rollback(Savepoint pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public void releaseSavepoint(Savepoint pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public Statement createStatement(int pA, int pB, int pC) throws SQLException {
		throw notAConnection();
	}

	@Override
	public PreparedStatement prepareStatement(String pA, int pB, int pC, int pD) throws SQLException {
		throw notAConnection();
	}

	@Override
	public CallableStatement prepareCall(String pA, int pB, int pC, int pD) throws SQLException {
		throw notAConnection();
	}

	@Override
	public PreparedStatement prepareStatement(String pA, int pB) throws SQLException {
		throw notAConnection();
	}

	@Override
	public PreparedStatement prepareStatement(String pA, int[] pB) throws SQLException {
		throw notAConnection();
	}

	@Override
	public PreparedStatement prepareStatement(String pA, String[] pB) throws SQLException {
		throw notAConnection();
	}

	@Override
	public Clob createClob() throws SQLException {
		throw notAConnection();
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw notAConnection();
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw notAConnection();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw notAConnection();
	}

	/**
	 * isValid throws instead of returning false, so a validity check on the marker also reveals
	 * the misuse.
	 */
	@Override
	public boolean isValid(int pA) throws SQLException {
		throw notAConnection();
	}

	/**
	 * The setClientInfo signatures allow only SQLClientInfoException, hence the separate exception
	 * type here; the null map reports no per-property failures.
	 */
	@Override
	public void setClientInfo(String pA, String pB) throws SQLClientInfoException {
		throw new SQLClientInfoException(NOT_A_CONNECTION, null);
	}

	@Override
	public void setClientInfo(Properties pA) throws SQLClientInfoException {
		throw new SQLClientInfoException(NOT_A_CONNECTION, null);
	}

	@Override
	public String getClientInfo(String pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw notAConnection();
	}

	@Override
	public Array createArrayOf(String pA, Object[] pB) throws SQLException {
		throw notAConnection();
	}

	@Override
	public Struct createStruct(String pA, Object[] pB) throws SQLException {
		throw notAConnection();
	}

	@Override
	public void setSchema(String pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public String getSchema() throws SQLException {
		throw notAConnection();
	}

	/**
	 * abort fails like the rest, since there is no connection behind the marker to abort.
	 */
	@Override
	public void abort(Executor pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public void setNetworkTimeout(Executor pA, int pB) throws SQLException {
		throw notAConnection();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw notAConnection();
	}

	/**
	 * unwrap and isWrapperFor fail too, so no driver connection can be looked for behind the
	 * marker.
	 */
	@Override
	public <T> T unwrap(Class<T> pA) throws SQLException {
		throw notAConnection();
	}

	@Override
	public boolean isWrapperFor(Class<?> pA) throws SQLException {
		throw notAConnection();
	}
}
