/*
 * Reads a JDBC result set row by row, turns each column into a String with the inherited
 * getValueFromResultSet, and wraps every row in a ParsedRecipientRow whose text is a
 * comma-separated line of quoted values. When a row limit is given, the constructor first compares
 * the result set's column labels with the supplied ListHeaders and reinitializes them if they
 * differ. Each returned row raises mRowsProcessed, which the nested activity reporter reads as its
 * work units. If the reporter is cancelled, getNext throws a private runtime exception that
 * hasNext turns into false.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Emphasis for this class is on being read-only. 
 * 
 */
public class SQLSourceToParsedRecipientRowIterator 
extends SQLSourceRetrieveStringsIterator<ParsedRecipientRow> {
	public static final char STANDARD_QUOTE = '"';
	public static final char STANDARD_SEPARATOR = ',';
	private long mRowsProcessed;
	/**
	 * A value of -1 means no limit; with 100, getNext returns 100 rows and then null.
	 */
	private final int mMaxRows;
	
	public static class SQLSourceActivityReporter extends ActivityReporter {
		private SQLSourceToParsedRecipientRowIterator mMyIterator;
		
		public SQLSourceActivityReporter(String theName, String theURN) {
			super(theName, theURN, false);
		}

		public synchronized long getWorkUnits() {
			// Reports 0 until the iterator's constructor has attached itself through setIterator.
			return mMyIterator == null? 0 : mMyIterator.mRowsProcessed;
		}

		public synchronized void setIterator(SQLSourceToParsedRecipientRowIterator theMyIterator) {
			mMyIterator = theMyIterator;
		}
	}

	public SQLSourceToParsedRecipientRowIterator(ResultSet theResultSet, ListHeaders theHeaders, int theMaxRows, ProgressReporter theSQLSourceActivityReporter, String theEncoding, CacheScope theScope) throws SQLException, InternalServerException {
		super(theResultSet, theSQLSourceActivityReporter, theEncoding);
		mMaxRows = theMaxRows;
		assert mMaxRows >= -1 : "Max number of rows must be >= -1";
		ResultSetMetaData metaData = mResultSet.getMetaData();
		
		if (mMaxRows > -1) { // headers are only checked when the number of rows is limited
			assert theHeaders != null : "Headers may not be null";
			// The headers count as already initialized only if the column count matches and every
			// label matches case-insensitively; the loop stops at the first mismatch.
			boolean headersPreviouslyInitialized = mColumnCount == theHeaders.getCountOfAllFields();
			for (int i = 0; headersPreviouslyInitialized && i < mColumnCount; i++) {
				headersPreviouslyInitialized = metaData.getColumnLabel(i + 1).equalsIgnoreCase(theHeaders.getmValue(i));
			}
			if (!headersPreviouslyInitialized) {
				PetrifiableVector newHeaders = new PetrifiableVector(mColumnCount, String.class);
				
				for (int i = 0; i < mColumnCount; i++) {
					// Labels are stored upper-cased, and the comparison above ignores case, so the
					// same query does not reinitialize the headers again next time.
					newHeaders.addElement(metaData.getColumnLabel(i + 1).toUpperCase());
				}
				theHeaders.initializeHeaderFields(newHeaders, theScope);
			}
		}
		
		assert mResultSet != null : "ResultSet may not be null";
		// Any non-null reporter passed in must be a SQLSourceActivityReporter, or this cast throws
		// ClassCastException.
		if (theSQLSourceActivityReporter != null) {
			((SQLSourceActivityReporter)theSQLSourceActivityReporter).setIterator(this);
		}
	}
	
	public SQLSourceToParsedRecipientRowIterator(ResultSet theResultSet, ProgressReporter theSQLSourceActivityReporter, CacheScope theScope) throws SQLException, InternalServerException {
		// No headers and no row limit, with UTF-8 used to decode byte-array columns.
		this(theResultSet, null, -1, theSQLSourceActivityReporter, "UTF-8", theScope);
	}

	/**
	 * 
	 * @return null if no more results remain, or if the maximum number of rows has been reached.
	 * @throws IteratorException
	 */
	protected synchronized ParsedRecipientRow getNext() throws IteratorException {
		// The limit is checked before fetching, so with a limit of 2 the third call closes the
		// result set and returns null without reading a third row.
		if (mMaxRows > -1 && mRowsProcessed >= mMaxRows) {
			try {
				stopWork(); //close the resultset once the maximum number of rows is reached.
			} catch (SQLException e) {
				throw new IteratorException(e);
			}
			return null;
		} else if (mReporter != null && mReporter.isCancelled()) {
			/*
			 * A cancellation is signalled by an exception, which hasNext() catches
			 * so that it returns false.
			 */
            throw new SQLCancelledException("Operation cancelled upon user request");
		} else {
			//initiate a result fetch
			Vector<String> rowVector = getRowAsVector(this, this);
	
			if (rowVector != null) {
				mRowsProcessed++;
				StringBuffer csvRowBuff = new StringBuffer();
				for (int i = 0; i < rowVector.size(); i++) {
					if (i > 0) {
						csvRowBuff.append(STANDARD_SEPARATOR);
					}
					// Each value is escaped with the quote character and wrapped in quotes, giving
					// lines of the form "v1","v2".
					csvRowBuff.append(STANDARD_QUOTE).append(Util.escapeCSVQuote(rowVector.elementAt(i), STANDARD_QUOTE)).append(STANDARD_QUOTE);
				}
				// Marked as split correctly because the values come straight from separate columns
				// rather than from parsing text.
				return new ParsedRecipientRow(csvRowBuff.toString(), rowVector, true);
			}
			/*
			 * otherwise, null is returned, for there are no more results.
			 */
	
			return null;
		}
	}

	@SuppressWarnings("serial")
	private static class SQLCancelledException extends RuntimeException {
	    private SQLCancelledException(String theMsg) {
	        super(theMsg);
	    }
	}
	
	/**
	 * The inherited next calls this override, so after a cancellation next throws
	 * NoSuchElementException instead of the cancellation exception.
	 */
	public synchronized boolean hasNext() throws ExceptionAwareIterator.IteratorException {
	    try {
	        return super.hasNext();
	    } catch (final SQLCancelledException ex) {
	        LUIMain.sLogger.log("Data retrieval from database cancelled upon user request");
	        return false;
	    }
	}
	
	public ActivityReporter getmActivityReporter() {
		// Returns null when no reporter was given.
		return (ActivityReporter)mReporter;
	}
}
