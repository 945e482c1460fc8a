/*
 * Extends the plain-text highlighting contract with a method that renders the HTML code with its
 * placeholders highlighted. It also needs the servlet response and the empty-value handling type.
 */
package com.mitevik.lui.templates.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HighlightableHTMLPlaceholders extends HighlightablePlaceholders
{
	public String getHTMLCodeWithHighlightedPlaceholder(HttpServletRequest aRequest, HttpServletResponse aResponse, TemplateSource.EmptyValueHandlingType aEmptyValueHandling) throws InvalidUsageException, InternalServerException;
}
