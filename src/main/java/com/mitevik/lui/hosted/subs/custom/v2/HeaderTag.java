/*
 * Template part tag that binds TemplatePart.HEADER to the name header.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it030.TemplatePart;

public class HeaderTag
	extends TemplatePartTag
{

	public HeaderTag()
	{
		super(
			TemplatePart.HEADER,
			"header"
		);
	}

}
