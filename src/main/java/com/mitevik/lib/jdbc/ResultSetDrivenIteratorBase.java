/*
 * Base for iterators that turn rows of a JDBC result set into objects. Subclasses assign
 * mStatement and mResultSet and implement getNextFromResultSet to map the current row. hasNext
 * reads ahead one element into mResult and next hands it out, both synchronized on the iterator.
 * When the rows run out, getNext calls stopWork, which closes and clears both JDBC objects. close
 * does the same for early termination.
 */
package com.mitevik.lib.jdbc;

import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

public abstract class ResultSetDrivenIteratorBase<T> implements ExceptionAwareIterator<T>, AutoCloseable
{
	protected PreparedStatement mStatement;
	protected ResultSet mResultSet;
	/**
	 * Holds one element read ahead by hasNext; null means no element is cached.
	 */
	protected T mResult;

	protected ResultSetDrivenIteratorBase()
	{
	}

	protected abstract T getNextFromResultSet() throws SQLException;

	@Override
	public synchronized boolean hasNext() throws IteratorException {
		// A null returned by getNextFromResultSet looks the same as the end of the rows, so a
		// subclass must not map a row to null.
		if (this.mResult == null) {
			mResult = this.getNext();
		}
		return this.mResult != null;
	}

	@Override
	public synchronized T next() throws IteratorException {
		// Throws NoSuchElementException instead of returning null once the rows are exhausted.
		if (mResult == null && !hasNext())
		{
			throw new NoSuchElementException();
		}
		T result = mResult;
		mResult = null;
		return result;
	}

	protected synchronized T getNext() throws IteratorException {
		try {
			// A null mResultSet, whether never set or already closed, ends iteration, so calls
			// after the end return null again rather than failing.
			if (mResultSet != null && mResultSet.next()) {
				return getNextFromResultSet();
			}
			else {
				stopWork();
				return null;
			}
		}
		catch (SQLException e) {
			throw new IteratorException(e);
		}
	}

	protected Object getValueFromResultSet(int idx, JDBCPluginDataType dataType) throws SQLException
	{
		Object value = null;
		// Parse value
		if (dataType == JDBCPluginDataType.LONG)
		{
			// The primitive getters return 0 or false for SQL NULL, so the wasNull check below
			// restores null. For example, a NULL INT column gives 0, wasNull is true, and the
			// method returns null.
			value = mResultSet.getLong(idx);
		}
		else if (dataType == JDBCPluginDataType.SHORT)
		{
			value = mResultSet.getShort(idx);
		}
		else if (dataType == JDBCPluginDataType.INT)
		{
			value = mResultSet.getInt(idx);
		}
		else if (dataType == JDBCPluginDataType.POSITIVE_BYTE)
		{
			value = mResultSet.getByte(idx);
		}
		else if (dataType == JDBCPluginDataType.FLOAT)
		{
			value = mResultSet.getFloat(idx);
		}
		else if (dataType == JDBCPluginDataType.DOUBLE)
		{
			value = mResultSet.getDouble(idx);
		}
	    else if (dataType == JDBCPluginDataType.BOOLEAN)
		{
			value = mResultSet.getBoolean(idx);
		}
		else if (dataType == JDBCPluginDataType.DECIMAL)
		{
			value = mResultSet.getBigDecimal(idx);;
		}
		else
		{
			// Types not listed above, including null, are read as strings.
			value = mResultSet.getString(idx);
		}
		// A value that is already null, from getString or getBigDecimal, skips wasNull.
		if (value != null && mResultSet.wasNull())
		{
			value = null;
		}
		return value;
	}

	public synchronized void stopWork() throws SQLException {
		// Guarded on mResultSet alone, so repeated calls do nothing, and mStatement must be
		// non-null whenever mResultSet is set.
		if (mResultSet != null) {
			mResultSet.close();
			mResultSet = null;
			mStatement.close();
			mStatement = null;
		}
	}

	@Override
	public void close() throws Exception
	{
		stopWork();
	}

}
