/*
 * Wraps a block of page content that is written only when a Boolean page-context attribute is
 * true. defineReplacement resolves the placeholders inside the enclosed content with the resolver
 * for the draft or production version and keeps the result in mBody. It returns a condition marker
 * that carries the placeholders found in the body. writeContent later writes mBody through the
 * block tag, or writes nothing at all.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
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

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ConditionPlaceholder extends CustomPlaceholderBase {

    /**
     * The page-context key that is tested. ConditionPlaceholderTag falls back to the placeholder
     * name when no attrName is given.
     */
    private final String mAttrName;
    /**
     * Set only by defineReplacement and read by writeContent, so the two calls must come in that
     * order on the same instance.
     */
    private BlockContentBase mBody;

    public ConditionPlaceholder(final String placeholderName, final String attrName, final boolean placeholderRequired,
                                String mDescriptionKey, PlaceholderBase parentPlaceholder,
                                final boolean draftBlockContentResolverNeeded, BlockTagBase blockTag) {
        // True marks this placeholder as having a closing counterpart, which is what lets it wrap
        // content.
        super(placeholderName, true, placeholderRequired, mDescriptionKey, draftBlockContentResolverNeeded, blockTag);
        mAttrName = attrName;
        // The enclosing placeholder comes from the tag's parent container and is stored in the
        // inherited field.
        mParent = parentPlaceholder;
    }

    protected BlockContentBase defineReplacement(ParsedAttributesBase attributes, PageBlockContentResolverBase resolver,
                                                 PlaceholderBase nestingPlaceholder, String content,
                                                 boolean replaceNestedUnknownPlaceholders,
                                                 PlaceholderContainerTag placeholderTag, ListContainer listContainer,
                                                 CustomizationInfoProvider provider, HttpServletRequest request,
                                                 boolean draftBlockContentResolverNeeded, CustomizationId customizationId)
            throws ZXUnableToReplacePlaceholderException,
            PageBlockContentResolverBase.PlaceholderReplacementException,
            PageBlockContentResolverBase.InvalidPlaceholderException,
            InternalServerException,
            InvalidRecursiveReplacementException,
            AttributeValidationException {
        try {
            // The content source follows this placeholder's own draft flag. For example, true
            // resolves against the EDIT version's resolver, and false against PRODUCTION.
            final CustomizationVersion version = mDraftBlockContentResolverNeeded ? CustomizationVersion.EDIT : CustomizationVersion.PRODUCTION;
            PageBlockContentResolverBase sourceResolver = listContainer.getPageBlockContentResolver(version);
            // When nothing encloses this placeholder, it becomes the nesting placeholder for its
            // own body. Otherwise the outer one is passed down unchanged.
            mBody = sourceResolver.doReplacements(content, listContainer, replaceNestedUnknownPlaceholders,
                    nestingPlaceholder == null ? this : nestingPlaceholder, null, customizationId, placeholderTag,
                    request, false, draftBlockContentResolverNeeded);
        } catch (DropInElementCache.DropInReplacementException e) {
            // A drop-in failure is wrapped, so callers see only the exception types this method
            // declares.
            throw new InternalServerException("Unexpected drop-in replacement errors", e);
        }

        // Passing mBody's placeholders up lets the surrounding resolution see the placeholders
        // used inside the condition.
        return new BlockContent(BlockTagBase.create("#condition:", mName), mBody.getmPlaceholders());
    }

    public void writeContent(ListContainer listContainer, PageBlockContentResolverBase resolver, CustomizationId customizationId, PageContext pageContext)
            throws IOException, JspException, InternalServerException {
        Boolean conditionAttr = (Boolean) pageContext.getAttribute(mAttrName);
        // A null or FALSE attribute skips the whole body, including any nested placeholders it
        // contains.
        if (conditionAttr != null && conditionAttr) {
            mBlockTag.writeContent(resolver, mBody, listContainer, customizationId, pageContext);
        }
    }

}
