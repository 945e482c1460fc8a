/*
 * An iterator whose hasNext and next may fail with the checked IteratorException, which wraps a
 * cause.
 */
package com.mitevik.lib.util;

public interface ExceptionAwareIterator<E> {

	public boolean hasNext() throws IteratorException;
	
	public E next() throws IteratorException;
	
	static public class IteratorException extends Exception {
		public IteratorException(Exception cause) {
			super(cause);
		}
	}
	
}
