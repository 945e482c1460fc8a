/*
 * Identifies a customizable object by its type and ID, and converts hosted-list IDs to and from a
 * full string made of the prefix plus a numeric ID. It also derives key prefixes from these IDs.
 * Equality and hashing compare both fields.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;

public class CustomizationId
	implements Cloneable
{
	public enum ObjectType
	{
		CONTAINER("C#"),
		HOSTED_LIST("HL#");

		public final String mPagePrefix;

		private ObjectType(String prefix)
		{
			mPagePrefix = prefix;
		}
	}

	public final ObjectType mObjectType;

	public final String mID;

	public CustomizationId(
		ObjectType objectType,
		String id)
	{
		mObjectType = objectType;
		mID = id;
	}
	
	/**
	 * Accepts only strings that start with the hosted-list prefix; null, any other prefix, or a
	 * non-numeric remainder all throw InvalidFullListIdException.
	 */
	public CustomizationId(String fullListID)
		throws InvalidFullListIdException
	{
		if(fullListID == null)
		{
			throw new InvalidFullListIdException();
		}
		else if(fullListID.startsWith(ObjectType.HOSTED_LIST.mPagePrefix))
		{
			try
			{
				// For "HL#42" this keeps "42", so the ID is stored without its prefix.
				String numerichID =
					fullListID.substring(
						ObjectType.HOSTED_LIST.mPagePrefix.length());
				//only checks that the ID is numeric
				Long.valueOf(numerichID);
				mObjectType = ObjectType.HOSTED_LIST;
				mID = numerichID;
			}
			catch(NumberFormatException ex)
			{
				throw new InvalidFullListIdException();
			}
		}
		else
		{
			throw new InvalidFullListIdException();
		}
	}

	public String getFullListId()
	{
		// The assertion only runs when assertions are enabled; otherwise a container ID yields
		// "C#" plus its ID.
		assert(mObjectType != ObjectType.CONTAINER) :
			"Only call this method for a list";
		return mObjectType.mPagePrefix+mID;
	}

	public String getURLEncodedListId()
	{
		return Util.encodeURLString(getFullListId());
	}

	@Override
	public boolean equals(Object obj)
	{
		return
			obj instanceof CustomizationId
			&& Util.areObjectsEqual(mObjectType, ((CustomizationId)obj).mObjectType)
			&& Util.areObjectsEqual(mID, ((CustomizationId)obj).mID);
	}

	@Override
	public int hashCode()
	{
		int result = mObjectType == null ? 0 : mObjectType.hashCode();
		return 31*result + (mID == null ? 0 : mID.hashCode());
	}

	public static String getKeyPrefix(CustomizationId customizationID)
	{
		// A null ID maps to the container prefix, "C#".
		if(customizationID == null)
		{
			return ObjectType.CONTAINER.mPagePrefix;
		}
		return customizationID.getKeyPrefix();
	}

	public String getKeyPrefix()
	{
		if(mID == null)
		{
			return mObjectType.mPagePrefix;
		}
		// With an ID, a separator is appended to the full list ID, so "HL#42" becomes "HL#42#".
		return getFullListId()+"#";
	}

	@SuppressWarnings("serial")
	public static class InvalidFullListIdException
		extends Exception
	{
	}

	@Override
	public CustomizationId clone()
	{
		return new CustomizationId(mObjectType, mID);
	}
}
