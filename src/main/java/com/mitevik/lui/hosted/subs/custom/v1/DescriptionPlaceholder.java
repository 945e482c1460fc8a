/*
 * Placeholder whose replacement is the column description text given at construction; the result
 * depends only on that text. DescriptionPlaceholderTag builds it from its name, description key
 * and column description, together with its page tag's draft flag and block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class DescriptionPlaceholder
extends CustomPlaceholderBase
{


    /**
     * Set only in the constructor; whatever the tag held, including null, is passed through
     * unchanged.
     */
    private String mColumnDescription;

    public DescriptionPlaceholder(
            final String aName,
            final String aDescriptionKey,
            final String aColumnDescription,
            final boolean aDraft,
            final BlockTagBase aBlockTag) {
        // false, false fill the positions that ErrorsPlaceholder uses for its empty-tag and
        // required flags, so this placeholder is built as neither an empty tag nor required.
        super(aName,
                false,
                false,
                aDescriptionKey,
                aDraft,
                aBlockTag);

        mColumnDescription = aColumnDescription;

    }


    @Override
    protected BlockContentBase defineReplacement(
            final ParsedAttributesBase aPageTag,
            final PageBlockContentResolverBase aPageResolver,
            final PlaceholderBase aPlaceholder,
            final String aPageName,
            final boolean aHostedPage,
            final PlaceholderContainerTag aContainerTag,
            final ListContainer aListContainer,
            final CustomizationInfoProvider aCustomizationInfoProvider,
            final HttpServletRequest replaceRequest,
            final boolean aMailNowView,
            final CustomizationId anAuthor
            ) throws
        ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException {

        // A new BlockContent is built on each call from the stored text; the page, request and
        // container arguments play no part in the result.
        final BlockContent result = new BlockContent(
                mColumnDescription);

        return(result);
    }
}
