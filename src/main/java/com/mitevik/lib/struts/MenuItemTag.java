package com.mitevik.lib.struts;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

/**
 * This class will display a simple link within a menu.
 *
 */
public final class MenuItemTag
extends TagSupport
{
	/**
	 *	The message key which contains the link text. Either key or text must be present.
	 */
	private String mKey;

	/**
	 *	@return the message key which contains the link text
	 */
	public String getKey() {
		return mKey;
	}

	/**
	 *	@param key the message key which contains the link text
	 */
	public void setKey(final String key) {
		mKey = key;
	}

	/**
	 *	The text for the link. Either key or text must be present.
	 */
	private String mText;

	/**
	 *	@return The text for the link. Either key or text must be present.
	 */
	public String getText() {
		return mText;
	}

	/**
	 *	@param text The text for the link. Either key or text must be present.
	 */
	public void setText(final String text) {
		mText = text;
	}

	/**
	 * If true, the link will be disabled (printed as text without a link).
	 */
	private boolean mDisabled;

	/**
	 * @return If true, the link will be disabled (printed as text without a link).
	 */
	public boolean isDisabled() {
		return mDisabled;
	}

	/**
	 * @param disabled If true, the link will be disabled (printed as text without a link).
	 */
	public void setDisabled(final boolean disabled) {
		mDisabled = disabled;
	}

	/**
	 * The class attribute of the menu item. If not null this value will be surrounded with quotes and inserted in an attribute called "class".
	 */
	private String mItemClass;

	/**
	 * @param itemClass the class attribute of the menu item
	 */
	public void setItemClass(final String itemClass) {
		mItemClass = itemClass;
	}

	/**
	 * The action to use to construct the form value for this tag or the
	 * URI to which control should be forwarded, depending on which other
	 * properties are specified.
	 */
	private String mForward;

	/**
	 * @return the action to use to construct the form value for this tag or the URI to which control should be forwarded
	 */
	public String getForward() {
		return mForward;
	}

	/**
	 * @param forward the action to use to construct the form value for this tag or the URI to which control should be forwarded, depending on which other properties are specified.
	 */
	public void setForward(final String forward) {
		this.mForward = forward;
	}

	/**
	 * URL in path format that is prepended to each subsequently specified
	 * action path.
	 */
	private String mHRef;

	/**
	 * @return URL in path format that is prepended to each subsequently specified action path
	 */
	public String getHref() {
		return mHRef;
	}

	/**
	 * @param href URL in path format that is prepended to each subsequently specified action path.
	 */
	public void setHref(final String href) {
		mHRef = href;
	}

	/**
	 * Context-relative path to the resource that should be loaded,
	 * without support for any dynamic parameter replacement.
	 */
	private String mPage;

	/**
	 * @return Context-relative path to the resource that should be loaded
	 */
	public String getPage() {
		return mPage;
	}

	/**
	 * @param page Context-relative path to the resource that should be loaded, without support for any dynamic parameter replacement.
	 */
	public void setPage(final String page) {
		mPage = page;
	}

	/**
	 * JavaScript handler to be associated with the OnClick event.
	 */
	private String mOnclick;

	/**
	 * @return JavaScript handler to be associated with the OnClick event
	 */
	public String getOnclick() {
		return mOnclick;
	}

	/**
	 * @param onclick JavaScript handler to be associated with the OnClick event
	 */
	public void setOnclick(final String onclick) {
		mOnclick = onclick;
	}

	/**
	 * Size of the space preceding this item. If null, does not print any space.
	 */
	private String mSpaceBefore;

	/**
	 * @param spaceBefore size of the space preceding this item. If null, does not print any space.
	 */
	public void setSpaceBefore(final String spaceBefore) {
		mSpaceBefore = spaceBefore;
	}

	/**
	 * Size of the space following this item. If null, does not print any space.
	 */
	private String mSpaceAfter;

	/**
	 * @param spaceAfter the size of the space which will be printed after the item.
	 */
	public void setSpaceAfter(final String spaceAfter) {
		mSpaceAfter = spaceAfter;
	}


	public MenuItemTag() {
		//empty
	}

	/**
	 * The body is skipped; all output happens in doEndTag.
	 */
	public int doStartTag()
	{
		return SKIP_BODY;
	}

	public int doEndTag()
	throws JspException
	{
		// Exactly one of key and text must be given.
		final int numText = ((mKey != null) ? 1 : 0) + ((mText != null) ? 1 : 0);
		if (numText != 1) {
			throw new JspException("Specify a key or the text for the link in MenuItemTag.");
		}

		// The same class attribute goes on the spacer rows and on the item row.
		final String itemClassAttr = (mItemClass != null) ? " class=\"" + mItemClass + "\"" : "";

		try {
			final JspWriter out = pageContext.getOut();

			out.println();

			// Only null suppresses the spacer. Any other value, even "0", is written into height.
			if (mSpaceBefore != null) {
				out.println("\t<tr" + itemClassAttr + ">");
				out.println("\t\t<td height=\"" + mSpaceBefore + "\"></td>");
				out.println("\t</tr>");
			}

			out.println("\t<tr" + itemClassAttr + ">");
			out.print("\t\t<td>&nbsp;&nbsp;");
			if (!mDisabled) {
				// Struts builds the link from whichever of forward, href or page is set. Setting
				// none or more than one throws MalformedURLException, caught below.
				out.print("<a href=\"" + RequestUtils.computeURL(pageContext, mForward, mHRef, mPage, null, null, true));
				if (mOnclick != null) {
					// The href attribute's quote is closed here or at the next print, producing <a
					// href="URL" onclick="JS">.
					out.print("\" onclick=\"" + mOnclick);
				}
				out.print("\">");
			}
			// The key's message wins over the text when a key is given.
			out.print((mKey != null) ? RequestUtils.message(pageContext, null, null, mKey) : mText);
			// A disabled item prints only the text, with no anchor around it.
			if (!mDisabled) {
				out.print("</a>");
			}
			out.println("</td>");
			out.println("\t</tr>");

			if (mSpaceAfter != null) {
				out.println("\t<tr" + itemClassAttr + ">");
				out.println("\t\t<td height=\"" + mSpaceAfter + "\"></td>");
				out.println("\t</tr>");
			}

			return EVAL_PAGE; //continue processing page
		} catch (final MalformedURLException ex) {
			throw new JspException("Invalid link target in MenuItemTag End: " + ex);
		} catch (final IOException ex) {
			throw new JspException("IOException in MenuItemTag End: " + ex);
		}
	}
}
