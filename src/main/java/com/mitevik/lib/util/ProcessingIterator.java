package com.mitevik.lib.util;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Lazy mapping view: nothing is processed until next is called. The processor runs again on every
 * call, so its side effects repeat on each pass.
 */
public class ProcessingIterator<IN, OUT>
	implements Iterator<OUT>
{
	//================================================================================================================
	/**
	 * The iterator wrapped by this iterator.
	 */
	private Iterator<IN> mWrappedIterator;
	//================================================================================================================
	/**
	 * The processor to process elements.
	 */
	private Function<IN, OUT> mProcessor;
	//================================================================================================================
	/**
	 * Constructor. Takes the element iterator and the processor as described.
	 */
	public ProcessingIterator(final Iterator<IN> pWrappedIterator, final Function<IN, OUT> pProcessor)
	{
		mWrappedIterator = pWrappedIterator;
		mProcessor = pProcessor;
	}
	//================================================================================================================
	/**
	 * Asks the wrapped iterator if there are more element.
	 */
	public boolean hasNext()
	{
		return mWrappedIterator.hasNext();
	}
	//================================================================================================================
	/**
	 * Gets the elements from the wrapped iterator and returns the result of the processing.
	 */
	public OUT next()
	{
		// Exceptions from the processor propagate unchanged, and the source element is consumed
		// even when processing fails.
		return mProcessor.apply(mWrappedIterator.next());
	}
	//================================================================================================================
	/**
	 * Forwardes this call to the wrapped iterator.
	 */
	public void remove()
	{
		// Removes the source element last returned by the wrapped iterator, as far as that
		// iterator supports removal.
		mWrappedIterator.remove();
	}
	//================================================================================================================
}
