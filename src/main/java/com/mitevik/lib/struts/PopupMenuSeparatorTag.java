/*
 * Marks a separator position: when the tag ends, it asks its direct parent PopupMenuTag to append
 * a separator marker, and its body is skipped.
 */
package com.mitevik.lib.struts;

import javax.servlet.jsp.tagext.TagSupport;

public final class PopupMenuSeparatorTag
	extends TagSupport
{

	// ---------------------------------------------------------- Public Methods

	public int doStartTag()
	{
		return SKIP_BODY;
	}

	public int doEndTag()
	{
		((PopupMenuTag) getParent()).addMenuSeparator();

		return EVAL_PAGE;
	}
}
