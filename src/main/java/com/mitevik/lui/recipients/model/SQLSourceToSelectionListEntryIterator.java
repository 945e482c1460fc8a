package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.SelectionListEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Iterates over the result-rows of the SQL statement to convert rows into
 * SelectionListEntry objects.<br/>
 * <br/>
 *
 * Thread-safe (getNext() and hasNext() are synchronized)!
 */
public class SQLSourceToSelectionListEntryIterator
	extends SQLSourceRetrieveStringsIterator<SelectionListEntry> {

	/**
	 * mRowsProcessed contains the current number of rows iterated SO far
	 */
	private long mRowsProcessed;

	/**
	 * mMaxRows contains the maximum number of rows to iterate over.
	 * -1 will retrieve unlimited number of records
	 */
	private int mMaxRows;



	/**
	 * constructor retrieving up to unlimited records
	 */
	public SQLSourceToSelectionListEntryIterator(ResultSet resultSetToProcess)
		throws SQLException {
		this(resultSetToProcess, -1);
	} // constructor retrieving up to unlimited records

	/**
	 * constructor retrieving up to maxRows records
	 */
	public SQLSourceToSelectionListEntryIterator(
		ResultSet resultSetToProcess,
		int maxRows) throws SQLException
	{
		super(resultSetToProcess, null, "UTF-8");
		this.mMaxRows = maxRows;
		// Java checks the assertion only when assertions are enabled, so a value below -1 is
		// otherwise kept and treated like -1 (no limit).
		assert (this.mMaxRows >= -1) : "Max number of rows must be >= -1";
	} // constructor retrieving up to maxRows records



	/**
	 * Returns the next element from the underlying result set
	 */
	protected synchronized SelectionListEntry getNext() 
		throws ExceptionAwareIterator.IteratorException
	{
		// A limit of -1 means no limit. With maxRows 0 the very first call returns null, so the
		// iteration yields no entries.
		if(
			this.mMaxRows > -1 &&
			this.mRowsProcessed >= this.mMaxRows
		   )
		{
			return (null);
		}
		else
		{

			// A null row means the result set is exhausted.
			Vector sqlResult = getRowAsVector(this, this);
			SelectionListEntry retval;

			if(sqlResult != null)
			{
				String key = (String)sqlResult.elementAt(0);

				// A row with an empty key is skipped by recursing, and the outer call returns
				// before the counter below, so such rows do not count against mMaxRows.
				if(key.length() == 0)
				{
					// No lookup table values with empty keys are allowed
					return (getNext());
				}
				else
				{
					String displayName;
					// With a one-column result the key is also used as the display name.
					if(sqlResult.size() == 1)
					{
						// Designated format is only one value!
						// Suppose, that in this case
						// displayName == key (however, displayName
						// can also just be blank...)
						displayName = key;
					}
					else
					{
						// Designated format is two values!
						// displayName is 2nd, key is first value
						displayName = (String)sqlResult.elementAt(1);
					}
					retval = new SelectionListEntry(key, displayName);
				}
			}
			else
			{
				// Reached EOF of List
				retval = null;
			}
			// The final null at end of data is counted as well, which has no effect because
			// iteration stops there anyway.
			this.mRowsProcessed++;
			return (retval);

		}

	} // getNext(void)



	/**
	 * Returns true, if there is at least one more element. 
	 * This method invokes getNext(void) on demand, if no buffered object is
	 * available.
	 */
	public synchronized boolean hasNext() throws ExceptionAwareIterator.IteratorException
	{
		try
		{
			return (super.hasNext());
		}
		catch(SQLCancelledException e)
		{
			// SQL has been cancelled (by the user) during data retrieval,
			// this does not hold any problem: we're just logging
			// and returning false for ExceptionAwareIterator.hasNext(void)
			LUIMain.sLogger.log("Data retrieval from database cancelled upon user request");
			// A user cancellation ends the iteration like a normal end of data and raises no error
			// for the caller.
			return (false);
		}
	} // hasNext(void)
	

	/**
	 * <strong>Tunnel</strong> for tunnelling proprietary SQLExceptions out of
	 * the iterator through the method getNext() to hasNext(). This is a 
	 * RuntimeException, because normal users of the iterator
	 * should not be allowed to detect such a condition explicitly.<br/>
	 * <br/>
	 * This class isn't public, as it is private to this class, only.
	 */
	private static class SQLCancelledException
		extends RuntimeException {

		protected SQLCancelledException(String detailMessage) {
			super(detailMessage);
		}
		
	} // class SQLCancelledException
	
}
