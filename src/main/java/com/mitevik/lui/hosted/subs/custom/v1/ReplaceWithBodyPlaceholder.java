/*
 * Placeholder whose replacement is its own tag body. defineReplacement runs the block content
 * resolver over the body text left after macro replacement and returns the result. The superclass
 * constructor is given a fixed true ahead of the caller's required flag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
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

import javax.servlet.http.HttpServletRequest;

public class ReplaceWithBodyPlaceholder extends CustomPlaceholderBase
{
	public ReplaceWithBodyPlaceholder(String name, boolean required, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
	{
		super(name, true, required, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	/**
	 * The parsed attributes and customization info provider are not read here. The replacement
	 * depends only on the body text and the context passed through.
	 */
	protected BlockContentBase defineReplacement(ParsedAttributesBase attributes, PageBlockContentResolverBase blockContentResolver,
			PlaceholderBase placeholder, String tagContentAfterMacroReplacement,
            boolean exceedsMaxAllowedNestedMacroReplacements,
            PlaceholderContainerTag tag, ListContainer listContainer,
			CustomizationInfoProvider customizationInfoProvider,
			HttpServletRequest httpServletRequest,
            boolean isDraft, CustomizationId id)
			throws ZXUnableToReplacePlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
			InvalidRecursiveReplacementException, AttributeValidationException
	{
		// The resolver's checked DropInReplacementException is turned into
		// InternalServerException, so callers see only the exceptions this method declares.
		try
		{
			// When no enclosing placeholder is passed in, this placeholder is handed to the
			// resolver in its place. The nesting-limit flag, id, tag, request and draft flag pass
			// through unchanged.
			return blockContentResolver.doReplacements(tagContentAfterMacroReplacement, listContainer,
					exceedsMaxAllowedNestedMacroReplacements,
					placeholder == null ? this : placeholder, null, id, tag, httpServletRequest, false, isDraft);
		}
		catch (DropInElementCache.DropInReplacementException e)
		{
			// should never get here
			throw new InternalServerException("Unexpected drop-in replacement errors", e);
		}
	}
}
