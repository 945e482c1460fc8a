package com.mitevik.lib.util;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Fixed view of a single element. Size is 1 even when the element is null, and each iterator call
 * starts a fresh pass. add throws UnsupportedOperationException from AbstractCollection, and
 * removal through the iterator is refused as well.
 */
public class OneElementCollection<E> extends AbstractCollection<E> {
    //==================================================================================================================
    /**
     * The object instance held by this collection.
     */
    private E mElement;
    //==================================================================================================================
    /**
     * Constructor. Takes the only object which shall always be returned in the iterator.
     */
    public OneElementCollection(E element) {
        mElement = element;
    }
    //==================================================================================================================
    /**
     * Creates and returns an iterator with exactly one object as specified in the constructor.
     */
    @Override
    public Iterator<E> iterator() {
        return new OneElementIterator<E>(mElement);
    }
    //==================================================================================================================
    /**
     * Returns the size of this collection, this is always one.
     */
    @Override
    public int size() {
        return 1;
    }
    //==================================================================================================================
}
