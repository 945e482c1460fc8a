/*
 * Placeholder that renders an anchor whose caption comes from its single allowed "text" attribute.
 * A constructor flag chooses the form of the link. When the flag is set, the link only shows a
 * localized alert and cancels navigation. Otherwise it points to a page target built from the
 * tag's context key and this placeholder's name, and on click it shows the busy overlay that
 * FooterTag defines.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

public class LinkPlaceholder
		extends CustomPlaceholderBase
{
	private boolean mDisabledInPreview;

	public LinkPlaceholder(String mName,
			boolean disabledInPreview,
			boolean surroundingElementAllowed,
			String descriptionKey,
			boolean draftBlockContentResolverNeeded,
			BlockTagBase blockTag)
	{
		super(mName, false, surroundingElementAllowed, descriptionKey, draftBlockContentResolverNeeded, blockTag);
		this.mDisabledInPreview = disabledInPreview;
	}

	@Override
	protected AttributeValidatorBase createAttributeValidator()
	{
		// Only the text attribute is accepted for this placeholder.
		return new SimpleAttributeListValidator(
				mName,
				EnumSet.of(CustomizableControlStyleAttribute.text));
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
		String caption = parsedAttributes.get(CustomizableControlStyleAttribute.text);

		if (this.mDisabledInPreview)
		{
			//the link only shows an alert instead of navigating
			String reason = LUIMain.getBundle(request.getSession()).getString(
					"hosted/customization.alert.linkDisabledInPreview");
			// The alert text is escaped for JavaScript, and "return false" in onclick stops the
			// empty href from navigating.
			return new BlockContent("<a href=\"\" onclick=\"alert('"
					+ Util.encodeStringForJavaScript(reason)
					+ "'); return false\">"
					+ caption
					+ "</a>");
		}

		StringBuilder buffer = new StringBuilder();

		// The target is built from the "#page:" prefix and the context key joined to this
		// placeholder's name. Clicking also calls the overlay function that FooterTag writes into
		// the page.
		buffer.append("<a href=\"")
				.append(BlockTagBase.create("#page:", LinkPlaceholderTag.CONTEXT_KEY + this.mName))
				.append("\" onclick=\"MiteVikMaestroShowBusyGlasspane()\">")
				.append(caption)
				.append("</a>");

		return new BlockContent(buffer.toString());
	}
}
