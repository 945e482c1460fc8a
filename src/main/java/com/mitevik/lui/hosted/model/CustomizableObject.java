/*
 * Marker interface with no members, shared by all customizable objects.
 */
package com.mitevik.lui.hosted.model;

public interface CustomizableObject
{
}
