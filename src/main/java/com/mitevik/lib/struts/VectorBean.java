package com.mitevik.lib.struts;

import java.util.Vector;

/**
 * Vector with an indexed "elements" bean property, so indexed setters can fill it in order.
 */
public class VectorBean<E> extends Vector<E> {
	private static final long serialVersionUID = -1329928127315714876L;
	
	public VectorBean () {
		super();
	}
	
	public VectorBean (int aInitialCapacity) {
		super(aInitialCapacity);
	}
	
	/**
	 * Presizes to the source size before copying.
	 */
	public VectorBean (Vector<E> aVector) {
		this(aVector.size());
		addAll(aVector);
	}

	public E getElements(int aIndex) {
		return get(aIndex);
	}

	/**
	 * Appends the value when the index is past the end, otherwise replaces it.
	 */
	public void setElements(int aIndex, E aValue) {
		if (aIndex >= size()) {
			add(aValue);
		} else {
			set(aIndex, aValue);
		}
	}
}
