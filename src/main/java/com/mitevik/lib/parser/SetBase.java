/*
 * Base for sorted, duplicate-free sets of comparable values used as formula results. The elements
 * live in a TreeSet, and a second collection may keep them in the order they were first supplied;
 * that collection is null when a constructor does not fill it.
 */
package com.mitevik.lib.parser;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.ReadOnlyIterator;

import java.util.Iterator;
import java.util.TreeSet;

public class SetBase<T extends Comparable<? super T>>
{
    public PetrifiableVector<T> getmElemsInInitialOrder() {
        return mElemsInInitialOrder;
    }

    public interface SetModifier<T> {
        TreeSet<T> modify(TreeSet<T> set1, TreeSet<T> set2);
    }

    protected TreeSet<T> mElems = new TreeSet<T>();
    protected PetrifiableVector<T> mElemsInInitialOrder;

    public boolean isSubset(SetBase<?> inOther)
    {
        // A larger set cannot be contained in this one, so the element loop is skipped.
        if (inOther.mElems.size() > mElems.size())
            return false;

        for (Object non : inOther.mElems)
        {
            if (!mElems.contains(non))
                return false;
        }

        return true;
    }

    public Iterator<T> iterator()
    {
        return new ReadOnlyIterator<T>(mElems.iterator());
    }

    public int size()
    {
        return mElems.size();
    }

    public boolean contains(Object o)
    {
        return mElems.contains(o);
    }

    /**
     * Equality compares only the sorted contents, so two sets whose initial orders differ are
     * still equal.
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof SetBase) {
            return mElems.equals(((SetBase<?>)other).mElems);
        }
        return false;
    }
}
