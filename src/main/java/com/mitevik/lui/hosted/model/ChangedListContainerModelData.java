/*
 * Extends the changed hosted-object data with the container's character set.
 */
package com.mitevik.lui.hosted.model;

public interface ChangedListContainerModelData
	extends ChangedHostedObjectModelData
{
	String getmCharset();
}
