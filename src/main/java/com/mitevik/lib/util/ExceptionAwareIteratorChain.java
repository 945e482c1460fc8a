/*
 * Joins several ExceptionAwareIterators into one. It walks them in the order they were added and
 * discards each once exhausted. hasNext does the advancing, and next calls it first, so callers
 * may call next without checking. An IteratorException from any source propagates as thrown.
 */
package com.mitevik.lib.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * <p>
 * Combines several Iterators into one that iterates over all elements in the 
 * components.
 */
public class ExceptionAwareIteratorChain<T> implements ExceptionAwareIterator<T> {

	private LinkedList<ExceptionAwareIterator<T>> mList = new LinkedList<ExceptionAwareIterator<T>>();
	private ExceptionAwareIterator<T> mCurrentIterator;
	
	public ExceptionAwareIteratorChain() {
	}

	public ExceptionAwareIteratorChain(ExceptionAwareIterator<T> startIterator) {
		this.mList.add(startIterator);
	}

	public ExceptionAwareIteratorChain(ExceptionAwareIterator<T> startIterator, ExceptionAwareIterator<T> middleIterator) {
		this.mList.add(startIterator);
		this.mList.add(middleIterator);
	}

	public ExceptionAwareIteratorChain(ExceptionAwareIterator<T> startIterator, ExceptionAwareIterator<T> middleIterator, ExceptionAwareIterator<T> middleIterator2) {
		this.mList.add(startIterator);
		this.mList.add(middleIterator);
		this.mList.add(middleIterator2);
	}

	/**
	 * Sources are queued in the collection's iteration order.
	 */
	public ExceptionAwareIteratorChain(Collection<ExceptionAwareIterator<T>> iterators) {
		this.mList.addAll(iterators);
	}
	
	public void addToChain(ExceptionAwareIterator<T> e) {
		this.mList.add(e);
	}

	public boolean hasNext() throws IteratorException {
		// Loops until the current source has an element or the queue is empty. Null entries in the
		// queue are skipped, because a null current iterator keeps the loop going.
		while (this.mCurrentIterator == null || !this.mCurrentIterator.hasNext()) {
			if (this.mList.isEmpty()) {
				return false;
			}
			this.mCurrentIterator = this.mList.removeFirst();
		}
		return true;
	}

	public T next() throws IteratorException {
		if (!hasNext()) {
			// Exhaustion is signalled with the unchecked NoSuchElementException, not
			// IteratorException.
			throw new NoSuchElementException();
		}
		return this.mCurrentIterator.next();
	}

	/**
	 * Not part of ExceptionAwareIterator. It always throws.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
