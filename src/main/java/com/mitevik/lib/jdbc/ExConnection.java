package com.mitevik.lib.jdbc;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

/**
 * For Use instead of Connection
 * - Connection's reusable property
 * - ..
 */

public class ExConnection implements Connection {

	/**
	 * Every call not overridden below with extra logic goes straight to this connection.
	 */
	private final Connection mWrappedConnection;
	private final SystemDatabasePlugin mDatabasePlugin;

	private AutoCloseable mCloseDelegate;
	private boolean mReUsable;
	private GatekeeperChecker mGatekeeperChecker;
	private Vector<StatementWithExecutionPoint> mStatementsCreatedWithConnection;

	public ExConnection(Connection aConnection, EMailNotifyLogger mailLogger, SystemDatabasePlugin databasePlugin)
	{
		this.mWrappedConnection = aConnection;
		this.mDatabasePlugin = databasePlugin;
		mReUsable = true; //default
		// The assignment sits inside the assert, so the checker exists only when assertions are
		// enabled. Otherwise it stays null and statements are returned unwrapped.
		assert (mGatekeeperChecker = new GatekeeperChecker(mailLogger)) != null; //if assertion is enabled we use special statements performing KW checks
	}

	/**
	 * Returns the SystemDatabasePlugin that was used to provide this connection
	 */
	public SystemDatabasePlugin getDatabasePlugin() {
		return mDatabasePlugin;
	}

	/**
	 * If this is an ExConnection wrapping another connection, the inner connection is
	 * returned, otherwise the passed on connection is returned
	 *
	 * @return The method returns the inner connection if any, otherwise the passed on conn.
	 */
	public static Connection unwrap(Connection conn) {
		// Removes exactly one level of wrapping.
		if (conn instanceof ExConnection)
			return ((ExConnection)conn).mWrappedConnection;

		return conn;
	}

	/**
	 * Set a delegate to call close on to allow this wrapper to resemble the closeable behavior of
	 * a different object than the Connection. If a close delegate is set,
	 * close() will be called on the delegate object rather than on the underlying connection.
	 *
	 * @param closeDelegate The object to receive close messages
	 */
	public void setCloseDelegate(AutoCloseable closeDelegate) {
		// Passing null restores closing the wrapped connection.
		mCloseDelegate = closeDelegate;
	}

	public boolean isReUsable() {
		return mReUsable;
	}

	/**
	 * Only stored here. Nothing shown in this class reads it apart from isReUsable.
	 */
	public void setReUsable(boolean reUsable) {
		mReUsable = reUsable;
	}


	/**
	 * Bypasses any close delegate.
	 */
	public void closeWrappedConnection() throws SQLException
	{
		mWrappedConnection.close();
	}

	/**
	 * During development (assertion enabled!), a static check of using certain SQL keywords is carried out using a special PreparedStatement wrapper.
	 * To disable the checking for selected SQL statements, do the call
	 *  	((ExConnection) connection).developmentUtil_noGatekeeperCheck()
	 * right after grabbing the connection.
	 */
	public boolean developmentUtil_noGatekeeperCheck() {
		// Returns true so it can be called as an assert condition. Statements created earlier keep
		// their checking wrappers.
		mGatekeeperChecker = null;
		return true;
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		Statement stmt = mWrappedConnection.createStatement();

		// The condition is always true, so the assert never fails. It only swaps stmt for the
		// checking wrapper when assertions are on and a checker is set.
		assert mGatekeeperChecker == null ||
				(stmt = new GatekeeperCheckingStatement(stmt, mGatekeeperChecker)) != null;  //if assertion is enabled, we use special statements performing KW checks  .. and if not set to null will happen

		// Inside an assert, so statements are tracked only with assertions enabled.
		assert developmentUtil_addStatementToCheckList(stmt);
		return stmt;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		PreparedStatement stmt = mWrappedConnection.prepareStatement(sql);

		assert mGatekeeperChecker == null ||
				(stmt = new GatekeeperCheckingPreparedStatement(stmt, mGatekeeperChecker)) != null;  //if assertion is enabled, we use special statements performing KW checks  .. and if not set to null will happen

		assert developmentUtil_addStatementToCheckList(stmt);
		return stmt;
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		// Callable statements are tracked but never wrapped with the checker.
		CallableStatement stmt = mWrappedConnection.prepareCall(sql);

		assert developmentUtil_addStatementToCheckList(stmt);
		return stmt;
	}

