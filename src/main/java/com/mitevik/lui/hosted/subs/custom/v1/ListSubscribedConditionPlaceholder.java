/*
 * Renders a block body only when the visitor's subscription state for the list in the current
 * repeat pass matches a fixed desired state. defineReplacement resolves the placeholders inside
 * the body once and keeps the result in mBody. writeContent then decides on each repeat pass
 * whether to write that body. The current list comes from repeat info stored in the session, so
 * this placeholder works only inside such a repeat and only after defineReplacement has run.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.LoginAction;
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
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Draw body only if user subscribed (or not subscribed) to current subscription list
 */
public class ListSubscribedConditionPlaceholder extends RepeatInstancePlaceholderBase
{
    /**
     * Resolved body block, set by defineReplacement and written by writeContent; it is null until
     * defineReplacement has run.
     */
    private BlockContentBase mBody;
    /**
     * True writes the body for subscribers of the current list; false writes it for visitors who
     * are not subscribed.
     */
    private boolean mDesiredSubscribedState;

    public ListSubscribedConditionPlaceholder(String tagName, boolean subscribedState, boolean placeholderRequired, String blockBodyKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        super(tagName, true, placeholderRequired, blockBodyKey, draftBlockContentResolverNeeded, blockTag);

        mDesiredSubscribedState = subscribedState;
    }

    @Override
    protected BlockContentBase defineReplacement(ParsedAttributesBase tagAttributes, PageBlockContentResolverBase pageCustomBlockResolver, PlaceholderBase ownerPlaceholder, String pageDefinition, boolean mayResolveRecursive, PlaceholderContainerTag owningTag, ListContainer container, CustomizationInfoProvider customizationInfoProvider, HttpServletRequest httpRequest, boolean draft, CustomizationId customizationId) 
    throws ZXUnableToReplacePlaceholderException
    , PageBlockContentResolverBase.PlaceholderReplacementException
	, PageBlockContentResolverBase.InvalidPlaceholderException 
	, InternalServerException 
	, InvalidRecursiveReplacementException
	, AttributeValidationException
	{
    	try
    	{
        	// Resolves the placeholders inside the body under the outer placeholder when one is
        	// given, otherwise under this placeholder.
        	mBody = pageCustomBlockResolver.doReplacements(pageDefinition, container, mayResolveRecursive, ownerPlaceholder == null ? this : ownerPlaceholder, null, customizationId, owningTag, httpRequest, false, draft);
		}
    	catch (DropInElementCache.DropInReplacementException e)
    	{
    		// Drop-in failures are not among the declared exceptions, so they are wrapped as an
    		// internal server error.
    		throw new InternalServerException("Unexpected drop-in replacement errors", e);
		}
    	
    	BlockContentBase content = super.defineReplacement(tagAttributes, pageCustomBlockResolver, ownerPlaceholder, pageDefinition, mayResolveRecursive, owningTag, container, customizationInfoProvider, httpRequest, draft, customizationId);
    	
    	// Joins the content text from the base class with the placeholders found in the body, so
    	// the body's placeholders belong to this placeholder's result.
    	return new BlockContent(content.getmContent(), mBody.getmPlaceholders());
    }

    @Override
	public void writeContent(JspWriter out, PageBlockContentResolverBase resolver, ListContainer container, CustomizationId customizationId, PageContext pageContext) throws JspException, IOException, InternalServerException
	{
        HttpSession session = pageContext.getSession();
        
        // check if the request carries a customization status
        MemberAreaCustomizationStatus customizationStatus = (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(pageContext.getRequest());
		// retrieve repeat value
		RepeatPlaceholderLists.RepeatInfo repeatInfo = (RepeatPlaceholderLists.RepeatInfo)session.getAttribute(RepeatPlaceholderLists.SESSION_KEY);
		// The repeat info must already be in the session; its current value is the list of the
		// present repeat pass.
		HostedListBase currentList = repeatInfo.getmCurrentRepeatValue();
        boolean subscribed;
        // A customization status on the request is used first; only without one is the
        // subscription read from the database for the logged-in subscriber.
        if (customizationStatus != null)
        {
            // check out if subscribed to list
            subscribed = customizationStatus.isSubscribedToList(currentList); 
        }
        else
        {
            // retrieve seqNo of current subscriber
            long seqNo = LoginAction.getSubscriberSeqNoForContainer(session, container);
            
            // check out if it is still subscribed to this list
            try
            {
                // Looks up in the database whether the subscriber with this sequence number in
                // this container is on the list.
                subscribed = currentList.isSubscribed(seqNo, DummyConnection.GET_INTERNAL_CONNECTION);
            }
            catch (SQLException e)
            {
                // writeContent cannot throw SQLException, so the failure becomes a JspException
                // with the stack trace in its message.
                throw new JspException("Unable to determine actual subscribe state: " + Util.getStackTrace(e), e);
            }
        }
        // For example, with a desired state of false and a visitor not subscribed to the current
        // list, both values are false and the body is written, while a subscribed visitor gets
        // nothing. The block tag writes the body; the out writer is not used.
        if (subscribed == mDesiredSubscribedState)
        {
            // output body block
            mBlockTag.writeContent(resolver, mBody, container, customizationId, pageContext);
        }
	}
}
