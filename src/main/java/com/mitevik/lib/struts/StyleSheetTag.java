/*
 * Supplies the inherited resource rendering with a stylesheet link template, both as this tag's
 * resource tag and through a static render call that needs no tag instance.
 */
package com.mitevik.lib.struts;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Renders a link to an external style sheet.
 */

public final class StyleSheetTag extends ExternalResourceTagBase
{ 

	protected String getResourceTag()
	{
		return RESOURCE_TAG;
	}

	public static void render(final PageContext pPageContext, final String pURL) throws JspException
	{ 
		renderResource(RESOURCE_TAG, pPageContext, pURL);
	}

	private final static String RESOURCE_TAG = "<link href='{0}' rel='stylesheet' type='text/css'/>\r\n";
}