	@Override
	public String nativeSQL(String sql) {
		// This and several other Connection methods throw UnsupportedOperationException instead of
		// delegating.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		mWrappedConnection.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException
	{
		return mWrappedConnection.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException
	{
		mWrappedConnection.commit();
	}

	@Override
	public void rollback() throws SQLException
	{
		mWrappedConnection.rollback();
	}


	/**
	 * Always returns true so it can serve as an assert condition. It does nothing outside the
	 * development environment.
	 */
	private boolean developmentUtil_addStatementToCheckList(Statement stmt) {
		if (DevelopmentUtilLib.isDevelopmentEnvironment()) {
			if (mStatementsCreatedWithConnection == null) {
				mStatementsCreatedWithConnection = new Vector<StatementWithExecutionPoint>();
			}
			else {
				//remove statements that have already been closed
				for(int i = mStatementsCreatedWithConnection.size() - 1; i >= 0; i--) {
					StatementWithExecutionPoint stmtEntry = mStatementsCreatedWithConnection.get(i);
					try {
						if (stmtEntry.mStatement.isClosed()) {
							mStatementsCreatedWithConnection.removeElementAt(i);
						}
					}
					catch (SQLException e) {
						// Turned into an Error so this method can keep its unchecked signature for
						// use inside asserts.
						throw new Error("Unable to check if statement is closed", e);
					}
				}
			}
			mStatementsCreatedWithConnection.add(new StatementWithExecutionPoint(stmt));
		}
		return true;
	}

	/**
	 * Statements tied to this connection must be closed before the connection is closed or touched
	 * otherwise.
	 *
	 * To help identifying violations during development, statements created here
	 * are maintained here for easy access to check if a violation exists, upon which it is logged
	 * and an assertion fails to simplify the debugging of the issue
	 */
	public boolean developmentUtil_cleanupForRelease() throws SQLException {
		// Returns true for use in an assert. Each statement still open is logged with the stack
		// trace of where it was created.
		if (DevelopmentUtilLib.isDevelopmentEnvironment() &&
				mStatementsCreatedWithConnection != null) {
			for(StatementWithExecutionPoint stmtEntry : mStatementsCreatedWithConnection) {
				if (!stmtEntry.mStatement.isClosed()) {
					LUIMain.sLogger.log("Found illegal open statement during connection release - potential cursor leak?" + stmtEntry.mStackTrace);
					assert false : "Assertion failed after detecting the illegal open statement";
					stmtEntry.mStatement.close(); //try to closed the statement instead to allow user to get other violations logged
				}
			}
			// Cleared so the next use of this connection starts tracking from empty.
			mStatementsCreatedWithConnection.clear();
		}
		return true;

	}

	/**
	 * Pairs a statement with the stack trace captured at its creation.
	 */
	private static class StatementWithExecutionPoint {
		private final Statement mStatement;
		private String mStackTrace;

		private StatementWithExecutionPoint(Statement statement) {
			mStatement = statement;
			// The leading space separates the trace from the log text it is appended to.
			mStackTrace = " " + Util.getStackTrace();
		}
	}

	@Override
	public void close() throws SQLException {
		// When a delegate is set, the wrapped connection is not closed here. An SQLException
		// passes through unchanged, and any other exception is wrapped with its stack trace as the
		// message.
		try {
			if (mCloseDelegate != null)
				mCloseDelegate.close();
			else
				mWrappedConnection.close();
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception e) {
			throw new SQLException("Error during close: " + Util.getStackTrace(e));
		}
	}


	@Override
	public boolean isClosed() throws SQLException {

		return mWrappedConnection.isClosed();

	}


	@Override
	public DatabaseMetaData getMetaData() throws SQLException {

		return mWrappedConnection.getMetaData();

	}


	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {

		mWrappedConnection.setReadOnly(readOnly);

	}


	@Override
	public boolean isReadOnly() throws SQLException {

		return mWrappedConnection.isReadOnly();

	}


	@Override
	public void setCatalog(String catalog) throws SQLException {

		mWrappedConnection.setCatalog(catalog);

	}


	@Override
	public String getCatalog() throws SQLException {

		return mWrappedConnection.getCatalog();

	}


	@Override
	public void setTransactionIsolation(int level) throws SQLException {

		mWrappedConnection.setTransactionIsolation(level);

	}


	@Override
	public int getTransactionIsolation() throws SQLException {

		return mWrappedConnection.getTransactionIsolation();

	}


	@Override
	public SQLWarning getWarnings() throws SQLException {

		return mWrappedConnection.getWarnings();

	}


	@Override
	public void clearWarnings() throws SQLException {

		mWrappedConnection.clearWarnings();

	}


	@Override
	/**
	 * Prototype method on wrapped Connection for allowing the same parameters
	 */
	public Statement createStatement(int aResultSetType, int aResultSetConcurrency) throws SQLException {
		// Same wrapping and tracking as the no-argument createStatement.
		Statement stmt = mWrappedConnection.createStatement(aResultSetType, aResultSetConcurrency);

		assert mGatekeeperChecker == null ||
				(stmt = new GatekeeperCheckingStatement(stmt, mGatekeeperChecker)) != null;  //if assertion is enabled, we use special statements performing KW checks  .. and if not set to null will happen

		assert developmentUtil_addStatementToCheckList(stmt);
		return stmt;
	}


	@Override
	public PreparedStatement prepareStatement(String sql, int aResultSetType, int resultSetConcurrency) throws SQLException {

		// Same wrapping and tracking as prepareStatement(String).
		PreparedStatement stmt = mWrappedConnection.prepareStatement(sql, aResultSetType, resultSetConcurrency);

		assert mGatekeeperChecker == null ||
				(stmt = new GatekeeperCheckingPreparedStatement(stmt, mGatekeeperChecker)) != null;  //if assertion is enabled, we use special statements performing KW checks  .. and if not set to null will happen

		assert developmentUtil_addStatementToCheckList(stmt);
		return stmt;

	}


	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {

		// Only the plain prepareCall(String) delegates. The overloads with result set options are
		// unsupported.
		throw new UnsupportedOperationException();

	}


	@Override
	public Map<String,Class<?>> getTypeMap() throws SQLException {

		return mWrappedConnection.getTypeMap();

	}


	@Override
	public void setTypeMap(Map<String,Class<?>> map) throws SQLException {

		mWrappedConnection.setTypeMap(map);

	}


	@Override
	public void setHoldability(int holdability) throws SQLException {

		mWrappedConnection.setHoldability(holdability);

	}


	@Override
	public int getHoldability() throws SQLException {

		return mWrappedConnection.getHoldability();

	}


	@Override
	public Savepoint setSavepoint() throws SQLException {

		return mWrappedConnection.setSavepoint();

	}


	@Override
	public Savepoint setSavepoint(String name) throws SQLException {

		return mWrappedConnection.setSavepoint(name);

	}


	@Override
	public void rollback(Savepoint savepoint) throws SQLException {

		mWrappedConnection.rollback(savepoint);

	}


	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {

		mWrappedConnection.releaseSavepoint(savepoint);

	}


	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// Same wrapping and tracking as the no-argument createStatement.
		Statement stmt = mWrappedConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);

		assert mGatekeeperChecker == null ||
				(stmt = new GatekeeperCheckingStatement(stmt, mGatekeeperChecker)) != null;  //if assertion is enabled, we use special statements performing KW checks  .. and if not set to null will happen

		assert developmentUtil_addStatementToCheckList(stmt);
		return stmt;
	}


	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {

		// Same wrapping and tracking as prepareStatement(String).
		PreparedStatement stmt = mWrappedConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);

