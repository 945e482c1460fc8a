/*
 * Holds an immutable pair of two serializable values that can serve as a hash key, since hashCode
 * and equals both combine the two elements and each element may be null.
 */
package com.mitevik.lib.util;

import java.io.Serializable;

public class SerializablePair<T1 extends Serializable, T2 extends Serializable> implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 7672757336402711402L;

	/**
	 * First object in pair
	 */
	public final T1 mFirst;
	
	/**
	 * Second object in pair
	 */
	public final T2 mSecond;
	
	
	/**
	 * Creates new object and initializes it with given values
	 */
	public SerializablePair(T1 first, T2 second) {
		mFirst = first;
		mSecond = second;
	}

	
	/**
	 * Weights the first hash by 3 so that swapping the elements usually changes the result; for
	 * example, hashes 5 and 7 give 22 while 7 and 5 give 26, and a null element contributes 0.
	 */
	@Override
	public int hashCode() {
		if (mFirst==null && mSecond==null){
			return 0;
		}
		else if (mFirst == null) {
			return mSecond.hashCode();
		}
		else if (mSecond == null) {
			return 3 * mFirst.hashCode();
		}
		else {
			return 3 * mFirst.hashCode() + mSecond.hashCode();
		}
	}
	

	public boolean equals(Object otherObject) {
		// Compares the two elements one by one through Util.areObjectsEqual; the type arguments
		// are not checked because generics are erased at run time.
		return ((otherObject instanceof SerializablePair) && Util.areObjectsEqual(mFirst, ((SerializablePair)otherObject).mFirst) && Util.areObjectsEqual(mSecond, ((SerializablePair)otherObject).mSecond));
	}
	
	
	protected Object clone() {
		// Makes a shallow copy: the new pair refers to the same two element objects.
		return new SerializablePair<T1, T2>(mFirst, mSecond);
	}
}
