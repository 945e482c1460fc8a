/*
 * A conditional block whose body is written only for lists restricted to subscribed users, or for
 * lists not open to subscribers when no customization status exists. defineReplacement resolves
 * the block content once, keeps it in mBody, and returns the base's content paired with the body's
 * placeholders. writeContent then decides, for each repeat iteration, whether the block tag should
 * write mBody. mBody is instance state shared by both calls, so defineReplacement must run first.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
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
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ListRestrictedConditionPlaceholder
    extends RepeatInstancePlaceholderBase
{
    /**
     * Resolved body content; writeContent writes it and defineReplacement takes its placeholder
     * list from it.
     */
    private BlockContentBase mBody;

    public ListRestrictedConditionPlaceholder(String name, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        super(name, true, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);
    }

    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase pbcr, PlaceholderBase placeholder, String content, boolean useCustomizationContent, PlaceholderContainerTag container, ListContainer listContainer, CustomizationInfoProvider drafts, HttpServletRequest request, boolean compatModeEnabled, CustomizationId display)
        throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException
    {
        try
        {
            // The passed placeholder is used as the enclosing one, falling back to this when none
            // is given. The caller's container, display id and compat-mode flag are passed through
            // unchanged.
            mBody= pbcr.doReplacements(content, listContainer, useCustomizationContent, placeholder != null ? placeholder : this, null, display, container, request, false, compatModeEnabled);
        }
        catch (DropInElementCache.DropInReplacementException e)
        {
            // Drop-in failures are not among the declared exceptions, so they are wrapped as
            // InternalServerException with the original as cause.
            throw new InternalServerException("Unexpected drop-in replacement errors", e);
        }

        BlockContentBase innerContent= super.defineReplacement(parsedAttributes, pbcr, placeholder, content, useCustomizationContent, container, listContainer, drafts, request, compatModeEnabled, display);

        // Content comes from the base replacement, but placeholders come from the resolved body,
        // so the caller sees the placeholders nested inside this block.
        return new BlockContent(innerContent.getmContent(), mBody.getmPlaceholders());
    }

    public void writeContent(JspWriter out, PageBlockContentResolverBase pbcr, ListContainer listContainer, CustomizationId display, PageContext context)
        throws JspException, IOException, InternalServerException
    {
        RepeatPlaceholderLists.RepeatInfo repeatInfo= (RepeatPlaceholderLists.RepeatInfo)context.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);

        HostedListBase list= repeatInfo.getmCurrentRepeatValue();

        // Only unsubscribe repeat info carries a subscriber sequence number; any other repeat info
        // yields 0, which passes the non-negative check below.
        long contactSeqNo= repeatInfo instanceof RepeatPlaceholderListsForUnsubscribe.UnsubsRepeatInfo ? ((RepeatPlaceholderListsForUnsubscribe.UnsubsRepeatInfo)repeatInfo).getmSubscriberSeqNo() : 0;

        boolean include;
        MemberAreaCustomizationStatus status=(MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(context.getRequest());

        if (status == null)
        {
            // Without a status the sequence number must be non-negative, and the list must be
            // closed to subscribers or restricted to subscribed users. For example, an open
            // unrestricted list gives false, a closed list with sequence 0 gives true, and any
            // list with sequence -1 gives false.
            include= contactSeqNo >= 0 && ((!(list).ismOpenForSubscribers()) || ((list).ismRestrictedToSubscribedUsers()));
        }
        else
        {
            // With a status, the status alone decides; the list flags and sequence number are not
            // consulted.
            include= status.isRestrictedToSubscribedUsers(list);
        }

        if (include)
        {
            // The block tag writes the body resolved in defineReplacement; when include is false
            // nothing is written.
            mBlockTag.writeContent(pbcr, mBody, listContainer, display, context);
        }
    }


}
