/*
 * Plain-iterator form of the filtered exception-aware iterator. hasNext pulls inner elements until
 * the filter allows one and buffers it, and next returns that buffer and clears it.
 */
package com.mitevik.lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredIterator<E> implements Iterator<E> {
    private Iterator<E> mInnerIterator;
    private Filter<E> mFilter;

    private E mCurrent;

    public FilteredIterator(Iterator<E> inner, Filter<E> filter) {
        assert (inner != null);
        assert (filter != null);
        mInnerIterator = inner;
        mFilter = filter;
    }

    @Override
    public synchronized E next() {
        if (mCurrent == null && !hasNext()) {
            throw new NoSuchElementException();
        }
        E next = mCurrent;
        mCurrent = null;

        return next;
    }

    @Override
    public synchronized boolean hasNext() {
        if (mCurrent == null) {
            while (mCurrent == null && mInnerIterator.hasNext()) {
                E candidate = mInnerIterator.next();
                // An allowed null is indistinguishable from an empty buffer, so it is dropped and
                // scanning continues with the next inner element.
                if (mFilter.isAllowed(candidate)) {
                    mCurrent = candidate;
                }
            }
        }

        return mCurrent != null;
    }

    @Override
    public void remove(){
        throw new UnsupportedOperationException(); // We do not allow remove from iterator
    }
}
