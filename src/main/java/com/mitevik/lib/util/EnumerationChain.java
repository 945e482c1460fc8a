/*
 * Presents a queue of Enumerations as one Enumeration. It drains each source in order and drops a
 * source once it is used up. Callers may append more sources with addToChain while iterating.
 */
package com.mitevik.lib.util;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * <p>
 * Combines several Enumerations into one that iterates over all elements in the 
 * components.
 */
public class EnumerationChain<T> implements Enumeration<T> {

	private LinkedList<Enumeration<T>> mList = new LinkedList<Enumeration<T>>();
	private Enumeration<T> mCurrentEnumeration;
	
	public EnumerationChain(Enumeration<T> startEnumeration) {
		this.mList.add(startEnumeration);
	}
	
	public void addToChain(Enumeration<T> e) {
		this.mList.add(e);
	}

	public boolean hasMoreElements() {
		// Moves past exhausted or empty sources, and null list entries too, until one has an
		// element. A source added later is still reached because the list is checked again on each
		// call.
		while (this.mCurrentEnumeration == null || !this.mCurrentEnumeration.hasMoreElements()) {
			if (this.mList.isEmpty()) {
				return false;
			}
			// The source is removed from the queue, so it is never revisited.
			this.mCurrentEnumeration = this.mList.removeFirst();
		}
		return true;
	}

	public T nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		return this.mCurrentEnumeration.nextElement();
	}

}
