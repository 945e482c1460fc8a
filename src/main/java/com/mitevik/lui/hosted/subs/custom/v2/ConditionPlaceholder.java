/*
 * Renders a placeholder body only when a Boolean page attribute is true, and supports several
 * occurrences of the same placeholder on one page. Each defineReplacement call resolves its body
 * through the content resolver, appends it to a list and returns a "#condition:" block tag that
 * carries the body's nested placeholders. writeContent picks the body at the index given by a
 * per-page counter in the page context and writes it when the attribute is true. When fake-true is
 * set, it writes either a text from the subscriber page bundle or the body itself. The order of
 * the define calls must match the order of the write calls for each occurrence to get its own
 * body.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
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
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ConditionPlaceholder extends CustomPlaceholderBase {

    /**
     * Page context key holding the condition's Boolean value.
     */
    private final String mAttrName;

    /**
     * Resolved bodies in the order defineReplacement was called; created lazily and not cleared by
     * this class.
     */
    private LinkedList<BlockContentBase> mBodies;

    /**
     * When true, a false or missing condition still produces output.
     */
    private final boolean mFakeTrue;
    /**
     * Key in the subscriber page bundle; null means fake-true writes the real body instead.
     */
    private final String mFakeTrueDummyReplacementTextKey;

    /**
     * Appended to the attribute name to form the counter key; for example, "member" gives
     * "member:BODIES".
     */
    private static final String BODY_INDEX_REQUEST_ATTRIBUTE_SUFFIX = ":BODIES";

    public ConditionPlaceholder(
            String pPlaceholderName, String pAttrName,
            boolean pPlaceholderRequired, String pDescriptionKey,
            PlaceholderBase pParent, boolean pDraftBlockContentResolverNeeded, BlockTagBase pBlockTag,
            boolean pFakeTrue, String pFakeTrueDummyReplacementTextKey) {
        // Passes true for the closing counterpart, so the content between the opening and closing
        // tags is the body.
        super(pPlaceholderName, true, pPlaceholderRequired, pDescriptionKey, pDraftBlockContentResolverNeeded, pBlockTag);
        this.mAttrName = pAttrName;
        this.mParent = pParent;
        this.mFakeTrue = pFakeTrue;
        this.mFakeTrueDummyReplacementTextKey = pFakeTrueDummyReplacementTextKey;
    }

    @Override
    protected BlockContentBase defineReplacement(ParsedAttributesBase pAttributes, PageBlockContentResolverBase pContentResolver, PlaceholderBase pTopLevelPlaceholder, String pContent, boolean pDoContentReplacement, PlaceholderContainerTag pLowestContainer, ListContainer pRecord, CustomizationInfoProvider pInfoProvider, HttpServletRequest pRequest, boolean pForceUseValues, CustomizationId pTicket) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException {

        if(mBodies == null) {
            mBodies = new LinkedList<BlockContentBase>();
        }

        BlockContentBase tResolvedBody;
        try {
            // Placeholders nested in the body are resolved against the top-level placeholder, or
            // against this one when it is itself top level.
            tResolvedBody = pContentResolver.doReplacements(
                    pContent, pRecord,
                    pDoContentReplacement,
                    pTopLevelPlaceholder == null ? this : pTopLevelPlaceholder
                    , null
                    , pTicket
                    , pLowestContainer
                    , pRequest
                    , false
                    , pForceUseValues);

            mBodies.add(tResolvedBody);
        } catch (DropInElementCache.DropInReplacementException pE) {
            // Drop-in errors are not expected here and surface as an internal server error.
            throw new InternalServerException("Unexpected drop-in replacement errors", pE);
        }

        // The body's nested placeholders travel with the block tag so they are still known to the
        // resolver.
        return new BlockContent(BlockTagBase.create("#condition:", mName), tResolvedBody.getmPlaceholders());
    }

    public void writeContent(ListContainer pRecord, PageBlockContentResolverBase pResolver, CustomizationId pTicket, PageContext pPageContext) throws IOException, JspException, InternalServerException {
        // A missing attribute counts as false.
        Boolean tVal = (Boolean)pPageContext.getAttribute(mAttrName);

        // index of the body to write, counted per page across repeated occurrences
        Integer tBodyNum = (Integer)pPageContext.getAttribute(mAttrName + BODY_INDEX_REQUEST_ATTRIBUTE_SUFFIX);
        // The first occurrence on a page uses index 0.
        if(tBodyNum == null) {
            tBodyNum = 0;
        }
        // The third occurrence on a page reads index 2. writeContent must not be called more times
        // per page than bodies were defined, or get throws on the missing index.
        BlockContentBase tBody = mBodies != null && !mBodies.isEmpty() ? mBodies.get(tBodyNum) : null;
        if(tBody != null) {
            if(tVal!=null && tVal) {
                mBlockTag.writeContent(pResolver, tBody, pRecord, pTicket, pPageContext);
            }
            else if (mFakeTrue) {
                if (mFakeTrueDummyReplacementTextKey != null) {
                    mBlockTag.writeContent(pResolver, new BlockContent(HostedUtil.getSubscriberPageBundle(pRecord).getString(mFakeTrueDummyReplacementTextKey)), pRecord, pTicket, pPageContext);
                }
                else {
                    mBlockTag.writeContent(pResolver, tBody, pRecord, pTicket, pPageContext);
                }
            }
        }
        // The counter advances even when nothing was written, so each occurrence uses up its own
        // slot.
        pPageContext.setAttribute(mAttrName + BODY_INDEX_REQUEST_ATTRIBUTE_SUFFIX, ++tBodyNum);
    }

}
