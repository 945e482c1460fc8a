/*
 * Shows a block of content only when the repeated list counts as restricted, meaning it is closed
 * to subscribers or limited to subscribed users. defineReplacement resolves the block's body and
 * keeps it in mBody. writeContent later reads the current list from the session's repeat info,
 * decides whether that list is restricted, and writes the stored body through the block tag.
 * defineReplacement therefore has to run before writeContent on the same instance.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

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

public class ListRestrictedConditionPlaceholder extends RepeatInstancePlaceholderBase
{
    //
    //
    // Members
    //
    //
    private BlockContentBase mBody;
    
    
    
    //
    //
    // Constructor
    //
    //
    public ListRestrictedConditionPlaceholder(
        String name,
        boolean required,
        String adminDescription,
        boolean draftBlockContentResolverNeeded,
        BlockTagBase blockTag)
    {
        super(name, true, required, adminDescription, draftBlockContentResolverNeeded, blockTag);
    }
    
    
    
    //
    //
    // Overriden methods
    //
    //
    @Override
    protected BlockContent defineReplacement(
        ParsedAttributesBase parsedAttributes, 
        PageBlockContentResolverBase questionReplacer, 
        PlaceholderBase defaultPlaceholder, 
        String content,
        boolean isDraft,
        PlaceholderContainerTag repeatTag,
        
        ListContainer container, 
        CustomizationInfoProvider customizationInfoProvider, 
        HttpServletRequest request,
        boolean isCreate,
        CustomizationId id)
        throws 
            ZXUnableToReplacePlaceholderException, 
            PageBlockContentResolverBase.PlaceholderReplacementException, 
            PageBlockContentResolverBase.InvalidPlaceholderException, 
            InternalServerException, 
            InvalidRecursiveReplacementException, 
            AttributeValidationException
    {
        // 
        // Get body content
        // 
        try
        {
            // The body is resolved with the caller's default placeholder when one is given,
            // otherwise with this placeholder; the returned BlockContent pairs the base class's
            // content with these body placeholders, so placeholders inside the body stay
            // registered.
            mBody = 
                questionReplacer.doReplacements(
                    content, 
                    container, 
                    isDraft, 
                    (defaultPlaceholder == null ? this : defaultPlaceholder), 
                    /* CustomizationInfoProvider */ null, 
                    id,
                    repeatTag, 
                    request, 
                    /* isAdminJoin */ false,
                    isCreate);
        }
        catch (DropInElementCache.DropInReplacementException e)
        {
            // Drop-in failures are not in the declared throws list, so they are wrapped as
            // InternalServerException.
            throw new InternalServerException("Unexpected drop-in replacement errors", e); 
        }

        // 
        // Get base-class replacement
        // 
        BlockContentBase replacement =
            super.defineReplacement(
                parsedAttributes, questionReplacer, defaultPlaceholder, content, isDraft, repeatTag, 
                container, customizationInfoProvider, request, isCreate, id);
        
        // 
        // Return appropriately encapsulated replacement
        // 
        return 
            new BlockContent(replacement.getmContent(), mBody.getmPlaceholders());
    }

    /**
     * Writes nothing unless the current list counts as restricted.
     */
    @Override
    public void writeContent(
        JspWriter out, 
        PageBlockContentResolverBase resolver, 
        ListContainer container,
        CustomizationId id, 
        PageContext pageContext)
        throws JspException, IOException, InternalServerException
    {
        //
        // Get the repeat info
        //
        RepeatPlaceholderLists.RepeatInfo repeatInfo =
            (RepeatPlaceholderLists.RepeatInfo )pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
        HostedListBase list = repeatInfo.getmCurrentRepeatValue();
        // Only unsubscribe repeat info carries a subscriber sequence number; any other repeat info
        // uses 0, which passes the >= 0 test below.
        long subscriberSeqNo =
            repeatInfo instanceof RepeatPlaceholderListsForUnsubscribe.UnsubsRepeatInfo ?
                ((RepeatPlaceholderListsForUnsubscribe.UnsubsRepeatInfo )repeatInfo).getmSubscriberSeqNo() : 0L;
        
        boolean showContent;
        MemberAreaCustomizationStatus customizationStatus = 
            (MemberAreaCustomizationStatus )DisplayPageAction.getCustomizationStatus(pageContext.getRequest());
        // Without a customization status the list's own flags decide; for example, a list that is
        // open but restricted to subscribed users shows the content, while an unsubscribe repeat
        // with sequence number -1 hides it whatever the flags say.
        if (customizationStatus == null)
        {
            //
            // Show the content when the list is closed to subscribers or
            // restricted to subscribed users
            //
            showContent = 
                (subscriberSeqNo >= 0L) &&
                (!list.ismOpenForSubscribers() || 
                 list.ismRestrictedToSubscribedUsers());
        }
        else
        {
            // With a customization status on the request only its restricted-to-subscribed-users
            // answer counts; the open-for-subscribers flag and the sequence number are not
            // consulted.
            showContent = 
                customizationStatus.isRestrictedToSubscribedUsers(list);
        }
        
        if (showContent)
        {
            // Writes the body resolved in defineReplacement through the block tag, not content
            // resolved during this call.
            mBlockTag.writeContent(resolver, mBody, container, id, pageContext);
        }
    }
}
