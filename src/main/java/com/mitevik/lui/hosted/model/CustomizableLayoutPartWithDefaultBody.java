/*
 * Supplies the default body text for a customizable layout part.
 */
package com.mitevik.lui.hosted.model;

public interface CustomizableLayoutPartWithDefaultBody
{
	String getDefaultBody();
}
