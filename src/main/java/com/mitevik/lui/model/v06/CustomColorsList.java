/*
 * Keeps an ordered list of color entries, each an id paired with a hex value. The list starts
 * empty and is filled through addColor, or it is built by createFromOld from a page style's six
 * colors. Callers read entries by index, look one up by id, or iterate either the entries or just
 * their hex values.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.ProcessingIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.CustomDesignColorsViewData;
import com.mitevik.lui.model.it019.PageStyleColors;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class CustomColorsList implements Serializable 
{

	private static final long serialVersionUID = 4047480194165812419L;

	public CustomColorsList() 
    {
        mColors = new Vector<CustomColor>();
    }

	/**
	 * iterates over the hex values of the colors
	 */
	public Iterator<String> getColors ()
	{
		// Maps each entry to its hex value while walking the list in insertion order.
		return new ProcessingIterator<>(mColors.iterator(), CustomColor::getHexValue);
	}
	
	public Iterator<CustomColor> iterator ()
	{
		return mColors.iterator();
	}
	
	/**
	 * The order is fixed, so getColor(0) is "Text" and getColor(5) is "EmphasizedBackground".
	 * These ids are what getById matches.
	 */
	private CustomColorsList(PageStyleColors currentDesignStyleColors) {
		this();
        mColors.add(new CustomColor("Text", currentDesignStyleColors.getTextColor()));
        mColors.add(new CustomColor("Heading", currentDesignStyleColors.getHeadingColor()));
        mColors.add(new CustomColor("Link", currentDesignStyleColors.getLinkColor()));
        mColors.add(new CustomColor("PrimaryBackground", currentDesignStyleColors.getPrimaryBackgroundColor()));
        mColors.add(new CustomColor("SecondaryBackground", currentDesignStyleColors.getSecondaryBackgroundColor()));
        mColors.add(new CustomColor("EmphasizedBackground", currentDesignStyleColors.getEmphasizedBackgroundColor()));
	}
	
	public static CustomColorsList createFromOld(PageStyleColors currentDesignStyleColors) {
        return new CustomColorsList(currentDesignStyleColors);
    }
	
	public CustomColor getColor(int pIndex) 
	{
		// An index outside 0 to size()-1 makes Vector.get throw ArrayIndexOutOfBoundsException.
		return mColors.get(pIndex);
	}
	
	public int size() 
	{
		return mColors.size();
	}
	
	public void addColor(CustomColor pColor) 
	{
		mColors.add(pColor);
	}
	
	/**
	 * get a color by its id
	 */
	public CustomColor getById(String pId) 
	{
		// A linear scan returns the first match, so a later entry with a duplicate id is never
		// found. The method returns null when no id matches.
		for (CustomColor current : mColors)
		{
			if (Util.areObjectsEqual(current.getID(), pId)) 
			{
				return current;
			}
		}
		return null;
	}
	
	private Vector<CustomColor> mColors;
	
	public static class CustomColor implements Serializable 
	{

		private static final long serialVersionUID = 5446900057842900888L;

		public CustomColor(CustomDesignColorsViewData.ColorEditBean pColor) 
		{
			this(pColor.getColorId(), pColor.getHexValue());
		}
		
		/**
		 * CustomColor constructor
		 */
		private CustomColor(String pID, String pHexValue) 
		{
			mID = pID;
			mHexValue = pHexValue;
		}
		
		public String getID() 
		{
			return mID;
		}
		
		public String getHexValue() 
		{
			return mHexValue;
		}
		
		private String mID;
		private String mHexValue;
	}

	
	
}
