package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.ExceptionAwareIterator;

import java.io.DataInputStream;

/**
 * Reads an outside source for rows. Can be used as a supplier class for
 * iterator wrappers that do other things with each row, like check it and
 * add <code>Recipient</code> objects as a result from it.
 * Normally, you should not call <code>next</code> before you call <code>hasNext</code>!
 * 
 */
public class RecipientsIterator 
extends RecipientsIteratorBase<Recipient> {
	protected int mEMailHeaderID;
	public RecipientsIterator(DataInputStream theIn, int theEMailHeaderID) {
		super(theIn);
		assert theEMailHeaderID > -1 : "email header id must be > -1";
		mEMailHeaderID = theEMailHeaderID;
	}

	public RecipientsIterator(ParsedRecipientsRowIterator theIterator, 
							  DataInputStream theIn, 
							  int theEMailHeaderID) {
		super(theIterator, theIn);
		assert theEMailHeaderID > -1 : "email header id must be > -1";
		mEMailHeaderID = theEMailHeaderID;
	}

	public boolean hasNext() throws ExceptionAwareIterator.IteratorException {
		// The read-ahead is filled only when empty, so repeated hasNext calls skip no rows. Each
		// parsed row's fields become a Recipient whose address is at mEMailHeaderID. Rows stored
		// with no fields read back with a null vector, which Recipient does not accept.
		if (mCurrent == null && mIterator.hasNext()) {
			//get a new value or exit when there are no new ones coming
			mCurrent = new Recipient(mIterator.next().mSplittedRow, mEMailHeaderID);
		}
		// If mCurrent is still null, then there are no more values coming.
		return mCurrent != null;
	}
}
