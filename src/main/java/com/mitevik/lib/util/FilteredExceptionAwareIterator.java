/*
 * Yields only the elements of an exception-aware iterator that the filter allows, reading ahead
 * into a one-element buffer in hasNext. next returns that buffer and clears it. A filter failure
 * is rethrown as an IteratorException built from its cause, while an IteratorException from the
 * inner iterator propagates as it is.
 */
package com.mitevik.lib.util;

import java.util.NoSuchElementException;

public class FilteredExceptionAwareIterator<E> implements ExceptionAwareIterator<E> {
    private ExceptionAwareIterator<E> mInnerIterator;
    protected ExceptionAwareFilter<E> mFilter;

    private E mCurrent;

    public FilteredExceptionAwareIterator(ExceptionAwareIterator<E> inner, ExceptionAwareFilter<E> filter) {
        assert (inner != null);
        assert (filter != null);
        mInnerIterator = inner;
        mFilter = filter;
    }

    @Override
    public synchronized E next() throws IteratorException {
        if (mCurrent == null && !hasNext()) {
            throw new NoSuchElementException();
        }
        E next = mCurrent;
        mCurrent = null;

        return next;
    }

    @Override
    public synchronized boolean hasNext() throws IteratorException {
        if (mCurrent == null) {
            while (mCurrent == null && mInnerIterator.hasNext()) {
                // Each candidate is consumed from the inner iterator whether it passes, is
                // rejected or makes the filter fail, so it is never seen again.
                E candidate = mInnerIterator.next();
                try {
                    if (mFilter.isAllowed(candidate)) {
                        mCurrent = candidate;
                    }
                } catch (ExceptionAwareFilter.UnableToFilterElementException e) {
                    throw new IteratorException((Exception) e.getCause());
                }
            }
        }

        return mCurrent != null;
    }

    public void remove() {
        throw new UnsupportedOperationException(); // We do not allow remove from iterator
    }
}
