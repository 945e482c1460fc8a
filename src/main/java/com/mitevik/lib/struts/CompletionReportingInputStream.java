/*
 * Wraps an input stream and counts the bytes actually read, so a nested reporter can show progress
 * as bytes read over the expected total. Each read checks for cancellation before it delegates,
 * and aborts once the reporter has been cancelled. The reporter's cancel and progress calls lock
 * on the stream instance, so they are serialized with the synchronized reads. Closing the stream
 * marks the reporter complete, after which progress reads 1.0.
 */
package com.mitevik.lib.struts;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CompletionReportingInputStream extends FilterInputStream {
	private long mTotalBytes;
	private long mCurrentBytes;
	private InputStreamCompletionReporter mCompletionReporter;

	public CompletionReportingInputStream(
			InputStream aInner,
			long aTotalBytes,
			String aOperationName,
			boolean aAllowOperationCancelByUser )
	{
		super( aInner );

        mTotalBytes = aTotalBytes;

        mCompletionReporter = new InputStreamCompletionReporter( aOperationName, aAllowOperationCancelByUser );

        // A zero total is allowed; getProgress then reports 1.0 instead of dividing by zero.
        assert mTotalBytes > -1 : "Total bytes must not be negative";
    }

	public static class IOCancelledException extends IOException {
		public IOCancelledException(String aMessage) {
			super(aMessage);
		}
	}

	@Override
	public synchronized void close() throws IOException {
        in.close();

        // Runs after the inner close, so if that close throws, the reporter is not marked
        // complete.
        mCompletionReporter.setInternalComplete();
    }

	@Override
	public synchronized int read() throws IOException {
        if (mCompletionReporter.isCancelled())
			throw new IOCancelledException("Operation cancelled upon user request");

        int result = in.read();
        // End of stream returns -1, which must not be counted as a byte.
        if (result != -1)
            ++mCurrentBytes;
        return result;
    }

	@Override
	public synchronized int read( byte[] aBuffer ) throws IOException {
        if (mCompletionReporter.isCancelled())
			throw new IOCancelledException("Operation cancelled upon user request");

        int result = in.read( aBuffer );
        // -1 marks end of stream and 0 means nothing was read, so neither advances the count.
        if (result > 0)
            mCurrentBytes += result;
        return result;
    }

	@Override
	public synchronized int read( byte[] aBuffer, int aOffset, int aLength ) throws IOException {
        if (mCompletionReporter.isCancelled())
			throw new IOCancelledException("Operation cancelled upon user request");

        int result = in.read( aBuffer, aOffset, aLength );
        if (result > 0)
            mCurrentBytes += result;
        return result;
    }

	public long getmTotalBytes() {
		return mTotalBytes;
	}

	public CompletionReporter getmCompletionReporter() {
		return mCompletionReporter;
	}

	private class InputStreamCompletionReporter extends CompletionReporter {
		private InputStreamCompletionReporter(String aName, boolean aAllowCancel) {
			super( aName, aAllowCancel );
        }

		@Override
		public void cancelWork() {
            // Takes the stream's monitor, so a cancel waits for any read in progress and takes
            // effect at the next read call.
            synchronized (CompletionReportingInputStream.this) {
				super.cancelWork();
            }
        }

		@Override
		public double getProgress() {
            synchronized (CompletionReportingInputStream.this) {
                if (mTotalBytes == 0 || isComplete()) {
                    return 1.0d;
                }

				// Example: 250 bytes read of a 1000-byte total gives 0.25.
				return (double) mCurrentBytes / (double) mTotalBytes;
            }
        }
    }
}
