/*
 * Keeps strings in insertion order while refusing any string equal, ignoring case, to one already
 * held. Every insertion, including the constructor and clone, goes through add, which checks
 * contains first. Removal also matches ignoring case, and the bulk methods loop over the
 * single-element ones.
 */
package com.mitevik.lib.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Basic collection of case-ignoring strings.
 *
 */
public class CaseIgnoringStringList implements Collection<String>
{
    private Vector<String> mStrings;

    public CaseIgnoringStringList()
    {
        mStrings = new Vector<String>();
    }

    public CaseIgnoringStringList(Vector<String> initializer)
    {
        // this() must run first so that mStrings exists before addAll calls add.
        this();
        addAll(initializer);
    }

    public int size()
    {
        return mStrings.size();
    }

    public Object clone()
    {
        CaseIgnoringStringList clone = new CaseIgnoringStringList();
        clone.addAll(mStrings);
        return clone;
    }

    public boolean isEmpty()
    {
        return mStrings.isEmpty();
    }

    public synchronized String elementAt(int index)
    {
        return mStrings.elementAt(index);
    }

    public boolean contains(Object object)
    {
        for (String string : mStrings)
        {
            if (string.equalsIgnoreCase((String)object))
            {
                return true;
            }
        }
        return false;
    }

    public Iterator<String> iterator()
    {
        return mStrings.iterator();
    }

    public Object[] toArray()
    {
        return mStrings.toArray();
    }

    public <T> T[] toArray(T[] ts)
    {
        return mStrings.toArray(ts);
    }

    public boolean add(String string)
    {
        // With "Foo" stored, add("FOO") returns false and the list is unchanged.
        if (!contains(string))
        {
            return mStrings.add(string);
        }
        return false;
    }

    public boolean remove(Object object)
    {
        for (String string : mStrings)
        {
            if (string.equalsIgnoreCase((String)object))
            {
                // Vector.remove matches by equals, so the exact stored spelling is passed;
                // returning at once stops the loop before it would iterate a modified vector.
                return mStrings.remove(string);
            }
        }
        return false;
    }

    public boolean containsAll(Collection<?> collection)
    {
        for (Object object : collection)
        {
            if (!contains(object))
            {
                return false;
            }
        }
        return true;
    }

    public boolean addAll(Collection<? extends String> collection)
    {
        boolean result = false;
        for (String string : collection)
        {
            // The |= makes the result true if at least one string was added.
            result |= add(string);
        }
        return result;
    }

    public boolean removeAll(Collection<?> collection)
    {
        boolean result = false;
        for (Object object : collection)
        {
            result |= remove(object);
        }
        return result;
    }

    public boolean retainAll(Collection<?> collection)
    {
        boolean result = false;
        Iterator iterator = iterator();
        while (iterator.hasNext())
        {
            // Membership is judged by the given collection's own contains, so this test is
            // case-sensitive unless that collection ignores case.
            if (!collection.contains(iterator.next()))
            {
                iterator.remove();
                result = true;
            }
        }
        return result;
    }

    public void clear()
    {
        mStrings.clear();
    }

    public boolean equals(Object object)
    {
        // Equality compares the vectors element by element, so order and case count: a list of "a"
        // does not equal a list of "A".
        return object instanceof CaseIgnoringStringList && mStrings.equals(((CaseIgnoringStringList)object).mStrings);
    }

    public int hashCode()
    {
        return mStrings.hashCode();
    }
}
