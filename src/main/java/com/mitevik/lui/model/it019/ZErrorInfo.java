package com.mitevik.lui.model.it019;

import java.io.Serializable;

/** error key plus optional merge values */
public class ZErrorInfo implements Serializable
{
	private static final long serialVersionUID = 6573452668978814690L;

	/** may not be <code>null</code> */
	public final String mErrorKey;
	/** may be <code>new String[] {}</code> */
	public final String[] mMergeValues;

	/** cstr */
	public ZErrorInfo(final String errorKey, final String... mergeValues)
	{
		mErrorKey = errorKey;
		// The varargs array is stored as passed, so a caller who passes an array and later changes
		// it changes this object too.
		mMergeValues = mergeValues;
	}
}
