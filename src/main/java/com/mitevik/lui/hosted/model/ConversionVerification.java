/*
 * Three-valued choice for conversion verification: none, list only, or ignore.
 */
package com.mitevik.lui.hosted.model;

public enum ConversionVerification
{
	NONE,
	LIST_ONLY,
	IGNORE
}
