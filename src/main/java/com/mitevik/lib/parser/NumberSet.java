package com.mitevik.lib.parser;

import java.util.Iterator;

/**
 * Set of {@link Long} values.
 */
public class NumberSet extends SetBase<Long>
{
	/**
	 * Converts a single value into a set element.
	 */
	public interface ValueModifier 
	{
		Long modify(Object pValue) throws CalculateException;
	}
	
	public NumberSet()
	{
	}
	
	public NumberSet(NumberSet pValues)
	{
		mElems.addAll(pValues.mElems);
	}
	
	public NumberSet(Long pValue)
	{
		mElems.add(pValue);
	}
	
	/**
	 * Creates a set from the values of an iterator.
	 * 
	 * @param pValueIterator   list of values
	 * @param pModifier        converts each value; if null the values are used as {@link Long} directly
	 * @throws CalculateException   if the modifier fails
	 */
	public NumberSet(Iterator<?> pValueIterator, ValueModifier pModifier) throws CalculateException 
	{
		if (pModifier == null)
		{
			while (pValueIterator.hasNext())
			{
				// Without a modifier every value must already be a Long, or ClassCastException is
				// thrown.
				mElems.add((Long) pValueIterator.next());
			}
		}
		else
		{
			while (pValueIterator.hasNext()) 
			{
				mElems.add(pModifier.modify(pValueIterator.next()));
			}
		}
	}

	/**
	 * Creates a set by combining the elements of two sets.
	 * 
	 * @param pFirst       first set
	 * @param pSecond      second set
	 * @param pModifier    combines the elements of both sets
	 */
	public NumberSet(NumberSet pFirst, NumberSet pSecond, SetModifier<Long> pModifier)
	{
		// The collection returned by the modifier becomes this set's storage directly.
		mElems = pModifier.modify(pFirst.mElems, pSecond.mElems);
	}

	/**
	 * If the result already is a {@link NumberSet} it's returned as is, otherwise it's wrapped 
	 * into a new set.
	 * 
	 * @param pResult   the calculated result
	 * @return          {@link NumberSet} instance that represents the result
	 */
	public static NumberSet valueOf(Object pResult)
	{
		if (pResult instanceof NumberSet)
		{
			// Returned as is, not copied, so later changes affect the caller's set.
			return (NumberSet) pResult;
		}
		else
		{
			// Any result that isn't a NumberSet must be a Long, or ClassCastException is thrown.
			return new NumberSet((Long) pResult);
		}
	}
}
