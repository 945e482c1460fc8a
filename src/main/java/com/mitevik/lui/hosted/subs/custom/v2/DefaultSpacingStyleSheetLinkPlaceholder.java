/*
 * Supplies the defaultSpacingCssLink placeholder, whose replacement is the URL of a spacing
 * stylesheet under the subscriber pages server context. The class is a lazily created singleton.
 * getInstance builds it on the first call, and defineReplacement turns the list container into a
 * URL through getLinkURL and wraps that URL in a BlockContent.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class DefaultSpacingStyleSheetLinkPlaceholder extends StyleSheetLinkPlaceholder {

    public static final String CSS_LINK_PLACEHOLDER_NAME = "defaultSpacingCssLink";
    /**
     * The name above wrapped in the {{maestro:...}} token form, so the two constants must be
     * changed together.
     */
    public static final String CSS_LINK_PLACEHOLDER = "{{maestro:defaultSpacingCssLink}}";

    /**
     * Once set, this instance is shared by every caller and is never reset.
     */
    private static DefaultSpacingStyleSheetLinkPlaceholder sInstance;

    private DefaultSpacingStyleSheetLinkPlaceholder(boolean draft) {
        super(CSS_LINK_PLACEHOLDER_NAME, false, false, null, draft);
    }

    public static DefaultSpacingStyleSheetLinkPlaceholder getInstance(boolean draft) {
        // Only the first call's draft flag is used; later calls get the same instance whatever
        // flag they pass.
        if (sInstance == null) {
            sInstance = new DefaultSpacingStyleSheetLinkPlaceholder(draft);
        }
        return sInstance;
    }

    @Override
    protected BlockContent defineReplacement(ParsedAttributesBase parsedAttributes,
        PageBlockContentResolverBase pageBlockContentResolver, PlaceholderBase placeholder, String name, boolean needDraft,
        PlaceholderContainerTag tagToReplace, ListContainer cl, CustomizationInfoProvider customizationInfoProvider,
        HttpServletRequest request, boolean outgoingMessage, CustomizationId customizationId)
        throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {

        // Only cl affects the output; every other argument is ignored.
        String linkURL = getLinkURL(cl);
        return new BlockContent(linkURL);
    }

    public String getLinkURL(ListContainer cl) throws InternalServerException {
        // The path is appended as is, so a context ending in a slash gives a double slash; a
        // context of "/subs" gives "/subs/V2/css/mitevikLMASpacing.css".
        return HostedUtil.getSubscriberPagesServerContext(cl) +"/V2/css/mitevikLMASpacing.css";
    }

}
