package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.ExceptionAwareIterator.IteratorException;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Yields Recipient objects from job-response rows. Once the rows are exhausted or close is called,
 * the result set is closed and the cleanup is run.
 */
public class JobResponseToSendableRecipientIterator extends JobResponseRecipientsIteratorBase implements SendableRecipientIterator
{
    /**
     * The next in the row recipient
     */
    private Recipient mCurrentRecipient;

    private int mEmailHeaderIndex;

    private RunnableXA mCleanupWhenDone;

    /**
     * Constructs iterator over recipients of a job response.
     *
     * @param aRset is result set over job response data.
     * @param aProfileHeaderCount is number of profile fields read from each row.
     * @param aEmailHeaderIndex is a zero-based index of field value holding email address.
     * @param aCleanupWhenDone is run once the result set has been closed.
     */
    public JobResponseToSendableRecipientIterator(ResultSet aRset, int aProfileHeaderCount,
                                                  int aEmailHeaderIndex,
                                                  RunnableXA aCleanupWhenDone)
    {
	super(aRset, aProfileHeaderCount);
	mEmailHeaderIndex = aEmailHeaderIndex;
        mCleanupWhenDone = aCleanupWhenDone;
    }

    /**
     * Returns next row for sending (or skipping).
     */
    public synchronized Recipient nextRecipient() throws IteratorException
    {
        // Counted on every call, even when no row remains and NoSuchElementException is thrown.
        ++mRecipientsProcessed;
        if (hasNext())
        {
            Recipient result = mCurrentRecipient;
            mCurrentRecipient = null;
            return result;
        }
        throw new NoSuchElementException();
    }

    /**
     * Returns true if iterator has next row.
     */
    public boolean hasNext() throws IteratorException
    {
        try
        {
            // One-recipient lookahead shared by hasNext, nextRecipient and next. It is cleared
            // when a recipient is handed out.
            if (mCurrentRecipient == null)
            {
                mCurrentRecipient = getNext();
            }
            return mCurrentRecipient != null;
        }
        catch (InternalServerException ise)
        {
            throw new IteratorException(ise);
        }
    }
    /**
     * Returns recipient data for the next recipient receving job.
     */
    private Recipient getNext() throws InternalServerException
    {
	try
	{
	    if (mResultSet != null && mResultSet.next())
	    {
               	Vector<String> aProfileValues = new Vector<String>(mProfileHeaderCount);
               	for (int ic = 1; ic <= mProfileHeaderCount; ++ic)
               	{
               	    String val = mResultSet.getString(ic);
               	    // The NULL check must follow getString for the same column; NULL becomes "".
               	    if (mResultSet.wasNull())
               		val = "";
               	    aProfileValues.addElement(val);
               	}
               	return new Recipient(aProfileValues, mEmailHeaderIndex);
	    }
	    // End of rows closes the result set and triggers the cleanup.
	    stopWork();
        }
	catch(SQLException ise)
	{
	    throw new InternalServerException(
		"Unable to retrieve job response recipients", ise);
	}
	return null;
    }

    /**
     * Stops generating recipients.
     */
    private synchronized void stopWork() throws InternalServerException
    {
        // The null guard makes this idempotent, so cleanup runs at most once across exhaustion and
        // close. If closing throws, mResultSet is kept and cleanup is not run.
        if (mResultSet != null)
        {
            try
            {
                mResultSet.close();
            }
            catch(SQLException sqex)
            {
                throw new InternalServerException("Unable to release resource after having retrieved job response recipients", sqex);
            }
            mResultSet = null;
            // aCleanupWhenDone must be non-null; it is invoked without a check.
            mCleanupWhenDone.run();
        }
    }

    /**
     * Closes iterator.
     */
    public void close() throws InternalServerException
    {
	stopWork();
    }

    /**
     * Delegates so both interfaces share the lookahead and the processed counter.
     */
    @Override
    public SendableRecipient next()
            throws ExceptionAwareIterator.IteratorException
    {
        return nextRecipient();
    }
}
