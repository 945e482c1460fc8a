/*
 * Base for placeholders that output their body only when the current subscriber's confirmation
 * state passes a test supplied by a subclass. defineReplacement resolves the body through the
 * resolver, stores it in mBody, and returns the base class's content paired with the body's
 * placeholders. writeContent, at JSP render time, reads the repeat info from the session, works
 * out whether the subscription is confirmed, and writes mBody through the block tag when
 * mustWriteContent agrees. Because mBody is instance state, writeContent depends on
 * defineReplacement having run on the same instance first.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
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
 * The base class for 'subscription state' conditional placeholder
 */
public abstract class SubscriptionStateConditionPlaceholder extends RepeatInstancePlaceholderBase
{
      /**
       * Resolved body from the latest defineReplacement, later written by writeContent.
       */
      private BlockContentBase mBody;

      protected SubscriptionStateConditionPlaceholder(final String name, final boolean required, final String descriptionKey, boolean draftResolverNeeded, BlockTagBase blockTag)
      {
        super(name, true, required, descriptionKey, draftResolverNeeded, blockTag);
      }

      protected BlockContent defineReplacement(
        final ParsedAttributesBase attributes, final PageBlockContentResolverBase resolver, final PlaceholderBase nestedPlaceholder,
        final String content, final boolean useDoubles, final PlaceholderContainerTag container,
        final ListContainer listContainer,
        final CustomizationInfoProvider pSubscriberPageContainerTagBase, final HttpServletRequest request,
        final boolean draftResolverNeeded, final CustomizationId cid
      ) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, com.mitevik.lib.struts.InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException
      {
        try
        {
          // When no nested placeholder is given, this placeholder itself is passed on as the
          // caller.
          mBody = resolver.doReplacements(
              content, listContainer, useDoubles, nestedPlaceholder != null ? nestedPlaceholder : this, null, cid, container, request, false, draftResolverNeeded
            );
        }
        catch (final DropInElementCache.DropInReplacementException e)
        {
          // Drop-in replacement failures are not expected here and are rethrown as an internal
          // server error.
          throw new InternalServerException("Unexpected drop-in replacement errors", e);
        }
        // The base content is computed after the body; the result takes its text from the base but
        // its placeholder list from mBody.
        final BlockContentBase superContent = super.defineReplacement(attributes, resolver, nestedPlaceholder, content, useDoubles, container, listContainer, pSubscriberPageContainerTagBase, request, draftResolverNeeded, cid);

        return new BlockContent(superContent.getmContent(), mBody.getmPlaceholders());
      }

      public void writeContent(
            final JspWriter pWriter,
            final PageBlockContentResolverBase pPageBlockContentResolver,
            final ListContainer pListContainer,
            final CustomizationId pColumnIds,
            final PageContext pPageContext) throws JspException, IOException, InternalServerException
      {
        final HttpSession session = pPageContext.getSession();

        final RepeatPlaceholderLists.RepeatInfo ri = (RepeatPlaceholderLists.RepeatInfo) session.getAttribute(RepeatPlaceholderLists.SESSION_KEY);
        // Outside a repeat (no current repeat value) nothing is written, whatever the condition
        // says.
        if(ri.getmCurrentRepeatValue() == null)
        {
          // we are not repeating
          return; // nothing to write
        }

        boolean subscriptionConfirmed;
        final MemberAreaCustomizationStatus status = (MemberAreaCustomizationStatus) DisplayPageAction.getCustomizationStatus(pPageContext.getRequest());
        try
        {
          // A customization status on the request marks a member-area render, where confirmed is
          // simply the negation of isUnconfirmed.
          if(status != null)
          {
            subscriptionConfirmed = !status.isUnconfirmed(); // it is run from member area, which means that we should use 'customization status' value
          }
          else
          {
            // just do our best: ask DB
            final String memberAddress = LoginAction.getSubscriberAddressForContainer(session, pListContainer);
            // Otherwise the subscriber address for this list is taken from the session and the
            // member's confirmed flag is read through the internal connection.
            subscriptionConfirmed = pListContainer.getMemberInfo(memberAddress, DummyConnection.GET_INTERNAL_CONNECTION, true).mConfirmed;
          }
        }
        catch(final SQLException | InternalServerException e)
        {
          // SQL or internal errors become a JspException whose message includes the stack trace.
          throw new JspException("Unable to determine actual membership state: " + Util.getStackTrace(e), e);
        }

        if(mustWriteContent(subscriptionConfirmed))
        {
          // write content of the condition
          mBlockTag.writeContent(pPageBlockContentResolver, mBody, pListContainer, pColumnIds, pPageContext);
        }
      }

      /**
       * Decides visibility from the confirmation state; e.g. an implementation returning its
       * argument unchanged shows the body only to confirmed subscribers.
       */
      protected abstract boolean mustWriteContent(final boolean subscriptionConfirmed);
}
