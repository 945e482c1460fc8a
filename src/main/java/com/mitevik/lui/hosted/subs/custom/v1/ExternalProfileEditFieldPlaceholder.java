/*
 * Abstract base for the placeholders that render one field of the externally edited profile.
 * Subclasses call getColumnToRender, which reads the repeat info from the session and returns the
 * column the repeat is on.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

import javax.servlet.jsp.PageContext;

public abstract class ExternalProfileEditFieldPlaceholder
		extends RepeatInstancePlaceholderBase
{

	protected String mFormName;

	protected ExternalProfileEditFieldPlaceholder(String mName,
			boolean containBody,
			boolean surroundingElementAllowed,
			String descriptionKey,
			boolean draftBlockContentResolverNeeded,
			BlockTagBase blockTag)
	{
		super(mName, containBody, surroundingElementAllowed, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	/**
	 * The RepeatInfo has to be stored under REPEAT_INFO_SESSION_KEY before any subclass renders.
	 * Without it the cast yields null and the next call throws.
	 */
	protected UserColumnDefinition getColumnToRender(PageContext pageContext)
	{
		RepeatPlaceholderExternallyEditedProfileFields.RepeatInfo repeatInfo = (RepeatPlaceholderExternallyEditedProfileFields.RepeatInfo)pageContext.getSession().getAttribute(
				RepeatPlaceholderExternallyEditedProfileFields.REPEAT_INFO_SESSION_KEY);

		return repeatInfo.getmCurrentRepeatValue();
	}
}
