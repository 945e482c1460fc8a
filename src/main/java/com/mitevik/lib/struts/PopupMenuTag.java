/*
 * Renders a popup menu. doStartTag checks that exactly one of key or text is set, finds the
 * nearest enclosing PopupContainerTag, takes a menu number from it, and resets the row counter and
 * the item list. While the body runs, items and separator markers are collected through
 * addMenuItem and addMenuSeparator. doEndTag writes an action link whose mouse handlers set the
 * popup script variables, then a hidden, absolutely positioned div, optional CSS link rules for
 * this menu, and a table in which each item writes its own row through writeItem.
 */
package com.mitevik.lib.struts;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.RequestUtils;

public final class PopupMenuTag
	extends MenuTagBase
{

	// --------------------------------------------------------------- Constants

	// ----- Horizontal alignments of popup menu
	public static final String	LEFT		= "left";
	public static final String	CENTER		= "center";
	public static final String	RIGHT		= "right";

	// ----- Vertical alignments of popup menu
	public static final String	TOP		= "top";
	public static final String	MIDDLE	= "middle";
	public static final String	BOTTOM	= "bottom";
	public static final String	BELOW	= "below";

	private static final String POPUP_LINK_STYLE_NAME = "popupLink";

	// ----------------------------------------------------- Instance Variables

	private Vector<PopupMenuItemTag> mMenuItems = new Vector<PopupMenuItemTag>();
	/**
	 * Passed to the page script as popupAlignment on mouseover; popupVerticalAlignment is taken
	 * from mVerticalAlign in the same way.
	 */
	private String				mAlign				= LEFT;
	private String				mVerticalAlign		= TOP;
	/**
	 * Comes from the container and is the suffix of every id written here, of the item row ids,
	 * and of the generated link class name.
	 */
	private int					mMyNum;
	/**
	 * Handed out by getNextRowID and reset to 0 on each doStartTag, so row numbering restarts for
	 * every menu.
	 */
	private int					mRowID;

	// ---------------------------------------------------------- Public Methods

	@Override
	public int doStartTag()
		throws JspException
	{
		int neededParams = 0;
		if (mKey != null)
			neededParams++;
		if (mText != null)
			neededParams++;
		if (neededParams != 1)
			throw new JspException("Specify a key or the text for the menu action.");

		Tag t = this;
		PopupContainerTag container;
		// Walks up the parent chain until a PopupContainerTag is found; the tag must be nested
		// inside one at some depth.
		while (!((t = t.getParent()) instanceof PopupContainerTag))
			;
		container = (PopupContainerTag) t;
		mMyNum = container.getNextMenuNumber();
		mRowID = 0;
		// Clears items collected during an earlier run of this instance so they are not rendered
		// again.
		mMenuItems.clear();

		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag()
		throws JspException
	{
		String styleAttributeValue = null;

		Tag t = this;
		while (!((t = t.getParent()) instanceof PopupContainerTag))
			;
		PopupContainerTag container = (PopupContainerTag) t;
		// Also throws for a linkClass combined with format attributes, before anything is written.
		styleAttributeValue = defineMenuFormat(container);

		try
		{
			JspWriter postHead = pageContext.getOut();

			// possibly remove a trailing separator
			int count = mMenuItems.size();
			// When the menu has no items, nothing at all is written, not even the action link.
			if (count > 0)
			{
				// addMenuSeparator never adds a marker first or twice in a row, so dropping one
				// trailing marker is enough; for example, A, sep, B, sep becomes A, sep, B.
				if (mMenuItems.elementAt(count - 1) == PopupMenuItemTag.SEPARATOR_PLACEHOLDER)
				{
					mMenuItems.remove(count - 1);
					count--;
				}

				postHead.println("<span id=\"popupActionLinkSpan" + mMyNum + "\">");
				postHead.print("\t<a href=\"\" onclick=\"return false\""
					+ " onmouseover=\"popupOverActionLink=" + mMyNum + "; popupAlignment='" + mAlign + "'; popupVerticalAlignment='" + mVerticalAlign + "'\" " +
					"onmouseout=\"popupOverActionLink=-1\">");
				postHead.print(mKey != null ? RequestUtils.message(pageContext, null, null, mKey) : mText);
				postHead.println("</a>");

				postHead.println("<div id=\"popupMenu" + mMyNum + "\"" +
					" style=\"visibility:hidden; position:absolute; z-index:40000; left:0; top:0\">");

				String linkFormat = mLinkFormat;
				String hoverFormat = mHoverFormat;
				String activeFormat = mActiveFormat;
				String visitedFormat = mVisitedFormat;
				String linkClass = null;
				// Precedence is the menu's formats, then the menu's linkClass, then the
				// container's formats, then the container's link class; any format found produces
				// a style block and the class popupLink plus the menu number, for example
				// popupLink3.
				if (linkFormat == null && hoverFormat == null && activeFormat == null && visitedFormat == null)
				{
					linkClass = mLinkClass;
					if (linkClass == null)
					{
						linkFormat = container.getMenuLinkFormat();
						hoverFormat = container.getMenuHoverFormat();
						activeFormat = container.getMenuActiveFormat();
						visitedFormat = container.getMenuVisitedFormat();
						if (linkFormat == null && hoverFormat == null && activeFormat == null && visitedFormat == null)
						{
							linkClass = container.getMenuLinkClass();
						}
					}
				}

				if (linkFormat != null || hoverFormat != null || activeFormat != null || visitedFormat != null)
				{
					postHead.println("\t\t<style type=\"text/css\">");
					if (linkFormat != null)
						postHead.println("\t\t\ta." + POPUP_LINK_STYLE_NAME + mMyNum + ":link {" + linkFormat + "}");
					if (hoverFormat != null)
						postHead.println("\t\t\ta." + POPUP_LINK_STYLE_NAME + mMyNum + ":hover {" + hoverFormat + "}");
					if (activeFormat != null)
						postHead.println("\t\t\ta." + POPUP_LINK_STYLE_NAME + mMyNum + ":active {" + activeFormat + "}");
					if (visitedFormat != null)
						postHead.println("\t\t\ta." + POPUP_LINK_STYLE_NAME + mMyNum + ":visited {" + visitedFormat + "}");
					postHead.println("\t\t</style>");

					linkClass = POPUP_LINK_STYLE_NAME + mMyNum;
				}

				postHead.println("\t\t<table border=\"0\" id=\"popupTable" + mMyNum + "\"" + styleAttributeValue + ">");
				for (int i = 0; i < count; i++)
				{
					PopupMenuItemTag item = mMenuItems.elementAt(i);
					if (item != PopupMenuItemTag.SEPARATOR_PLACEHOLDER)
					{
						// An item gets a separator when the next entry is a marker; with A, sep,
						// B, item A is written with true, the marker is skipped, and B is written
						// with false.
						boolean menuItemNeedsSeparator = i < count - 1 && mMenuItems.elementAt(i + 1)
							== PopupMenuItemTag.SEPARATOR_PLACEHOLDER;
						item.writeItem(menuItemNeedsSeparator, linkClass, this, container);
					}
				}

				postHead.println("\t\t</table>");
				postHead.println("\t</div>");
				postHead.println("</span>");
			}
		}
		catch (IOException e) {
			throw new JspException("IOException in PopupMenuTag End: " + e);
		}

		return EVAL_PAGE;
	}

	public void addMenuItem(PopupMenuItemTag item)
	{
		mMenuItems.add(item);
	}

	public void addMenuSeparator()
	{
		int count = mMenuItems.size();
		// Ignores a separator when the list is empty or already ends in one, which prevents
		// leading and doubled separators.
		if (count > 0 && mMenuItems.elementAt(count - 1) != PopupMenuItemTag.SEPARATOR_PLACEHOLDER)
			mMenuItems.add(PopupMenuItemTag.SEPARATOR_PLACEHOLDER);
	}

	public void setAlign(String align)
	{
		// Lowercased before the check, so Right is accepted; any other value throws
		// IllegalArgumentException.
		align = align.toLowerCase();
		if (!align.equals(LEFT) && !align.equals(CENTER) && !align.equals(RIGHT))
			throw new IllegalArgumentException();
		mAlign = align;
	}

	public void setValign(String valign)
	{
		valign = valign.toLowerCase();
		if (!valign.equals(TOP) && !valign.equals(MIDDLE) && !valign.equals(BOTTOM) && !valign.equals(BELOW))
			throw new IllegalArgumentException();
		mVerticalAlign = valign;
	}

	private String defineMenuFormat(PopupContainerTag container) throws JspException
	{
		String styleAttributeValue;
		styleAttributeValue = "";
		if (mMenuClass != null || container.getMenuClass() != null)
			styleAttributeValue = " class=\"" + (mMenuClass != null ? mMenuClass : container.getMenuClass()) + "\"";
		if (mMenuStyle != null || container.getMenuStyle() != null)
			styleAttributeValue += " style=\"" + (mMenuStyle != null ? mMenuStyle : container.getMenuStyle()) + "\"";
		// Rejects mixing linkClass with any of the four format attributes, because the formats
		// would generate their own class and replace it.
		if (mLinkClass != null && (mLinkFormat != null || mActiveFormat != null || mHoverFormat != null || mVisitedFormat != null))
			throw new JspException(
				"Define either 'linkClass' OR any or all of 'linkFormat', " +
					"'activeFormat', 'hoverFormat' or 'visitedFormat'");
		return styleAttributeValue;
	}

	public int getNextRowID()
	{
		// Returns the current counter and then increments it, so successive rows get 0, 1, 2 and
		// so on.
		return mRowID++;
	}

	public int getmMyNum() {
		return mMyNum;
	}



}
