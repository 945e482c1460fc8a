/*
 * Carries a message resource key and up to a few merge values, so a user-facing error can be
 * turned into a Struts ActionError. getMessage and toString give a readable key-based text, and
 * toActionError picks the ActionError constructor that matches the number of values.
 */
package com.mitevik.lib.struts;

import org.apache.struts.action.ActionError;

/**
 * Exception carrying a message resource key and optional merge values
 * for a message meant to be shown to the user.
 */
@SuppressWarnings("serial")
public class MessageForUserException 
extends Exception
{
	private final String mMessageKey;

	private final String[] mMessageMergeValues;
	
	/**
	 * A one-argument call binds here rather than to the varargs constructor, so the merge values
	 * stay null.
	 */
	public MessageForUserException(String messageKey)
	{
		super();
		this.mMessageKey = messageKey;
		this.mMessageMergeValues = null;
	}
	
	public MessageForUserException(String messageKey, String... mergeValues)
	{
		super();
		this.mMessageKey = messageKey;
		this.mMessageMergeValues = mergeValues;
	}
	
	@Override
	public String getMessage()
	{
		// Only the first merge value is shown: key "err.x" with values {"a","b"} gives "err.x,
		// additional argument: a".
		if(mMessageMergeValues != null && mMessageMergeValues.length > 0)
		{
			return mMessageKey + ", additional argument: " + mMessageMergeValues[0];
		}
		return mMessageKey;
	}
	
	public String getMessageKey()
	{
		return mMessageKey;
	}
	
	public String[] getMergeValues()
	{
		return mMessageMergeValues;
	}
	
	@Override
	public String toString()
	{
		return getMessage();
	}
	
	public ActionError toActionError()
	{
		// A null or empty array gives an error with no values; with three or more values, only the
		// first three are passed.
		if(this.mMessageMergeValues != null && this.mMessageMergeValues.length > 0)
		{
			if(mMessageMergeValues.length==1)
			{
				return new ActionError(mMessageKey, mMessageMergeValues[0]);
			}
			else if(mMessageMergeValues.length==2)
			{
				return new ActionError(mMessageKey, mMessageMergeValues[0], mMessageMergeValues[1]);
			}
			else
			{
				return new ActionError(mMessageKey,
						mMessageMergeValues[0], mMessageMergeValues[1],
						mMessageMergeValues[2]);
			}
		}
		else
		{
			return new ActionError(mMessageKey);
		}
	}
}
