/*
 * Copies each write, flush and close to every wrapped stream in the order given to the
 * constructor, so one byte sequence reaches several destinations.
 */
package com.mitevik.lib.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Combines (wraps) multiple output streams into a single output stream.
 */
public class MultiOutputStream
    extends OutputStream
{
    /**
     * Uses the caller's array directly; with no streams passed, every operation does nothing.
     */
    private OutputStream[] mStreams;

    public MultiOutputStream(OutputStream... streams)
    {
        mStreams = streams;
    }

    @Override
    public void write(int b)
        throws IOException
    {
        // If a stream throws, the streams after it in the array do not receive this byte.
        for(OutputStream curStream : mStreams)
        {
            curStream.write(b);
        }
    }

    @Override
    public void write(byte[] b)
        throws IOException
    {
        for(OutputStream strm: mStreams)
        {
            strm.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len)
        throws IOException
    {
        for(OutputStream strm: mStreams)
        {
            strm.write(b, off, len);
        }
    }

    @Override
    public void flush()
        throws IOException
    {
        for(OutputStream strm: mStreams)
        {
            strm.flush();
        }
    }

    @Override
    public void close()
        throws IOException
    {
        // A failing close stops the loop, so the remaining streams stay open.
        for(OutputStream strm: mStreams)
        {
            strm.close();
        }
    }
}
