package com.mitevik.lui.model.transformations;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.templates.model.it028.TemplateSource;

/**
 * This class holds methods that may be useful for cleaning up after code transformation, for example inserting error messages into the transformed code.
 *
 */
public class CleanupAfterCodeTransformation
{

	/**
	 * Decorates placeholders that could not be replaced, then DropIns that had errors. If the
	 * container holds neither error, the source is left unchanged.
	 */
	protected void decorateUnreplacedPlaceholders(final CodeTransformationConfiguration configuration, final StringBuilder source, final TransformationErrorsContainer errorsContainer)
	{
		final ContentViewReplacementConfig replacementConfig = (ContentViewReplacementConfig) configuration;
		final TemplateSource.UnreplaceablePlaceholdersException mPlaceholdersError = errorsContainer.getmPlaceholdersError();
		if (mPlaceholdersError != null)
		{
			ContentTransformationUtil.decorateUnreplacedPlaceholders(
				source, 
				true, // might not be HTML, but it is certainly not PDF => it just works, never mind the HTML naming of the function. Same goes for the following decorateUnreplacedPlaceholders call. 
				mPlaceholdersError.getmErrorsContainer().getUnreplacedPlaceholderSnippets(), 
				replacementConfig.ismUseDropIns() ? replacementConfig.getmOpeningTag() : null, 
				replacementConfig.ismUseDropIns() ? replacementConfig.getmClosingTag() : null);
			
			// Only runs when placeholder errors exist. DropIn tags are passed to the decoration
			// above only when DropIns are in use.
			if (replacementConfig.ismUseDropIns())
			{
				// at this very late point, DropIns are surrounded by something different (temporarily, at least), replace that 
				final String beforeFakeDelimiter = replacementConfig.getmOpeningTag() + "#";
				// Restores the real opening tag where its first character was replaced by "\0".
				// With an opening tag "{{", the text "\0{#" becomes "{{#".
				Util.replaceStringBuilder(source, "\0" + beforeFakeDelimiter.substring(1), beforeFakeDelimiter);
			}
		}
		if (errorsContainer.getmDropInsError() != null)
		{
			ContentTransformationUtil.decorateUnreplacedPlaceholders(
				source, 
				true, // might not be HTML, but it is certainly not PDF => it just works, never mind the HTML naming of the function.
				errorsContainer.getmDropInsError().getmErrorsContainer().getDropInsWithErrors(),
				replacementConfig.getmOpeningTag(), 
				replacementConfig.getmClosingTag());
		}
	}
	
}
