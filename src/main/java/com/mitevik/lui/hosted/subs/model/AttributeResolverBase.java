/*
 * Creates attribute containers and maps attribute names to attribute objects for parsing.
 */
package com.mitevik.lui.hosted.subs.model;

public interface AttributeResolverBase {
	ParsedAttributesBase initializeAttributes(ParsedAttributesBase parsedAttributes);
	CustomizableControlStyleAttributeBase resolveAttribute(String name,boolean allowDeprecatedAttributes);
}
