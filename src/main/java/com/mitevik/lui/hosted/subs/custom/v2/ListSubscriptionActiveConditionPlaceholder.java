/*
 * Renders a nested block only when the visitor's subscription to the list of the current repeat
 * iteration is active or inactive, as configured. defineReplacement first resolves the inner
 * content into mBody, and writeContent uses it later, so both must run on the same instance in
 * that order. writeContent reads the current list from the repeat info in the session and decides
 * activity in one of three ways. It uses the stored subscription state when there is no
 * member-area status. It uses a single-list flag when the container's membership area is in single
 * mode, and a per-list check otherwise.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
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
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ListSubscriptionActiveConditionPlaceholder extends RepeatInstancePlaceholderBase {

	/**
	 * Resolved inner content, set by defineReplacement and written only when the activity check
	 * matches.
	 */
	private BlockContentBase		mBody;
	/**
	 * True writes the body for an active subscription, false for an inactive one.
	 */
	private boolean					mDesiredIsSubscriptionActive;

	public ListSubscriptionActiveConditionPlaceholder(String name, boolean desiredIsSubscriptionActive, String description, boolean attributesAsienabled, BlockTagBase blockTag) {
		super(name, true, false, description, attributesAsienabled, blockTag);
		
		mDesiredIsSubscriptionActive = desiredIsSubscriptionActive;
	}

	@Override
	protected BlockContent defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase resolver, PlaceholderBase previousPlaceholder, String content,
			boolean exclusive, PlaceholderContainerTag containerTag, ListContainer listContainer, CustomizationInfoProvider pageMeta, HttpServletRequest request, boolean previewMode,
			CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
			InvalidRecursiveReplacementException, AttributeValidationException {

		try {
			// Nested content is resolved with the earlier placeholder as context, or with this
			// placeholder when there is none.
			mBody = resolver.doReplacements(content, listContainer, exclusive, previousPlaceholder != null? previousPlaceholder : this, null, customizationId, containerTag, request, false, previewMode);
		} catch (DropInElementCache.DropInReplacementException e) {
			// Drop-in errors are not declared by this method, so they are wrapped in an internal
			// server error.
			throw new InternalServerException("Unexpected drop-in replacement errors", e);
		}
		
		BlockContentBase result = super.defineReplacement(parsedAttributes, resolver, previousPlaceholder, content, exclusive, containerTag, listContainer, pageMeta, request, previewMode, customizationId);
		// Returns the base class's content with the placeholders found in the body, so nested
		// placeholders remain visible to the caller.
		return new BlockContent(result.getmContent(), mBody.getmPlaceholders());			
	}

	@Override
	public void writeContent(JspWriter out, PageBlockContentResolverBase resolver, ListContainer listContainer, CustomizationId customizationId, PageContext pageContext) throws JspException, IOException, InternalServerException {
		
		HttpSession session = pageContext.getSession();
		MemberAreaCustomizationStatus status = (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(pageContext.getRequest());
		// An enclosing repeat must have stored its RepeatInfo under this key; its current value is
		// the list being tested.
		RepeatPlaceholderLists.RepeatInfo attribute = (RepeatPlaceholderLists.RepeatInfo)session.getAttribute(RepeatPlaceholderLists.SESSION_KEY);
		HostedListBase currentList = attribute.getmCurrentRepeatValue();
		boolean isSubscriptionActive;
				
		// Without a member-area status, the state stored for the login action's subscriber number
		// decides, and only SUBSCRIBED_MAIL counts as active.
		if( status == null ) { 
			//not logged in to member area, probably a mail-client user. Check the stored subscription state
			ListSubscriptionStateCache.SubscriptionState state = currentList.getSubscriptionState(LoginAction.getSubscriberSeqNoForContainer(session, listContainer), DummyConnection.GET_INTERNAL_CONNECTION);
			isSubscriptionActive = state == ListSubscriptionStateCache.SubscriptionState.SUBSCRIBED_MAIL;
			
		} else if( listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE ) {
		
			//user logged in to member area and UI mode is single
			isSubscriptionActive = status.isLoggedIn() && status.isSingleListSubscriptionActive();
			
		} else {
			
			//user logged in to member area and UI mode is multi
			isSubscriptionActive = status.isLoggedIn() && status.isSubscriptionActiveForList(currentList);
			
		}
		
		// For example, with no member-area status and a stored state of SUBSCRIBED_MAIL, the
		// subscription is active, so a placeholder wanting true writes its body and one wanting
		// false writes nothing.
		if (isSubscriptionActive == mDesiredIsSubscriptionActive) {
			
			mBlockTag.writeContent(resolver, mBody, listContainer, customizationId, pageContext);
			
		}
		
	}

}
