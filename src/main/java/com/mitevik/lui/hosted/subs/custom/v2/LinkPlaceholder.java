/*
 * Placeholder that renders an anchor whose text comes from the text attribute, the only attribute
 * its validator accepts. Normally the href is a #page: block tag built from
 * LinkPlaceholderTag.CONTEXT_KEY plus the placeholder name, the same key under which
 * LinkPlaceholderTag stores its href. A click in that case calls the busy overlay function that
 * FooterTag defines. When disabled in preview, the anchor instead shows a localized alert and
 * returns false, so the link is not followed.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

public class LinkPlaceholder extends CustomPlaceholderBase {

	/**
	 * The tag computes this as the disabledInPreview attribute AND whether the request is a
	 * customization preview, so here it already means the current render is a disabled preview.
	 */
	private boolean mDisabledInPreview;

	public LinkPlaceholder(
		String name,
		boolean disabledInPreview,
		boolean required, 
		String descriptionKey, 
		boolean isDraftBlockContentResolverNeeded, 
		BlockTagBase blockTag
	)
	{
		super(name, false, required, descriptionKey, isDraftBlockContentResolverNeeded, blockTag);
		mDisabledInPreview = disabledInPreview;
	}

	@Override
	protected AttributeValidatorBase createAttributeValidator()
	{
		// Allowing only the text attribute means any other attribute on this placeholder fails
		// validation.
		return
			new SimpleAttributeListValidator(
				mName,
				EnumSet.of(CustomizableControlStyleAttribute.text)
			)
		;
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
	throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
	{

		// The text attribute is placed into the anchor as is, in both branches.
		String text = attributes.get(CustomizableControlStyleAttribute.text);

		if (mDisabledInPreview) {
			// The message comes from the session's bundle and goes through
			// Util.encodeStringForJavaScript before it is placed in the single-quoted alert
			// argument.
			String alert = LUIMain.getBundle(request.getSession()).getString("hosted/customization.alert.linkDisabledInPreview");

			return 
				new BlockContent(
					"<a href=\"\" onclick=\"alert('" + Util.encodeStringForJavaScript(alert) + "'); return false\">" + text + "</a>"
				);
		}
		else {
			// For a placeholder named next, the second argument is CONTEXT_KEY followed by next,
			// the same key LinkPlaceholderTag.doStartTag used for the href.
			String hrefCall = BlockTagBase.create("#page:", LinkPlaceholderTag.CONTEXT_KEY + mName);
			return 
				new BlockContent(
					"<a href=\"" + hrefCall + "\" onclick=\"MiteVikMaestroShowBusyGlasspane()\">" + text + "</a>"
				);
		}
	}

}
