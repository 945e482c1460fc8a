/*
 * Produces a fixed preview box in place of real content. Whatever the attributes, the replacement
 * is an HTML table of the configured pixel height showing one localized text from the subscriber
 * page bundle. Subclasses supply the text key and the height through the constructor.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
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

/**
 * The preview text placeholder for the list builder templates.
 */
public abstract class TemplatePreviewTextPlaceholder extends CustomPlaceholderBase
{
	/**
	 * Bundle key of the text shown inside the box.
	 */
	private String mReplacementTextKey;
	/**
	 * Box height in pixels, written straight into the table's inline style.
	 */
	private int mBoxHeight;

	protected TemplatePreviewTextPlaceholder(String name, boolean draftBlockContentResolverNeeded, String replacementTextKey, int boxHeight, boolean removeEmpty, String descriptionKey,
			boolean placeholderRequired, BlockTagBase blockTag)
	{
		// removeEmpty and placeholderRequired go to the superclass; only the text key and height
		// are kept here.
		super(name, draftBlockContentResolverNeeded, removeEmpty, descriptionKey, placeholderRequired, blockTag);
		mReplacementTextKey = replacementTextKey;
		mBoxHeight = boxHeight;
	}

	@Override
	protected BlockContentBase defineReplacement(ParsedAttributesBase attributes, PageBlockContentResolverBase pageBlockContentResolver,
			PlaceholderBase placeholder, String owner, boolean hasDraft, PlaceholderContainerTag content, ListContainer container,
			CustomizationInfoProvider pageGlobals, HttpServletRequest request, boolean removeEmpty, CustomizationId id)
			throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
	{
		// Build a box showing the replacement text
		StringBuilder sb = new StringBuilder();
		// For example, a box height of 120 yields height:120px, and the width always fills the
		// available space.
		sb.append("<table style='width:100%; height:").append(mBoxHeight).append("px; border: 5px ridge #ccc; background-color: #ddd;'>");
		sb.append("<tr>");
		sb.append("<td style='");
		sb.append("text-align:center;");
		// The bundle is chosen from the container, and a missing key makes getString throw
		// MissingResourceException.
		sb.append("'>")
				.append(HostedUtil.getSubscriberPageBundle(container).getString(mReplacementTextKey))
				.append("</td>");
		sb.append("</tr>");
		sb.append("</table>");

		// Attributes, resolver and request are not used, so the output depends only on the key,
		// the height and the container's bundle.
		return new BlockContent(sb.toString());
	}
}
