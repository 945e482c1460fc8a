package com.mitevik.lib.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collection that forbids modification (a read-only view of the given collection).
 */
public class CollectionPetrifier<E> implements Collection<E>, Petrifiable, PetrifiableButNotCloneable {

    /**
     * Holds the given collection itself, not a copy, so changes made through another reference
     * to it show through this view.
     */
    private Collection<E> mCollection;

    public CollectionPetrifier(Collection<E> collection) {
        mCollection = collection;
    }

    @Override
    public boolean ismPetrified() {
        // Always petrified, so petrify has nothing to do and every mutator throws.
        return true;
    }

    @Override
    public void petrify() {
        // As it's petrified by default, it doesn't need petrification at all
    }

    @Override
    public Object clone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return mCollection.size();
    }

    @Override
    public boolean isEmpty() {
        return mCollection.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return mCollection.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return new IteratorPetrifier<E>(mCollection.iterator(), this);
    }

    @Override
    public Object[] toArray() {
        return mCollection.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return mCollection.toArray(a);
    }

    @Override
    public boolean add(E e) {
        throw new PetrificationException("collection is petrified");
    }

    @Override
    public boolean remove(Object o) {
        throw new PetrificationException("collection is petrified");
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return mCollection.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new PetrificationException("collection is petrified");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new PetrificationException("collection is petrified");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new PetrificationException("collection is petrified");
    }

    @Override
    public void clear() {
        throw new PetrificationException("collection is petrified");
    }

    @Override
    public boolean equals(Object o) {
        return o == this || mCollection.equals(o);
    }

    @Override
    public int hashCode() {
        return mCollection.hashCode();
    }
}
