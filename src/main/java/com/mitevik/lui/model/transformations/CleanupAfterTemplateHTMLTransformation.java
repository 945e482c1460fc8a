/*
 * Post-processes a transformed template for HTML display, working on the shared source buffer in a
 * fixed order. It decorates unreplaced placeholders, calls disableJavascript, and optionally adds
 * the highlighting script. It then rewrites CID references to servlet URLs and inserts web font
 * tags. Finally it strips the html and head tags. It replaces the parent's execute rather than
 * calling it, so whitespace is not made viewable here.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.TemplateSource;

public class CleanupAfterTemplateHTMLTransformation extends CleanupAfterTemplateTransformation
{

	@Override
	public void execute(final CodeTransformationConfiguration configuration, final StringBuilder source, final TransformationErrorsContainer errorsContainer) throws InternalServerException
	{
		decorateUnreplacedPlaceholders(configuration, source, errorsContainer);

		
		final ContentViewHTMLReplacementConfig replacementConfig = (ContentViewHTMLReplacementConfig) configuration;
		// Runs before the highlighting script is added, so that script is not passed through this
		// call.
		ContentTransformationUtil.disableJavascript(source);
		if (replacementConfig.ismWithTemplatePlaceholderHighlighting())
		{
			TemplateSource.addHighlightingJavaScript(source, GUIUtil.getHTMLColor(replacementConfig.getmTemplateSource().getmHighlightingColor().mColor));
		}
		EditTemplateForm.replaceCIDsWithHTMLPageServletAccessURLs(replacementConfig.getmBinarySource(), replacementConfig.getTemplatePlaceholderValues(), replacementConfig.getmResponse(), replacementConfig.getmContextPath(), source);
		// Must run before removeHeadAndHtmlTags, while the head the font tags go into is still in
		// the source.
		FontList.insertWebFontTagsIntoHead(source, ((ContentViewHTMLReplacementConfig)configuration).getmWebFonts(), false);
		// after the necessary transformations in the content, remove any html and head tags:
		ContentTransformationUtil.removeHeadAndHtmlTags(source);
	}

}
