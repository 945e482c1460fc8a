/*
 * Emits a hover-triggered action link plus a hidden, absolutely positioned layer whose content is
 * the tag body. doStartTag checks the label parameters, walks up to the nearest PopupContainerTag
 * to draw a menu number, and writes the span, the link and the opening layer div; doEndTag closes
 * the div and the span. The shared number ties the link's onmouseover value of popupOverActionLink
 * to the popupActionLinkSpan and popupMenu ids, so each layer in a container gets its own set.
 */
package com.mitevik.lib.struts;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

import org.apache.struts.util.RequestUtils;

public final class PopupLayerTag extends EnableAwareTag {

	/**
	 * Define a popup layer for an action link given by mKey or mText.
	 * To be used within a PopupContainerTag.
	 */

	// ---------------------------------------------------------- Public Methods

	@Override
	public int doStartTag() throws JspException {

		// Exactly one of key or text is required, but only when a layer id is set; without one,
		// this check is skipped.
		if (mLayerID != null) {
			int neededParams = 0;
			if (mKey != null) {
				neededParams++;
			}
			if (mText != null) {
				neededParams++;
			}
			if (neededParams != 1) {
				throw new JspException("Specify either a key or the text for the link and the layer text.");
			}
		}

		Tag t = getParent();
		PopupContainerTag container;
		// Starts at the direct parent and climbs until a PopupContainerTag is found, so the layer
		// may sit at any depth inside the container.
		while (!((t) instanceof PopupContainerTag)) {
			t = t.getParent();
		}
		container = (PopupContainerTag) t;
		int menuNum = container.getNextMenuNumber();

		try {
			JspWriter postHead = pageContext.getOut();


			postHead.print( "<span id=\"popupActionLinkSpan" + menuNum + "\">");
			postHead.print("<a href=\"\" onclick=\"return false\""
					+ " onmouseover=\"popupOverActionLink=" + menuNum + "; popupAlignment='left'\" onmouseout=\"popupOverActionLink=-1\">");
			// A key is resolved through the Struts message resources; otherwise the literal text
			// is printed.
			postHead.print(mKey != null ? RequestUtils.message(pageContext, null, null, mKey) : mText);
			postHead.println("</a>");

			// The layer starts hidden at the page origin with z-index 1, under the id matching
			// this link's menu number.
			postHead.println("<div id=\"popupMenu" + menuNum + "\"" +
				" style=\"visibility:hidden; position:absolute; z-index:1; left:0; top:0\">");

			return EVAL_BODY_INCLUDE;
		}
		catch (IOException e) {
			throw new JspException("IOException in doStartTag() of " + getClass().getSimpleName() + e);
		}
	}

	@Override
	public int doEndTag() throws JspException {

		try {
			JspWriter postBody = pageContext.getOut();
			postBody.println("</div>");
			postBody.println("</span>");
		}
		catch (IOException e) {
			throw new JspException("IOException in doEndTag() of " + getClass().getSimpleName() + e);
		}

		return EVAL_PAGE;
	}
}
