package com.mitevik.lui.model;

public class ZHTMLBinaryReference
{
	public enum State
	{
		VALID,
		GENERAL_ERROR, // equivalent to !valid but no cause
		INVALID_HTML,
		ACCESS_DENIED,
		ACCESS_DENIED_AFTER_REDIRECT
	}

	/** reference as specified by associated HTML tag/attribute */
	public final String mFilename;

	/** cid: reference for manifest placement -- may be "" for reuses */
	public final String mCID;

	/** size -- may be -1 for errors */
	public final int mSize;

	/** multiple (identical) references -- set to 0 for errors */
	public int mCount;

	/** processing state of the reference */
	public final State mState;

	public ZHTMLBinaryReference(String filename, String cid, int size, State state)
	{
		mFilename = filename;
		mCID = cid;
		mSize = size;
		mCount = 1;

		mState = state;
	}

	/**
	 * Equality depends on mFilename only, so references to the same file match even when cid,
	 * size, count or state differ. A null mFilename throws here.
	 */
	@Override
	public boolean equals(Object other)
	{
		return other instanceof ZHTMLBinaryReference
				&& mFilename.equals(((ZHTMLBinaryReference)other).mFilename);
	}

	@Override
	public int hashCode()
	{
		return mFilename.hashCode();
	}
}
