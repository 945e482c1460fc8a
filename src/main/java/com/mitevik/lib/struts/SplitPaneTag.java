package com.mitevik.lib.struts;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * The tag holds up to two panes and becomes a pane itself
 * When this tag is nested inside another pane tag
 * then it knows about the parent and the size of the pane
 * must be set to the size specified in the tag attributes (but only if it specified)
 */

public class SplitPaneTag extends PaneTag {

	/**
	 * The specifies whether the pane should be horizontal
	 * - means that separator should stretch horizontally
	 */
	private String mHorizontalSeparatorCssClass;

	/**
	 * The specifies whether the pane should be vertical
	 * - means that separator should stretch vertically
	 */
	private String mVerticalSeparatorCssClass;

	/**
	 * The size of the first pane; the second one takes
	 * the rest part
	 */
	private String mFirstPaneSize;

	private boolean mSeparatorRendered;

	private Vector<PaneTag> mChildren = new Vector<PaneTag>();

	public int doStartTag() throws JspException {
		// The flag is reset at each start, so the separator is written once per rendering.
		mSeparatorRendered = false;
		mChildren.clear();

		final JspWriter lWriter = pageContext.getOut();

		if (mPaneHandlerClass == null) {
			mPaneHandlerClass = "SplitPaneHandler";
		}
		try {
			final Tag lParent = getParent();

			// A nested split pane must sit directly inside another split pane. It registers itself
			// before writing its own div, so the parent counts it and sets its size.
			if (lParent instanceof PaneTag) {
				if (!(lParent instanceof SplitPaneTag)) {
					throw new JspException("Wrong nesting: outer tag must be split pane tag here");
				}
				((SplitPaneTag)lParent).registerAsChild(this);
			}

			lWriter.println("<div id='" + mCssId + "'" + getStyle() + (mCssClass == null ? "" : " class='" + mCssClass + "'") + " onmousedown='" + mPaneHandlerName + ".handleMouseDown(event);' onmouseup='" + mPaneHandlerName + ".handleMouseUp();' onmousemove='" + mPaneHandlerName + ".dragSeparator(event);'>");

			return EVAL_BODY_INCLUDE;
		}
		catch (IOException ioe) {
			throw new JspException("Unable to write tag start", ioe);
		}
	}

	public int doEndTag() throws JspException {
		final JspWriter lWriter = pageContext.getOut();

		try {
			// Exactly two child panes are required. Any other number fails the page.
			if (mChildren.size() == 2) {
				lWriter.println("</div>");
			}
			else {
				throw new JspException("Split pane container tag must have two children");
			}

			final Tag lParent = getParent();
			// Each child asks its parent to render the separator once its own div is closed. Only
			// the first call writes anything, so the separator lands between the first and second
			// child.
			if (lParent instanceof SplitPaneTag) {
				((SplitPaneTag)lParent).renderSeparator();
			}

			final PaneTag lFirstPane = mChildren.elementAt(0);
			final PaneTag lSecondPane = mChildren.elementAt(1);

			lWriter.println("<script>");
			lWriter.print(mPaneHandlerName + "= new " + mPaneHandlerClass + "(");
			lWriter.print("'" + mCssId + "',");
			lWriter.print("'" + lFirstPane.getCssId() + "',");
			lWriter.print("'" + getSeparatorId() + "',");
			lWriter.print("'" + lSecondPane.getCssId() + "',");
			// The final constructor argument is true exactly when a horizontal separator class was
			// set.
			lWriter.print(String.valueOf(mHorizontalSeparatorCssClass != null));
			lWriter.println(");");

			if (lFirstPane.getPaneHandlerName() != null) {
				lWriter.println(mPaneHandlerName + ".setFirstBoxPaneHandler(" + lFirstPane.getPaneHandlerName() + ")");
			}
			if (lSecondPane.getPaneHandlerName() != null) {
				lWriter.println(mPaneHandlerName + ".setSecondBoxPaneHandler(" + lSecondPane.getPaneHandlerName() + ")");
			}

			lWriter.println("</script>");

			return EVAL_PAGE;
		}
		catch (IOException ioe) {
			throw new JspException("Unable to write tag end", ioe);
		}
	}

	public boolean isHorizontal() {
		return mHorizontalSeparatorCssClass != null;
	}

	/**
	 * Returns the separator id to be used in rendering
	 * operations in order to capture pane DOM nodes
	 */
	private String getSeparatorId() {
		return mCssId + "_separator";
	}

	public void renderSeparator() throws IOException {
		final JspWriter lWriter = pageContext.getOut();
		if (!mSeparatorRendered) {
			// The separator is horizontal whenever a horizontal class is set, even if a vertical
			// one is set too.
			if (isHorizontal()) {
				lWriter.println("<div id='" + getSeparatorId() + "' style='position:absolute; width:100%' class='" + mHorizontalSeparatorCssClass + "'><!----></div>");
			}
			else {
				lWriter.println("<div id='" + getSeparatorId() + "' style='position:absolute; height:100%' class='" + mVerticalSeparatorCssClass + "'><!----></div>");
			}
			mSeparatorRendered = true;
		}
	}

	public void registerAsChild(PaneTag pChild) throws JspException {
		// A third child is refused. The check runs before the add, so the list never holds more
		// than two.
		if (mChildren.size() == 2) {
			throw new JspException("Illegally trying to add third child, only two children allowed");
		}
		mChildren.add(pChild);
		if (mChildren.size() == 1) {
			// Only the first child gets an explicit size; the second takes the rest. The default
			// is 50%. For example, a horizontal pane with firstPaneSize "30%" gives the first
			// child "height:30%".
			final String lSize = mFirstPaneSize == null ? "50%" : mFirstPaneSize;
			pChild.setmSize(isHorizontal() ? "height:" + lSize : "width:" + lSize);
		}
	}

	public void setHorizontalSeparatorClass(String pHorizontalSeparatorCssClass) {
		mHorizontalSeparatorCssClass = pHorizontalSeparatorCssClass;
	}

	public void setVerticalSeparatorClass(String pVerticalSeparatorCssClass) {
		mVerticalSeparatorCssClass = pVerticalSeparatorCssClass;
	}

	public void setFirstPaneSize(String pFirstPaneSize) {
		mFirstPaneSize = pFirstPaneSize;
	}
}
