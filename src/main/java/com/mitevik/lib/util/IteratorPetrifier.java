package com.mitevik.lib.util;

import java.util.Iterator;

/**
 *
 * A IteratorPetrifier turns a normal iterator
 * into a read-only Iterator. Once a petrifiable is petrified, the iterator
 * will no longer be changeable.
 *
 * Attention:
 * This is not the preferred way to create a read-only iterator,
 * as this implementation is very heavy and confusing.
 * It is recommended to return an unmodifiable iterator instead.
 *
 */
public class IteratorPetrifier<E> implements Iterator<E> {

	private Iterator<E> mIterator;
	private Petrifiable mPetrifiable;

	/**
	 * Wraps the given iterator. Removing is only allowed as long as the
	 * petrifiable is given and not petrified.
	 */
	public IteratorPetrifier(Iterator<E> pIterator, Petrifiable pPetrifiable) {
		super();
		mIterator = pIterator;
		mPetrifiable = pPetrifiable;
	}

	@Override
	public boolean hasNext() {
		return mIterator.hasNext();
	}

	@Override
	public E next() {
		return mIterator.next();
	}

	@Override
	public void remove() {
		if ((mPetrifiable != null) && (!mPetrifiable.ismPetrified())) {
			mIterator.remove();
		} else {
			throw new PetrificationException("Iterator is petrified");
		}
	}



}
