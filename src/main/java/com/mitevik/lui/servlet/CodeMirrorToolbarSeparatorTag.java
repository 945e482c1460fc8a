package com.mitevik.lui.servlet;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Used inside CodeMirrorTag to define a space between toolbar buttons.
 *
 */
public class CodeMirrorToolbarSeparatorTag extends LUITagBase {
	private boolean mLeft = true;

	@Override
	public int doStartTag() throws JspException {
		try {
			// Separator does not use the bundle, so this tag skips initBundle.
			new Separator(mLeft).writeToPage(null, pageContext, mBundle);
			return SKIP_BODY;
		} catch (IOException e) {
			LUIMain.sLogger.logAndNotify("Unable to write CodeMirror toolbar button: " + Util.getStackTrace(e));
			throw new JspException(e);
		}
	}

	/**
	 * Set whether this separator is on the left or right side of the toolbar.
	 *
	 * Optional, defaults to left.
	 */
	public void setLeft(boolean inLeft) {
		mLeft = inLeft;
	}

	/**
	 * This class defines a separator between toolbar buttons added to a CodeMirrorTag.
	 */
	public static class Separator extends CodeMirrorTag.ToolbarItemBase {
		public Separator(boolean inLeft) {
			super(inLeft);
		}

		@Override
		public void writeToPage(String inCodeMirrorVariableName, PageContext inPageContext, ResourceBundle inBundle) throws IOException {
			JspWriter out = inPageContext.getOut();
			out.write("<span class='cm-toolbarSeparator");
			out.write(mLeft ? "Left" : "Right");
			out.write("'></span>\r\n");
		}

		@Override
		public void appendAsJSON(StringBuilder ioData, boolean inIncludeComma) {
			//no content for separators
		}
	}
}
