/*
 * Supplies the messageText placeholder of message pages in two ways: block replacement emits a
 * fixed "#message:" tag, while writeContent resolves the actual text and writes it to the JSP
 * output. writeContent first decides where the message details come from: the session when there
 * is no customization status, otherwise CustomizationActionBase. It then picks the customization
 * version, and chooses whether an edit buffer's text is passed on for preview. Simple system
 * drop-ins between {{ and }} are replaced before writing. An unknown placeholder becomes
 * ResetCustomizedMessageException carrying the message; every other listed failure becomes
 * JspException.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferBase;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferMessagePage;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * The message text placeholder
 */
public class MessageTextPlaceholder extends MessagePlaceholder
{
   /**
    * the name of the placeholder
    */
   private static final String NAME = "messageText";

   /**
    * Creates a new <code>MessageTextPlaceholder</code>
    *
    * @param descriptionKey the message resource key for the description
    * @param draftNeeded <code>true</code> if customizations for draft pages might exist for this placeholder
    * @param blockTag the parent block tag; must not be <code>null</code>
    */
   public MessageTextPlaceholder(
         String descriptionKey,
         boolean draftNeeded,
         BlockTagBase blockTag
         )
   {
      // The name is always NAME, so every instance stands for the messageText placeholder whatever
      // tag created it.
      super(
            NAME,
            descriptionKey,
            draftNeeded,
            blockTag
            );
   }


   /**
    * All arguments are ignored; the result is the same tag content on every call, and the real
    * text is produced only by writeContent.
    */
   @Override
   protected BlockContent defineReplacement(
         ParsedAttributesBase parsedAttributes,
         PageBlockContentResolverBase contentResolver,
         PlaceholderBase placeholder,
         String additionalErrorText,
         boolean errorListMarked,
         PlaceholderContainerTag ownerSubs,
         ListContainer list,
         CustomizationInfoProvider customizationInfoProvider,
         HttpServletRequest request,
         boolean live,
         CustomizationId listCustomizationId)
         throws ZXUnableToReplacePlaceholderException,
         PageBlockContentResolverBase.PlaceholderReplacementException,
         PageBlockContentResolverBase.InvalidPlaceholderException,
         InternalServerException
   {
      // just return the message text placeholder
      return new BlockContent(BlockTagBase.create("#message:", "messageText"));
   }


   @Override
   public void writeContent(
         JspWriter writer,
         ListContainer list,
         PageContext pageContext
         ) throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException
   {
      // The cast holds because the page runs in an HTTP servlet container, where getRequest
      // returns an HttpServletRequest.
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

      // get the session (it's a member area page)
      HttpSession session = request.getSession();

      // get the status and buffer (if there is any)
      MemberAreaCustomizationStatus status = (MemberAreaCustomizationStatus) DisplayPageAction.getCustomizationStatus(request);
      // Stays null unless a preview is requested and a message-page edit buffer exists; null
      // selects the five-argument getMessageText call below.
      CustomizationEditBufferMessagePage buffer = null;

      // if preview is selected we need to get the preview
      boolean showPreview = Boolean.parseBoolean(request.getParameter("showEditPreview"));

      // getting the buffer from the status, if possible
      if(showPreview && status != null)
      {
         // A status without an edit buffer, or with a buffer of another page type, fails the
         // instanceof check and leaves buffer null.
         CustomizationEditBufferBase eb = status.getEditBuffer();
         if(eb instanceof CustomizationEditBufferMessagePage)
         {
            buffer = (CustomizationEditBufferMessagePage) eb;
         }
      }

      // in case of no request-based or session-based message (happens), we will fail
      MessageDetails message;
      // Without a status the message comes from the session under MessageDetails.SESSION_KEY, the
      // same key MessagePlaceholderTag reads in doStartTag.
      if(status == null)
      {
         //
         // получаем из сессии
         //
         message = (MessageDetails)session.getAttribute(MessageDetails.SESSION_KEY);
      }
      else
      {
         message = CustomizationActionBase.getMessageDetails(request);
      }

      // get the version
      try
      {
         // Three-step fallback: for example, if neither the message page content nor the page body
         // has a version on this request, PRODUCTION is used.
         CustomizationVersion version = LayoutCustomization.getMessagePageContentCustomizationVersion(request);
         if(version == null)
         {
            // use the page body version
            version = LayoutCustomization.getPageBodyCustomizationVersion(request);
         }
         if(version == null)
         {
            // fall back to the production version
            version = CustomizationVersion.PRODUCTION;
         }

         String messageText;
         // With a buffer, its message text is passed as a sixth argument so the preview shows the
         // buffered text.
         if(buffer != null)
         {
            messageText = message.getMessageText(
                  list,
                  HostedUtil.getSubscriberPageBundle(list),
                  DisplayPageAction.getCustomizationStatus(request),
                  version,
                  DisplayPageAction.getListCustomizationId(request),
                  buffer.getMessageText()
                  );
         }
         else
         {
            // in this case the preview version DOES NOT exist
            messageText = message.getMessageText(
                  list,
                  HostedUtil.getSubscriberPageBundle(list),
                  DisplayPageAction.getCustomizationStatus(request),
                  version,
                  DisplayPageAction.getListCustomizationId(request)
                  );
         }

         // need to replace system drop-ins
         StringBuilder stringBuilder = new StringBuilder(messageText);
         // Replacement edits stringBuilder in place, which is why the builder, not messageText, is
         // written below; the list owner is passed as the owner for the drop-ins.
         SysDropInBaseSimple.replaceSimpleSystemDropIns(
               stringBuilder,
               "{{",
               "}}",
               null,
               list.getmOwner(),
               null,
               SysDropInBaseSimple.LAYOUT_CUSTOMIZATION,
               "dropIns/dropInReplacement.err.replacement.edit",
               SysDropInReplacer.ContentPart.MAIN_BODY,
               true
               );

         //
         // writing the response
         //
         writer.write(
               stringBuilder.toString()
               );
      }
      catch (PageBlockContentResolverBase.PlaceholderReplacementException e)
      {
         // The causes are kept, and each of these failures surfaces with the same message text.
         throw new JspException("Unable to get message text", e);
      }
      catch (PageBlockContentResolverBase.InvalidPlaceholderException e)
      {
         throw new JspException("Unable to get message text", e);
      }
      catch (PageBlockContentResolverBase.UnknownPlaceholderException e)
      {
         // Unlike the others, this one is turned into the declared
         // ResetCustomizedMessageException, carrying the message's mMessage together with the
         // cause.
         throw new PageBlockContentResolverBase.ResetCustomizedMessageException(message.getmMessage(), e);
      }
      catch (DropInElementCache.DropInReplacementException e)
      {
         throw new JspException("Unable to get message text", e);
      }
      catch (InternalServerException e)
      {
         throw new JspException("Unable to get message text", e);
      }
      catch (InvalidRecursiveReplacementException e)
      {
         throw new JspException("Unable to get message text", e);
      }
      catch (CustomizationId.InvalidFullListIdException e)
      {
         throw new JspException("Unable to get message text", e);
      }
   }

}
