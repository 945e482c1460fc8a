/*
 * Renders a JSP tag as an HTML table that frames its body in a box with rounded corners, an
 * optional shadow and optional outer-corner images. doStartTag writes the table opening and the
 * body cell's opening div through writeStart. The body is then included, and doEndTag closes the
 * markup through writeEnd. The two static writers must therefore run in that order with the same
 * radius, colors, outer and shadow values for the tags to balance. The startOnly and endOnly
 * attributes let separate tag instances emit only the opening or only the closing half. Image file
 * names come from RoundedBoxImage and SpeechBubblePinImage, and color attributes are resolved
 * through a static alias map that RoundedCornerImageTag also reads.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.servlet.RoundedBoxImage;
import com.mitevik.lib.servlet.RoundedBoxImage.Position;
import com.mitevik.lib.servlet.SpeechBubblePinImage;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public final class RoundedBoxTag extends TagSupport
	{
	private String mID;
	/**
	 * Hex color without a leading '#', because the writers add '#' where CSS needs it; white when
	 * the attribute is not set.
	 */
	private String mBackgroundColor = "ffffff";
	private String mLineColor;
	/**
	 * Kept as a string and parsed with Integer.parseInt in every writer and image lookup, so a
	 * non-numeric radius fails with NumberFormatException only when the box is rendered.
	 */
	private String mRadius = "10";
	private String mAlign;
	private String mWidth;
	private String mHeight;
	private String mStyle;
	private String mCornerZIndex;
	/**
	 * When true, the corners are drawn as image cells around the body cell instead of as
	 * absolutely positioned images inside it.
	 */
	private boolean mOuter;
	private boolean mShadow;
	private boolean mStartOnly;
	private boolean mEndOnly;

	//speech bubble pin
	private String mSpeechBubblePinSize;
	private String mSpeechBubblePinId;
	private boolean mSpeechBubblePinRightAlign;
	/**
	 * Ignored when right alignment is also set, because writeEnd tests right alignment first.
	 */
	private boolean mSpeechBubblePinCentered;
	
	//maps alias names to color values.
	public static HashMap<String, String> sColorAliases = new HashMap<String, String>();
	
	/**
	 * EVAL_BODY_INCLUDE writes the body straight into the div left open by writeStart; with
	 * endOnly nothing is written and the body is skipped, while doEndTag still closes the box
	 * unless startOnly is also set.
	 */
	public int doStartTag() throws JspException
		{
		if (mEndOnly)
			{
			return SKIP_BODY;
			}

		try
			{
			writeStart(pageContext.getOut(), mRadius, mLineColor, mBackgroundColor, mOuter, mShadow, mID, mWidth, mHeight, mStyle, mAlign, pageContext);
			}
		catch (IOException e)
			{
			// doStartTag may only throw JspException, so the I/O failure is wrapped.
			throw new JspException("IOException in RoundedBoxTag Start: " + e);
			}

		return EVAL_BODY_INCLUDE;
		}
	
	/**
	 * Emits the table opening and, when shadow or outer is set, a 1px-high top row of corner and
	 * edge cells followed by the start of the middle row with its left edge cell; every path ends
	 * by opening the body cell and a position:relative div that writeEnd's absolutely positioned
	 * corners and pin depend on.
	 */
	public static void writeStart(JspWriter out, String radius, String lineColor, String backgroundColor, boolean outer, boolean shadow, String id,
			String width, String height, String inlineStyle, String align, PageContext pageContext) throws IOException
		{

		out.print("<table ");
		if (id != null)
			{
            out.print(" id=\"");
			out.print(id);
            out.print('"');
			}

		// The caller's style comes first, and width, height and alignment are appended after it,
		// each separated by '; '.
		StringBuilder inlineStyleBuilder = new StringBuilder(inlineStyle == null ? "" : inlineStyle);

		if (width != null)
			{
			if (inlineStyleBuilder.length() > 0)
				{
                inlineStyleBuilder.append("; ");
				}
            inlineStyleBuilder.append("width:").append(width);
			// A bare number gets px, so width "200" becomes width:200px, while "50%" and "120px"
			// pass through unchanged.
			if (!width.endsWith("%") && !width.endsWith("px"))
				{
                inlineStyleBuilder.append("px");
				}
			}
		if (height != null)
			{
			if (inlineStyleBuilder.length() > 0)
				{
                inlineStyleBuilder.append("; ");
				}
            inlineStyleBuilder.append("height:").append(height);
			if (!height.endsWith("%") && !height.endsWith("px"))
				{
                inlineStyleBuilder.append("px");
				}
			}

		// Horizontal placement uses auto margins; an unrecognised value adds only the separator.
		if (align != null)
			{
			if (inlineStyleBuilder.length() > 0)
				{
                inlineStyleBuilder.append("; ");
				}

			switch (align.toLowerCase())
				{
				case "left":
					{
                    inlineStyleBuilder.append("margin-right:auto;");
					break;
					}
				case "right":
					{
                    inlineStyleBuilder.append("margin-left:auto;");
					break;
					}
				case "center":
					{
                    inlineStyleBuilder.append("margin-left:auto; margin-right:auto;");
					break;
					}
				}
			}

		// The style attribute is left out entirely when nothing was collected.
		if (inlineStyleBuilder.length() > 0)
			{
			out.print(" style=\"");
			out.print(inlineStyleBuilder);
            out.print('"');
			}
		out.println('>');

		if (shadow || outer)
			{
			out.print("<tr style=\"height:1px\">");

			// Side of the outer corner cells: radius plus 5 with shadow, plus 1 without, e.g.
			// radius 10 gives 15px or 11px.
			int outerImageSide = Integer.parseInt(radius) + (shadow ? 5 : 1);
			//top left corner
			if (outer)
				{
				out.print("<td style=\"padding:0; line-height:1px; width:" + outerImageSide + "px; height:" + outerImageSide
						+ "px\"><img alt=\"\" src=\"");
				out.print(getImageURL(Position.TOPLEFTOUTER, pageContext, radius, backgroundColor, lineColor, shadow));
                out.println("\"></td>");
				}
			else
				{
				// Only reached with shadow on and outer off; this 4px spacer matches the 4px
				// shadow edge cells.
				out.print("<td style=\"line-height:1px; width:4px; height:4px\"></td>");
				}

			//top side
			if (shadow)
				{
				if (outer)
					{
					out.print("<td style=\"padding:0; line-height:1px; height:" + outerImageSide + "px; background:url('");
					out.print(getImageURL(Position.TOPOUTER, pageContext, radius, backgroundColor, lineColor, shadow));
                    out.print("')\"></td>");
					}
				else
					{
					out.print("<td style=\"line-height:1px; height:4px; background:url('");
					out.print(getImageURL(Position.TOP, pageContext, radius, backgroundColor, lineColor, shadow));
                    out.print("'); background-repeat:repeat-x;\"></td>");
					}
				}
			else
				{
				// Here outer is on and shadow off, so the edge is a 1px CSS border in lineColor,
				// and a 1px blank image keeps the cell from collapsing.
				out.print("<td style=\"line-height:1px; height:100%; border-top:1px solid #" + lineColor + "; background:#" + backgroundColor
						+ "\"><img width=\"1\" height=\"1\" src=\"" + ((HttpServletRequest) pageContext.getRequest()).getContextPath()
						+ "/images/blank.gif\"/></td>");
				}

			//top right corner
			if (outer)
				{
				out.print("<td style=\"padding:0; line-height:1px; width:" + outerImageSide + "px; height:" + outerImageSide
						+ "px\"><img alt=\"\" src=\"");
				out.print(getImageURL(Position.TOPRIGHTOUTER, pageContext, radius, backgroundColor, lineColor, shadow));
                out.println("\"></td>");
				}
			else
				{
				out.print("<td style=\"line-height:1px; width:4px; height:4px\"></td>");
				}

			out.print("</tr>");
			
			// The middle row holds the left edge, the body cell and, added later by writeEnd, the
			// right edge.
			out.print("<tr style=\"height:100%;\">");

			//left side
			if (shadow)
				{
				if (outer)
					{
					out.print("<td style=\"height:100%; padding:0; background:url('");
					out.print(getImageURL(Position.LEFTOUTER, pageContext, radius, backgroundColor, lineColor, shadow));
                    out.print("')\"></td>");
					}
				else
					{
					out.print("<td style=\"height:100%; width:4px; background:url('");
					out.print(getImageURL(Position.LEFT, pageContext, radius, backgroundColor, lineColor, shadow));
                    out.print("')\">");
					//blank image acts as a spacer for the cell
					out.print("<img alt=\"\" style=\"width:4px\" src=\""
							+ ((HttpServletRequest) pageContext.getRequest()).getContextPath() + "/images/blank.gif\"/>");
					out.print("</td>");
					}
				}
			else
				{
				out.print("<td style=\"height:100%; border-left:1px solid #" + lineColor + "; background:#" + backgroundColor
						+ "\"><img style=\"width:1px; height:1px\" src=\"" + ((HttpServletRequest) pageContext.getRequest()).getContextPath()
						+ "/images/blank.gif\"/></td>");
				}

			// Opens the body cell and its relative div; writeEnd closes both before emitting the
			// right edge cell.
			out.println("<td style=\"height:100%; padding:0;\"><div style=\"position:relative; width:100%; height:100%\">");
			}
		else
			{
			// Plain box with no edge cells: writeEnd draws all four corners inside this div.
			out.println("<tr><td style=\"padding:0;\"><div style=\"position:relative; width:100%; height:100%;\">");
			}
		}

	/**
	 * Always returns EVAL_PAGE; with startOnly the markup is left open for a later tag to close.
	 */
	public int doEndTag() throws JspException
		{
		if (!mStartOnly)
			{
			try
				{
				writeEnd(pageContext.getOut(), mRadius, mLineColor, mBackgroundColor, mOuter, mShadow, mCornerZIndex, mSpeechBubblePinId,
						mSpeechBubblePinSize, mSpeechBubblePinRightAlign, mSpeechBubblePinCentered, pageContext);
				}
			catch (IOException e)
				{
				throw new JspException("IOException in RoundedBoxTag End: " + e);
				}
			}

		return EVAL_PAGE;
		}
	
	/**
	 * Closes exactly the div, cells and rows that writeStart opened for the same outer and shadow
	 * flags, after first adding the optional pin and, when outer is off, the corner images inside
	 * the still-open div.
	 */
	public static void writeEnd(JspWriter out, String radius, String lineColor, String backgroundColor, boolean outer, boolean shadow, String cornerZIndex, String speechBubblePinId, String speechBubblePinSize, boolean speechBubblePinRightAlign, boolean speechBubblePinCentered, PageContext pageContext) throws IOException
		{
		int corners = Integer.parseInt(radius);
		// Same formula as writeStart, so the bottom corner cells line up with the top ones.
		int outerImageSide = Integer.parseInt(radius) + (shadow ? 5 : 1);

		if (speechBubblePinSize != null)
			{
			out.print("<div");
			if (speechBubblePinId != null)
				{
				out.print(" id=\"");
				out.print(speechBubblePinId);
				out.print("\"");
				}
			out.print(" style=\"position:absolute; width:100%;");

			//horizontal alignment of the pin
			if (speechBubblePinRightAlign)
				{
				out.print("text-align:right;\">");
				}
			else if (speechBubblePinCentered)
				{
				out.print("text-align:center;\">");
				}
			else
				{
				out.print("text-align:left;\">");
				}

			// The pin is shifted down by radius + 1 px, e.g. 11px for the default radius 10.
			out.print("<img alt=\"\" style=\"position:relative; vertical-align:top; top:");
			out.print(corners + 1);
			out.print("px;\" src=\"");
			out.print(((HttpServletRequest) pageContext.getRequest()).getContextPath());
			out.print("/images/speechBubblePin/");
			out.print(SpeechBubblePinImage.getFileName(Integer.parseInt(speechBubblePinSize), backgroundColor, lineColor, shadow));
			out.print("\">");
			out.print("</div>");
			}

		// With shadow the corner images sit 4px outside the body div so they cover the 4px shadow
		// edge cells; without shadow they sit flush with it.
		if (!outer)
			{
			String cornerOffset = shadow ? "-4px" : "0";
			//top left corner
			out.print("<img alt=\"\" src=\"");
			out.print(getImageURL(Position.TOPLEFT, pageContext, radius, backgroundColor, lineColor, shadow));
			out.print("\" style=\"position:absolute; top:");
			out.print(cornerOffset);
			out.print("; left:");
			out.print(cornerOffset);
			// z-index is written only when the attribute was given.
			if (cornerZIndex != null)
				{
				out.print("; z-index:");
				out.print(cornerZIndex);
				}
            out.println("\">");

			//top right corner
			out.print("<img alt=\"\" src=\"");
			out.print(getImageURL(Position.TOPRIGHT, pageContext, radius, backgroundColor, lineColor, shadow));
			out.print("\" style=\"position:absolute; top:");
			out.print(cornerOffset);
			out.print("; right:");
			out.print(cornerOffset);
			if (cornerZIndex != null)
				{
				out.print("; z-index:");
				out.print(cornerZIndex);
				}
            out.println("\">");

			//bottom left corner
			out.print("<img alt=\"\" src=\"");
			out.print(getImageURL(Position.BOTTOMLEFT, pageContext, radius, backgroundColor, lineColor, shadow));
			out.print("\" style=\"position:absolute; bottom:");
			out.print(cornerOffset);
			out.print("; left:");
			out.print(cornerOffset);
			if (cornerZIndex != null)
				{
				out.print("; z-index:");
				out.print(cornerZIndex);
				}
            out.println("\">");

			//bottom right corner
			out.print("<img alt=\"\" src=\"");
			out.print(getImageURL(Position.BOTTOMRIGHT, pageContext, radius, backgroundColor, lineColor, shadow));
			out.print("\" style=\"position:absolute; bottom:");
			out.print(cornerOffset);
			out.print("; right:");
			out.print(cornerOffset);
			if (cornerZIndex != null)
				{
				out.print("; z-index:");
				out.print(cornerZIndex);
				}
            out.println("\">");
			}

		// Only the framed layouts have a right edge and a bottom row to close.
		if (shadow || outer)
			{
			out.print("</div></td>");

			//right side
			if (shadow)
				{
				if (outer)
					{
					out.print("<td style=\"height:100%; padding:0; background:url('");
					out.print(getImageURL(Position.RIGHTOUTER, pageContext, radius, backgroundColor, lineColor, shadow));
                    out.print("')\"></td>");
					}
				else
					{
					out.print("<td style=\"height:100%; width:4px; background:url('");
					out.print(getImageURL(Position.RIGHT, pageContext, radius, backgroundColor, lineColor, shadow));
                    out.print("')\">");
					//blank image acts as a spacer for the cell
					out.print("<img alt=\"\" style=\"width:4px\" src=\""
							+ ((HttpServletRequest) pageContext.getRequest()).getContextPath() + "/images/blank.gif\"/>");
					out.print("</td>");
					}
				}
			else
				{
				out.print("<td style=\"height:100%; border-right:1px solid #" + lineColor + "; background:#" + backgroundColor
						+ "\"><img alt=\"\" style=\"width:1px; height:1px\" src=\"" + ((HttpServletRequest) pageContext.getRequest()).getContextPath()
						+ "/images/blank.gif\"/></td>");
				}

			// Ends the middle row and opens the 1px-high bottom row.
			out.print("</tr><tr style=\"height:1px\">");

			//bottom left corner
			if (outer)
				{
				out.print("<td style=\"padding:0; line-height:1px; width:" + outerImageSide + "px; height:" + outerImageSide
						+ "px\"><img alt=\"\" src=\"");
				out.print(getImageURL(Position.BOTTOMLEFTOUTER, pageContext, radius, backgroundColor, lineColor, shadow));
                out.println("\"></td>");
				}
			else
				{
				out.print("<td style=\"line-height:1px; width:4px; height:4px\"></td>");
				}

			//bottom side
			if (shadow)
				{
				if (outer)
					{
					out.print("<td style=\"padding:0; line-height:1px; background:url('");
					out.print(getImageURL(Position.BOTTOMOUTER, pageContext, radius, backgroundColor, lineColor, shadow));
                    out.print("')\"></td>");
					}
				else
					{
					out.print("<td style=\"line-height:1px; height:4px; background:url('");
					out.print(getImageURL(Position.BOTTOM, pageContext, radius, backgroundColor, lineColor, shadow));
                    out.print("'); background-repeat:repeat-x;\"></td>");
					}
				}
			else
				{
				out.print("<td style=\"line-height:1px; width:100%; border-bottom:1px solid #" + lineColor + "; background:#" + backgroundColor
						+ "\"><img style=\"width:1px; height:1px\" src=\"" + ((HttpServletRequest) pageContext.getRequest()).getContextPath()
						+ "/images/blank.gif\"/></td>");
				}

			//bottom right corner
			if (outer)
				{
				out.print("<td style=\"padding:0; line-height:1px; width:" + outerImageSide + "px; height:" + outerImageSide
						+ "px\"><img alt=\"\" src=\"");
				out.print(getImageURL(Position.BOTTOMRIGHTOUTER, pageContext, radius, backgroundColor, lineColor, shadow));
                out.println("\"></td>");
				}
			else
				{
				out.println("<td style=\"line-height:1px; width:4px; height:4px\"></td>");
				}
			out.println("</tr></table>");
			}
		else
			{
			// Plain layout: closes the single div, cell, row and table.
			out.println("</div></td></tr></table>");
			}
		}
	
	/**
	 * Builds a context-relative URL under /images/roundedBox/ from the file name RoundedBoxImage
	 * derives from position, parsed radius, colors and shadow flag.
	 */
	private static String getImageURL(Position position, PageContext pageContext, String radius, String backgroundColor, String lineColor, boolean shadow)
		{

		return ((HttpServletRequest) pageContext.getRequest()).getContextPath() + "/images/roundedBox/"
				+ RoundedBoxImage.getFileName(position, Integer.parseInt(radius), backgroundColor, lineColor, shadow);
		}

	@Override
	public void setId(String id)
		{
		mID = id;
		}

	/**
	 * A value registered as an alias is replaced by its color; any other value, a hex color
	 * included, is stored as given.
	 */
	public void setBackgroundColor(String backgroundColor)
		{
		String colorAlias = sColorAliases.get(backgroundColor);
		if (colorAlias != null)
			{
			backgroundColor = colorAlias;
			}
		mBackgroundColor = backgroundColor;
		}

	public void setLineColor(String lineColor)
		{
		String colorAlias = sColorAliases.get(lineColor);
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

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; null and every other
	 * value give false.
	 */
	public void setShadow(String shadow)
		{
		mShadow = Boolean.parseBoolean(shadow);
		}

	public void setOuter(String outer)
		{
		mOuter = Boolean.parseBoolean(outer);
		}

	public void setAlign(String align)
		{
		mAlign = align;
		}

	public void setWidth(String width)
		{
		mWidth = width;
		}

	public void setHeight(String height)
		{
		mHeight = height;
		}

	public void setStyle(String style)
		{
		mStyle = style;
		}
	
	public void setCornerZIndex(String cornerZIndex)
		{
		mCornerZIndex = cornerZIndex;
		}
	
	public void setStartOnly(String startOnly)
		{
		mStartOnly = Boolean.parseBoolean(startOnly);
		}
	
	public void setEndOnly(String endOnly)
		{
		mEndOnly = Boolean.parseBoolean(endOnly);
		}

	/**
	 * Registering an alias again replaces its color, but tags whose setters already ran keep the
	 * color they resolved.
	 */
	public static void registerColorAlias(String alias, String color)
		{
		sColorAliases.put(alias, color);
		}
	
	public void setSpeechBubblePinSize(String speechBubblePinSize)
		{
		mSpeechBubblePinSize = speechBubblePinSize;
		}
	
	public void setSpeechBubblePinId(String speechBubblePinId)
		{
		mSpeechBubblePinId = speechBubblePinId;
		}
	
	public void setSpeechBubblePinRightAlign(String speechBubblePinRightAlign)
		{
		mSpeechBubblePinRightAlign = Boolean.parseBoolean(speechBubblePinRightAlign);
		}
	
	/**
	 * Unlike the other flags, this setter takes a boolean rather than a string.
	 */
	public void setSpeechBubblePinCentered(boolean speechBubblePinCentered)
		{
		mSpeechBubblePinCentered = speechBubblePinCentered;
		}
	}
