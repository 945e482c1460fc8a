/*
 * Holds a new array of name column indexes and a flag, and applies the indexes to a hosted list in
 * memory. The flag is only stored and returned by isMustUpdateLSVFullName; apply does not read it,
 * so callers must act on it themselves.
 */
package com.mitevik.lui.hosted.model.it019;

import java.io.Serializable;

public class HostedListNameIndexesUpdater implements Serializable
{
	private static final long serialVersionUID = 4548237902366637524L;

	private final int[] mNewNameIndexes;
	private final boolean mMustUpdateLSVFullName;

	public HostedListNameIndexesUpdater(int[] pNewNameIndexes, boolean pMustUpdateLSVFullName)
	{
		this.mNewNameIndexes = pNewNameIndexes;
		this.mMustUpdateLSVFullName = pMustUpdateLSVFullName;
	}

	/**
	 * The object must be an it030 HostedListBase, since the cast throws ClassCastException for any
	 * other subtype; the array is passed on as stored, not copied.
	 */
	public void apply(com.mitevik.lui.hosted.model.it030.HostedObjectBase pObjectInMemory)
	{
		com.mitevik.lui.hosted.model.it030.HostedListBase lHostedList =
			(com.mitevik.lui.hosted.model.it030.HostedListBase) pObjectInMemory;
		lHostedList.convertObjectNewNameColumnIndexes(mNewNameIndexes);
	}

	public boolean isMustUpdateLSVFullName()
	{
		return mMustUpdateLSVFullName;
	}
}
