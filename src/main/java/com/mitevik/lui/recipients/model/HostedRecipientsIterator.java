/*
 * Wraps a source recipient iterator, skipping recipients the filter rejects and holding one
 * accepted recipient in mCurrent so hasNext can look ahead; next hands it over and clears it. It
 * counts calls to next and recipients read from the source. Another thread may call abort to make
 * hasNext stop reading early, and close stops the source's work.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Counter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.SQLException;
import java.util.NoSuchElementException;

public class HostedRecipientsIterator implements SendableRecipientIterator, Counter
{
	private ExceptionAwareIterator<SendableHostedRecipient> mInnerIterator;
	private HostedObjectSourceRecipientsIterator mSourceIterator;
	protected HostedObjectSubscribersFilter mFilter;
	private SendableHostedRecipient mCurrent;

	private long mCount;
	private volatile int mInnerCount;
	private volatile boolean mAborted;
	private boolean mPermissionBasedTracking;

	public HostedRecipientsIterator(HostedObjectSourceRecipientsIterator iterator, HostedObjectSubscribersFilter filter)
	{
		assert(iterator != null);
		assert(filter != null);
		
		mInnerIterator = iterator;
		mFilter = filter;
		
		mPermissionBasedTracking = iterator.isPermissionBasedTracking();
		mSourceIterator = iterator;
	}

	@Override
	public synchronized boolean hasNext() throws ExceptionAwareIterator.IteratorException
	{
		if (mCurrent == null)
		{
			// Reads only while nothing is held, so repeated hasNext calls do not consume more
			// recipients.
			while (mCurrent == null && mInnerIterator.hasNext())
			{
				// Checked before each read; the flag stays set until
				// checkIfAbortedAndResetAbortFlag clears it.
				if (mAborted) {
					return false;
				}

				final SendableHostedRecipient e = mInnerIterator.next();
				// Counts every recipient read, rejected ones included.
				++mInnerCount;

				// A null filter lets every recipient through.
				if (mFilter != null && !mFilter.isAllowed(e))
				{
					continue;
				}

				mCurrent = e;
			}
		}

		return mCurrent != null;
	}

	public boolean checkIfAbortedAndResetAbortFlag() {
		final boolean toReturn = mAborted;
		mAborted = false;
		return toReturn;
	}
	
	public void abort() {
		mAborted = true;
	}

	@Override
	public synchronized SendableHostedRecipient next() throws ExceptionAwareIterator.IteratorException
	{
		// Incremented before the check, so a call that throws NoSuchElementException is still
		// counted.
		++mCount;

		if (mCurrent == null)
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}
		}

		SendableHostedRecipient result = mCurrent;
		// Cleared so the next hasNext call reads forward.
		mCurrent = null;

		return result;
	}

	@Override
	public long getCount()
	{
		return mCount;
	}

	public int getInnerCount() {
		return mInnerCount;
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() throws InternalServerException
	{
		try {
			mSourceIterator.stopWork();
		} catch (SQLException e) {
			throw new InternalServerException("Unable to close iterator", e);
		}
	}

	/**
	 * Tracking is based on permission-column definition
	 */
	public boolean isPermissionBasedTracking() {
		return mPermissionBasedTracking;
	}

	public int getRejectedRecipientsCount(RejectionReason rejectionReason) {
		return mFilter.getRejectedRecipientsCount(rejectionReason);
	}

}
