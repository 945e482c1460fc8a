/*
 * A placeholder that resolves to notification-mail CSS, generated from the list's production
 * colors and base font. It is shared through one lazily created static instance. PLACEHOLDER is
 * the "{{maestro:...}}" form of PLACEHOLDER_NAME.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class NotificationMailStyleSheetPlaceholder extends CustomPlaceholderBase {
	public static final String PLACEHOLDER_NAME = "notificationMailDefaultCss";
	public static final String PLACEHOLDER = "{{maestro:notificationMailDefaultCss}}";
	private static NotificationMailStyleSheetPlaceholder sInstance;
	
	private NotificationMailStyleSheetPlaceholder(boolean aIsGlobalDraft) {
		super(PLACEHOLDER_NAME, false, false, null, aIsGlobalDraft, null);
	}
	
	/**
	 * Only the first call's draft flag takes effect. Every later call returns that same instance,
	 * whatever flag it passes.
	 */
	public static NotificationMailStyleSheetPlaceholder getInstance(boolean aIsGlobalDraft) {
		if(sInstance == null) {
			sInstance = new NotificationMailStyleSheetPlaceholder(aIsGlobalDraft);
		}
		return sInstance;
	}

	@Override
	protected BlockContent defineReplacement(ParsedAttributesBase aParsedAttributes,
			PageBlockContentResolverBase aBlockContentResolver, PlaceholderBase aPlaceholder, String aSiteName,
			boolean aIsDefaultSite, PlaceholderContainerTag aPageTag, ListContainer aListContainer,
			CustomizationInfoProvider aCustomizationInfoProvider, HttpServletRequest aRequest, boolean aPreview,
			CustomizationId aListCustomizationId) throws ZXUnableToReplacePlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
		// Always uses the PRODUCTION customization version for both colors and font, even when
		// aPreview is true. Every argument other than the list container is ignored.
		BlockContent returnValue = new BlockContent(CustomizableStyleSheet.getCss(
				aListContainer.getNotificationMailsColors(CustomizationVersion.PRODUCTION),
				aListContainer.getNotificationMailsBaseFont(CustomizationVersion.PRODUCTION)));
		return returnValue;
	}

}
