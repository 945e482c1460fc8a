/*
 * Renders a cancel button only when a Boolean page attribute is true. defineReplacement stores the
 * button markup from getContent and returns a "#conditionAwareButton:" block tag for this
 * placeholder name. Later, writeContent reads the attribute named by the constructor key and
 * writes the stored markup through the block tag, or writes nothing. Because the markup is kept in
 * a field between the two calls, defineReplacement must run on the same instance before
 * writeContent.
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

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ConditionAwareCancelButtonPlaceholder extends CancelButtonPlaceholderBase {

    /**
     * Page context attribute whose Boolean value decides whether the button is written at all.
     */
    private String mConditionAttributePageContextKey;

    /**
     * Markup from the latest defineReplacement; null until that runs, and overwritten by each
     * later call.
     */
    private String mContent;

    public ConditionAwareCancelButtonPlaceholder(String pConditionAttributePageContextKey,
                                        String pPlaceholderName, boolean pPlaceholderHasClosingCounterpart,
                                        boolean pPlaceholderRequired, String pDescriptionKey,
                                        boolean pDraftBlockContentResolverNeeded, BlockTagBase pBlockTag) {
        // The superclass takes its arguments in a different order from this constructor, and the
        // leading argument is fixed to false whatever the caller passes.
        super(false, pPlaceholderRequired, pDescriptionKey, pDraftBlockContentResolverNeeded, pBlockTag,
              pPlaceholderName, pPlaceholderHasClosingCounterpart);
        mConditionAttributePageContextKey = pConditionAttributePageContextKey;
    }

    @Override
    protected BlockContent defineReplacement(ParsedAttributesBase pAttributes, PageBlockContentResolverBase pContentResolver, PlaceholderBase pTopLevelPlaceholder, String pContent, boolean pDoContentReplacement, PlaceholderContainerTag pLowestContainer, ListContainer pRecord, CustomizationInfoProvider pInfoProvider, HttpServletRequest pRequest, boolean pForceUseValues, CustomizationId pTicket) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
        mContent = getContent(pAttributes, pRequest);
        return new BlockContent(
            BlockTagBase.create("#conditionAwareButton:", mName)
        );
    }

    public void writeContent(ListContainer pRecord,
                             PageBlockContentResolverBase pResolver, CustomizationId pTicket,
                             PageContext pPageContext) throws IOException, JspException, InternalServerException {
        // A missing attribute counts as false and nothing is written; a value that is not a
        // Boolean fails the cast.
        Boolean tVal = (Boolean)pPageContext.getAttribute(mConditionAttributePageContextKey);
        if(tVal!=null && tVal) {
            mBlockTag.writeContent(pResolver, new BlockContent(mContent), pRecord, pTicket, pPageContext);
        }
    }

}
