/*
 * Supplies the defaultCss placeholder, which expands to a stylesheet built from the container's
 * page colors and base font. Versions are taken from the request, with defaults. The placeholder
 * is a lazily created class-wide instance.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class PageStyleSheetPlaceholder extends CustomPlaceholderBase {

    public static final String PLACEHOLDER_NAME = "defaultCss";
    public static final String PLACEHOLDER = "{{maestro:" + PLACEHOLDER_NAME + "}}";

    private PageStyleSheetPlaceholder(boolean forTreeDisplay) {
        super(PLACEHOLDER_NAME, false, false, null, forTreeDisplay, null);
    }

    /**
     * The first call's forTreeDisplay value is fixed for good; later calls get the same instance
     * whatever flag they pass.
     */
    private static PageStyleSheetPlaceholder sInstance;
    public static PageStyleSheetPlaceholder getInstance(boolean forTreeDisplay) {
        if (sInstance == null) {
            sInstance = new PageStyleSheetPlaceholder(forTreeDisplay);
        }
        return sInstance;
    }

    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase viewer,
        PlaceholderBase placeholder, String replacementCriterion, boolean buildUrl,
        PlaceholderContainerTag perPlaceholderInfo, ListContainer container, CustomizationInfoProvider infoProvider,
        HttpServletRequest request, boolean displayTree, CustomizationId subscriberId)
    throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        // Body version defaults to PRODUCTION, and the template version defaults to the body
        // version. Example: neither set on the request gives PRODUCTION for both; only a body
        // version set means the template uses that one too. Colors and font both follow the
        // template version.
        CustomizationVersion customizationVersion = LayoutCustomization.getPageBodyCustomizationVersion(request);
        if (customizationVersion == null) {
            customizationVersion = CustomizationVersion.PRODUCTION;
        }
        CustomizationVersion templateCustomizationVersion = LayoutCustomization.getOuterTemplateCustomizationVersion(request);
        if (templateCustomizationVersion == null) {
            templateCustomizationVersion = customizationVersion;
        }
        return new BlockContent(CustomizableStyleSheet.getCss(container.getPagesColors(templateCustomizationVersion),
            container.getPagesBaseFont(templateCustomizationVersion)));
    }

}
