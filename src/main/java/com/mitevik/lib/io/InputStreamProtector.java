package com.mitevik.lib.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * wraps an InputStream; closing this stream only detaches the wrapped stream without closing it.
 */
public class InputStreamProtector
	extends InputStream
{

	/**
	 * Null once closed. Every method checks it and then acts as an empty stream.
	 */
	private InputStream mWrappedStream;
	
	/**
	 * A null stream gives an instance that behaves as if already closed.
	 */
	public InputStreamProtector(InputStream aWrappedStream)
	{
		super();
		mWrappedStream = aWrappedStream;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException
	{
		if (mWrappedStream != null)
		{
			return mWrappedStream.available();
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		// Only drops the reference, so the wrapped stream stays open for its owner. Afterwards
		// read returns -1, and available and skip return 0.
		mWrappedStream = null;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int aReadLimit)
	{
		if (mWrappedStream != null)
		{
			mWrappedStream.mark(aReadLimit);
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported()
	{
		if (mWrappedStream != null)
		{
			return mWrappedStream.markSupported();
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException
	{
		if (mWrappedStream != null)
		{
			return mWrappedStream.read();
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] aBuffer) throws IOException
	{
		if (mWrappedStream != null)
		{
			return mWrappedStream.read(aBuffer);
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] aBuffer, int aOffset, int aLength) throws IOException
	{
		if (mWrappedStream != null)
		{
			return mWrappedStream.read(aBuffer, aOffset, aLength);
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() throws IOException
	{
		if (mWrappedStream != null)
		{
			mWrappedStream.reset();
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long aCount) throws IOException
	{
		if (mWrappedStream != null)
		{
			return mWrappedStream.skip(aCount);
		}
		return 0;
	}

}
