/*
 * Builds the abstract base for custom placeholders that stand for details of one repeat step. When
 * asked for a replacement, the placeholder does not resolve any enclosed page content. It returns
 * block content made only of a "#repeatInstance:" tag built from its own name. Subclasses supply
 * writeContent, which writes the text for the step when that tag is reached during output.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Base for v1 custom placeholders used to render details about the current step
 * of a repeat block. The placeholder is replaced by a "repeat instance" tag and its
 * content is written for each repeat step.
 */
public abstract class RepeatInstancePlaceholderBase
    extends CustomPlaceholderBase {

    /**
     * Forwards every argument unchanged, so the subclass chooses the container flag, unlike the
     * repeat base, which fixes it to true.
     */
    protected RepeatInstancePlaceholderBase(
        String aName,
        boolean aContainerPlaceholder,
        boolean aPlaceholderRequired,
        String aDescriptionKey,
        boolean draftBlockContentResolverNeeded,
        BlockTagBase aBlockTag
    ) {
        super(
            aName,
            aContainerPlaceholder,
            aPlaceholderRequired,
            aDescriptionKey,
            draftBlockContentResolverNeeded,
            aBlockTag
        );
    }

    /**
     * Uses only mName and ignores the resolver, page content, attributes and recursion flag, so no
     * nested replacement or recursion check happens here. The returned content holds just the tag
     * and carries no table of collected placeholders.
     */
    @Override
    protected BlockContentBase defineReplacement(
        ParsedAttributesBase attributes,
        PageBlockContentResolverBase aPageBlockContentResolver,
        PlaceholderBase aCallingPlaceholder,
        String aPageContent,
        boolean aIsDraft, PlaceholderContainerTag aContainerTag,
        ListContainer container,
        CustomizationInfoProvider aCustomizationInfoProvider,
        HttpServletRequest aServletRequest,
        boolean checkRecursion,
        CustomizationId customizationId
    ) throws ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException,
        InvalidRecursiveReplacementException, AttributeValidationException {

        // create replacement block content
        BlockContent blockContent = new BlockContent(
            BlockTagBase.create("#repeatInstance:", mName)
        );

        return blockContent;
    }

    /**
     * Subclasses write the output for the current repeat step here. Unlike the repeat base's
     * variant, this receives no placeholder table, so it cannot resolve nested step content
     * itself.
     */
    public abstract void writeContent(
        JspWriter aJspWriter,
        PageBlockContentResolverBase aPageBlockContentResolver,
        ListContainer container,
        CustomizationId aCustomizationId,
        PageContext aPageContext
    ) throws JspException, IOException, InternalServerException;
}
