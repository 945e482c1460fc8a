/*
 * Turns the rows of a job-response result set into ParsedRecipientRow objects, one row at a time.
 * hasNext reads ahead one row and holds it in mResult, and next hands that row over and clears it.
 * Once the rows run out, the result set is closed and nulled.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Vector;

public class JobResponseToParsedRecipientRowIterator
        extends JobResponseRecipientsIteratorBase
        implements ExceptionAwareIterator<ParsedRecipientRow>
{
    private ParsedRecipientRow mResult;

    public JobResponseToParsedRecipientRowIterator(ResultSet aRset, int aProfileHeaderCount)
    {
        super(aRset, aProfileHeaderCount);
    }

    @Override
    public synchronized ParsedRecipientRow next()
            throws ExceptionAwareIterator.IteratorException
    {
        // The counter goes up before hasNext is checked, so a call that ends in
        // NoSuchElementException is counted too.
        ++mRecipientsProcessed;
        if (hasNext())
        {
            ParsedRecipientRow result = mResult;
            mResult = null;
            return result;
        }
        throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext() throws IteratorException
    {
        try
        {
            // The read-ahead row is kept until next takes it, so repeated hasNext calls do not
            // skip rows.
            if (mResult == null)
            {
                mResult = getNext();
            }
            return mResult != null;
        }
        catch (SQLException ise)
        {
            throw new IteratorException(ise);
        }
    }

    private ParsedRecipientRow getNext() throws SQLException
    {
        if (mResultSet != null && mResultSet.next())
        {
            // Only the first mProfileHeaderCount columns are read, in order starting from column
            // 1.
            Vector<String> aProfileValues = new Vector<String>(mProfileHeaderCount);
            StringBuilder rawRow = new StringBuilder();
            for (int ic = 1; ic <= mProfileHeaderCount; ++ic)
            {
                String val = mResultSet.getString(ic);
                // A SQL NULL becomes an empty string, so the value list always has exactly
                // mProfileHeaderCount entries.
                if (val == null)
                    val = "";
                aProfileValues.addElement(val);
                // Each value is CSV-escaped and wrapped in double quotes, with commas between
                // values. Two columns a and b give "a","b".
                if (ic > 1)
                {
                    rawRow.append(',');
                }
                rawRow.append('"');
                rawRow.append(Util.escapeCSVQuote(val, '"'));
                rawRow.append('"');
            }
            return new ParsedRecipientRow(rawRow.toString(), aProfileValues, true);
        }
        // Closing and nulling the result set here makes later hasNext calls return false without
        // touching a closed set.
        stopWork();
        return null;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    private synchronized void stopWork()
            throws SQLException
    {
        if (mResultSet != null)
        {
            mResultSet.close();
            mResultSet = null;
        }
    }
}
