/*
 * Renders a JSP wrapper around a file input placed in the tag body, so a styled button shows while
 * the real input lies transparent on top of it. doStartTag opens an outer box with an id and an
 * inner button box, defines the stylesheet class that stretches the input over that box, and
 * prints the localized label. doEndTag closes the boxes, optionally adds a box with "no file
 * selected" text, and emits script that finds the first input in the outer box and applies the
 * class. When the text key is set, the script also wraps the input's change handler to show the
 * chosen file name.
 */
package com.mitevik.lib.struts;

import com.mitevik.lib.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.util.RequestUtils;

public class FileUploadWrapperTag extends TagSupport {
	private String mLabelKey;

	private String mNoFileSelectedTextKey;

	private String mOuterBoxStyle;

	private boolean mDisabled;

	/**
	 * Shared by every tag on every page; nextUniqueId is synchronized so concurrent requests never
	 * get the same value.
	 */
	private static volatile long sUniqueIDCounter;

	/**
	 * Marks an id this tag made itself, so doEndTag clears only that one and leaves a page-given
	 * id alone.
	 */
	private boolean mGeneratedId;

	private static synchronized long nextUniqueId() {
		return sUniqueIDCounter++;
	}

	@Override
    public int doStartTag() throws JspException {
		if (getId() == null) {
			setId("fuplctrl" + nextUniqueId());
			mGeneratedId = true;
        }

		JspWriter out = pageContext.getOut();

		try {
			out.print("<div id='" + getId() + "' class='fileSelector");

			if (mDisabled) {
				out.print(" fileSelectorDisabled");
            }

			out.print("' style='display: inline-block;");

			if (mOuterBoxStyle != null) {
				out.print(mOuterBoxStyle);
            }

			out.println("'>");

			out.print("<div class='fileSelectButton' style='" +
					"overflow: hidden; " +
					"position: relative; " +
					"vertical-align: middle; " +
					"display: inline-block;");

			// Without a text box beside it, the button box fills the whole outer box.
			if (mNoFileSelectedTextKey == null) {
				out.print("width:100%;");
			}

			out.println("'>");

			out.println("<style>");

			out.println(".hiddenUploadControl { " +
                    "cursor: inherit; " +
                    "display: block; " +
                    "font-size: 999px; " +
                    "filter: alpha(opacity=0); " +
                    "min-height: 100%; " +
                    "min-width: 100%; " +
                    "opacity: 0; " +
                    "position: absolute; " +
                    "right: 0; " +
                    "text-align: right; " +
                    "top: 0; " +
					'}');

			out.println("</style>");

			out.println(RequestUtils.message(pageContext, null, null, mLabelKey));

			return EVAL_BODY_INCLUDE;
		} catch (IOException e) {
			throw new JspException(e);
        }
    }

	@Override
    public int doEndTag() throws JspException {
		JspWriter out = pageContext.getOut();

		try {
			if (mNoFileSelectedTextKey != null) {
				// No whitespace between the closing and opening tags, so in the script the button
				// box's nextSibling is this text box itself.
				out.print("</div>" +
						"<div style='" +
						"vertical-align: middle; " +
						"display: inline-block'>");

				out.print(RequestUtils.message(pageContext, null, null, mNoFileSelectedTextKey));
			}

			out.println("</div>");

			// A fresh counter value keeps the script variable names unique when several such tags
			// share one page.
			long currentId = nextUniqueId();

			String elemName = "fuplctrlelem" + currentId;
			String onChange = "fuplctrlonchange" + currentId;

			out.println("<script type='text/javascript'>");

			out.println("var " + elemName
                    + " = document.getElementById('" + getId() + "')"
                    + ".getElementsByTagName('input')[0];");

			out.println("if (" + elemName + ") {");

			out.println(elemName + ".className = 'hiddenUploadControl';");

			if (mNoFileSelectedTextKey != null) {
				// The existing change handler is kept and called after the new one, so handlers
				// set on the input still run.
				out.println("var " + onChange + " = " + elemName + ".onchange;");
				out.println(elemName + ".onchange = function() {");
				out.print("this.parentNode.nextSibling.innerHTML = this.value == '' ? '");
				out.print(Util.encodeStringForJavaScript(RequestUtils.message(pageContext, null, null,
						mNoFileSelectedTextKey)));
				// The regex drops every leading segment ending in a backslash, so "C:\dir\a.txt"
				// shows as "a.txt" before being passed to escapeHTMLString.
				out.println("' : escapeHTMLString(this.value.replace(/([^\\\\]*\\\\)*/,''));");
				out.println("if (" + onChange + ")");
				out.println(onChange + ".call(" + elemName + ");");
				out.println("};");
			}

			out.println('}');

			out.println("</script>");

			out.println("</div>");

			if (mGeneratedId) {
				// A reused handler must generate a new id for the next tag.
				setId(null);
				mGeneratedId = false;
			}

			return EVAL_PAGE;
		} catch (IOException e) {
			throw new JspException(e);
        }
    }

	public void setLabelKey(String aLabelKey) {
		mLabelKey = aLabelKey;
    }

	public void setNoFileSelectedTextKey(String aNoFileSelectedTextKey) {
		mNoFileSelectedTextKey = aNoFileSelectedTextKey;
    }

	public void setOuterBoxStyle(String aOuterBoxStyle) {
		mOuterBoxStyle = aOuterBoxStyle;
    }

	public void setDisabled(boolean aDisabled) {
		mDisabled = aDisabled;
    }
}
