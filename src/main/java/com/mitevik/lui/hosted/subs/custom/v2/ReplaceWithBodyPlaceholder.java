/*
 * Builds a placeholder whose replacement is its own body text after that text has been run through
 * the resolver's replacement pass, so placeholders nested in the body are expanded too. The
 * constructor forwards its settings to the base class, and defineReplacement does the expansion
 * whenever the base class asks for this placeholder's replacement.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Placeholder that is replaced by its own body content, with nested replacements resolved.
 */
public class ReplaceWithBodyPlaceholder
    extends CustomPlaceholderBase{

    /**
     * Takes every base-class setting except the second one, which this subclass always fixes to
     * true.
     */
    public ReplaceWithBodyPlaceholder(
        final String prefix
        , final boolean includeDeclaration
        , final String startEncoding
        , final boolean placeAtextAttribute
        , final BlockTagBase root
        ){
        super(
            prefix
            , true
            , includeDeclaration
            , startEncoding
            , placeAtextAttribute
            , root
        );
    }

    /**
     * Ignores the parsed attributes and the customization info provider; the result depends only
     * on the body and the resolver state passed in.
     */
    @Override
    protected BlockContentBase defineReplacement(
        final ParsedAttributesBase attributes
        , final PageBlockContentResolverBase context
        , final PlaceholderBase placeholder
        , final String bodyContent
        , final boolean preserveDropinPlaceholders
        , final PlaceholderContainerTag containerTag
        , final ListContainer currentListContainer
        , final CustomizationInfoProvider customizationInfoProvider
        , final HttpServletRequest httpRequest
        , final boolean replaceDropinPlaceholders
        , final CustomizationId customizationId
    ) throws
        ZXUnableToReplacePlaceholderException
        , PageBlockContentResolverBase.PlaceholderReplacementException
        , PageBlockContentResolverBase.InvalidPlaceholderException
        , InternalServerException
        , InvalidRecursiveReplacementException
        , AttributeValidationException
    {
        // The try spans only the recursive expansion, because that is the only step here that can
        // raise a drop-in replacement error.
        try{

            final BlockContentBase replacement;

            // Hands the body back to the same resolver, passing the given placeholder as the
            // current one, or this instance when it is null, so the nested pass always has a
            // non-null placeholder.
            replacement = context.doReplacements(
                bodyContent
                , currentListContainer
                , preserveDropinPlaceholders
                , placeholder != null ? placeholder : this
                , null
                , customizationId
                , containerTag
                , httpRequest
                , false
                , replaceDropinPlaceholders
            );

            return replacement;
        } catch (final DropInElementCache.DropInReplacementException e) {
            // Drop-in replacement errors are not in this method's throws list, so they are wrapped
            // as a server error with the original as its cause.
            throw new InternalServerException("Unexpected drop-in replacement errors", e);
        }
    }
}
