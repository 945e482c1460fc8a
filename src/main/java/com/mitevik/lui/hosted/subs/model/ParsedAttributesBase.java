package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.util.ReadOnlyIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A parsed customizable control attribute list. Can also contain unknown attributes.
 */
public abstract class ParsedAttributesBase
{
	/**
	 * Must be implemented by external attribute handling classes; in case of the basic control, we don't have a type attribute.
	 * 
	 * @param typeAttributeValue
	 */
	abstract public void setTypeAttributeValue(String typeAttributeValue);

	/**
	 * For controls without a type attribute; setting a type value always throws.
	 */
	public static class Simple
	extends ParsedAttributesBase
	{
		@Override
		public void setTypeAttributeValue(String typeAttributeValue)
		{
			throw new UnsupportedOperationException();
		}
	}

	protected ParsedAttributesBase()
	{
		mValues = new HashMap<CustomizableControlStyleAttributeBase, String>();
	}

	/**
	 * The copy clones the map and the unknown-name set. Keys and values are shared, not copied. A
	 * null source gives an empty instance.
	 */
	protected ParsedAttributesBase(ParsedAttributesBase source)
	{
		if (source == null || source.mValues == null)
			mValues = new HashMap<CustomizableControlStyleAttributeBase, String>();
		else
			mValues = (HashMap<CustomizableControlStyleAttributeBase, String>)source.mValues.clone();

		mUnknownAttributes = source == null || source.mUnknownAttributes == null ? null : (TreeSet<String>)source.mUnknownAttributes
				.clone();
	}


	/**
	 * Scans for all existing attributes and removes all that are not used to render for dataadmin pages.
	 */
	public void cleanupAttributesForDataAdminPage()
	{
		// Removals are collected first, because removing during keySet iteration would throw
		// ConcurrentModificationException.
		Vector<CustomizableControlStyleAttributeBase> removals = new Vector<CustomizableControlStyleAttributeBase>();
		for (CustomizableControlStyleAttributeBase style : mValues.keySet()) {
			if (!style.isUsedToRenderForDataAdminPage())
				removals.add(style);
		}
		for (CustomizableControlStyleAttributeBase style : removals)
			mValues.remove(style);
	}

	/**
	 * Returns the attribute value for the attribute that indicates the control's type. If that attribute is not set, returns
	 * null.
	 */
	public String getTypeAttributeValue()
	{
		// Returns the first match in HashMap order. With more than one type attribute, which value
		// is returned is unspecified.
		for (CustomizableControlStyleAttributeBase style : mValues.keySet())
			if (style.isControlTypeAttribute())
				return mValues.get(style);
		return null;
	}

	public boolean isEmpty()
	{
		// The unknown set is never reset to null. Once registerAsUnknown has been called, this
		// stays false.
		return mValues.isEmpty() && mUnknownAttributes == null;
	}

	public String get(CustomizableControlStyleAttributeBase style)
	{
		return mValues.get(style);
	}

	public boolean containsKey(CustomizableControlStyleAttributeBase style)
	{
		return mValues.containsKey(style);
	}

	public String getAndRemove(CustomizableControlStyleAttributeBase style)
	{
		return mValues.remove(style);
	}

	public void put(CustomizableControlStyleAttributeBase style, String value)
	{
		mValues.put(style, value);
	}

	public void registerAsUnknown(String attributeName)
	{
		if (mUnknownAttributes == null)
			mUnknownAttributes = new TreeSet<String>();
		mUnknownAttributes.add(attributeName);
	}

	public boolean isUnknown(String attributeName)
	{
		return mUnknownAttributes != null && mUnknownAttributes.contains(attributeName);
	}

	public Iterator<String> getUnknownAttributes()
	{
		// Returns null when no unknown names exist. Otherwise the names come in sorted order,
		// without removal.
		return mUnknownAttributes == null ? null : new ReadOnlyIterator<String>(mUnknownAttributes.iterator());
	}

	public Iterator<CustomizableControlStyleAttributeBase> getAttributes()
	{
		// Returns null, not an empty iterator, when there are no values.
		return mValues.isEmpty() ? null : mValues.keySet().iterator();
	}

	public Map<CustomizableControlStyleAttributeBase, String> getValues()
	{
		// Returns the live map, so changes made through it alter this object.
		return mValues;
	}

	protected HashMap<CustomizableControlStyleAttributeBase, String> mValues;

	protected TreeSet<String> mUnknownAttributes;
}
