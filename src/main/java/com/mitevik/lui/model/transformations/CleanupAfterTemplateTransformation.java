package com.mitevik.lui.model.transformations;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.templates.model.it028.TemplateSource;

/**
 * This {@link CodeTransformationStep} prepares the template for displaying it in the code view.
 *
 */
public class CleanupAfterTemplateTransformation extends CleanupAfterCodeTransformation implements CodeTransformationStep
{

	/**
	 * Placeholders are decorated before whitespace is made viewable. The highlighting script is
	 * added afterwards, so the whitespace pass does not alter it.
	 */
	@Override
	public void execute(final CodeTransformationConfiguration configuration, final StringBuilder source, final TransformationErrorsContainer errorsContainer) throws InternalServerException
	{
		decorateUnreplacedPlaceholders(configuration, source, errorsContainer);
		
		// show extra blanks in browser (other white space characters, e.g. CRLF, are irrelevant in source code...)
		Util.makeWhitespaceViewable(source);
		
		final ContentViewReplacementConfig replacementConfig = (ContentViewReplacementConfig) configuration;
		
		if (replacementConfig.ismWithTemplatePlaceholderHighlighting())
		{
			TemplateSource.addHighlightingJavaScript(source, GUIUtil.getHTMLColor(replacementConfig.getmTemplateSource().getmHighlightingColor().mColor));
		}
	}

}
