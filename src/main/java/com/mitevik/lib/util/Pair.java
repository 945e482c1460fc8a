package com.mitevik.lib.util;

/**
 * A pair of arbitrary objects.
 */
public class Pair<T1, T2> {
    //==================================================================================================================
    /**
     * The first object managed by this pair.
     */
    public final T1 mFirst;
    //==================================================================================================================
    /**
     * The second object managed by this pair.
     */
    public final T2 mSecond;
    //==================================================================================================================
    /**
     * Constructor. Takes two objects of any type to manage in this pair.
     */
    public Pair(T1 first, T2 second) {
        mFirst = first;
        mSecond = second;
    }
    //==================================================================================================================
    /**
     * Calculates a hash code for this object (see java.lang.Object#hashCode()).
     */
    @Override
    public int hashCode() {
        // The first hash is weighted by 3 so that swapped pairs usually differ, and a null side
        // contributes 0. Example: first hash 5 and second hash 7 give 3*5+7 = 22, while the pair
        // (7,5) gives 26. Overflow wraps silently.
        if (mFirst == null && mSecond == null) {
            return 0;
        }
        else if (mFirst == null) {
            return mSecond.hashCode();
        }
        else if (mSecond == null) {
            return 3 * mFirst.hashCode();
        }
        else {
            return 3 * mFirst.hashCode() + mSecond.hashCode();
        }
    }
    //==================================================================================================================
    /**
     * Checks wether this object is equal to a passed object (see java.lang.Object#equals()).
     */
    public boolean equals(Object obj) {
        // Any Pair instance is accepted, subclasses included, and the sides are compared by
        // position.
        return obj instanceof Pair &&
                Util.areObjectsEqual(mFirst, ((Pair<?, ?>) obj).mFirst) &&
                Util.areObjectsEqual(mSecond, ((Pair<?, ?>) obj).mSecond);
    }
    //==================================================================================================================
}
