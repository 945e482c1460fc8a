/*
 * Wraps an output stream, counts the bytes passed through it and enforces an upper limit
 * mMaxBytes, which is Long.MAX_VALUE when none is given. A write that would cross the limit first
 * writes as many bytes as still fit, then throws TooManyBytesException carrying the limit. The
 * wrapped stream therefore receives exactly mMaxBytes bytes before the failure.
 */
package com.mitevik.lib.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteCountingOutputStream
    extends FilterOutputStream {
    private long mByteCount;
    private long mMaxBytes;

    public ByteCountingOutputStream(OutputStream aStream, long aMaxBytes) {
        super(aStream);

        mMaxBytes = aMaxBytes;
    }

    public ByteCountingOutputStream(OutputStream aStream) {
        this(aStream, Long.MAX_VALUE);
    }

    @Override
    public void write(int aByte) throws IOException {
        // Once the count has reached the limit, every further single-byte write fails without
        // writing anything.
        if (mByteCount >= mMaxBytes) {
            throw new TooManyBytesException("Too many bytes written to output stream", mMaxBytes);
        }

        mByteCount++;
        out.write(aByte);
    }

    @Override
    public void write(byte[] aBuffer) throws IOException {
        // Example: limit 10, 8 already written, 5-byte buffer. Two bytes go out through the
        // three-argument write, the count becomes 10, then the exception is thrown.
        if (mByteCount + aBuffer.length > mMaxBytes) {
            if (mByteCount < mMaxBytes) {
                write(aBuffer, 0, (int)(mMaxBytes - mByteCount));
            }
            throw new TooManyBytesException("Too many bytes written to output stream", mMaxBytes);
        }

        mByteCount += aBuffer.length;
        out.write(aBuffer);
    }

    @Override
    public void write(byte[] aBuffer, int aOffset, int aLength) throws IOException {
        if (mByteCount + aLength > mMaxBytes) {
            if (mByteCount < mMaxBytes) {
                // This length makes count plus length equal the limit, not exceed it, so the
                // nested call takes the normal path below.
                write(aBuffer, aOffset, (int)(mMaxBytes - mByteCount));
            }
            throw new TooManyBytesException("Too many bytes written to output stream", mMaxBytes);
        }

        mByteCount += aLength;
        // Passes the whole slice to the wrapped stream in one call rather than byte by byte.
        out.write(aBuffer, aOffset, aLength);
    }

    public long getmByteCount() {
        return mByteCount;
    }

    public long getmMaxBytes() {
        return mMaxBytes;
    }

    public static class TooManyBytesException extends IOException {
        public final long mMax;

        public TooManyBytesException(String aMessage, long aMax) {
            super(aMessage);
            mMax = aMax;
        }
    }

}
