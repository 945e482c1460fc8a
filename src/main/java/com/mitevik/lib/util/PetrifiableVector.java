package com.mitevik.lib.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Vector that rejects every mutation with PetrificationException once petrified. Each mutator
 * checks the flag before delegating, so a rejected call leaves the elements as they were. Reads
 * stay allowed, and views and iterators are handed out through petrifier wrappers.
 */
@SuppressWarnings({"RedundantIfStatement", "ConstantConditions"})
public class PetrifiableVector<E> extends Vector<E> implements Petrifiable {
    //==================================================================================================================
    /**
     * Indicates wether this object is petrified. If not, then its default.
     */
    private boolean mPetrified;

    private static final long serialVersionUID = -2407111444613541105L;
    //==================================================================================================================
    /**
     * Please see java.util.Vector#Vector(int, int) -- everything is normal behaviour until this object is petrified.
     */
    public PetrifiableVector(int initialCapacity, int capacityIncrement, Class<E> pElementsWhatsThis) {
        // The Class argument is checked only by an assertion, so it has no effect unless
        // assertions are enabled.
        super(initialCapacity, capacityIncrement);
        assert DevelopmentUtilLib.checkObjectClass(pElementsWhatsThis);
    }
    //==================================================================================================================
    /**
     * Please see java.util.Vector#Vector(int) -- everything is normal behaviour until this object is petrified.
     */
    public PetrifiableVector(int initialCapacity, Class<E> pElementsWhatsThis) {
        super(initialCapacity);
        assert DevelopmentUtilLib.checkObjectClass(pElementsWhatsThis);
    }
    //==================================================================================================================
    /**
     * Please see java.util.Vector#Vector() -- everything is normal behaviour until this object is petrified.
     */
    public PetrifiableVector(Class<E> pElementsWhatsThis) {
        super();
        assert DevelopmentUtilLib.checkObjectClass(pElementsWhatsThis);
    }
    //==================================================================================================================
    /**
     * Please see java.util.Vector#Vector(java.util.Collection) -- everything is normal behaviour until this object is
     * petrified.
     */
    public PetrifiableVector(Collection<E> c, Class<E> pElementsWhatsThis) {
        // The check sits in the super argument because nothing may run before the super call.
        // Unlike the other constructors it always runs, and if it returns false, Vector receives
        // null and throws NullPointerException.
        super(DevelopmentUtilLib.checkObjectClass(pElementsWhatsThis) ? c : null);
    }
    //==================================================================================================================
    /**
     * See java.util.Vector#setSize -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized void setSize(int newSize) {
        // setSize can both shrink and grow the vector, so it is guarded like any other mutator.
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.setSize(newSize);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized void setElementAt(E obj, int index) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.setElementAt(obj, index);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized void removeElementAt(int index) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.removeElementAt(index);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized void insertElementAt(E obj, int index) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.insertElementAt(obj, index);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized void addElement(E obj) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.addElement(obj);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized boolean removeElement(Object obj) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.removeElement(obj);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized void removeAllElements() {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.removeAllElements();
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized E set(int index, E element) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.set(index, element);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized boolean add(E e) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.add(e);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public boolean remove(Object o) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.remove(o);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public void add(int index, E element) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.add(index, element);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized E remove(int index) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.remove(index);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public void clear() {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.clear();
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized boolean addAll(Collection<? extends E> c) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.addAll(c);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized boolean removeAll(Collection<?> c) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.removeAll(c);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized boolean retainAll(Collection<?> c) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.retainAll(c);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized boolean addAll(int index, Collection<? extends E> c) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.addAll(index, c);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized boolean removeIf(Predicate<? super E> filter) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            return super.removeIf(filter);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized void replaceAll(UnaryOperator<E> operator) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.replaceAll(operator);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    public synchronized void sort(Comparator<? super E> c) {
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.sort(c);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- yields a petrified list.
     */
    public synchronized List<E> subList(int fromIndex, int toIndex) {
        // The sub-list is a view backed by this vector. It is wrapped on every call, whether or
        // not this vector is petrified yet.
        return new ListPetrifier<E>(super.subList(fromIndex, toIndex));
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- only does it when this object is not petrified, otherwise an exception is thrown.
     */
    protected void removeRange(int fromIndex, int toIndex) {
        // Although protected, it is guarded like the public mutators.
        if (mPetrified) {
            throw new PetrificationException("Vector is petrified.");
        }
        else {
            super.removeRange(fromIndex, toIndex);
        }
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- basically a petrifiable iterator.
     */
    public Iterator<E> iterator() {
        // Each call wraps a fresh fail-fast Vector iterator. Structural changes to the vector
        // during iteration still raise ConcurrentModificationException from it.
        return new IteratorPetrifier<E>(super.iterator(), this);
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- basically a petrifiable iterator.
     */
    public ListIterator<E> listIterator() {
        return new ListIteratorPetrifier<E>(super.listIterator(), this);
    }
    //==================================================================================================================
    /**
     * See java.util.Vector -- basically a petrifiable iterator.
     */
    public ListIterator<E> listIterator(int index) {
        return new ListIteratorPetrifier<E>(super.listIterator(index), this);
    }
    //==================================================================================================================
    public synchronized boolean ismPetrified() {
        // Synchronized so the flag is read under the same lock that petrify holds while setting
        // it.
        return mPetrified;
    }
    //==================================================================================================================
    /**
     * Petrifies this object and potentially its elements. This is the same implementation as in PetrifiableHashtable.
     */
    public synchronized void petrify() {
        // The flag is set before the elements are visited, so the vector already rejects changes
        // while they are petrified. Elements that are not Petrifiable stay mutable.
        mPetrified = true;
        for (Iterator i = super.iterator(); i.hasNext();) {
            Object ele = i.next();
            if (ele instanceof Petrifiable) {
                ((Petrifiable) ele).petrify();
            }
        }
    }
    //==================================================================================================================
    public synchronized Object clone() {
        // Vector.clone copies the element array, so the replacements below do not touch this
        // vector. The flag is copied as well and must be reset.
        PetrifiableVector<E> z = (PetrifiableVector<E>) super.clone();
        z.mPetrified = false;
        // Walks the full array capacity, not just elementCount; unused slots are null and fail the
        // instanceof test. Elements that are not Petrifiable stay shared between both vectors.
        for (int i = 0; i < z.elementData.length; i++) {
            if (z.elementData[i] instanceof Petrifiable) {
                z.elementData[i] = ((Petrifiable)z.elementData[i]).clone();
            }
        }
        return z;
    }
    //==================================================================================================================
}
