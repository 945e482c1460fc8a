/*
 * Maps each viewable mode to its stored version; PRODUCTION_BACKUP has no view.
 */
package com.mitevik.lui.hosted.model;

public enum CustomizationView
{
	PRODUCTION(CustomizationVersion.PRODUCTION),
	EDIT(CustomizationVersion.EDIT);

	public final CustomizationVersion mVersion;

	private CustomizationView(CustomizationVersion version)
	{
		mVersion = version;
	}
}
