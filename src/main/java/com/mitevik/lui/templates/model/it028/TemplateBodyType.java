package com.mitevik.lui.templates.model.it028;

/**
 * Enumeration of template body types.
 */
public enum TemplateBodyType
{
	/**
	 * Placeholder plain text version.
	 */
	PLACEHOLDER_PLAIN_PREVIEW,

	/**
	 * Placeholder HTML version.
	 */
	PLACEHOLDER_HTML_PREVIEW,

	/**
	 * Main HTML version.
	 */
	HTML_PREVIEW,

	/**
	 * Main plain text version.
	 */
	PLAIN_PREVIEW,

	/**
	 * Main database version.
	 */
	MAIN_PREVIEW;
}
