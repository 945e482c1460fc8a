/*
 * Renders one pane of a tiled container as a styled div from a JSP custom tag that must sit
 * directly inside a TiledPaneTag. The start tag registers with that parent, then writes the
 * opening div, whose inline style comes from this tag's attributes and the parent's side-by-side
 * flag, and includes the body. The end tag closes the div, asks the parent to render a separator,
 * and, when a handler name is set, writes a script creating that handler for the div.
 */
package com.mitevik.lib.struts;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TiledPaneTagBase extends TagSupport {

	//// Attributes

	// Contributed attributes
	protected String mCssId;
	protected String mCssStyle;
	protected String mCssClass;
	protected String mHeight;
	protected String mWidth;
	protected String mPaneHandlerName;
	protected String mPaneHandlerClass;
	protected String mPaneName;
	protected boolean mPaneVisible = true;

	// Own attributes
	private int mPositioningOffset = -1;

	//// Accessors

	public String getCssId() {
		return mCssId;
	}

	public void setCssId(String pCssId) {
		mCssId = pCssId;
	}

	public String getCssStyle() {
		return mCssStyle;
	}

	public void setCssStyle(String pCssStyle) {
		mCssStyle = pCssStyle;
	}

	public String getCssClass() {
		return mCssClass;
	}

	public void setCssClass(String pCssClass) {
		mCssClass = pCssClass;
	}

	public void setHeight(String pHeight) {
		mHeight = pHeight;
	}

	public void setWidth(String pWidth) {
		mWidth = pWidth;
	}

	public void setPaneVisible(boolean pPaneVisible) {
		mPaneVisible = pPaneVisible;
	}

	public boolean isPaneVisible() {
		return mPaneVisible;
	}

	public void setPositioningOffset(int pLeft) {
		mPositioningOffset = pLeft;
	}

	//// Overridden methods

	@Override
	public int doStartTag() throws JspException {

		if(!(getParent() instanceof TiledPaneTag)) {
			throw new JspException("Wrong nesting: outer tag must be split pane container tag here");
		}

		TiledPaneTag lParent = (TiledPaneTag)getParent();
		// Registration with the parent comes before any markup is written.
		lParent.registerAsChild(this);

		try {
			// The class attribute is left out entirely when no CSS class is set; getStyle's result
			// starts with a space so it can follow the id attribute directly.
			pageContext.getOut().println("<div id='" + mCssId + "'" + getStyle(lParent.isSideBySide()) + (mCssClass == null ? "" : " class='" + mCssClass + "'" )+ ">");
		} catch(IOException e) {
			throw new JspException("Unable to write tag start", e);
		}

		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		JspWriter lJspWriter = pageContext.getOut();

		if(!(getParent() instanceof TiledPaneTag)) {
			throw new JspException("Wrong nesting: outer tag must be split pane container tag here");
		}

		TiledPaneTag lParent = (TiledPaneTag)getParent();

		try {
			lJspWriter.println("</div>");

			// Render separator after CURRENT pane
			lParent.renderSeparator();

			// Instantiate handler
			if(mPaneHandlerName != null) {
				// With handler name h, class C, id p1 and pane name x, this writes "h= new
				// C('p1','x');"; without a pane name only the id is passed.
				lJspWriter.println("<script>");
				lJspWriter.print(mPaneHandlerName + "= new " + mPaneHandlerClass + "(");
				lJspWriter.print("'" + mCssId + "'");
				if(mPaneName != null) {
					lJspWriter.print(",'" + mPaneName + "'");
				}
				lJspWriter.println(");");
				lJspWriter.println("</script>");
			}
		} catch(IOException e) {
			throw new JspException("Unable to write tag end", e);
		}

		return EVAL_PAGE;
	}

	//// Service methods

	protected String getStyle(boolean pSideBySide) {
		StringBuilder lStringBuilder = new StringBuilder();
		lStringBuilder.append(" style='overflow: hidden; ");

		if(mCssStyle != null) {
			lStringBuilder.append(mCssStyle).append("; ");
		}

		if(mWidth != null) {
			lStringBuilder.append("width:").append(mWidth).append("; ");
		}

		if(mHeight != null) {
			lStringBuilder.append("height:").append(mHeight).append("; ");
		} else {
			// With no height given, the pane gets zero height rather than none.
			lStringBuilder.append("height:0;");
		}

		if(pSideBySide && mPositioningOffset > -1) {
			lStringBuilder.append("left:").append(mPositioningOffset).append("px; ");
		}

		if(mPaneVisible) {
			lStringBuilder.append("display:block;");
		} else {
			lStringBuilder.append("display:none;");
		}

		lStringBuilder.append(pSideBySide ? "position:absolute;" : "position:relative;");

		lStringBuilder.append(" '");

		return lStringBuilder.toString();
	}

	public String getPaneHandlerName() {
		return mPaneHandlerName;
	}

	public void setPaneHandlerName(String pPaneHandlerName) {
		this.mPaneHandlerName = pPaneHandlerName;
	}

	public void setPaneHandlerClass(String pPaneHandlerClass) {
		this.mPaneHandlerClass = pPaneHandlerClass;
	}

	public void setPaneName(String pPaneName) {
		this.mPaneName = pPaneName;
	}

}
