/*
 * Placeholder that replaces itself with a fixed display name given when it is built.
 * defineReplacement ignores its attributes, resolver, request and other inputs and returns only
 * the HTML-encoded name. LabelPlaceholderTag creates it from the tag's displayName attribute.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class LabelPlaceholder
		extends CustomPlaceholderBase
{

	private String mDisplayName;

	public LabelPlaceholder(
			String mName,
			String descriptionKey,
			String mDisplayName,
			boolean draftBlockContentResolverNeeded,
			BlockTagBase blockTag)
	{
		// Declares no body and disallows a surrounding element.
		super(mName, false, false, descriptionKey, draftBlockContentResolverNeeded, blockTag);
		this.mDisplayName = mDisplayName;
	}

	@Override
	protected BlockContentBase defineReplacement(
			ParsedAttributesBase parsedAttributes,
			PageBlockContentResolverBase resolver,
			PlaceholderBase parent,
			String content,
			boolean draft,
			PlaceholderContainerTag tag,
			ListContainer container,
			CustomizationInfoProvider infoProvider,
			HttpServletRequest request,
			boolean forPreview,
			CustomizationId customizationId)
			throws ZXUnableToReplacePlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException,
			InternalServerException
	{
		// The name is encoded for HTML, so markup in the display name shows as literal text.
		return new BlockContent(Util.encodeHTMLString(mDisplayName));
	}
}
