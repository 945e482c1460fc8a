package com.mitevik.lib.util;

/**
 * Simple pair of 2 objects: first and second.
 * Mutable.
 *
 * <FIRST_T> type of first value
 * <SECOND_T> type of second value
 */
public class MutablePair<FIRST_T, SECOND_T> {

    /**
     * Public fields with no equals or hashCode, so two pairs compare by identity.
     */
    public FIRST_T mFirst;
    public SECOND_T mSecond;

    public MutablePair(FIRST_T first, SECOND_T second) {
        mFirst = first;
        mSecond = second;
    }
}
