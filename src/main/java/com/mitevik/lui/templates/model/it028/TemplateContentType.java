package com.mitevik.lui.templates.model.it028;

/**
 * Enumeration of template content types.
 */
public enum TemplateContentType
{
	/**
	 * Plain template type.
	 */
	PLAIN,

	/**
	 * HTML template type.
	 */
	HTML;
}
