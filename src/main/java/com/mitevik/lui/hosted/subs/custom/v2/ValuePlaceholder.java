/*
 * A placeholder whose replacement refers to a page attribute by name instead of computing content.
 * defineReplacement ignores all its inputs and returns block content made by BlockTagBase.create
 * from the "#page:" prefix and the attribute name stored at construction. ValuePlaceholderTag
 * supplies that name. It is an explicit attribute name, a generated key under which the tag stored
 * its value in the page context, or, when neither is set, the placeholder name itself.
 */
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

public class ValuePlaceholder extends CustomPlaceholderBase
{
    /**
     * Attribute name used in the replacement; set once in the constructor and not changed
     * afterwards.
     */
    private String mAttrName;
    // constructors
    public ValuePlaceholder(String            name,
                            String            attrName,
                            boolean           required,
                            String            descriptionKey,
                            boolean draftContentResolverNeeded,
                            BlockTagBase      blockTag)
    {
        // The second base argument is always false here; the caller's required flag is passed on
        // as given.
        super(name, false, required, descriptionKey, draftContentResolverNeeded, blockTag);

        mAttrName = attrName;
    }

    @Override
    protected 
    BlockContent defineReplacement(ParsedAttributesBase   attrs,
                                   PageBlockContentResolverBase        resolver,
                                   PlaceholderBase                     ph,
                                   String                 encoding,
                                   boolean                selectionCondition,
                                   PlaceholderContainerTag             pageTag,
                                   ListContainer          list,
                                   CustomizationInfoProvider           provider,
                                   HttpServletRequest     request,
                                   boolean                draftEdit,
                                   CustomizationId        id)
    throws
        ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException
    {
        // Example: with mAttrName "greeting" the content comes from create("#page:", "greeting").
        // This body raises none of the declared exceptions, and a null mAttrName is passed through
        // as it is.
        return new BlockContent(BlockTagBase.create("#page:", mAttrName));
    }
}
