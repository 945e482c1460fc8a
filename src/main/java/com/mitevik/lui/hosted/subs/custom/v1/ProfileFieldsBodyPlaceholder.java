/*
 * Placeholder whose enclosed body is resolved as a template of its own. defineReplacement records
 * the mandatoryfieldmarker attribute and runs the resolver's replacements over the enclosed
 * template. It returns a #profileFieldsBody: block tag carrying the inner placeholders.
 * writeContent later passes the stored body to the block tag for output, so defineReplacement must
 * run first on the same instance.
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
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ProfileFieldsBodyPlaceholder extends CustomPlaceholderBase {
    /**
     * Stays null until defineReplacement runs.
     */
    private String mMandatoryFieldMarker;
    /**
     * Holds the result of the latest defineReplacement call, which writeContent reads later.
     */
    private BlockContentBase mBodyContent;

    public ProfileFieldsBodyPlaceholder(String mName, String mDescriptionKey, boolean mUseDraft, BlockTagBase mBlockTag) {
        super(mName, true, true, mDescriptionKey, mUseDraft, mBlockTag);
    }

    @Override
    protected AttributeValidator createAttributeValidator() {
        // mandatoryfieldmarker is the only attribute this placeholder accepts.
        return new SimpleAttributeListValidator(mName,
                EnumSet.of(CustomizableControlStyleAttribute.mandatoryfieldmarker));
    }

    @Override
    protected BlockContentBase defineReplacement(ParsedAttributesBase mAttributes,
                                                 PageBlockContentResolverBase mResolver,
                                                 PlaceholderBase mParcedPlaceholderParent,
                                                 String mPageTemplate,
                                                 boolean mClearFieldMarkerNeeded,
                                                 PlaceholderContainerTag mParsedPlaceholderContainer,
                                                 ListContainer mList,
                                                 CustomizationInfoProvider mProvider,
                                                 HttpServletRequest mRequest,
                                                 boolean mFromDraft,
                                                 CustomizationId mCustomizationId)
            throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException {
        mMandatoryFieldMarker = mAttributes.get(CustomizableControlStyleAttribute.mandatoryfieldmarker);
        // A parent passed in from outside is kept; this placeholder becomes the parent of the
        // inner replacements only when none is given.
        PlaceholderBase mPlaceholderParent = mParcedPlaceholderParent == null ? this : mParcedPlaceholderParent;
        try {
            // The body is resolved with the same list, field-marker flag, customization,
            // container, request and draft flag as the surrounding page.
            mBodyContent = mResolver.doReplacements(
                    mPageTemplate,
                    mList,
                    mClearFieldMarkerNeeded,
                    mPlaceholderParent,
                    null,
                    mCustomizationId,
                    mParsedPlaceholderContainer,
                    mRequest,
                    false,
                    mFromDraft);
        }
        catch (DropInElementCache.DropInReplacementException x) {
            // Drop-in replacement failures are not expected here and are rethrown as
            // InternalServerException, with the original as cause.
            throw new InternalServerException("Unexpected drop-in replacement errors", x);
        }

        // The marker carries this placeholder's name, and the inner placeholders found in the body
        // are passed up with it.
        return new BlockContent(BlockTagBase.create("#profileFieldsBody:", mName), mBodyContent.getmPlaceholders());
    }

    public String getmMandatoryFieldMarker() {
        return mMandatoryFieldMarker;
    }

    public void writeContent(ListContainer mList,
                             PageBlockContentResolverBase mResolver,
                             CustomizationId mCustomizationId,
                             PageContext mPageContext) throws JspException, IOException, InternalServerException {
        // Writes the body resolved by defineReplacement; if that has not run on this instance,
        // null is passed.
        mBlockTag.writeContent(mResolver, mBodyContent, mList, mCustomizationId, mPageContext);
    }
}
