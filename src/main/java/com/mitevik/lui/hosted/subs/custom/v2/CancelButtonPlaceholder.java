/*
 * Plain cancel button placeholder that is never hidden; its replacement is the button markup that
 * the base class builds from the parsed text attribute and the request.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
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

public class CancelButtonPlaceholder extends CancelButtonPlaceholderBase {

	public CancelButtonPlaceholder(String buttonStyleClass, boolean disabledInPreview, boolean required, String descriptionKey, boolean placeholderSupportNeeded, BlockTagBase blockTag) {
		// The base takes the hidden flag first, and false keeps the button visible; the style
		// class and preview flag go last.
		super(false, required, descriptionKey, placeholderSupportNeeded, blockTag, buttonStyleClass, disabledInPreview);
	}

	/**
	 * just grab text
	 */
	@Override
	protected BlockContent defineReplacement(
			ParsedAttributesBase parsedAttributes
			, PageBlockContentResolverBase resolver
			, PlaceholderBase parentPlaceholder
			, String repeatId
			, boolean draftMode
			, PlaceholderContainerTag placeholderContainer
			, ListContainer repeatContent
			, CustomizationInfoProvider customizationInfoProvider
			, HttpServletRequest httpRequest
			, boolean forCustomizationPreview
			, CustomizationId customizationId
	) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
		// Only the parsed attributes and the request are used; the resolver, repeat, draft and
		// preview arguments are ignored, and the markup is wrapped with no placeholder map.
		return new BlockContent(getContent(parsedAttributes, httpRequest));
	}
}
