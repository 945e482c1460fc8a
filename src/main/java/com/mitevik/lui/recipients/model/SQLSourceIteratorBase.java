package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Emphasis for this class is on being read-only. 
 */
public abstract class SQLSourceIteratorBase<E> 
implements ExceptionAwareIterator<E> {
	protected int mColumnCount;
	protected ResultSet mResultSet;
	protected ProgressReporter mReporter;
	/**
	 * Holds the row read ahead by hasNext; null means none. getNext must therefore never return
	 * null for a real row.
	 */
	protected E mResult;
	
	/**
	 * Supplies one value of the current row, by 1-based column number.
	 */
	public interface ValueForVectorProducer<VT> {
		VT getValueFromResultSet(int theSQLSourceColumn) throws SQLException, InternalServerException;
	}
	
	protected SQLSourceIteratorBase(ResultSet theResultSet) throws SQLException {
		this(theResultSet, null);
	}
	
	protected SQLSourceIteratorBase(ResultSet theResultSet, ProgressReporter theReporter) throws SQLException {
		mReporter = theReporter;
		assert theResultSet != null : "Result set may not be null";
		mResultSet = theResultSet;
		mColumnCount = mResultSet.getMetaData().getColumnCount();
	}
	
	protected static Object getValueFromResultSet(SQLSourceIteratorBase<? extends Object> theIterator, int theOrdinalNo, JDBCPluginDataType theColumnType) throws SQLException {
		Object result;
		// Locking the iterator keeps the cursor from moving between the read and the wasNull
		// check.
		synchronized (theIterator) {
			if (theColumnType == JDBCPluginDataType.LONG) {
				result = Long.valueOf(theIterator.mResultSet.getLong(theOrdinalNo));
			} else if (theColumnType == JDBCPluginDataType.SHORT) {
				result = Short.valueOf(theIterator.mResultSet.getShort(theOrdinalNo));
			} else if (theColumnType == JDBCPluginDataType.INT) {
				result = Integer.valueOf(theIterator.mResultSet.getInt(theOrdinalNo));
			} else if (theColumnType == JDBCPluginDataType.POSITIVE_BYTE) {
				result = Byte.valueOf(theIterator.mResultSet.getByte(theOrdinalNo));
			} else if (theColumnType == JDBCPluginDataType.FLOAT) {
				result = Float.valueOf(theIterator.mResultSet.getFloat(theOrdinalNo));
			} else if (theColumnType == JDBCPluginDataType.DOUBLE) {
				result = Double.valueOf(theIterator.mResultSet.getDouble(theOrdinalNo));
			} else if (theColumnType == JDBCPluginDataType.BOOLEAN) {
				result = Boolean.valueOf(theIterator.mResultSet.getBoolean(theOrdinalNo));
			} else if (theColumnType == JDBCPluginDataType.DECIMAL) {
				result = theIterator.mResultSet.getBigDecimal(theOrdinalNo);
			} else { //any other value type, including nulls
				// getString already gives null for SQL NULL, so this branch needs no wasNull
				// check.
				return theIterator.mResultSet.getString(theOrdinalNo);
			}
			// Primitive getters return 0 or false for SQL NULL. wasNull, asked right after the
			// read, turns that back into null.
			if (result != null && theIterator.mResultSet.wasNull()) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * 
	 * @param theIterator
	 * @param theAppropriateKindOfValueFromColumn
	 * @return null if no more results remain
	 * @throws IteratorException
	 */
	protected static <T> Vector<T> getRowAsVector(SQLSourceIteratorBase<?> theIterator, ValueForVectorProducer<T> theAppropriateKindOfValueFromColumn) throws IteratorException {
		synchronized (theIterator) {
			try {
				// mResultSet is null after stopWork, so later calls return null without touching a
				// closed result set.
				if (theIterator.mResultSet != null && theIterator.mResultSet.next()) {
					Vector<T> rowVector = new Vector<T>(theIterator.mColumnCount); //use a generic vector to store the individual values
					// JDBC columns start at 1. The vector holds one element per column, in column
					// order.
					for (int i = 1; i <= theIterator.mColumnCount; i++) {
						T element = theAppropriateKindOfValueFromColumn.getValueFromResultSet(i);
						rowVector.addElement(element);
					}
					return rowVector;
				} 
				else {//No more results remain
					// Running out of rows closes the result set and reports completion.
					theIterator.stopWork(); 
					return null;
				}
			} catch (SQLException ex) {
				throw new IteratorException(ex);
			} catch (InternalServerException ex) {
				throw new IteratorException(ex);
			}
		}
	}
	
	protected abstract E getNext() throws IteratorException;

	/**
	 * Attention: you normally have to call <code>hasNext</code> so you can be sure there is an
	 * <code>E</code> for this iterator.
	 * @return
	 * @throws IteratorException
	 */
	public synchronized E next() throws IteratorException {
		if (mResult == null) {
			// Generally, you should call hasNext first, but in any case...
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
		}
		// Signal nothing is there yet
		E currentResult = mResult;
		mResult = null;
		return currentResult;
	}

	public synchronized boolean hasNext() throws IteratorException {
		if (mResult == null) {
			mResult = getNext();
		}
		//result is null only if there are no more results.
		return mResult != null;
	}
	
	/**
	 * Terminates active operations and closes the result set.
	 * @throws SQLException 
	 */
	public synchronized void stopWork () throws SQLException {
		// The null check plus nulling after close make repeated calls close and report only once.
		if (mResultSet != null) {
			mResultSet.close();
			mResultSet = null;
			if (mReporter != null) {
				mReporter.setInternalComplete();
			}
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
