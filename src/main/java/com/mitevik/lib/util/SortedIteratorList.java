package com.mitevik.lib.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Merges several iterators which returns ordered elements into one sorted collection.
 * Source iterators can be passed to the constructor or added via {@link #addIterator(ExceptionAwareIterator)}.
 * Then all next elements can be found from contained iterators.
 * 
 * @param <T_IN> input type for iterator elements
 * @param <T_OUT> output type after sorting (can be same type as input type)
 */
public abstract class SortedIteratorList<T_IN, T_OUT> implements ExceptionAwareIterator<T_OUT> {
	
	/**
	 * Source iterators
	 */
	private Vector<ExceptionAwareIterator<T_IN>> mIterators;
	
	/**
	 * Comparator to compare two source objects
	 */
	private Comparator<T_IN> mComparator;
	
	/**
	 * Collection of next sorted elements - contains elements from all source iterators
	 */
	private TreeMap<T_IN, Integer> mNextElements;
	
	/**
	 * Indicates whether the next elements have to be sorted ascending.
	 */
	private boolean mAscending;

	/**
	 * Next elements whose key is already present in mNextElements, with their iterator indices
	 */
	private Vector<T_IN> mWaitingElements = new Vector<T_IN>();
	private Vector<Integer> mWaitingIndices = new Vector<Integer>();


	protected SortedIteratorList(Comparator<T_IN> comparator, boolean ascending) {
		mIterators = new Vector<ExceptionAwareIterator<T_IN>>();
		mComparator = comparator;
		mNextElements = new TreeMap<T_IN, Integer>(mComparator);
		mAscending = ascending;
	}

	
	protected SortedIteratorList(ExceptionAwareIterator<T_IN> iterator, Comparator<T_IN> comparator, boolean ascending) {
		mIterators = new Vector<ExceptionAwareIterator<T_IN>>();
		mIterators.add(iterator);
		mComparator = comparator;
		mNextElements = new TreeMap<T_IN, Integer>(mComparator);
		mAscending = ascending;
	}

	
	protected SortedIteratorList(ExceptionAwareIterator<T_IN> iterator1, ExceptionAwareIterator<T_IN> iterator2, Comparator<T_IN> comparator, boolean ascending) {
		mIterators = new Vector<ExceptionAwareIterator<T_IN>>();
		mIterators.add(iterator1);
		mIterators.add(iterator2);
		mComparator = comparator;
		mNextElements = new TreeMap<T_IN, Integer>(mComparator);
		mAscending = ascending;
	}


	protected SortedIteratorList(ExceptionAwareIterator<T_IN> iterator1, ExceptionAwareIterator<T_IN> iterator2, ExceptionAwareIterator<T_IN> iterator3, Comparator<T_IN> comparator, boolean ascending) {
		mIterators = new Vector<ExceptionAwareIterator<T_IN>>();
		mIterators.add(iterator1);
		mIterators.add(iterator2);
		mIterators.add(iterator3);
		mComparator = comparator;
		mNextElements = new TreeMap<T_IN, Integer>(mComparator);
		mAscending = ascending;
	}


	protected SortedIteratorList(Collection<ExceptionAwareIterator<T_IN>> iterators, Comparator<T_IN> comparator, boolean ascending) {
		mIterators = new Vector<ExceptionAwareIterator<T_IN>>();
		mIterators.addAll(iterators);
		mComparator = comparator;
		mNextElements = new TreeMap<T_IN, Integer>(mComparator);
		mAscending = ascending;
	}


	/**
	 * Indices are positions in mIterators, so sources are only ever appended. A source added after
	 * merging starts is first read when no pending elements are left.
	 */
	public void addIterator(ExceptionAwareIterator<T_IN> iterator) {
		mIterators.add(iterator);
	}

	
	/**
	 * Pulls one element from each source only when nothing is pending. For example, sources [1,4]
	 * and [2,3] first give pending {1:0, 2:1}.
	 */
	@Override
	public boolean hasNext() throws IteratorException {
		// if there isn't any element in collection of next elements, try fill it with new elements from iterators
		if (mNextElements.isEmpty()) {
			boolean nextExists = false;
			
			// walks through all iterators and collect next elements from all of them
			for (int i=0; i<mIterators.size(); i++) {
				ExceptionAwareIterator<T_IN> loopIterator = mIterators.elementAt(i);
				if (loopIterator.hasNext()) {
					putNext(loopIterator.next(), i);
					nextExists = true;
				}
			}
			
			// False only when every source is exhausted.
			return nextExists;
		}
		// there are some elements that are not processed yet
		else {
			return true;
		}
	}

	
	@Override
	public T_OUT next() throws IteratorException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		
		T_IN result = null;
		if (mAscending) {
			result = mNextElements.firstKey();	// first element is the smallest one - elements are sorted in ascending order
		}
		else {
			result = mNextElements.lastKey();	// last element is the largest one - elements are returned in descending order
		}
		
		// The index is read before removal, because removing drops the mapping.
		Integer iteratorIndex = mNextElements.get(result);
		ExceptionAwareIterator<T_IN> sourceIterator = mIterators.elementAt(iteratorIndex);
		
		mNextElements.remove(result);
		promoteWaiting();
		if (sourceIterator.hasNext()) {	// look if there are other elements in the iterator
			putNext(sourceIterator.next(), iteratorIndex);
		}
		
		return convertNext(result, iteratorIndex);
	}
	
	
	/**
	 * This method can be implemented according to the needs of used sub-class. 
	 * @param next what to convert
	 * @param iteratorIndex index of iterator in mIterators collection which this element belongs to
	 */
	public abstract T_OUT convertNext(T_IN next, int iteratorIndex);


	private void putNext(T_IN element, int iteratorIndex) {
		if (mNextElements.containsKey(element)) {
			mWaitingElements.add(element);
			mWaitingIndices.add(iteratorIndex);
		}
		else {
			mNextElements.put(element, iteratorIndex);
		}
	}


	private void promoteWaiting() {
		for (int i=0; i<mWaitingElements.size(); i++) {
			if (!mNextElements.containsKey(mWaitingElements.elementAt(i))) {
				mNextElements.put(mWaitingElements.remove(i), mWaitingIndices.remove(i));
				return;
			}
		}
	}


	public void remove() {
		throw new UnsupportedOperationException();							
	}
}
