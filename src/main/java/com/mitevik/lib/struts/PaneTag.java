/*
 * Writes one pane of a SplitPaneTag as a div. On start it checks that the direct parent is a
 * SplitPaneTag, registers with it and opens the div with id, style and optional class. On end it
 * closes the div, has the container render its separator and can emit a script that builds a
 * JavaScript handler for the pane. getStyle builds the style attribute shared by both paths.
 */
package com.mitevik.lib.struts;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/*
 * This tag is used inside SplitPaneTag to create individual panes.
 */
public class PaneTag extends TagSupport
{

	protected String mCssId;
	protected String mCssStyle;
	protected String mCssClass;
	private String mSize;
	protected String mPaneHandlerName; // name of structured javascript object (OF paneHandlerClass type)
	protected String mPaneHandlerClass; //name of javascript functional representing pane handler

	
	public String getCssId()
	{
		return mCssId;
	}

	public void setCssId(String cssId)
	{
		mCssId = cssId;
	}

	public String getCssStyle()
	{
		return mCssStyle;
	}

	public void setCssStyle(String cssStyle)
	{
		mCssStyle = cssStyle;
	}

	public String getCssClass()
	{
		return mCssClass;
	}

	public void setCssClass(String cssClass)
	{
		mCssClass = cssClass;
	}

	public void setmSize(String mSize)
	{
		this.mSize = mSize;
	}

	@Override
	public int doStartTag() throws JspException
	{
		Tag tag = getParent();

		// The parent check is repeated in doEndTag because both phases need the container.
		if (tag instanceof SplitPaneTag ==false)
			throw new JspException("Wrong nesting: outer tag must be split pane container tag here");

		SplitPaneTag my_container = (SplitPaneTag) tag;
		my_container.registerAsChild(this);
		try
		{
			JspWriter out = pageContext.getOut();
			// The class attribute is left out when no CSS class is set; the style attribute is
			// always written.
			out.println("<div id='" + mCssId + "'" + getStyle() + (mCssClass == null ? "" : " class='" + mCssClass + "'") + ">");
		}
		catch (IOException e)
		{
			throw new JspException("Unable to write tag start", e);
		}

		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException
	{
		JspWriter out = pageContext.getOut();

		Tag tag = getParent();

		if (tag instanceof SplitPaneTag ==false)
			throw new JspException("Wrong nesting: outer tag must be split pane container tag here");

		SplitPaneTag my_container = (SplitPaneTag) tag;
		try
		{
			out.println("</div>");
			// The container's separator is rendered right after this pane's closing div, so it
			// falls between consecutive panes in the output.
			my_container.renderSeparator();
			if (mPaneHandlerName!=null)
			{
				out.println("<script>");
				// With handler name "left", class "PaneHandler" and id "p1", this writes: left=
				// new PaneHandler('p1');
				out.print(mPaneHandlerName + "= new " + mPaneHandlerClass + "(");
				out.print("'" + mCssId + "'"); //pane id
				out.println(");");
				out.println("</script>");
			}
			return EVAL_PAGE;
		}
		catch (IOException e)
		{
			throw new JspException("Unable to write tag end", e);
		}
	}

	protected String getStyle()
	{
		// For style "color:red" and size "width:30%" the result is " style='color:red; width:30%;
		// position:absolute; '".
		StringBuilder sb = new StringBuilder(" style='");
		if (mCssStyle != null)
			sb.append(mCssStyle).append("; ");
		if (mSize != null)
			sb.append(mSize).append("; ");

		// Instances that are themselves SplitPaneTags get relative positioning, and plain panes
		// get absolute positioning.
		sb.append(this instanceof SplitPaneTag? "position:relative;" : "position:absolute;");

		sb.append(" '");
		return sb.toString();
	}

	public String getPaneHandlerName()
	{
		return mPaneHandlerName;
	}

	public void setPaneHandlerName(String paneHandlerName)
	{
		mPaneHandlerName = paneHandlerName;
	}

	public String getPaneHandlerClass()
	{
		return mPaneHandlerClass;
	}

	public void setPaneHandlerClass(String paneHandlerClass)
	{
		mPaneHandlerClass = paneHandlerClass;
	}
}
