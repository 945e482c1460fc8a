/*
 * Renders, as a placeholder, the title of the message kept in the HTTP session, following the same
 * steps as MessageTextPlaceholder but calling getTitleText. defineReplacement returns only a
 * message block tag named after this placeholder. writeContent resolves the customization version,
 * fetches the title, expands "{{...}}" system drop-ins in place and writes the result. Errors are
 * wrapped in a JspException, except an unknown placeholder, which becomes a
 * ResetCustomizedMessageException carrying the session message.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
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
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class MessageTitlePlaceholder
    extends MessagePlaceholder
{
    /**
     * Matches the literal name passed to the superclass constructor.
     */
    private static final String NAME = "messageTitle"; /*NON-NLS*/

    public MessageTitlePlaceholder(String aDescriptionKey, boolean aDraftBlockContentResolverNeeded, BlockTagBase aBlockTag)
    {
        super("messageTitle", aDescriptionKey, aDraftBlockContentResolverNeeded, aBlockTag); /*NON-NLS*/
    }

    @Override
    protected BlockContentBase defineReplacement(
        ParsedAttributesBase aAttributes,
        PageBlockContentResolverBase aPageBlockContentResolver,
        PlaceholderBase aTargetPlaceholder,
        String aFullPropertyName,
        boolean aFinalVersionResolver,
        PlaceholderContainerTag aContainerTag,
        ListContainer aListContainer,
        CustomizationInfoProvider aProvider,
        HttpServletRequest aRequest,
        boolean aIgnoreSubscriberOverridesServerSide,
        CustomizationId aCustomizationId)
        throws
        ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException
        
    {
        // Ignores all its arguments and always returns the "#message:" block tag for NAME.
        return new BlockContent(
            BlockTagBase.create("#message:", NAME)); /*NON-NLS*/
    }

    @Override
    public void writeContent(JspWriter aJspWriter, ListContainer aListContainer, PageContext aPageContext)
        throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException
    {
        HttpServletRequest request = (HttpServletRequest)aPageContext.getRequest();
        // Looked up in the session on each call. A missing MessageDetails leads to a
        // NullPointerException at getTitleText.
        MessageDetails message = (MessageDetails)request.getSession().getAttribute(MessageDetails.SESSION_KEY);

        try
        {
            // The version falls back from the message page content version to the page body
            // version, and from there to PRODUCTION. When both lookups return null, PRODUCTION is
            // used.
            CustomizationVersion version = LayoutCustomization.getMessagePageContentCustomizationVersion(request);
            if (version == null)
            {
                version = LayoutCustomization.getPageBodyCustomizationVersion(request);
            }
            if (version == null)
            {
                version = CustomizationVersion.PRODUCTION;
            }

            // The title is resolved for this list container with its subscriber page bundle, plus
            // the request's customization status and list customization id.
            String messageTitle = message.getTitleText(
                aListContainer, 
                HostedUtil.getSubscriberPageBundle(aListContainer), 
                DisplayPageAction.getCustomizationStatus(request),
                version, 
                DisplayPageAction.getListCustomizationId(request));

            // Copied into a builder because the drop-in replacement rewrites the text in place. A
            // null title makes this constructor throw NullPointerException.
            StringBuilder builderMessageTitle = new StringBuilder(messageTitle);
            // Expands only simple system drop-ins between "{{" and "}}", passing the list
            // container's owner.
            SysDropInBaseSimple.replaceSimpleSystemDropIns(
                builderMessageTitle, 
                "{{", /*NON-NLS*/
                "}}", /*NON-NLS*/
                null,
                aListContainer.getmOwner(),
                null,
                SysDropInBaseSimple.LAYOUT_CUSTOMIZATION, 
                "dropIns/dropInReplacement.err.replacement.edit", /*NON-NLS*/
                SysDropInReplacer.ContentPart.MAIN_BODY, 
                true);

            aJspWriter.write(builderMessageTitle.toString());
        }
        catch (
            PageBlockContentResolverBase.PlaceholderReplacementException |
            PageBlockContentResolverBase.InvalidPlaceholderException |
            DropInElementCache.DropInReplacementException |
            InternalServerException |
            InvalidRecursiveReplacementException |
            CustomizationId.InvalidFullListIdException e
            )
        {
            // Every failure except an unknown placeholder is reported to the JSP layer as one
            // JspException.
            throw new JspException("Unable to get message title", e); /*NON-NLS*/
        }
        catch (
            PageBlockContentResolverBase.UnknownPlaceholderException e
            )
        {
            // Unknown placeholders are not wrapped. The exception carries the original message
            // from MessageDetails for the caller to handle.
            throw new PageBlockContentResolverBase.ResetCustomizedMessageException(message.getmMessage(), e);
        }
        
    }

}
