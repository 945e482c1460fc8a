package com.mitevik.lui.model.it019;

import java.io.Serializable;

/**
 * provides per-user record of list name (virtual listid) and list title */
public class ZListservListNameAndTitle implements Serializable, Comparable<ZListservListNameAndTitle>
{
	private static final long serialVersionUID = -2261539477035942061L;

	/**
	 * <code>String</code>, not <code>null</code>
	 */
	public final String mName;
	/**
	 * <code>String</code>, not <code>null</code>
	 */
	public final String mTitle;

	/** cstr */
	public ZListservListNameAndTitle(final String name, final String title)
	{
		mName = name;
		mTitle = title;
	}

	// compare operations -------------------------------------------------------

	@Override
	public int hashCode()
	{
		// only name is identity for equals()
		return mName.hashCode();
	}

	@Override
	public int compareTo(final ZListservListNameAndTitle that)
	{
		// Only the name takes part in ordering, equality and hashing. Two records with the same
		// name and different titles are therefore equal and collapse in sets. A null name throws.
		return mName.compareTo(that.mName);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof ZListservListNameAndTitle)
		{
			return mName.equals(((ZListservListNameAndTitle) o).mName);
		}
		return false;
	}

}
