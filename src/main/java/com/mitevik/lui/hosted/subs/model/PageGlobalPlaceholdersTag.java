package com.mitevik.lui.hosted.subs.model;

import javax.servlet.jsp.JspException;

/**
 * Handler class for the page global placeholders tag, which holds the global placeholders of a page; they can be looked
 * up by name.
 */
public class PageGlobalPlaceholdersTag
		extends PlaceholderContainerTag
{
	@Override
	public String getName()
	{
		return "pageGlobals";
	}

	@Override
	public int doEndTag()
			throws JspException
	{
		return EVAL_PAGE;
	}

	/**
	 * Searches only this tag's direct nested tags by name; returns null if none matches.
	 */
	public PlaceholderContainerTag getGlobalTag(String name)
	{
		return mNestedTags.get(name);
	}
}
