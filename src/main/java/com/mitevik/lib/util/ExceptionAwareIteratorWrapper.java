/*
 * Adapts a plain Iterator to ExceptionAwareIterator by forwarding both calls. This code throws no
 * IteratorException itself, so the wrapped iterator's unchecked exceptions pass straight through.
 */
package com.mitevik.lib.util;

import java.util.Iterator;

/**
 * <p>
 * Make an Iterator look like a ExceptionAwareIterator
 */
public class ExceptionAwareIteratorWrapper<E> implements ExceptionAwareIterator<E> {

	private Iterator<E> mIterator;
	
	public ExceptionAwareIteratorWrapper(Iterator<E> iterator) {
		this.mIterator = iterator;
	}

	
	public boolean hasNext() throws IteratorException {
		return mIterator.hasNext();
	}

	
	public E next() throws IteratorException {
		return this.mIterator.next();
	}


	

	
}
