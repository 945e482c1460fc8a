package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.BaseType;

/**
 * Definition class, for now only working with header and footer
 *
 */
public class SubscriberPagesTemplatePartType
extends BaseType {
	public static final SubscriberPagesTemplatePartType HEADER = new SubscriberPagesTemplatePartType("header");
	public static final SubscriberPagesTemplatePartType FOOTER = new SubscriberPagesTemplatePartType("footer");

	/**
	 * Private, so HEADER and FOOTER are the only instances of this type.
	 */
	private SubscriberPagesTemplatePartType(String typeName) {
		super(typeName);
	}
}
