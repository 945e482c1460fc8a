/*
 * Builds the abstract base for container placeholders whose enclosed content is written once per
 * repeat step. defineReplacement resolves the enclosed page content once through the resolver. It
 * keeps a "#repeatStep:" tag followed by the resolved text in mRepeatContent, and returns a
 * "#repeat:" tag carrying the placeholders gathered during that resolution. Subclasses later
 * rebuild the step from mRepeatContent in writeContent and advance their per-step state in
 * nextRepeatStep. defineReplacement must therefore have run on the same instance before
 * writeContent.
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
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Base abstract class for new-style "V1" repeat placeholders.
 */
public abstract class RepeatPlaceholderBase
    extends CustomPlaceholderBase {


    /**
     * Null until defineReplacement runs, and replaced on each later call; it holds the step tag
     * plus the resolved step text.
     */
    protected String mRepeatContent;

    protected RepeatPlaceholderBase(
        String aName,
        boolean aPlaceholderRequired,
        String aDescriptionKey,
        boolean draftBlockContentResolverNeeded,
        BlockTagBase aBlockTag
    ) {
        // Fixed to true: every repeat placeholder is a container whose body is the step content.
        super(
            aName,
            true,
            aPlaceholderRequired,
            aDescriptionKey,
            draftBlockContentResolverNeeded,
            aBlockTag
        );
    }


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
        InvalidRecursiveReplacementException,
        AttributeValidationException {
        // get repeat step content as block content
        BlockContent blockContent;

        try {
            // When no calling placeholder is given, this one is passed as the caller, so nested
            // resolution sees the repeat as the outermost placeholder. The result is cast to
            // BlockContent, so any other BlockContentBase subtype would throw ClassCastException.
            blockContent = (BlockContent)aPageBlockContentResolver.doReplacements(
                aPageContent,
                container,
                aIsDraft, ( aCallingPlaceholder == null ) ? this : aCallingPlaceholder,
                    null,
                customizationId,
                aContainerTag,
                aServletRequest,
                false,
                checkRecursion
            );
        }
        catch( DropInElementCache.DropInReplacementException exception ) {
            // The method's throws clause does not include the drop-in exception, so it is rethrown
            // wrapped as an InternalServerException.
            throw new InternalServerException( "Unexpected drop-in replacement errors", exception );
        }

        // keep this content
        mRepeatContent = BlockTagBase.create(
            "#repeatStep:",
            mName
        ) + blockContent.getmContent();

        // create replacement block content. There is no need for current block
        //  to accumulate replacement tags and contents as these were accumulated
        //  during step block content resolving
        blockContent = new BlockContent(
            BlockTagBase.create( "#repeat:", mName ),
            blockContent.getmPlaceholders( )
        );


        return blockContent;
    }

    /**
     * Receives the placeholder table collected in defineReplacement so that step content can be
     * rebuilt from mRepeatContent.
     */
    public abstract void writeContent(
        JspWriter aJspWriter,
        PageBlockContentResolverBase aPageBlockContentResolver,
        ListContainer container,
        CustomizationId aCustomizationId,
        PageContext aPageContext,
        Hashtable<String, PlaceholderBase> placeholders
    ) throws JspException, IOException, InternalServerException;

    /**
     * Advances whatever per-step state the subclass keeps; placeholders inside the step read that
     * state to decide what to output.
     */
    public abstract void nextRepeatStep(
        PageContext aPageContext
    );
}
