/*
 * Conditional block that renders its body only when the current profile column has a description.
 * defineReplacement resolves the body's placeholders first and keeps the result in mBody. It then
 * returns the base replacement's content together with the body's placeholders. writeContent later
 * writes mBody through the block tag if the column's description is not null. defineReplacement
 * therefore has to run on this instance before writeContent, and the stored body is shared by
 * every column the repeat passes through.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ExternalProfileFieldDescriptionPresentConditionPlaceholder
		extends ExternalProfileEditFieldPlaceholder
{

	/**
	 * Set by defineReplacement and read by writeContent; null until the first replacement.
	 */
	private BlockContentBase mBody;//body to be written if condition is met

	protected ExternalProfileFieldDescriptionPresentConditionPlaceholder(
			String mName,
			String descriptionKey,
			boolean draftBlockContentResolverNeeded,
			BlockTagBase blockTag)
	{
		// Declares a body and disallows a surrounding element, the reverse of the plain field
		// placeholders.
		super(mName, true, false, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	@Override
	protected BlockContentBase defineReplacement(
			ParsedAttributesBase attrs,
			PageBlockContentResolverBase accessConstraintsResolver,
			PlaceholderBase envelope,
			String aPageBlockContent,
			boolean draft,
			PlaceholderContainerTag placeholderTag,
			ListContainer listContainer,
			CustomizationInfoProvider aInfoProvider,
			HttpServletRequest aRequest,
			boolean forPreview,
			CustomizationId aID)
			throws ZXUnableToReplacePlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException,
			InternalServerException,
			InvalidRecursiveReplacementException,
			AttributeValidationException
	{
		try
		{
			// The body is resolved with the given envelope, or this placeholder when none is
			// given, so nested placeholders see the right outer context.
			mBody = accessConstraintsResolver.doReplacements(
					aPageBlockContent,
					listContainer,
					draft,
					envelope == null ? this : envelope,
					null,
					aID,
					placeholderTag,
					aRequest,
					false,
					forPreview);
		}
		catch (DropInElementCache.DropInReplacementException e)
		{
			// A drop-in failure while resolving the body is rewrapped as an
			// InternalServerException, one of the declared exceptions.
			throw new InternalServerException("Unexpected drop-in replacement errors", e);
		}

		BlockContentBase result = super.defineReplacement(
				attrs,
				accessConstraintsResolver,
				envelope,
				aPageBlockContent,
				draft,
				placeholderTag,
				listContainer,
				aInfoProvider,
				aRequest,
				forPreview,
				aID);

		// The content comes from the base replacement, but the placeholder list comes from the
		// resolved body, so the body's inner placeholders stay reachable.
		return new BlockContent(result.getmContent(), mBody.getmPlaceholders());
	}

	@Override
	public void writeContent(
			JspWriter aWriter,
			PageBlockContentResolverBase accessConstraintsResolver,
			ListContainer listContainer,
			CustomizationId aID,
			PageContext pageContext)
			throws JspException,
			IOException,
			InternalServerException
	{
		UserColumnDefinition uc = this.getColumnToRender(pageContext);

		// Only null suppresses the body. An empty description still counts as present and causes
		// the body to be written.
		if (uc.getmDescription() != null)
		{
			//user column has description
			mBlockTag.writeContent(
					accessConstraintsResolver,
					mBody,
					listContainer,
					aID,
					pageContext);
		}
	}
}
