/*
 * Defines an abstract placeholder that, for preview pages, draws a gray ridged box of fixed height
 * with a message in its center. Subclasses pass the message's bundle key and the box height
 * through the constructor. defineReplacement ignores the parsed attributes and the preview flag
 * and builds the same HTML every time.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public abstract class TemplatePreviewTextPlaceholder extends CustomPlaceholderBase
{
	/** resource bundle key of the message shown on preview page */
	private String mReplacementTextKey;

	/** height of placeholderbox */
	private int mBoxHeight;

	protected TemplatePreviewTextPlaceholder(
		String name,
		boolean placeholderRequired,
		String replacementTextKey,
		int boxHeight,
		boolean isDisabled,
		String descriptionKey,
		boolean draftBlockContentResolverNeeded,
		BlockTagBase blockTag)
	{
		super(name, placeholderRequired, isDisabled, descriptionKey, draftBlockContentResolverNeeded, blockTag);
		mReplacementTextKey = replacementTextKey;
		mBoxHeight = boxHeight;
	}

	@Override
	protected BlockContent defineReplacement(
		ParsedAttributesBase attributes,
		PageBlockContentResolverBase pageBlockContentResolver,
		PlaceholderBase placeholder,
		String dropInElementName,
		boolean previewMode,
		PlaceholderContainerTag parentBlock,
		ListContainer parentBlockListContainer,
		CustomizationInfoProvider placeholderOwner,
		HttpServletRequest request,
		boolean isDraftBlockContentResolverNeeded,
		CustomizationId customizationId)
		throws
			ZXUnableToReplacePlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException,
			InternalServerException
	{
		StringBuilder buffer = new StringBuilder();
		// The height goes into inline CSS in pixels, and the width always fills the parent. For
		// example, boxHeight 80 gives height:80px.
		buffer.append("<table style='width:100%; height:").append(mBoxHeight)
			.append("px; border: 5px ridge #ccc; background-color: #ddd;'><tr>")
			.append("<td style='text-align:center;'>");

		// The message comes from the parent container's subscriber page bundle and is inserted as
		// it is. getString throws MissingResourceException when the key is absent.
		ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(parentBlockListContainer);
		String replacedText = bundle.getString(mReplacementTextKey);
		buffer.append(replacedText);

		buffer.append("</td></tr></table>");
		return new BlockContent(buffer.toString());
	}
}
