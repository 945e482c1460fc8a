/*
 * Defines a placeholder whose replacement is built from the fixed prefix "#page:" and a stored
 * attribute name. The attribute name is fixed at construction, so every replacement of one
 * instance is the same, whatever is being edited or previewed.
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

public class ValuePlaceholder
    extends CustomPlaceholderBase
{
    /**
     * Name placed after "#page:" in the replacement. ValuePlaceholderTag passes either a
     * page-context key it created or the placeholder's own name.
     */
    private String mAttrName;

    public ValuePlaceholder(String name, String attrName, boolean required,
        String descriptionKey, boolean draftPageBlockContentResolverNeeded, 
        BlockTagBase blockTag)
    {
        // replaceWithBody is false because the replacement is computed here rather than taken from
        // the tag body.
        super(name, 
            false /* replaceWithBody */, 
            required, descriptionKey, draftPageBlockContentResolverNeeded,
            blockTag);
        mAttrName = attrName;
    }
 // end of ValuePlaceholder

    @Override
    protected BlockContentBase defineReplacement(
            ParsedAttributesBase attributes, 
            PageBlockContentResolverBase resolver,
            PlaceholderBase placeholder, 
            String editBodyText, 
            boolean editing, 
            PlaceholderContainerTag placeholderContainerTag, 
            ListContainer listservList, 
            CustomizationInfoProvider customizationInfoProvider, 
            HttpServletRequest request, 
            boolean forScript, 
            CustomizationId listservKey)
        throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException
    {
        // None of the arguments are used, so editing, preview and script output all get the same
        // block content.
        return new BlockContent(BlockTagBase.create("#page:", mAttrName));
    }
 // end of defineReplacement
}
