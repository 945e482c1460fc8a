/*
 * Parses the whole chunk as a jsoup document, runs it through ContentTransformerForView with the
 * HTML replacement config, and replaces the entire contents of the buffer with the result.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.ContentTransformerForView;

import org.jsoup.nodes.Document;

/**
 * A {@link CodeTransformationStep} which process replaced HTML content for view purposes.
 */
public class ProcessHTMLForView implements CodeTransformationStep {

	@Override
	public void execute(CodeTransformationConfiguration pConfiguration, StringBuilder pChunkOfCode, TransformationErrorsContainer pErrorsContainer)
		throws InvalidUsageException, InternalServerException {
		Document doc = ContentTransformationUtil.parseHtmlAsJSoup(pChunkOfCode.toString());
		// The cast requires a ContentViewHTMLReplacementConfig; any other configuration type
		// throws ClassCastException.
		ContentTransformerForView lTransformer = new ContentTransformerForView(doc, (ContentViewHTMLReplacementConfig)pConfiguration);
		pChunkOfCode.replace(0, pChunkOfCode.length(), lTransformer.getResult());
	}

}
