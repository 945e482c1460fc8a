/*
 * Three stored versions of a customization: production, edit, and a production backup.
 */
package com.mitevik.lui.hosted.model;

public enum CustomizationVersion
{
	PRODUCTION,
	EDIT,
	PRODUCTION_BACKUP;
}
