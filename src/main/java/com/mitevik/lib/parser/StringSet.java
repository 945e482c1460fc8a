/*
 * String-valued set built from another set, a single value, an iterator, or two sets combined by a
 * SetModifier. An optional ValueModifier is applied to every incoming value. Number inputs become
 * strings through Long.toString unless a modifier does the conversion. Only the constructors that
 * start from a vector, or from another set that carries an initial order, fill
 * mElemsInInitialOrder, and they petrify it once it is filled. valueOf coerces any supported
 * result into a StringSet.
 */
package com.mitevik.lib.parser;

import com.mitevik.lib.util.PetrifiableVector;

import java.util.Iterator;
import java.util.Vector;

public class StringSet extends SetBase<String>
{
    public interface ValueModifier
    {
        String modify(Object o) throws CalculateException;
    }

    public StringSet()
    { }

	/**
	 * The TreeSet sorts and removes duplicates, so ["b","a","b"] becomes {a, b}, while the order
	 * vector is built from the same input vector.
	 */
	public StringSet(Vector<String> set) {
		mElems.addAll(set);
		mElemsInInitialOrder = new PetrifiableVector<String>(set, String.class);
		mElemsInInitialOrder.petrify();
	}

    public StringSet(SetBase<?> other, ValueModifier modifier) throws CalculateException
    {
        if(modifier == null) {
            if (other instanceof StringSet) {
                mElems.addAll(((StringSet) other).mElems);
                if (other.mElemsInInitialOrder != null) {
                    // With no modifier, the other set's order vector is reused by reference rather
                    // than rebuilt.
                    mElemsInInitialOrder = ((StringSet) other).mElemsInInitialOrder;
                }
            } else {
                // Anything that is not a StringSet is cast to NumberSet here. The elements are
                // sorted again as strings, so the numbers 2 and 10 become the set {"10", "2"}.
                for (Long l : ((NumberSet) other).mElems) {
                    mElems.add(l.toString());
                }
                if (other.mElemsInInitialOrder != null) {
                    mElemsInInitialOrder = new PetrifiableVector<String>(String.class);
                    for (Long l : ((NumberSet) other).mElemsInInitialOrder) {
                        mElemsInInitialOrder.add(l.toString());
                    }
                    mElemsInInitialOrder.petrify();
                }
            }
        } else {
            if (other instanceof StringSet) {
                for (String elem : ((StringSet) other).mElems) {
                    // If the modifier maps two elements to the same string, the sorted set keeps
                    // only one of them.
                    mElems.add(modifier.modify(elem));
                }
                if (other.mElemsInInitialOrder != null) {
                    mElemsInInitialOrder = new PetrifiableVector<String>(String.class);
                    for (String elem : ((StringSet) other).mElemsInInitialOrder) {
                        mElemsInInitialOrder.add(modifier.modify(elem));
                    }
                    mElemsInInitialOrder.petrify();
                }
            } else {
                for (Long l : ((NumberSet) other).mElems) {
                    mElems.add(modifier.modify(l));
                }
                if (other.mElemsInInitialOrder != null) {
                    mElemsInInitialOrder = new PetrifiableVector<String>(String.class);
                    for (Long l : ((NumberSet) other).mElemsInInitialOrder) {
                        mElemsInInitialOrder.add(modifier.modify(l));
                    }
                    mElemsInInitialOrder.petrify();
                }
            }
        }
    }

    public StringSet(String value, ValueModifier modifier) throws CalculateException
    {
        if (modifier == null)
            mElems.add(value);
        else
            mElems.add(modifier.modify(value));
    }

    public StringSet(Long value, ValueModifier modifier) throws CalculateException
    {
        if (modifier == null)
            mElems.add(value.toString());
        else
            mElems.add(modifier.modify(value));
    }

    public StringSet(Iterator<?> other, ValueModifier modifier) throws CalculateException
    {
        if (modifier == null) {
            while (other.hasNext())
                mElems.add(other.next().toString());
        } else {
            while (other.hasNext())
                mElems.add(modifier.modify(other.next()));
        }
    }

    /**
     * The result is whatever set the modifier returns for the two sorted element sets, and no
     * order vector is kept.
     */
    public StringSet(StringSet set1, StringSet set2, SetModifier<String> modifier)
    {
        mElems = modifier.modify(set1.mElems, set2.mElems);
    }

    /**
     * A StringSet is returned as the same instance, a NumberSet or String is wrapped without
     * modification, and any other value is cast to Long.
     */
    public static StringSet valueOf(Object o) throws CalculateException
    {
        if (o instanceof StringSet)
            return (StringSet)o;
        if (o instanceof NumberSet)
            return new StringSet((NumberSet)o, null);
        if (o instanceof String)
            return new StringSet((String)o, null);

        return new StringSet((Long)o, null);
    }

}
