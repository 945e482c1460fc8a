/*
 * Handles one item of a popup menu. Processing the tag writes nothing itself: doEndTag checks that
 * exactly one of key or text is set and, when display is true, registers the tag object with its
 * parent PopupMenuTag. That menu later calls writeItem, which renders the item as a table row
 * whose link URL comes from forward, href or page. Classes and styles are taken from the menu
 * first and from the container second. The shared SEPARATOR_PLACEHOLDER instance serves the menu
 * only as a marker in its item list.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.struts.util.RequestUtils;

public final class PopupMenuItemTag
	extends EnableAwareTag
{
	private String mArg0;
	/**
	 * When false, the item is still validated but is never added to the menu, so it produces no
	 * row.
	 */
	private boolean mDisplay = true;
	private String mForward;
	private String mHRef;
	private String mPage;
	private String mTarget;
	private String mOnclick;
	private String mIconURL;
	private String mCustomID;

	// ---------------------------------------------------------- Public Methods

	public static final PopupMenuItemTag SEPARATOR_PLACEHOLDER = new PopupMenuItemTag();

	/**
	 * The body is skipped; all output happens later in writeItem, called by the enclosing menu.
	 */
	@Override
	public int doStartTag()
	{
		return SKIP_BODY;
	}

	@Override
	public int doEndTag()
		throws JspException
	{
		int neededParams = 0;
		if (mKey != null)
			neededParams++;
		if (mText != null)
			neededParams++;
		// Exactly one of key and text must be given.
		if (neededParams != 1)
			throw new JspException("Specify either the key or the text for the link in PopupMenuItemTag.");

		// The direct parent is cast, so this tag must sit immediately inside a PopupMenuTag; a
		// ClassCastException follows otherwise.
		if (mDisplay)
			((PopupMenuTag) getParent()).addMenuItem(this);

		return EVAL_PAGE;
	}

	public void writeItem(boolean separator, String linkClass, PopupMenuTag menu, PopupContainerTag container) throws JspException {
		// Row ids join popupTable, the menu number, an underscore and the menu's row counter; for
		// example, menu 2 yields popupTable2_0 and then popupTable2_1, while its table is
		// popupTable2.
		String id = "id=\"popupTable" + menu.getmMyNum() + "_" + menu.getNextRowID() + "\" ";
		// The menu's own value takes precedence and the container's value is used only when the
		// menu has none; the same rule holds for every class and style below.
		if (menu.getItemBackgroundClass() != null || container.getMenuItemBackgroundClass() != null)
			id += "class=\"" + (menu.getItemBackgroundClass() != null ? menu.getItemBackgroundClass() : container.getMenuItemBackgroundClass()) + "\"";
		if (menu.getItemBackgroundStyle() != null || container.getMenuItemBackgroundStyle() != null)
			id += " style=\"" + (menu.getItemBackgroundStyle() != null ? menu.getItemBackgroundStyle() : container.getMenuItemBackgroundStyle()) + "\"";

		if (mCustomID != null) {
			id += " data-custom-id=\"" + mCustomID + "\"";
		}

		String fg = "";
		boolean separatorUsed = false;
		if (menu.getItemForegroundClass() != null || container.getMenuItemForegroundClass() != null)
			fg = menu.getItemForegroundClass() != null ? menu.getItemForegroundClass() : container.getMenuItemForegroundClass();
		if (separator && (menu.getSeparatorClass() != null || container.getMenuSeparatorClass() != null))
		{
			// this row has to get a separator line drawn under it
			fg += " " + (menu.getSeparatorClass() != null ? menu.getSeparatorClass() : container.getMenuSeparatorClass());
			separatorUsed = true;
		}

		String style = "";
		if (menu.getItemForegroundStyle() != null || container.getMenuItemForegroundStyle() != null)
			style = menu.getItemForegroundStyle() != null ? menu.getItemForegroundStyle() : container.getMenuItemForegroundStyle();
		if (separator && !separatorUsed)
		{
			// no separator class available: draw the separator line as a CSS border
			style += " border-bottom: 1px solid";
		}

		StringBuilder styleBuilder = null;
		// Both branches start with white-space:nowrap, and any extra style follows after a
		// semicolon; for example, color:red gives style="white-space:nowrap; color:red".
		if (!(style.isEmpty())) {
			styleBuilder = new StringBuilder("style=\"white-space:nowrap");
			styleBuilder.append("; ").append(style);
			styleBuilder.append('"');
		}
		else {
			styleBuilder = new StringBuilder("style=\"white-space:nowrap\"");
		}

		// The class attribute goes into the same builder, so each cell below receives the style
		// and the class together.
		if (!(fg.isEmpty())) {
			styleBuilder.append(" class=\"").append(fg).append('"');
		}

		String target = "";
		if (mTarget != null)
			target = " target=\"" + mTarget + "\"";
		String onclick = "";
		if (mOnclick != null)
			onclick = " onclick=\"" + mOnclick + "\"";

		try
		{
			JspWriter postHead = pageContext.getOut();
			// The anchor is built once and reused for both the icon cell and the text cell, so
			// both cells link to the same URL with the same onclick and target.
			String linkCode = "<a href=\""
				+ RequestUtils.computeURL(pageContext, mForward, mHRef, mPage, null, null, true)
				+ "\" class=\"" + linkClass + "\"" + onclick + target + ">";


			postHead.println("<tr " + id + ">");
			// The icon cell is written only when iconurl is set; the assertion expects the svg:
			// prefix, and substring(4) removes it, turning svg:edit into edit.
			if( mIconURL != null ) {

				assert( mIconURL.startsWith("svg:") );

				postHead.println("\t<td title='' " + styleBuilder + ">");
				postHead.print(linkCode);

				IconTag.writeIconSvgTag(
					mIconURL.substring(4),
					"contextMenu",
					null,
					"display:block",
					null,
					null,
					pageContext);

				postHead.print("</a>");
				postHead.println("\t</td>");
			}

			// Without a key, the literal text is used; with a key, the message is looked up, and
			// arg0, when set, is passed as its only argument.
			String title = null;
			if (mKey == null)
				title = mText;
			else if (getArg0() == null)
				title = RequestUtils.message(pageContext, null, null, mKey);
			else
				title = RequestUtils.message(pageContext, null, null, mKey, new Object[] {getArg0()});

			postHead.println("\t<td title='' " + styleBuilder + ">");
			postHead.print(linkCode);
			postHead.print(title);
			postHead.print("</a>");
			postHead.println("\t</td>");

			postHead.println("</tr>");
		}
		catch (IOException e) {
			throw new JspException("Exception in PopupMenuItemTag End: " + Util.getStackTrace(e));
		} catch (InternalServerException e) {
			throw new JspException("Exception in PopupMenuItemTag End: " + Util.getStackTrace(e));
		}
	}

	public String getArg0()
	{
		return mArg0;
	}

	public void setArg0(String arg0)
	{
		mArg0 = arg0;
	}

	public boolean getDisplay()
	{
		return mDisplay;
	}

	public void setDisplay(boolean display)
	{
		mDisplay = display;
	}

	public String getForward()
	{
		return mForward;
	}

	public void setForward(String forward)
	{
		mForward = forward;
	}

	public String getHref()
	{
		return mHRef;
	}

	public void setHref(String href)
	{
		mHRef = href;
	}

	public String getPage()
	{
		return mPage;
	}

	public void setPage(String page)
	{
		mPage = page;
	}

	public String getTarget()
	{
		return mTarget;
	}

	public void setTarget(String target)
	{
		mTarget = target;
	}

	public String getOnclick()
	{
		return mOnclick;
	}

	public void setOnclick(String onclick)
	{
		mOnclick = onclick;
	}

	public void setIconurl(String iconURL) {
		this.mIconURL = iconURL;
	}

	public void setCustomid(String id) {
		this.mCustomID = id;
	}
}
