/*
 * Pairs an iterator with a resource: hasNext and next delegate to the iterator, and close closes
 * the resource once, clearing the reference so later calls do nothing. Reaching the end of
 * iteration does not close it.
 */
package com.mitevik.lib.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

public class CloseableIterator<T> implements Iterator<T>, AutoCloseable
{
    private Closeable mCloseable;
    private final Iterator<T> mBaseIterator;

    public CloseableIterator(Closeable closeable, Iterator<T> baseIterator)
    {
        mCloseable = closeable;
        mBaseIterator = baseIterator;
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (mCloseable != null)
        {
            mCloseable.close();
            mCloseable = null;
        }
    }

    @Override
    public boolean hasNext()
    {
        return mBaseIterator.hasNext();
    }

    @Override
    public T next()
    {
        return mBaseIterator.next();
    }
}
