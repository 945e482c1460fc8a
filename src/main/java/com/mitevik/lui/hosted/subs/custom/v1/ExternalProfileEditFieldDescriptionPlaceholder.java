/*
 * Writes the HTML-encoded description of the profile column that the session's repeat info
 * currently points at. It reads the column through getColumnToRender, so the repeat must have
 * stored its info before this runs.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ExternalProfileEditFieldDescriptionPlaceholder
		extends ExternalProfileEditFieldPlaceholder
{
	/**
	 * Declares no body and allows a surrounding element, the same flags as the other field
	 * placeholders.
	 */
	public ExternalProfileEditFieldDescriptionPlaceholder(
			String mName,
			String descriptionKey,
			boolean draftBlockContentResolverNeeded,
			BlockTagBase blockTag)
	{
		super(mName, false, true, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	@Override
	public void writeContent(
			JspWriter aWriter,
			PageBlockContentResolverBase accessConstraintsResolver,
			ListContainer listContainer,
			CustomizationId aID,
			PageContext pageContext)
			throws JspException,
			IOException
	{
		UserColumnDefinition uc = this.getColumnToRender(pageContext);

		// The description is encoded for HTML before it is written, so its text shows literally
		// instead of as markup.
		aWriter.write(Util.encodeHTMLString(uc.getmDescription()));
	}
}
