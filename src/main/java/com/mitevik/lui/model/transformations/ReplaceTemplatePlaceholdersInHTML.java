/*
 * Replaces template placeholders in HTML code in place, using the config's own handling of empty
 * values, then narrows the config's web font list to the fonts that the resulting code uses. A
 * chunk with no template source is left unchanged. Unreplaceable placeholders are stored in the
 * errors container, where the drop-in steps check for them.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.templates.model.it028.TemplateSource;

/**
 * {@link CodeTransformationStep} for replacing template placeholders
 */
public class ReplaceTemplatePlaceholdersInHTML extends ReplaceTemplatePlaceholdersInPlainText {
	
	@Override
	public void execute(
		CodeTransformationConfiguration pConfiguration,
		StringBuilder pChunkOfCode,
		TransformationErrorsContainer pErrorsContainer
		) {
		
		ContentViewHTMLReplacementConfig lConfig = (ContentViewHTMLReplacementConfig)pConfiguration;
		
		TemplateSource lTemplate = lConfig.getmTemplateSource();
		if (lTemplate == null) {
			return;
		}
		
		try {
			lTemplate.replacePlaceholdersForHTML(
				pChunkOfCode,
				lConfig.getTemplatePlaceholderValues(),
				null,
				lConfig.getmEmptyValueHandling(),
				lConfig.getmOpeningTag(),
				lConfig.getmClosingTag(),
				lConfig.ismWithTemplatePlaceholderHighlighting(),
				true
				);
			
			// Font narrowing is skipped when editing content based on a template, which leaves the
			// config's font list unchanged there.
			if (lConfig.getmWorkflowStep() != ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_BASED_ON_TEMPLATE) {
				FontList lWebFonts = lConfig.getmWebFonts();
				if (lWebFonts != null) {
					lConfig.setmWebFonts(lWebFonts.getWebFontsInUse(pChunkOfCode));
				}
			}
		} catch (TemplateSource.UnreplaceablePlaceholdersException pE) {
			pErrorsContainer.setmPlaceholdersError(pE);
		} catch (TemplateSource.MissingPlaceholderValuesException pE) {
			// Missing values are treated as impossible here; wrapping them in an Error lets them
			// pass any catch of Exception.
			throw new Error("not supposed to happen here", pE);
		}
	}
	
}
