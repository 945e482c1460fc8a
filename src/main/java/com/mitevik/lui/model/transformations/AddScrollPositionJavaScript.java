package com.mitevik.lui.model.transformations;

import com.mitevik.lib.util.Util;

/**
 * A {@link CodeTransformationStep} that adds the javascript necessary to store the scroll position to the body tag of the content. 
 */
public class AddScrollPositionJavaScript implements CodeTransformationStep
{

	@Override
	public void execute(final CodeTransformationConfiguration configuration, final StringBuilder source, final TransformationErrorsContainer errorsContainer)
	{
		final ContentViewReplacementConfig replacementConfig = (ContentViewReplacementConfig) configuration;
		if (replacementConfig.ismWithTemplatePlaceholderHighlighting())
		{
			final String bodyTag = "<body";
			final int bodyTagIndex = Util.indexIn(source, bodyTag, 0, true);
			// Without a body tag the whole source is wrapped in a new body element, so the load
			// and unload handlers are still attached and the element is closed at the end.
			if (bodyTagIndex > -1)
				source.insert(bodyTagIndex + bodyTag.length(), " onload='handleOnLoad();' onunload='handleOnUnload();'");
			else
			{
				source.insert(0, bodyTag + " onload=handleOnLoad() onunload=handleOnUnload()>");
				source.append("\r\n</body>");
			}
		}
	}

}
