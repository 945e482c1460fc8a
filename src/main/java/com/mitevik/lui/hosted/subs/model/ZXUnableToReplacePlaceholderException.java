package com.mitevik.lui.hosted.subs.model;

import java.util.Vector;

/**
 * Checked exception carrying a list of replacement problems for the caller to report.
 */
public class ZXUnableToReplacePlaceholderException extends Exception {
	
	// properties
	
	public final Vector<PageBlockContentResolverBase.ReplacementProblem> mErrorDetails;

	
	
	
	// operations
	
	public ZXUnableToReplacePlaceholderException(Vector<PageBlockContentResolverBase.ReplacementProblem> errorDetails) {
		// The given vector is stored as is, not copied.
		mErrorDetails = errorDetails;
	}

	public ZXUnableToReplacePlaceholderException(AttributeValidationContext attributeValidationCtx, String attributeName, String detailsMessageKey, Object ... detailsArgs) {
		// Starts with an empty list and adds exactly one problem built from the context, attribute
		// name, message key and arguments.
		this(new Vector<PageBlockContentResolverBase.ReplacementProblem>());
		mErrorDetails.add(
				new PageBlockContentResolverBase.ReplacementProblem(attributeValidationCtx, attributeName, detailsMessageKey, detailsArgs));
	}
}
