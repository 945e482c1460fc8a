/*
 * Replaces the logoURL placeholder with an absolute link to the image servlet, which serves the
 * logo of the list container's owner. A single lazily created instance is shared, and each
 * replacement is built from the owner's cache scope. getPreviewURL gives a relative form of the
 * same address for preview use.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.servlet.HostedImageServlet;

import javax.servlet.http.HttpServletRequest;

public class LogoURLPlaceholder extends CustomPlaceholderBase {

	public static final String	PLACEHOLDER_NAME	= "logoURL";

	public static final String	PLACEHOLDER			= "{{maestro:logoURL}}";

	/**
	 * Created on the first getInstance call; the previewMode passed then is the one kept, and
	 * later arguments are not used.
	 */
	private static LogoURLPlaceholder sInstance;
	
	private LogoURLPlaceholder(boolean previewMode) {
		super(PLACEHOLDER_NAME, false, false, null, previewMode, null);
	}
	
	public static LogoURLPlaceholder getInstance(boolean previewMode) {
		if( sInstance == null ) {
			sInstance = new LogoURLPlaceholder(previewMode);
		}
		
		return sInstance;
	}

	@Override
	protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase resolver, PlaceholderBase previousPlaceholder, String content, boolean exclusive, PlaceholderContainerTag containerTag, ListContainer listContainer, CustomizationInfoProvider pageMeta, HttpServletRequest request, boolean previewMode, CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
		// The owner of the list container is the cache scope whose logo is linked.
		return new BlockContent(getLogoURL(listContainer.getmOwner()));
	}

	public String getLogoURL(CacheScope aScope) {

		// Prefixes the subscriber pages server context for the scope, then passes the LOGO image
		// type as t and the encoded scope as s.
		return HostedUtil.getSubscriberPagesServerContext(aScope) + "/img/logo" + "?t=" + HostedImageServlet.ImageType.LOGO + "&s=" + CacheScope.encodeCacheScope(aScope);
	}

	
	public static String getPreviewURL(CacheScope aScope) {

		// Relative to the site root under /list, and unlike getLogoURL it ends with "&", so
		// further parameters can be appended directly.
		return "/list/img/logo" + "?t=" + HostedImageServlet.ImageType.LOGO + "&s=" + CacheScope.encodeCacheScope(aScope) + "&";
	}
}
