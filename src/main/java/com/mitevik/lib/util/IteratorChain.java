/*
 * Iterates over several iterators in sequence, taking them from a queue in the order they were
 * added.
 */
package com.mitevik.lib.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class IteratorChain<T> implements Iterator<T> {

	private LinkedList<Iterator<T>> mList = new LinkedList<Iterator<T>>();
	private Iterator<T> mCurrentIterator;



	public IteratorChain() {
	}



	public IteratorChain(Iterator<T> pIt1) {
		mList.add(pIt1);
	}



	public IteratorChain(Iterator<T> pIt1, Iterator<T> pIt2) {
		mList.add(pIt1);
		mList.add(pIt2);
	}



	public IteratorChain(Iterator<T> pIt1, Iterator<T> pIt2, Iterator<T> pIt3) {
		mList.add(pIt1);
		mList.add(pIt2);
		mList.add(pIt3);
	}



	public IteratorChain(Collection<Iterator<T>> pC) {
		mList.addAll(pC);
	}



	public void addToChain(Iterator<T> pIt){
		mList.add(pIt);
	}

	@Override
	public boolean hasNext() {
		// Skips past exhausted iterators, removing each from the queue as it becomes current, and
		// treats a null entry as empty. Iterators added later are still reached, because the queue
		// is checked on every call. Example: [a, b], [], [c] yields a, b, c.
		while (mCurrentIterator == null || !mCurrentIterator.hasNext()) {
			if (mList.isEmpty()) {
				return false;
			}
			mCurrentIterator = mList.removeFirst();
		}
		return true;
	}

	@Override
	public T next(){
		if(!this.hasNext()){
			throw new NoSuchElementException();
		}

		return mCurrentIterator.next();
	}

	@Override
	public void remove(){
		throw new UnsupportedOperationException();
	}
}
