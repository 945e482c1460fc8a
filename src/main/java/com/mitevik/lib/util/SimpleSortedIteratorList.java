/*
 * Merges already sorted iterators of one element type into a single sorted sequence without
 * converting elements; each constructor only passes its iterators, comparator and direction on to
 * SortedIteratorList.
 */
package com.mitevik.lib.util;

import java.util.Collection;
import java.util.Comparator;

public class SimpleSortedIteratorList<T> extends SortedIteratorList<T, T> {

	/**
	 * Starts with no source iterators, so hasNext reports false until addIterator supplies some.
	 */
	public SimpleSortedIteratorList(Comparator<T> comparator, boolean ascending) {
		super(comparator, ascending);
	}

	
	public SimpleSortedIteratorList(ExceptionAwareIterator<T> iterator, Comparator<T> comparator, boolean ascending) {
		super(iterator, comparator, ascending);
	}

	
	public SimpleSortedIteratorList(ExceptionAwareIterator<T> iterator1, ExceptionAwareIterator<T> iterator2, Comparator<T> comparator, boolean ascending) {
		super(iterator1, iterator2, comparator, ascending);
	}


	public SimpleSortedIteratorList(ExceptionAwareIterator<T> iterator1, ExceptionAwareIterator<T> iterator2, ExceptionAwareIterator<T> iterator3, Comparator<T> comparator, boolean ascending) {
		super(iterator1, iterator2, iterator3, comparator, ascending);
	}


	public SimpleSortedIteratorList(Collection<ExceptionAwareIterator<T>> iterators, Comparator<T> comparator, boolean ascending) {
		super(iterators, comparator, ascending);
	}

	
	@Override
	public T convertNext(T value, int iteratorIndex) {
		// Returns the element unchanged; the source iterator index is not needed.
		return value;
	}
}
