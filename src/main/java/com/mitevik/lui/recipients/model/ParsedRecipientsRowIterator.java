package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.ExceptionAwareIterator;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Reads an outside source for rows. Can be used as a supplier class for
 * iterator wrappers that do other things with each row, like check it and
 * add <code>Recipient</code> objects as a result from it.
 * Normally, you should not call <code>next</code> before you call <code>hasNext</code>!
 * 
 * The input object reads - <b>in binary format</b> - a ParsedRecipientRow 
 * object every time it is requested to give a next value.
 * 
 * 
 */
public class ParsedRecipientsRowIterator 
implements ExceptionAwareIterator<ParsedRecipientRow> {
	protected DataInputStream mIn;
	protected boolean mEOFDetected;
	private ParsedRecipientRow mCurrentRecipient;

	public ParsedRecipientsRowIterator(DataInputStream theIn) {
		assert theIn != null : "inputstream may not be null";
		mIn = theIn;
	}

	/**
	 * Hands out the row read ahead by hasNext and clears it, so each row is returned once.
	 */
	public ParsedRecipientRow next() throws IteratorException {
		if (mCurrentRecipient == null) {
			// Generally, you should call hasNext first, but in any case...
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
		}
		// Signal nothing is there yet
		ParsedRecipientRow currentRecipient = mCurrentRecipient;
		mCurrentRecipient = null;
		return currentRecipient;
	}

	public boolean hasNext() throws IteratorException {
		if (mCurrentRecipient == null) {
			//Check for new evidence
			if (mEOFDetected) {
				// Once the end has been seen, the stream is never read again.
				return false;
			}
			try {
				mCurrentRecipient = new ParsedRecipientRow(mIn);
			} catch (EOFException ex) {
				// DataInputStream also throws EOFException when the stream ends part-way through a
				// row. That likewise ends the iteration without an error.
				mEOFDetected = true;
			} catch (IOException ex) {
				// Any other read failure is passed on, wrapped.
				throw new IteratorException(ex);
			}
		}
		// If mCurrent Recipient==null even now, then we're at the end of the data stream
		return mCurrentRecipient != null;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
