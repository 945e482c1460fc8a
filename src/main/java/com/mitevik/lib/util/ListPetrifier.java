/*
 * Presents a list as read-only. Queries go to the wrapped list, every mutating method throws
 * PetrificationException, and iterators and sub-lists come back wrapped so they cannot write
 * either. Because ismPetrified always returns true and petrify does nothing, the wrapper is locked
 * from construction.
 */
package com.mitevik.lib.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List that forbids modification
 */
public class ListPetrifier<E> implements List<E>, Petrifiable, PetrifiableButNotCloneable {

    /**
     * Held by reference rather than copied, so reads see later changes made to the list through
     * other references.
     */
    private List<E> mList;

    @Override
    public boolean ismPetrified() {
        return true;
    }

    @Override
    public void petrify() {
        // As it's petrified by default, it doesn't need petrification at all
    }

    public ListPetrifier(List<E> list) {
        mList = list;
    }

    /**
     * Always throws, so no copy of the wrapper can be made through clone.
     */
    @Override
    public Object clone() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return mList.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        // Passes this object as the Petrifiable, so the returned iterator sees it as permanently
        // petrified.
        return new IteratorPetrifier<E>(mList.iterator(), this);
    }

    @Override
    public Object[] toArray() {
        return mList.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return mList.toArray(a);
    }

    @Override
    public boolean add(E e) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public boolean remove(Object o) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return mList.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public void clear() {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public E get(int index) {
        return mList.get(index);
    }

    @Override
    public E set(int index, E element) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public void add(int index, E element) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public E remove(int index) {
        throw new PetrificationException("list is petrified");
    }

    @Override
    public int indexOf(Object o) {
        return mList.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return mList.lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator() {
        // Both list iterators get this object, whose ismPetrified is always true, so their remove,
        // set and add always throw.
        return new ListIteratorPetrifier<E>(mList.listIterator(), this);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return new ListIteratorPetrifier<E>(mList.listIterator(index), this);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // A sub-list of the wrapped list is a view, so a fresh ListPetrifier over it keeps the
        // range read-only while it still reflects the backing list.
        return new ListPetrifier<E>(mList.subList(fromIndex, toIndex));
    }
}
