/*
 * Marker extension of CustomizableObject with no members of its own.
 */
package com.mitevik.lui.hosted.model;

public interface CustomizableObjectWithUserColumns
	extends CustomizableObject
{
}
