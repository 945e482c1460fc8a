/*
 * Holds the styling attributes shared by menu tags, which are set from tag attributes through the
 * setters. Menu-level and link attributes are protected, and subclasses read them directly;
 * MenuPanelTag does so when building its table attributes and checking the link-class rule. Item
 * and separator classes are private and are read through getters, as when MenuPanelTag builds its
 * row and cell attributes.
 */
package com.mitevik.lib.struts;

/**
 * Common base for menu tags with menu and item styling attributes
 */
public abstract class MenuTagBase extends EnableAwareTag 
{
	/**
	 * Protected so that a subclass can turn it into a class attribute on its outer element.
	 */
	protected String mMenuClass;
	protected String mMenuStyle;
	private String mItemBackgroundClass;
	private String mItemBackgroundStyle;
	private String mItemForegroundClass;
	private String mItemForegroundStyle;
	private String mItemHighlightClass;
	private String mSeparatorClass;
	/**
	 * In MenuPanelTag, this cannot be combined with any of the four format attributes below.
	 */
	protected String mLinkClass;
	protected String mLinkFormat;
	protected String mHoverFormat;
	protected String mActiveFormat;
	protected String mVisitedFormat;
	/**
	 * Stays at -1 until setPadding is called.
	 */
	protected int mPadding = -1;

	public void setMenuClass(String menuClass) 
	{
		this.mMenuClass = menuClass;
	}

	public void setMenuStyle(String menuStyle) 
	{
		this.mMenuStyle = menuStyle;
	}

	public String getItemBackgroundClass() 
	{
		return mItemBackgroundClass;
	}

	public void setItemBackgroundClass(String itemBackgroundClass)
	{
		this.mItemBackgroundClass = itemBackgroundClass;
	}

	public String getItemBackgroundStyle() 
	{
		return mItemBackgroundStyle;
	}

	public void setItemBackgroundStyle(String backgroundStyle) 
	{
		this.mItemBackgroundStyle = backgroundStyle;
	}

	public String getItemForegroundClass() 
	{
		return mItemForegroundClass;
	}

	public void setItemForegroundClass(String foregroundClass) 
	{
		this.mItemForegroundClass = foregroundClass;
	}

	public String getItemForegroundStyle() 
	{
		return mItemForegroundStyle;
	}

	public void setItemForegroundStyle(String foregroundStyle) 
	{
		this.mItemForegroundStyle = foregroundStyle;
	}

	public String getItemHighlightClass() 
	{
		return mItemHighlightClass;
	}

	public void setItemHighlightClass(String itemHighlightClass) 
	{
		this.mItemHighlightClass = itemHighlightClass;
	}

	public void setLinkClass(String linkClass) 
	{
		this.mLinkClass = linkClass;
	}

	public void setLinkFormat(String linkFormat) 
	{
		this.mLinkFormat = linkFormat;
	}

	public void setHoverFormat(String hoverFormat) 
	{
		this.mHoverFormat = hoverFormat;
	}

	public void setActiveFormat(String activeFormat) 
	{
		this.mActiveFormat = activeFormat;
	}

	public void setVisitedFormat(String visitedFormat) 
	{
		this.mVisitedFormat = visitedFormat;
	}
	
	public void setPadding(int padding)
	{
		this.mPadding = padding;
	}

	public String getSeparatorClass() 
	{
		return mSeparatorClass;
	}

	public void setSeparatorClass(String separatorClass)
	{
		this.mSeparatorClass = separatorClass;
	}
}
