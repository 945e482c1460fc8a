/*
 * Renders a JSP tag as a single absolutely positioned rounded-corner image, using the same
 * RoundedBoxImage file naming and shared color aliases as RoundedBoxTag. All output happens in
 * doEndTag, where the position name picks the image and decides whether the offsets are applied
 * from the top or bottom and from the left or right.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.servlet.RoundedBoxImage;
import com.mitevik.lib.servlet.RoundedBoxImage.Position;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public final class RoundedCornerImageTag extends TagSupport
	{
	private String mPosition;
	private String mBackgroundColor = "ffffff";
	private String mLineColor;
	private String mRadius = "10";
	private boolean mShadow;
	/**
	 * Written verbatim as CSS values, so they need a unit unless zero.
	 */
	private String mXOffset = "0";
	private String mYOffset = "0";

	public int doEndTag() throws JspException
		{
		try
			{
			JspWriter out = pageContext.getOut();
			//determine position
			Position position = RoundedBoxImage.Position.valueOf(mPosition.toUpperCase());
			if (position == null || position.mShadow)
				{
					throw new JspException("Invalid position value " + mPosition + " for RoundedCornerImageTag");
				}
			//output the corner image
			out.print("<img alt=\"\" src=\"");
			out.print(((HttpServletRequest) pageContext.getRequest()).getContextPath() + "/images/roundedBox/"
					+ RoundedBoxImage.getFileName(position, Integer.parseInt(mRadius), mBackgroundColor, mLineColor, mShadow));
			out.print("\" style=\"position:absolute; z-index:1000;");
			
			//determine value of top/bottom
			if (position == Position.TOPLEFT || position == Position.TOPLEFTOUTER || position == Position.TOPRIGHT || position == Position.TOPRIGHTOUTER)
				{
				out.print(" top:");
				}
			else
				{
				out.print(" bottom:");
				}
				
			out.print(mYOffset);
			out.print(';');
			
			//determine value of left/right
			if (position == Position.TOPLEFT || position == Position.TOPLEFTOUTER || position == Position.BOTTOMLEFT || position == Position.BOTTOMLEFTOUTER)
				{
				out.print(" left:");
				}
			else
				{
				out.print(" right:");
				}
			
			out.print(mXOffset);
			out.println(";\">");
			}
		catch (IOException e)
			{
			throw new JspException("IOException in RoundedCornerImageTag End: " + e);
			}

		return EVAL_PAGE;
		}

	public void setPosition(String position)
		{
		mPosition = position;
		}

	/**
	 * A value registered as an alias in RoundedBoxTag is replaced by its color; anything else is
	 * stored as given.
	 */
	public void setBackgroundColor(String backgroundColor)
		{
		String colorAlias = RoundedBoxTag.sColorAliases.get(backgroundColor);
		if (colorAlias != null)
			{
			backgroundColor = colorAlias;
			}
		mBackgroundColor = backgroundColor;
		}

	public void setLineColor(String lineColor)
		{
		String colorAlias = RoundedBoxTag.sColorAliases.get(lineColor);
		if (colorAlias != null)
			{
			lineColor = colorAlias;
			}
		mLineColor = lineColor;
		}

	public void setRadius(String radius)
		{
		mRadius = radius;
		}

	public void setShadow(String shadow)
		{
		// True only for "true" in any letter case; null and other values give false.
		mShadow = Boolean.parseBoolean(shadow);
		}

	public void setXoffset(String xOffset)
		{
		mXOffset = xOffset;
		}

	public void setYoffset(String yOffset)
		{
		mYOffset = yOffset;
		}
	}
