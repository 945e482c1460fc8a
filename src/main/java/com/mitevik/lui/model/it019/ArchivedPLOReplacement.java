package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;

import java.io.Serializable;

/**
 * This class holds the relevant information from a <code>PersistentLargeObject</code>
 * that needs retaining in a job's archived version when its large object is moved into
 * a mail job archive.
 */
public class ArchivedPLOReplacement
	implements Serializable
{
	private static final long serialVersionUID = 181676058800480269L;

	public final String mID;
	public final String mKey;
	public final long mNestedSize;
	public final String mDescription;

	public ArchivedPLOReplacement(PersistentLargeObject plo)
	{
		// NULL_PLO is detected by identity and maps to null fields with size 0. No getter is
		// called on it.
		if (plo == PersistentLargeObject.NULL_PLO)
		{
			mID = null;
			mKey = null;
			mNestedSize = 0;
			mDescription = null;
		}
		else
		{
			mID = plo.getID();
			mKey = plo.getKey();
			mNestedSize = plo.getNestedSize();
			mDescription = plo.getContentDescription();
		}
	}

	/**
	 * @deprecated Used for testing only.
	 */
	@Deprecated
	public ArchivedPLOReplacement(String id, String key, long nestedSize, String description)
	{
		mID = id;
		mKey = key;
		mNestedSize = nestedSize;
		mDescription = description;
	}
}
