package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * This placeholder class is to support description (non-attributed)
 * placeholders. When found in the file, it is simply replaced by
 * the specified text.
 */
public class DescriptionPlaceholder extends CustomPlaceholderBase{

	// This is the text to be output when this placeholder is encountered in the page
    private String mColumnDescription;

    /**
     * The description text is stored as given, with no check for null or empty, and returned
     * unchanged on every replacement.
     */
    public DescriptionPlaceholder(
        String name,
        String descriptionKey,
        String description,
        boolean draft,
        BlockTagBase blockTag){
            super(name,
                  false,      // Not an attributed placeholder, per above.
                  false,      // Not a required placeholder
                  descriptionKey,
                  draft,
                  blockTag);
            mColumnDescription = description;

        }

    @Override
    protected BlockContent defineReplacement(
        ParsedAttributesBase parsedAttributes,
        PageBlockContentResolverBase pageBlockContentResolver,
        PlaceholderBase placeholder,
        String name,
        boolean needDraft,
        PlaceholderContainerTag tagToReplace,
        ListContainer cl,
        CustomizationInfoProvider customizationInfoProvider,
        HttpServletRequest request,
        boolean outgoingMessage,
        CustomizationId customizationId)
    throws
        ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException{

        // All arguments, including the draft flag and the request, are ignored, so every list,
        // request and message gets the same text.
        return new BlockContent(mColumnDescription);
    }

}
