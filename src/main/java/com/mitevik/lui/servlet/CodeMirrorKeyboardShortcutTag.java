/*
 * A JSP tag that, in doStartTag, passes its shortcut and action attributes to the enclosing
 * CodeMirrorTag through addKeyboardShortcut, and never evaluates its own body. The container sets
 * both attributes before doStartTag runs; an unset attribute is passed on as null.
 */
package com.mitevik.lui.servlet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Registers a keyboard shortcut for the code mirror editor of the parent tag.
 */
public class CodeMirrorKeyboardShortcutTag
extends LUITagBase {
	private String mAction;
	private String mShortcut;

	@Override
	public int doStartTag()
	throws JspException {
		Tag lParentTag = getParent();
		// The instanceof test alone would accept CodeMirrorHTMLTag, since it extends
		// CodeMirrorTag, so that subclass is rejected explicitly.
		if (!(lParentTag instanceof CodeMirrorTag)
				|| lParentTag instanceof CodeMirrorHTMLTag) {
			throw new JspException(CodeMirrorKeyboardShortcutTag.class.getSimpleName()
					+ " must be a direct child of " + CodeMirrorTag.class.getSimpleName() + " or " + CodeMirrorScriptTag.class.getSimpleName());
		}

		((CodeMirrorTag)lParentTag).addKeyboardShortcut(mShortcut, mAction);

		return SKIP_BODY;
	}

	public void setAction(String iAction) {
		mAction = iAction;
	}

	/**
	 * @param iShortcut Like "Shift-Ctrl-F"
	 */
	public void setShortcut(String iShortcut) {
		mShortcut = iShortcut;
	}

}
