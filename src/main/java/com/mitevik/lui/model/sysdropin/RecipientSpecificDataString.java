package com.mitevik.lui.model.sysdropin;

/**
 * Recipient specific data that just wraps a single string.
 */
public class RecipientSpecificDataString implements RecipientSpecificData
{
	/**
	 * Kept exactly as passed in; null is not rejected.
	 */
	public final String mValue;

	public RecipientSpecificDataString(String value)
	{
		super();
		mValue = value;
	}
}
