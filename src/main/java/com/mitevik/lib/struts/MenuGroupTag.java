package com.mitevik.lib.struts;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

/**
 * This class will display a menu group header.
 *
 */
public final class MenuGroupTag
extends TagSupport
{
	/**
	 *	The message key which contains the header text.
	 */
	private String mKey;

	public String getKey() {
		return mKey;
	}

	/**
	 * @param key the message key which contains the header text
	 */
	public void setKey(final String key) {
		mKey = key;
	}

	/**
	 * The class attribute of the group. If not null this value will be surrounded with quotes and inserted in an attribute called "class".
	 */
	private String mGroupClass;

	/**
	 * @param groupClass the class attribute of the group. If not null this value will be surrounded with quotes and inserted in an attribute called "class".
	 */
	public void setGroupClass(final String groupClass) {
		mGroupClass = groupClass;
	}

	/**
	 * Size of the space preceding this group. If null, does not print any space.
	 */
	private String mSpaceBefore;

	/**
	 * @param spaceBefore size of the space preceding this group. If null, does not print any space.
	 */
	public void setSpaceBefore(final String spaceBefore) {
		mSpaceBefore = spaceBefore;
	}

	/**
	 * Size of the space following this group. If <= 0, does not print any space.
	 */
	private String mSpaceAfter;

	/**
	 * @param spaceAfter the size of the space which will be printed after the group.
	 */
	public void setSpaceAfter(final String spaceAfter) {
		mSpaceAfter = spaceAfter;
	}

	/**
	 * The class description for each of this group's rows to be included in doStartTag().
	 */
	private String mRowClass;

	/**
	 * Writes a spacer row and then the header row, and then lets the body's tags render below the
	 * header.
	 */
	public int doStartTag()
	throws JspException
	{
		try {
			final JspWriter out = pageContext.getOut();

			// Kept in a field because doEndTag reuses it for its spacer row. doEndTag therefore
			// depends on this method having run first.
			mRowClass = (mGroupClass != null) ? " class=\"" + mGroupClass + "\"" : "";

			out.println();
			out.println("\t<tr" + mRowClass + ">");
			// Any non-null value is copied into height as-is, including an empty string. For
			// example, "5" gives height="5".
			out.println("\t\t<td" + ((mSpaceBefore != null) ? " height=\"" + mSpaceBefore + "\"" : "") + "></td>");
			out.println("\t</tr>");

			out.println("\t<tr" + mRowClass + ">");
			// The header text comes from the Struts message resources for the key.
			out.println("\t\t<td>" + RequestUtils.message(pageContext, null, null, mKey) + "</td>");
			out.println("\t</tr>");

			out.flush();

			return EVAL_BODY_INCLUDE; //evaluate tags inside the body
		} catch (final IOException ex) {
			throw new JspException("IOException in MenuGroupTag Start: " + ex);
		}
	}

	public int doEndTag()
	throws JspException
	{
		try {
			final JspWriter out = pageContext.getOut();

			// Unlike spaceBefore, this value must parse as an int. A non-numeric value throws
			// NumberFormatException, and "0" or a negative number prints no row.
			if ((mSpaceAfter != null) && (Integer.parseInt(mSpaceAfter) > 0)) {
				out.println();
				out.println("\t<tr" + mRowClass + ">");
				out.println("\t\t<td height=\"" + mSpaceAfter + "\"></td>");
				out.println("\t</tr>");
			}

			return EVAL_PAGE; //continue processing page
		} catch (final IOException ex) {
			throw new JspException("IOException in MenuGroupTag End: " + ex);
		}
	}
}
