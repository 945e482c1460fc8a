/*
 * Supplies the v2 tag writers, where only error lists are written. The radio grid, checkbox grid,
 * select and checked radio writers all throw UnsupportedOperationException. Errors are delegated
 * to ErrorsPlaceholder after the tag prefix is stripped.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Base class for our custom tags utilities, like text field macro tags, checkbox tags etc
 *
 *
 */
public class BlockTag extends BlockTagBase {

	/**
	 * Unsupported in v2, like the other selection writers below: calling it always throws.
	 */
	@Override
	protected void writeRadioGridContent(ListContainer currentSelection,
			CustomizationId customizationId, PageContext pageContext,
			JspWriter jspWriter, String style) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeCheckBoxGridContent(ListContainer currentSelection,
			CustomizationId customizationId, PageContext pageContext,
			JspWriter jspWriter, String style) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeSingleSelectContent(ListContainer currentSelection,
			CustomizationId customizationId, PageContext pageContext,
			JspWriter jspWriter, String style) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeMultiSelectContent(ListContainer currentSelection,
			CustomizationId customizationId, PageContext pageContext,
			JspWriter jspWriter, String style) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeCheckedRadioButtonContent(PageContext pageContext,
			JspWriter jspWriter, String columnName) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeSingleSelectReadOnlyContent(PageContext pageContext, JspWriter jspWriter, String columnName) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeErrorsContent(PageContext pageContext,
			JspWriter jspWriter, String commaDelimitedErrorNames)
			throws InternalServerException {
		try {
			// Precondition: the argument starts with "#errors:". That many characters are cut off
			// without a check, so "#errors:email,phone" becomes "email,phone".
			ErrorsPlaceholder.writeErrorsContent(jspWriter, commaDelimitedErrorNames.substring("#errors:".length()), pageContext);
		} catch (IOException e) {
			// I/O failures are rethrown as InternalServerException, with the original exception
			// kept as the cause.
			throw new InternalServerException("Unable to write tag content", e);
		}
	}

}
