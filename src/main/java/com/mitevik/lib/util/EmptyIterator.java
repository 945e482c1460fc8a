package com.mitevik.lib.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator without elements: hasNext is always false and next throws NoSuchElementException.
 */
public class EmptyIterator<E> implements Iterator<E> {

    public boolean hasNext() {
        return false;
    }

    public E next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
