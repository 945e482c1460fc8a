/*
 * Tells whether a validation problem arose in a replacement or a default definition.
 */
package com.mitevik.lui.hosted.subs.model;

public enum AttributeValidationContext {
	DEFINE_REPLACEMENT,
	DEFINE_DEFAULT_ATTRIBUTES;

}
