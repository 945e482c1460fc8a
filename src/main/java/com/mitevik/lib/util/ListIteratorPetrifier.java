/*
 * Wraps a list iterator so that moving and reading pass straight through, while remove, set and
 * add first ask a Petrifiable and throw PetrificationException if it reports petrified.
 */
package com.mitevik.lib.util;

import java.util.ListIterator;

/**
 * An iterator which wraps another iterator and forbids modifications through it after petrification
 */
public class ListIteratorPetrifier<E> implements ListIterator<E> {

    private ListIterator<E> mIterator;
    /**
     * Consulted on every write call, so petrifying it later also locks iterators that were already
     * handed out.
     */
    private Petrifiable mPetrifiable;

    public ListIteratorPetrifier(ListIterator<E> iterator, Petrifiable petrifiable) {
        mIterator = iterator;
        mPetrifiable = petrifiable;
    }

    @Override
    public boolean hasNext() {
        return mIterator.hasNext();
    }

    @Override
    public E next() {
        return mIterator.next();
    }

    @Override
    public int nextIndex() {
        return mIterator.nextIndex();
    }

    @Override
    public boolean hasPrevious() {
        return mIterator.hasPrevious();
    }

    @Override
    public E previous() {
        return mIterator.previous();
    }

    @Override
    public int previousIndex() {
        return mIterator.previousIndex();
    }

    @Override
    public void remove() {
        // A missing Petrifiable counts as petrified, so a wrapper built with null never changes
        // the list.
        if (mPetrifiable == null || mPetrifiable.ismPetrified()) {
            throw new PetrificationException("Iterator is petrified");
        }
        mIterator.remove();
    }

    @Override
    public void set(E e) {
        if (mPetrifiable == null || mPetrifiable.ismPetrified()) {
            throw new PetrificationException("Iterator is petrified");
        }
        mIterator.set(e);
    }

    @Override
    public void add(E e) {
        if (mPetrifiable == null || mPetrifiable.ismPetrified()) {
            throw new PetrificationException("Iterator is petrified");
        }
        mIterator.add(e);
    }
}
