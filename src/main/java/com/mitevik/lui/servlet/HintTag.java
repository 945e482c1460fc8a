/*
 * JSP tag that wraps its body in a hidden div carrying the tag's id, then, after the body, emits a
 * script that passes that id and the tag's settings to hintBoxes.prepare or hintBoxes.create. The
 * setters store attributes that doEndTag reads; doStartTag calls initBundle first, and doEndTag
 * resolves the close icon, hint colour, icon size and close tooltip through mBundle. The emitted
 * argument order is id, target id, orientation, width, left offset, z-index, icon name, colour,
 * icon width, tooltip.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class HintTag extends LUITagBase
{
	private String mTargetID;
	/**
	 * Lowercased at output, so any case given to the setter works.
	 */
	private String mOrientation= "below";
	private int mWidth= 200;
	private String mCloseTooltipKey;
	private int mOffsetLeft;
	private int mZIndex= 5;
	private boolean mPrepareOnly;

	public HintTag()
	{
		super();
	}

	@Override
	public int doStartTag() throws JspException
	{
		// Loads mBundle, which doEndTag needs to resolve the icon and tooltip strings.
		initBundle();
		try
		{
			final JspWriter out= pageContext.getOut();
			out.print("<div id='");
			out.print(id);
			out.println("' style='display:none;'>");
		}
		catch(IOException e)
		{
			throw new JspException(e);
		}
		// The body is rendered inside the hidden div opened above.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException
	{
		try
		{
			final JspWriter out= pageContext.getOut();

			out.println("</div>");
			out.println("<script>");
			// prepare and create receive identical arguments; the flag only chooses the function
			// name.
			if(mPrepareOnly)
			{
				out.print("hintBoxes.prepare('");
			}
			else
			{
				out.print("hintBoxes.create('");
			}
			out.print(id);
			out.print("','");
			out.print(mTargetID);
			out.print("','");
			out.print(mOrientation.toLowerCase());
			out.print("',");
			out.print(mWidth);
			out.print(",");
			out.print(mOffsetLeft);
			out.print(",");
			out.print(mZIndex);
			out.print(",'");
			// The icon name and tooltip are JavaScript-encoded because they go inside
			// single-quoted script strings.
			out.print(Util.encodeStringForJavaScript(IconTag.getResolvedIconName("close",mBundle::getString)));
			out.print("','");
			out.print(IconTag.getColorForContext("uiHint",mBundle::getString));
			out.print("',");
			out.print(IconTag.getSizeForContext("uiHint",mBundle::getString).mWidthPixels);
			out.print(",'");
			// mCloseTooltipKey is looked up in the bundle, so it has to be set and present there.
			out.print(Util.encodeStringForJavaScript(mBundle.getString(mCloseTooltipKey)));
			out.println("');");
			out.println("</script>");
		}
		catch(IOException | InternalServerException e)
		{
			// Both write failures and icon or bundle resolution failures surface as a
			// JspException.
			throw new JspException(e);
		}
		return EVAL_PAGE;
	}

	public void setPrepareOnly(final boolean prepareOnly)
	{
		mPrepareOnly= prepareOnly;
	}

	public void setTargetID(final String targetID)
	{
		mTargetID= targetID;
	}

	public void setOrientation(final String orientation)
	{
		mOrientation= orientation;
	}

	public void setWidth(final int width)
	{
		mWidth= width;
	}

	public void setCloseTooltipKey(final String closeTooltipKey)
	{
		mCloseTooltipKey= closeTooltipKey;
	}

	public void setOffsetLeft(final int offsetLeft)
	{
		mOffsetLeft= offsetLeft;
	}

	public void setzIndex(final int zIndex)
	{
		mZIndex= zIndex;
	}
}
