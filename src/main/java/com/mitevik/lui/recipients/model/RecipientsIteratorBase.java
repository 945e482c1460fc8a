package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.Counter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.io.DataInputStream;
import java.util.NoSuchElementException;

/**
 * Reads an outside source for rows. Can be used as a supplier class for
 * iterator wrappers that do other things with each row, like check it and
 * add <code>Recipient</code> objects as a result from it.
 * Normally, you should not call <code>next</code> before you call <code>hasNext</code>!
 * 
 */
public abstract class RecipientsIteratorBase<T extends SendableRecipient> 
implements SendableRecipientIterator<T>, Counter {
	/**
	 * Counts recipients handed out by next, not rows read ahead by hasNext.
	 */
	protected long mRecipientsProcessed;
	protected T mCurrent;
	protected ParsedRecipientsRowIterator mIterator;
	protected DataInputStream mIn;

	protected RecipientsIteratorBase(DataInputStream theIn) {
		mIn = theIn;
		mIterator = new ParsedRecipientsRowIterator(mIn);
	}

	protected RecipientsIteratorBase(ParsedRecipientsRowIterator theIterator, DataInputStream theIn) {
		mIn = theIn;
		mIterator = theIterator;
	}

	/**
	 * next and getCount are synchronized so a progress reader on another thread sees a consistent
	 * count.
	 */
	@SuppressWarnings("unchecked")
	public synchronized T next() throws ExceptionAwareIterator.IteratorException {
		if (mCurrent == null) {
			// Generally, you should call hasNext first, but in any case...
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
		}
		//signalize one recipient is processed
		mRecipientsProcessed++;
		
		// Signal nothing is there yet
		SendableRecipient currentRecipient = mCurrent;
		mCurrent = null;
		// The cast is unchecked; subclasses must store only T in mCurrent.
		return (T) currentRecipient;
	}

	public synchronized long getCount() {
		return mRecipientsProcessed;
	}

	public void close() {
		try {
			// Closes mIn only. With the two-argument constructor, this need not be the stream
			// theIterator reads. Any exception on close is swallowed.
			mIn.close(); //try closing the stream, if this is possible.
		} catch (Exception ex) {
			//we haven't been able to do so. Ignore the exception thrown.
		}
	}
	
	/**
	 * Lets an ExceptionAwareIterator that also counts be passed wherever both interfaces are
	 * needed.
	 */
	public static class ExceptionAwareIteratorWrapperAndCounter<E> 
	implements ExceptionAwareIterator<E>, Counter {
		private ExceptionAwareIterator<E> mIterator;
		
		public ExceptionAwareIteratorWrapperAndCounter(ExceptionAwareIterator<E> theIterator) {
			// Checked only with assertions enabled. Otherwise a non-Counter iterator fails later
			// in getCount with ClassCastException.
			assert theIterator instanceof Counter;
			mIterator = theIterator;
		}

		public boolean hasNext() throws IteratorException {
			return mIterator.hasNext();
		}

		public E next() throws IteratorException {
			return mIterator.next();
		}

		public long getCount () {
			return ((Counter)mIterator).getCount();
		}
	}
}
