package com.mitevik.lui.templates.model.it028;

import java.util.Iterator;

/**
 * An index-based view of an ordered list of String values, with indices 0 to getValueCount() - 1.
 * moveValue, deleteValue and addEmptyValue change positions or the count, so an index held across
 * those calls may refer to another value.
 */
public interface MultiValueProvider {
    /**
     * Returns the number of <code>String</code> values in the set.
     *
     * @return the number of values in the set
     * @see #getValue(int)
     * @see #getValues()
     */
    int getValueCount();

    /**
     * Returns a particular <code>String</code> value from the set.
     * The first element of the set is located at index <tt>0</tt>.
     *
     * @param pIndex index of the value
     * @return the value at the specified index
     * @see #getValueCount()
     * @see #getValues()
     */
    String getValue(int pIndex);

    /**
     * Returns an iterator over the <code>String</code> values in the set.
     *
     * @return an iterator over the values in this set
     * @see #getValueCount()
     * @see #getValue(int)
     */
    Iterator<String> getValues();

    /**
     * Change the order of an item in the set.
     *
     * @param pIndex Index of item to move
     * @param pUp Direction of the move.
     */
    void moveValue(int pIndex, boolean pUp);

    /** Delete the value at the given position. */
    void deleteValue(int pIndex);

    /** Adds a new empty item to the list. */
    void addEmptyValue();
}
