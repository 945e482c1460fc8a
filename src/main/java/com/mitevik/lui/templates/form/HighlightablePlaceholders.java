/*
 * A contract for forms that render plain text with placeholders highlighted, given the request,
 * the empty-value handling and whether the text is for a text area, and that supply the
 * highlighting color.
 */
package com.mitevik.lui.templates.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.awt.Color;

import javax.servlet.http.HttpServletRequest;

public interface HighlightablePlaceholders
{
	public String	getPlainTextWithHighlightedPlaceholder(HttpServletRequest aRequest, TemplateSource.EmptyValueHandlingType aEmptyValueHandling, boolean aForTextArea) throws InvalidUsageException, InternalServerException;

	public Color getPlaceholderHighlightingColor();
}