		assert mGatekeeperChecker == null ||
				(stmt = new GatekeeperCheckingPreparedStatement(stmt, mGatekeeperChecker)) != null;  //if assertion is enabled, we use special statements performing KW checks  .. and if not set to null will happen

		assert developmentUtil_addStatementToCheckList(stmt);
		return stmt;

	}


	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {

		throw new UnsupportedOperationException();

	}






	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {

		// None of the generated-key or column-list prepareStatement variants are supported.
		throw new UnsupportedOperationException();

	}


	@Override
	public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException {

		throw new UnsupportedOperationException();

	}


	@Override
	public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException {

		throw new UnsupportedOperationException();

	}

	@Override
	public Clob createClob() throws SQLException {

		throw new UnsupportedOperationException();

	}


	@Override
	public Blob createBlob() throws SQLException {

		throw new UnsupportedOperationException();

	}


	@Override
	public NClob createNClob() throws SQLException {

		throw new UnsupportedOperationException();

	}


	@Override
	public SQLXML createSQLXML()  {

		throw new UnsupportedOperationException();

	}


	@Override
	public boolean isValid(int timeout) throws SQLException  {

		throw new UnsupportedOperationException();

	}


	@Override
	public void setClientInfo(String name, String value) {

		throw new UnsupportedOperationException();

	}


	@Override
	public void setClientInfo(Properties properties) {

		throw new UnsupportedOperationException();

	}


	@Override
	public String getClientInfo(String name) throws SQLException {

		throw new UnsupportedOperationException();

	}


	@Override
	public Properties getClientInfo() throws SQLException {

		throw new UnsupportedOperationException();

	}


	@Override
	public Array createArrayOf(String typeName, Object[] elements)  {

		throw new UnsupportedOperationException();

	}


	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {

		throw new UnsupportedOperationException();

	}


	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Throws, and isWrapperFor reports false. The static unwrap(Connection) is the way to
		// reach the inner connection.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return false;
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) {

		throw new UnsupportedOperationException();

	}


	@Override
	public int getNetworkTimeout() {

		throw new UnsupportedOperationException();

	}


	@Override
	public void setSchema(String schema) {

		throw new UnsupportedOperationException();

	}


	@Override
	public String getSchema() {

		throw new UnsupportedOperationException();

	}


	@Override
	public void abort(Executor executor) throws SQLException {

		throw new UnsupportedOperationException();

	}

}
