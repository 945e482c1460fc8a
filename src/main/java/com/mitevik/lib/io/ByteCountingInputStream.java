/*
 * Wraps an input stream and keeps a running total of the bytes its reads and skips actually
 * deliver, readable through getmByteCount. Each counting method sets mThreadIsInside around its
 * call to the parent. When FilterInputStream routes one read variant into another overridden one,
 * the inner call passes straight through, so bytes are counted once. Marking and resetting are
 * refused, so the total only grows.
 */
package com.mitevik.lib.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteCountingInputStream extends FilterInputStream {
    private long mByteCount;
    /**
     * Set while a counting call is in progress. It is a plain field, not per thread, so it guards
     * against nested calls on this object, not concurrent ones.
     */
    private boolean mThreadIsInside = false;
    public ByteCountingInputStream(InputStream aInputStream) {
        super(aInputStream);
    }

    @Override
    public int read() throws IOException{
        if (mThreadIsInside) {
            return super.read();
        } else {
            try {
                mThreadIsInside = true;
                int result = super.read();
                // End of stream (-1) is not counted.
                if (result != -1) {
                    mByteCount++;
                }
                return result;
            } finally {
                mThreadIsInside = false;
            }
        }
    }

    @Override
    public int read(byte[] aBuffer) throws IOException {
        if (mThreadIsInside) {
            return super.read(aBuffer);
        } else {
            try {
                mThreadIsInside = true;
                int result = super.read(aBuffer);
                // Both -1 and 0 leave the total unchanged.
                if (result > 0) {
                    mByteCount += result;
                }
                return result;
            } finally {
                mThreadIsInside = false;
            }
        }
    }

    @Override
    public int read(byte[] aBuffer, int offset, int length) throws IOException {
        // Reached with the flag already set when read(byte[]) delegates here through
        // FilterInputStream, so the outer call counts those bytes.
        if (mThreadIsInside) {
            return super.read(aBuffer, offset, length);
        } else {
            try {
                mThreadIsInside = true;
                int result = super.read(aBuffer, offset, length);
                if (result > 0) {
                    mByteCount += result;
                }
                return result;
            } finally {
                mThreadIsInside = false;
            }
        }
    }

    @Override
    public long skip(long aByteCount) throws IOException {
        if (mThreadIsInside) {
            return super.skip(aByteCount);
        }
        else {
            try {
                mThreadIsInside = true;
                long result = super.skip(aByteCount);
                // skip returns the number of bytes actually skipped, which may be fewer than asked
                // or 0, and that number is what is added.
                mByteCount += result;
                return result;
            } finally {
                mThreadIsInside = false;
            }
        }
    }

    /**
     * A reset would deliver already counted bytes again. mark and reset throw
     * UnsupportedOperationException, and markSupported reports false to match.
     */
    @Override
    public void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int aReadLimit) {
        throw new UnsupportedOperationException();
    }

    public long getmByteCount() {
        return mByteCount;
    }

}
