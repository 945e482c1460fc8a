/*
 * Renders a nested block only when the visitor's subscription to the list of the current repeat
 * iteration matches a fixed desired state. defineReplacement runs first and resolves the inner
 * content into mBody. It returns the base replacement text together with the placeholders found in
 * that body. writeContent later reads mBody, so it needs defineReplacement to have run on the same
 * instance. The current list comes from the repeat info that an enclosing repeat stores in the
 * session. The subscription is checked through the member-area status or, when there is none,
 * through a database lookup by subscriber number.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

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

public class ListSubscribedConditionPlaceholder extends RepeatInstancePlaceholderBase {

	/**
	 * Resolved inner content of the block, filled by defineReplacement and written by writeContent
	 * only when the condition holds.
	 */
	private BlockContentBase			mBody;
	/**
	 * True shows the body to subscribed visitors, false shows it to visitors who are not
	 * subscribed.
	 */
	private boolean						mDesiredSubscribedState;

	public ListSubscribedConditionPlaceholder(String name, boolean desiredSubscribedState, boolean isExclusivePlaceholder, String description, boolean attributesAsienabled, BlockTagBase blockTag) {
		super(name, true, isExclusivePlaceholder, description, attributesAsienabled, blockTag);
		
		mDesiredSubscribedState = desiredSubscribedState;
	}

	@Override
	protected BlockContent defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase resolver, PlaceholderBase previousPlaceholder, String content,
			boolean exclusive, PlaceholderContainerTag containerTag, ListContainer listContainer, CustomizationInfoProvider pageMeta, HttpServletRequest request, boolean previewMode,
			CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
			InvalidRecursiveReplacementException, AttributeValidationException {

		try {
			// The body is resolved with the earlier placeholder as context when there is one,
			// otherwise with this placeholder itself.
			mBody = resolver.doReplacements(content, listContainer, exclusive, previousPlaceholder != null? previousPlaceholder : this, null, customizationId, containerTag, request, false, previewMode);
		} catch (DropInElementCache.DropInReplacementException e) {
			// Drop-in failures are not among this method's declared exceptions, so they are
			// rethrown as an internal server error with the cause kept.
			throw new InternalServerException("Unexpected drop-in replacement errors", e);
		}
		
		BlockContentBase result = super.defineReplacement(parsedAttributes, resolver, previousPlaceholder, content, exclusive, containerTag, listContainer, pageMeta, request, previewMode, customizationId);
		// Keeps the base class's content but reports the body's placeholders, so placeholders
		// nested inside the block stay known to the caller.
		return new BlockContent(result.getmContent(), mBody.getmPlaceholders());			
	}

	@Override
	public void writeContent(JspWriter out, PageBlockContentResolverBase resolver, ListContainer listContainer, CustomizationId customizationId, PageContext pageContext) throws JspException, IOException, InternalServerException {
		
		HttpSession session = pageContext.getSession();
		MemberAreaCustomizationStatus status = (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(pageContext.getRequest());
		// Expects an enclosing repeat to have stored its RepeatInfo under this session key; its
		// current repeat value is the list tested here.
		RepeatPlaceholderLists.RepeatInfo attribute = (RepeatPlaceholderLists.RepeatInfo)session.getAttribute(RepeatPlaceholderLists.SESSION_KEY);
		HostedListBase currentList = attribute.getmCurrentRepeatValue();
		boolean actuallyIsSubscribedToList;
		
		// With a member-area status, the visitor counts as subscribed only when also logged in.
		if( status != null ) {
			
			//user logged in to member area 
			actuallyIsSubscribedToList = status.isLoggedIn() && status.isSubscribedToList(currentList);
			
		} else {

			//user logged-in with LoginAction
			long subscriberSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, listContainer);
			try {
				// The subscriber number saved by the login action for this container is checked
				// against the list over an internal connection; a SQL failure becomes a
				// JspException carrying the stack trace text.
				actuallyIsSubscribedToList = currentList.isSubscribed(subscriberSeqNo, DummyConnection.GET_INTERNAL_CONNECTION);
			} catch (SQLException e) {
				throw new JspException("Unable to determine actual subscribe state: " + Util.getStackTrace(e), e);
			}
			
		}
				
		// For example, with a desired state of false and a visitor who is not subscribed, false
		// equals false and the body is written, while a subscribed visitor gets nothing.
		if (actuallyIsSubscribedToList == mDesiredSubscribedState) {
			
			mBlockTag.writeContent(resolver, mBody, listContainer, customizationId, pageContext);
			
		}
		
	}

}
