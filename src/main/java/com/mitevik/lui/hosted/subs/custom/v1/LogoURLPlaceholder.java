/*
 * Produces the URL of a list owner's logo image, either as the replacement text for the logoURL
 * placeholder or through the two URL helpers. getLogoURL starts from the subscriber pages server
 * context, while getPreviewURL starts from /list. Both carry the logo image type and the owner's
 * encoded cache scope as query parameters. The placeholder itself is one lazily created instance.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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

/**
 * Placeholder replaced with the URL of the logo image.
 */
public class LogoURLPlaceholder extends CustomPlaceholderBase 
{
    /**
     * name of the placeholder without braces
     */
    public static final String PLACEHOLDER_NAME = "logoURL";
    
    /**
     * Placeholder
     */
    public static final String PLACEHOLDER = "{{maestro:" + LogoURLPlaceholder.PLACEHOLDER_NAME + "}}";
    
    /**
     * only instance of singleton class
     */
    private static LogoURLPlaceholder sInstance;
    
    /**
     * Private, so instances are obtained only through getInstance.
     */
    private LogoURLPlaceholder(boolean pageUsesListSubscriberSequenceNumber)
    {
    	super(PLACEHOLDER_NAME, false, false, null, pageUsesListSubscriberSequenceNumber, null);
    }
    
    public static LogoURLPlaceholder getInstance(boolean pageUsesListSubscriberSequenceNumber)
    {
    	// The flag given on the first call fixes the instance; later calls return that same
    	// instance whatever flag they pass.
    	if(sInstance == null)
    	{
    		sInstance = new LogoURLPlaceholder(pageUsesListSubscriberSequenceNumber);
    	}
    	return sInstance;
    }

	@Override
	protected BlockContentBase defineReplacement(ParsedAttributesBase tagAttributes, PageBlockContentResolverBase pageCustomBlockResolver, PlaceholderBase ownerPlaceholder, String pageDefinition, boolean mayResolveRecursive, PlaceholderContainerTag owningTag, ListContainer container, CustomizationInfoProvider customizationInfoProvider, HttpServletRequest httpRequest, boolean draft, CustomizationId customizationId) 
	throws ZXUnableToReplacePlaceholderException
    , PageBlockContentResolverBase.PlaceholderReplacementException
	, PageBlockContentResolverBase.InvalidPlaceholderException 
	, InternalServerException
	{
		// The URL depends only on the container's owner, not on the tag attributes or the request.
		return new BlockContent(getLogoURL(container.getmOwner()));
	}
	

    public String getLogoURL(CacheScope owner)
    {
		// The result has the form <server context>/img/logo?t=<logo image type>&s=<encoded owner
		// scope>.
		StringBuilder tmp = new StringBuilder(HostedUtil.getSubscriberPagesServerContext(owner));
		tmp.append("/img/logo");
		tmp.append("?");
		tmp.append("t");
		tmp.append("=");
		tmp.append(HostedImageServlet.ImageType.LOGO);
		tmp.append("&");
		tmp.append("s");
		tmp.append("=");
		tmp.append(CacheScope.encodeCacheScope(owner));
		return tmp.toString();
    }
    
    public static String getPreviewURL(CacheScope owner)
    {
		// Builds the same query as getLogoURL, but rooted at /list instead of the server context,
		// and ends with a trailing '&'.
		StringBuilder tmp = new StringBuilder("/list");
		tmp.append("/img/logo");
		tmp.append("?");
		tmp.append("t");
		tmp.append("=");
		tmp.append(HostedImageServlet.ImageType.LOGO);
		tmp.append("&");
		tmp.append("s");
		tmp.append("=");
		tmp.append(CacheScope.encodeCacheScope(owner));
		tmp.append("&");
        return tmp.toString();
    }
    
}
