/*
 * Replaces a stylesheet-link placeholder with a URL to a server page that renders the font and
 * color styles of one list container. defineReplacement reads the request to pick a customization
 * version and decide whether customization is ignored. It passes these to getLinkURL, then adds an
 * edit-preview parameter and hands the builder to the customization ticket forwarding before
 * wrapping the URL as block content. getLinkURL adds a version marker only for non-production
 * versions, and a notification-mail flag when the hook asks for it.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class ColorsFontsStyleSheetLinkPlaceholder extends StyleSheetLinkPlaceholder {

    public ColorsFontsStyleSheetLinkPlaceholder(
        String pPlaceholderName
        , boolean pPlaceholderHasClosingCounterpart
        , boolean pPlaceholderRequired
        , String pDescriptionKey
        , boolean pDraftBlockContentResolverNeeded
    ) {
        super(
            pPlaceholderName
            , pPlaceholderHasClosingCounterpart
            , pPlaceholderRequired
            , pDescriptionKey
            , pDraftBlockContentResolverNeeded
        );
    }

    /**
     * Hook that defineReplacement passes to getLinkURL; because it returns false here, this class
     * never gets nMS=true in its link, and overriding it in a subclass is the way to turn that
     * flag on.
     */
    protected boolean isNotificationMailPlaceholder() {
        return false;
    }

    @Override
    protected BlockContent defineReplacement(
        ParsedAttributesBase pAttributes
        , PageBlockContentResolverBase pContentResolver
        , PlaceholderBase pTopLevelPlaceholder
        , String pContent
        , boolean pDoContentReplacement
        , PlaceholderContainerTag pLowestContainer
        , ListContainer pRecord
        , CustomizationInfoProvider pInfoProvider
        , HttpServletRequest pRequest
        , boolean pForceUseValues
        , CustomizationId pTicket
    ) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        // The page-body version serves only as the fallback for the outer-template version read
        // below; a null from the request counts as production.
        CustomizationVersion tOuterTemplateCustomizationVersion = LayoutCustomization.getPageBodyCustomizationVersion(pRequest);
        if(tOuterTemplateCustomizationVersion==null) {
            tOuterTemplateCustomizationVersion = CustomizationVersion.PRODUCTION;
        }
        // parseBoolean yields false for a missing parameter or any value other than "true" in any
        // case.
        boolean tIgnoreCustomization = Boolean.parseBoolean(pRequest.getParameter(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION));
        final CustomizationStatus status = DisplayPageAction.getCustomizationStatus(pRequest);
        if(status!=null) {
            // The &= can only turn true into false. A requested ignore survives only when the
            // status is a member-area status with PAGE_TEMPLATE selected; with a null status the
            // parameter alone decides. Example: parameter "true" plus a non-member-area status
            // gives false.
            tIgnoreCustomization &= (status instanceof MemberAreaCustomizationStatus && ((MemberAreaCustomizationStatus)status).getSelectedObjectType()==CustomizationSettings.SelectedObjectType.PAGE_TEMPLATE);
        }
        // The outer-template version wins when present; otherwise the page-body value, itself
        // defaulted to PRODUCTION, is used, so the version is never null past this block.
        CustomizationVersion tCustomizationVersion = LayoutCustomization.getOuterTemplateCustomizationVersion(pRequest);
        if(tCustomizationVersion==null) {
            tCustomizationVersion = tOuterTemplateCustomizationVersion;
        }

        StringBuilder tURL = getLinkURL(
            pRecord,
            this.isNotificationMailPlaceholder(),
                tCustomizationVersion,
            tIgnoreCustomization
        );
        // Appended with a bare '&' because getLinkURL always starts a query string with '?'; the
        // value is URL-encoded before being copied.
        if (pRequest.getParameter("showEditPreview")!=null) {
            tURL.append('&').append("showEditPreview").append('=').append(Util.encodeURLString(pRequest.getParameter("showEditPreview")));
        }
        // Runs after every parameter is appended and receives the same builder, so any changes it
        // makes are in the returned link.
        CustomizationActionBase.forwardCustomizationTicketToPath(
            pRequest,
            tURL
        );
        return (new BlockContent(tURL.toString()));
    }

    /**
     * Builds the stylesheet URL. For container 12 it has the form
     * ".../V2/css/mitevikLMAFontAndColorStyles.jsp?mContainer=12&mOwner=<encoded owner>&<ignore
     * key>=false".
     */
    public StringBuilder getLinkURL(
        ListContainer pRecord,
        boolean pNoticationMailPlaceholder,
        CustomizationVersion tCustomizationVersion,
        boolean tIgnoreCustomization
    ) {
        // %s renders the sequence number as text and the boolean as "true" or "false"; the owner
        // goes through the cache-scope encoding before it is placed in the query.
        StringBuilder tURL = new StringBuilder(HostedUtil.getSubscriberPagesServerContext(pRecord) + String.format("/V2/css/lsoftLMAFontAndColorStyles.jsp?%s=%s&%s=%s&%s=%s",
                                                                                            "mContainer", pRecord.getSeqNo(),
                                                                                            "mOwner", CacheScope.encodeCacheScope(pRecord.getmOwner()),
                                                                                            PageBlockContentResolverBase.IGNORE_CUSTOMIZATION, tIgnoreCustomization));
        // Production links carry no version parameter, so its absence stands for production.
        if (tCustomizationVersion!= CustomizationVersion.PRODUCTION) {
            LayoutCustomization.appendOuterTemplateCustomizationVersion(tCustomizationVersion, tURL);
        }
        // nMS=true is appended with no separator of its own, so prepareQueryString must run on the
        // builder first; keep that order.
        if (pNoticationMailPlaceholder) {
            CustomizationActionBase.prepareQueryString(tURL);
            tURL.append("nMS").append("=true");
        }
        return tURL;
    }

}
