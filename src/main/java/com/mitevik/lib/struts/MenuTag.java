/*
 * Writes a titled menu table around the tag body. doStartTag emits optional anchor style rules and
 * opens the table with a header row whose text comes from a Struts message key. doEndTag closes it
 * with a right-aligned bottom row that may hold a back link image. The back link attributes are
 * checked only when the end tag runs, so a bad combination fails after the header and body have
 * been written.
 */
package com.mitevik.lib.struts;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

/**
 * Writes a menu table with a title header and, at its end, a back link
 * image on the right hand side.
 */
public final class MenuTag extends TagSupport
{
	private String mTitleKey;
	private String mTitleClass;
	private String mWidth;
	private String mBottomClass;
	private String mBackForward;
	private String mBackHref;
	private String mBackPage;
	private String mBackImgAltKey;
	private String mBackImgPageKey;
	private String mLinkFormat;
	private String mHoverFormat;
	private String mActiveFormat;
	private String mVisitedFormat;

	public String getTitleKey() 
	{
		return mTitleKey;
	}

	public void setTitleKey(String titleKey) 
	{
		this.mTitleKey = titleKey;
	}

	public void setTitleClass(String titleClass) 
	{
		this.mTitleClass = titleClass;
	}

	public String getWidth() 
	{
		return mWidth;
	}

	public void setWidth(String mWidth) 
	{
		this.mWidth = mWidth;
	}

	public void setBottomClass(String bottomClass) 
	{
		this.mBottomClass = bottomClass;
	}

	public void setBackForward(String backForward) 
	{
		this.mBackForward = backForward;
	}

	public void setBackHref(String backHref) 
	{
		this.mBackHref = backHref;
	}

	public void setBackPage(String backPage) 
	{
		this.mBackPage = backPage;
	}

	public void setBackImgAltKey(String backImgAltKey) 
	{
		this.mBackImgAltKey = backImgAltKey;
	}

	public void setBackImgPageKey(String backImgPageKey) 
	{
		this.mBackImgPageKey = backImgPageKey;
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

	public int doStartTag() throws JspException 
	{
		try 
		{
			JspWriter writer = pageContext.getOut();
			writer.println("");
			
			// A style block appears only when at least one anchor state format is set, with one
			// rule per non-null format, e.g. a hover format alone gives a single a:hover rule.
			if (mLinkFormat != null || mHoverFormat != null || mActiveFormat != null || mVisitedFormat != null)
			{
				// write the format of the link
				writer.println("<style type=\"text/css\">");
				if (mLinkFormat != null)
				{
					writer.println("\ta:link{" + mLinkFormat + "}");
				}
				if (mHoverFormat != null)
				{
					writer.println("\ta:hover{" + mHoverFormat + "}");
				}
				if (mActiveFormat != null)
				{
					writer.println("\ta:active{" + mActiveFormat + "}");
				}
				if (mVisitedFormat != null)
				{
					writer.println("\ta:visited{" + mVisitedFormat + "}");
				}
				writer.println("</style>");
			}
			writer.println("");
			
			writer.print("<table border=\"0\" cellpadding=\"5\" cellspacing=\"0\"");
			if (mTitleClass != null) {
				writer.print(" class=\"" + mTitleClass + "\"");
			}
			if (mWidth != null) {
				writer.print(" width=\"" + mWidth + "\"");
			}
			writer.println(">");
			writer.println("\t<tr>");
			// The header text is looked up in the message resources through RequestUtils.message
			// using the title key.
			writer.println("\t\t<th>" + RequestUtils.message(pageContext, null, null, mTitleKey) + "</th>");
			writer.println("\t</tr>");
			// Flushing sends the opening markup to the underlying output before the body is
			// evaluated.
			writer.flush();
			
			return (EVAL_BODY_INCLUDE);
		}
		catch (IOException e) 
		{
			throw new JspException("IOException in MenuTag Start: " + e);
		}
	}

	public int doEndTag() throws JspException 
	{
		// Counts the image and target attributes given, so their combination can be checked below.
		int imageCount = 0;
		if (mBackImgPageKey != null) {
			imageCount += 1;
		}
		int linkCount = 0;
		if (mBackForward != null) {
			linkCount += 1;
		}
		if (mBackHref != null) {
			linkCount += 1;
		}
		if (mBackPage != null) {
			linkCount += 1;
		}

		// Test if format ok.
		if ((imageCount != 1 || linkCount != 1) && (imageCount != 0 || linkCount != 0)) {
			// Passes only for one image key with exactly one of forward, href or page, or for none
			// of these at all. Example: backHref plus backImgPageKey gives counts 1 and 1 and
			// passes; backHref with backPage gives a link count of 2 and fails; the alt key is not
			// counted.
			throw new JspException(
					"Specify excatly one/none image (or text) to click on and target page for the back link in MenuTag Start.");
		}

		try 
		{
			JspWriter writer = pageContext.getOut();
			writer.println("");
			// The bottom row and its cell are written even without a back link, so the table
			// always ends with this row.
			writer.println("\t<tr" + (mBottomClass != null ? " class=\"" + mBottomClass + "\"" : "") + ">");
			writer.print("\t\t<td align=\"right\">");

			// After the check above, a link count of one guarantees that an image key is present.
			if (linkCount == 1) {
				// Open link
				writer.print("<a href=\"" + RequestUtils.computeURL(pageContext, mBackForward, mBackHref, mBackPage, null, null, true) + "\">"); 

				// The image
				writer.print("<img src=\"" + RequestUtils.computeURL(
						pageContext, null, null, RequestUtils.message(pageContext, null, null, mBackImgPageKey), null, null, true) + "\"");
				// The image path is itself read from the message resources under the image key and
				// then turned into a URL; the alt text also comes from a message key and is added
				// only when that key is set.
				if (mBackImgAltKey != null) {
					writer.print(" alt=\"" + RequestUtils.message(pageContext, null, null, mBackImgAltKey) + "\"");
				}
				writer.print("border=\"0\">");

				// Close link
				writer.print("</a>");
			}

			writer.println("</td>");
			writer.println("\t</tr>");
			// Closes the table opened in doStartTag.
			writer.println("</table>");
			return EVAL_PAGE;
		} 
		catch (IOException e) 
		{
			throw new JspException("IOException in MenuTag End: " + e);
		}
	}
}
