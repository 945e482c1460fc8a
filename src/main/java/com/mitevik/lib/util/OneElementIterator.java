/*
 * Yields one stored element exactly once. mHasNext starts true, and the first next call clears it
 * and returns the element. Every later call throws NoSuchElementException, and remove is not
 * supported.
 */
package com.mitevik.lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class OneElementIterator<E> implements Iterator<E> {
    //==================================================================================================================
    /**
     * The object to be returned in this iterator.
     */
    private E mElement;
    //==================================================================================================================
    /**
     * Indicator for the iteration.
     */
    private boolean mHasNext;
    //==================================================================================================================
    /**
     * Constructor, takes the only element to be returned when iterating.
     */
    public OneElementIterator(E element) {
        mElement = element;
        // Starts true even when the element is null, so a null element is still returned once and
        // hasNext only reports whether that single call has happened.
        mHasNext = true;
    }
    //==================================================================================================================
    public boolean hasNext() {
        return mHasNext;
    }
    //==================================================================================================================
    public E next() {
        if (mHasNext) {
            // Cleared before returning, so a second next call falls through to the exception
            // branch instead of returning the element again.
            mHasNext = false;
            return mElement;
        }
        else {
            throw new NoSuchElementException();
        }
    }
    //==================================================================================================================
    public void remove() {
        throw new UnsupportedOperationException();
    }
    //==================================================================================================================
}
