/*
 * Replaces template placeholders in plain text in place, always handling empty values as
 * USE_AUTO_VALUE instead of taking that setting from the config. Without a template source the
 * chunk is left untouched, and unreplaceable placeholders are stored in the errors container for
 * the later drop-in steps.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lui.templates.model.it028.TemplateSource;

/**
 * {@link CodeTransformationStep} for replacing template placeholders
 */
public class ReplaceTemplatePlaceholdersInPlainText implements CodeTransformationStep {
	
	@Override
	public void execute(
		CodeTransformationConfiguration pConfiguration,
		StringBuilder pChunkOfCode,
		TransformationErrorsContainer pErrorsContainer
		) {
		
		ContentViewReplacementConfig lConfig = (ContentViewReplacementConfig)pConfiguration;
		
		TemplateSource lTemplate = lConfig.getmTemplateSource();
		if (lTemplate == null) {
			return;
		}
		
		try {
			lTemplate.replacePlaceholdersForPlainText(
				pChunkOfCode,
				lConfig.getTemplatePlaceholderValues(),
				null,
				TemplateSource.EmptyValueHandlingType.USE_AUTO_VALUE,
				lConfig.getmOpeningTag(),
				lConfig.getmClosingTag(),
				lConfig.ismWithTemplatePlaceholderHighlighting(),
				true
				);
		} catch (TemplateSource.UnreplaceablePlaceholdersException pE) {
			pErrorsContainer.setmPlaceholdersError(pE);
		} catch (TemplateSource.MissingPlaceholderValuesException pE) {
			// Rethrown as an Error, which handlers for Exception do not catch.
			throw new Error("not supposed to happen here", pE);
		}
	}
}
