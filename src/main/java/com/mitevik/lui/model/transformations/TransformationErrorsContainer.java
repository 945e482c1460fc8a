/*
 * Holds at most one placeholder error and one drop-in replacement error from a transformation. The
 * placeholder setter overwrites any earlier value, while the drop-in setter accumulates errors
 * across calls.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.templates.model.it028.TemplateSource;

public class TransformationErrorsContainer {

	private TemplateSource.UnreplaceablePlaceholdersException mPlaceholdersError;
	private DropInElementCache.DropInReplacementException mDropInsError;

	public TemplateSource.UnreplaceablePlaceholdersException getmPlaceholdersError() {
		return mPlaceholdersError;
	}

	public void setmPlaceholdersError(TemplateSource.UnreplaceablePlaceholdersException mPlaceholdersError) {
		this.mPlaceholdersError = mPlaceholdersError;
	}

	public DropInElementCache.DropInReplacementException getmDropInsError() {
		return mDropInsError;
	}

	public void setmDropInsError(DropInElementCache.DropInReplacementException mDropInsError) {
		// The first call stores the given exception as is.
		if(this.mDropInsError==null) {
			this.mDropInsError = mDropInsError;
		} else {
			// merge the new errors into the existing ones
			this.mDropInsError.getmErrorsContainer().add(mDropInsError.getmErrorsContainer());
			// The rebuilt exception keeps the first stored message key, so keys of later
			// exceptions are dropped and only their errors survive.
			this.mDropInsError = new DropInElementCache.DropInReplacementException(this.mDropInsError.getMessageKey(),this.mDropInsError.getmErrorsContainer());
		}
	}
}
