/*
 * Passes the text of the chunk to ContentTransformerForView with the plain text replacement
 * config, then overwrites the whole buffer with the result, so later steps see only the
 * transformed text.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.ContentTransformerForView;

/**
 * A {@link CodeTransformationStep} which process plain text content for view purposes.
 */
public class ProcessPlainTextForView implements CodeTransformationStep {

	@Override
	public void execute(CodeTransformationConfiguration pConfiguration, StringBuilder pChunkOfCode, TransformationErrorsContainer pErrorsContainer)
		throws InvalidUsageException, InternalServerException {
		// The configuration must be a ContentViewReplacementConfig, or the cast throws
		// ClassCastException.
		ContentTransformerForView lTransformer = new ContentTransformerForView(pChunkOfCode.toString(), (ContentViewReplacementConfig)pConfiguration);
		pChunkOfCode.replace(0, pChunkOfCode.length(), lTransformer.getResult());
	}

}
