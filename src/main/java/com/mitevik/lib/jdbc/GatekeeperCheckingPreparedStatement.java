/*
 * Wraps a JDBC PreparedStatement so that calls which may change data must pass the gatekeeper
 * check first. execute and executeUpdate assert mGatekeeperChecker.check() before they forward.
 * Because these are Java assert statements, the check runs only when assertions are enabled; a
 * false result then raises AssertionError before the wrapped statement is used. executeQuery, the
 * parameter setters, batching and the metadata calls forward unchanged. The RowId,
 * national-character and SQLXML setters throw UnsupportedOperationException, as do the long-length
 * and no-length stream, Clob and Blob setters.
 */
package com.mitevik.lib.jdbc;

import com.mitevik.lib.util.GatekeeperChecker;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class GatekeeperCheckingPreparedStatement extends GatekeeperCheckingStatement implements PreparedStatement
{
	/**
	 * Holds the same object that the constructor passes to the superclass, typed as
	 * PreparedStatement so the parameter methods and the no-SQL execute methods can be forwarded
	 * to it.
	 */
	private PreparedStatement mWrappedPreparedStatement;

	public GatekeeperCheckingPreparedStatement(PreparedStatement preparedStatement, GatekeeperChecker gatekeeperChecker)
	{
		// The superclass receives the wrapped statement together with the checker;
		// mGatekeeperChecker, which the execute methods use below, is inherited from it.
		super(preparedStatement, gatekeeperChecker);
		mWrappedPreparedStatement = preparedStatement;
	}

	/**
	 * Removes exactly one layer of wrapping. A wrapper that wraps another wrapper returns the
	 * inner wrapper, and any other statement, including null, comes back as it is.
	 */
	public static PreparedStatement unwrap(PreparedStatement statement)
	{
		if(statement instanceof GatekeeperCheckingPreparedStatement)
		{
			return ((GatekeeperCheckingPreparedStatement) statement).mWrappedPreparedStatement;
		}
		return statement;
	}

	/**
	 * Reads run without the gatekeeper check, so a query can be issued whether or not the checker
	 * would pass.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException
	{
		return mWrappedPreparedStatement.executeQuery();
	}

	@Override
	public int executeUpdate() throws SQLException
	{
		// The method call sits inside the assert, so check() is not evaluated at all when
		// assertions are disabled, and the update then runs unconditionally.
		assert mGatekeeperChecker.check();
		return mWrappedPreparedStatement.executeUpdate();
	}

	/**
	 * The parameter setters from here on forward the 1-based parameter index and value unchanged,
	 * so type conversion and index errors come from the wrapped driver's SQLException.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		mWrappedPreparedStatement.setNull(parameterIndex, sqlType);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		mWrappedPreparedStatement.setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		mWrappedPreparedStatement.setByte(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException
	{
		mWrappedPreparedStatement.setShort(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException
	{
		mWrappedPreparedStatement.setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException
	{
		mWrappedPreparedStatement.setLong(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		mWrappedPreparedStatement.setFloat(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		mWrappedPreparedStatement.setDouble(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
	{
		mWrappedPreparedStatement.setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException
	{
		mWrappedPreparedStatement.setString(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		mWrappedPreparedStatement.setBytes(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		mWrappedPreparedStatement.setDate(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		mWrappedPreparedStatement.setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		mWrappedPreparedStatement.setTimestamp(parameterIndex, x);
	}

	/**
	 * The int-length stream setters (ASCII, Unicode, binary and character) delegate, while the
	 * long-length and no-length forms further down throw.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		mWrappedPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	@Deprecated
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		mWrappedPreparedStatement.setUnicodeStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		mWrappedPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Clears only the bound values on the wrapped statement; the SQL and any gatekeeper state stay
	 * as they were.
	 */
	@Override
	public void clearParameters() throws SQLException
	{
		mWrappedPreparedStatement.clearParameters();
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
	{
		mWrappedPreparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		mWrappedPreparedStatement.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		mWrappedPreparedStatement.setObject(parameterIndex, x);
	}

	@Override
	public boolean execute() throws SQLException
	{
		// Uses the same assert-guarded check as executeUpdate, because execute may run an update
		// as well as a query.
		assert mGatekeeperChecker.check();
		return mWrappedPreparedStatement.execute();
	}

	@Override
	public void addBatch() throws SQLException
	{
		// Queues the current parameter set with no check here; the check applies only to execute
		// and executeUpdate in this class.
		mWrappedPreparedStatement.addBatch();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
	{
		mWrappedPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
		mWrappedPreparedStatement.setRef(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		mWrappedPreparedStatement.setBlob(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		mWrappedPreparedStatement.setClob(parameterIndex, x);
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		mWrappedPreparedStatement.setArray(parameterIndex, x);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		// Returns the wrapped statement's metadata object directly, not a wrapper.
		return mWrappedPreparedStatement.getMetaData();
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		mWrappedPreparedStatement.setDate(parameterIndex, x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		mWrappedPreparedStatement.setTime(parameterIndex, x, cal);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		mWrappedPreparedStatement.setTimestamp(parameterIndex, x, cal);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		mWrappedPreparedStatement.setNull(parameterIndex, sqlType, typeName);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		mWrappedPreparedStatement.setURL(parameterIndex, x);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		return mWrappedPreparedStatement.getParameterMetaData();
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		// Reports the wrapped statement's state, so closing the statement through unwrap is also
		// visible here.
		return mWrappedPreparedStatement.isClosed();
	}

	/**
	 * UnsupportedOperationException is unchecked and is not an SQLException, so callers that catch
	 * only SQLException will not handle it.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The long-length overloads of the stream setters throw, even though the int-length forms
	 * above are forwarded.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * The forms with no length throw as well; a caller must pass an int length to bind a stream.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException
	{
		throw new UnsupportedOperationException();
	}
}
