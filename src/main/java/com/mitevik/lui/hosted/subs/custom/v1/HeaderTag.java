/*
 * Binds TemplatePart.HEADER to the tag name "header", inheriting everything else.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it030.TemplatePart;

public class HeaderTag
		extends TemplatePartTag
{
	public HeaderTag()
	{
		super(TemplatePart.HEADER, "header");
	}
}
