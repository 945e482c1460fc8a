package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.SimpleCompletionReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Nullable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Iterator that can be used to iterate through the subscription information in the passed in data stream. The
 * underlying data stream is closed when it is fully iterated through
 */
public class ListservListSubscriptionsIterator implements ExceptionAwareIterator<ListservListSubscriptionRow>
{
	private DataInputStream mIn;
	private ListservListSubscriptionRow mCurrent;
	private boolean mEndDetected;
	private final SimpleCompletionReporter mReporter;

	/**
	 * This class will automatically close the input data stream when its end is reached
	 */
	public ListservListSubscriptionsIterator(DataInputStream in, @Nullable SimpleCompletionReporter reporter)
	{
		this.mIn = in;
		this.mReporter = reporter;
	}

	/**
	 * Reads one row ahead and keeps it in mCurrent until next() takes it. A cancelled reporter
	 * closes the stream and ends iteration.
	 */
	@Override
	public boolean hasNext() throws IteratorException
	{
		if (this.mReporter != null && this.mReporter.isCancelled())
		{
			this.finishWork(false);
			return false;
		}

		if (this.mCurrent == null)
		{
			if (this.mEndDetected)
			{
				return false;
			}
			else
			{
				try
				{
					this.mCurrent = new ListservListSubscriptionRow(this.mIn);
				}
				catch (EOFException e)
				{
					this.finishWork(false);
				}
				catch (IOException e)
				{
					// Any other read error closes the stream, reports failure and is rethrown.
					this.finishWork(true);
					throw new IteratorException(e);
				}
			}
		}

		// mCurrent will be null if EOF reached
		boolean hasMore = (this.mCurrent != null);
		if (!hasMore)
		{
			this.finishWork(false);
		}
		return hasMore;
	}

	/**
	 * Closes the stream and marks the end so no further reads are tried. Close errors are ignored.
	 */
	private void finishWork(boolean didFail)
	{
		try { this.mIn.close(); } catch (Exception thrownAway) { /* Expected, cleanup */}
		this.mIn = null;
		this.mEndDetected = true;
		if (this.mReporter != null && didFail)
		{
			this.mReporter.fail();
		}
	}

	@Override
	public ListservListSubscriptionRow next() throws IteratorException
	{
		// On cancellation, next() returns null rather than throwing.
		if (this.mReporter != null && this.mReporter.isCancelled())
		{
			this.finishWork(false);
			return null;
		}

		if (this.mCurrent == null)
		{
			if (!this.hasNext())
			{
				throw new NoSuchElementException();
			}
		}

		ListservListSubscriptionRow next = this.mCurrent;
		// Cleared so the next hasNext() reads a fresh row.
		this.mCurrent = null;
		if (this.mReporter != null)
		{
			try
			{
				// Advances progress once per row returned. If this cancels, the row is not
				// returned.
				this.mReporter.nextStepCancelAware();
			}
			catch (SimpleCompletionReporter.ProgressCancelledException e)
			{
				throw new IteratorException(e);
			}
		}
		return next;
	}
}
