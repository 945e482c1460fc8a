/*
 * Supplies the default notification-mail stylesheet as the replacement for the
 * notificationMailDefaultCss placeholder. One shared instance is lazily created under a
 * class-level lock. Its replacement builds CSS from the list's production notification-mail colors
 * and base font, ignoring the request, debug, preview and customization arguments.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class NotificationMailStyleSheetPlaceholder extends CustomPlaceholderBase
	{
	public static final String PLACEHOLDER_NAME = "notificationMailDefaultCss";
	public static final String PLACEHOLDER = "{{maestro:notificationMailDefaultCss}}";  
	
	/**
	 * Holds the single instance, created on the first getInstance call.
	 */
	private static NotificationMailStyleSheetPlaceholder sInstance = null; 

	private NotificationMailStyleSheetPlaceholder(
			boolean draft)
		{
		super(PLACEHOLDER_NAME, false, false, null, draft, null);
		}

	/**
	 * The draft flag only affects the first call. Later calls return the existing instance
	 * whatever they pass.
	 */
	public static synchronized NotificationMailStyleSheetPlaceholder getInstance(
			boolean draft)
		{
		if (sInstance == null)
			{
			sInstance = new NotificationMailStyleSheetPlaceholder(draft); 
			}
		
		return sInstance;
		}

	@Override
	protected BlockContentBase defineReplacement(
			ParsedAttributesBase definedAttrValues, 
			PageBlockContentResolverBase resolver,
			PlaceholderBase placeholder, 
			String fullParams,
			boolean debug, 
			PlaceholderContainerTag parent,
			ListContainer list, 
			CustomizationInfoProvider infoProvider,
			HttpServletRequest rq, 
			boolean previewMode,
			CustomizationId customizationId)
			throws ZXUnableToReplacePlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException,
			InternalServerException
		{
		// The PRODUCTION version is always used, so draft or preview state never changes the
		// returned CSS.
		return new BlockContent(
			CustomizableStyleSheet.getCss(
				list.getNotificationMailsColors(CustomizationVersion.PRODUCTION),
				list.getNotificationMailsBaseFont(CustomizationVersion.PRODUCTION)));
		}

	}
