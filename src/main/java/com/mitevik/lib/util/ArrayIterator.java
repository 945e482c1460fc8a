/*
 * Yields the elements of an array in index order through a single cursor; next throws
 * NoSuchElementException past the end and remove is unsupported.
 */
package com.mitevik.lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator<E> implements Iterator<E>
{
    private E[] mElements;
    private int mNextIndex;

    @SafeVarargs
    public ArrayIterator(E... elements)
    {
        // An array passed in is held as is, not copied.
        mElements = elements;
        mNextIndex = 0;
    }

    @Override
    public boolean hasNext()
    {
        return mNextIndex < mElements.length;
    }

    @Override
    public E next()
    {
        if (hasNext())
        {
            return mElements[mNextIndex++];
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
