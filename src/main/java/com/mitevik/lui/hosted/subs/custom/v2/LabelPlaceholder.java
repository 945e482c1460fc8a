/*
 * Placeholder that outputs a fixed display name, passed through Util.encodeHTMLString, in place of
 * itself. The name is captured once at construction, and replacement ignores attributes, the
 * request and the list, so every occurrence renders the same text. It passes false where
 * F2FSubscribeURLPlaceholder passes its caller's required flag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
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

	/**
	 * Holds the name exactly as the tag supplied it; encoding happens only when the output is
	 * built.
	 */
	private String mDisplayName;

	public LabelPlaceholder(
		String name, 
		String descriptionKey, 
		String displayName,
		boolean isDraftBlockContentResolverNeeded, 
		BlockTagBase blockTag
	) 
	{
		super(name, false, false, descriptionKey, isDraftBlockContentResolverNeeded, blockTag);
		mDisplayName = displayName;
	}

	@Override
	protected BlockContent defineReplacement(
		ParsedAttributesBase attributes, 
		PageBlockContentResolverBase blockContentResolver,
		PlaceholderBase placeholder, 
		String placeholderComment, 
		boolean required,
		PlaceholderContainerTag containerTag, 
		ListContainer list, 
		CustomizationInfoProvider customizationInfoProvider,
		HttpServletRequest request, 
		boolean isRequestForPreview, 
		CustomizationId customizationId
	)
	throws 
		ZXUnableToReplacePlaceholderException, 
		PageBlockContentResolverBase.PlaceholderReplacementException, 
		PageBlockContentResolverBase.InvalidPlaceholderException, 
		InternalServerException 
	{

		BlockContent rv =
			new BlockContent(
				Util.encodeHTMLString(mDisplayName)
			);
		return rv;

	}

}
