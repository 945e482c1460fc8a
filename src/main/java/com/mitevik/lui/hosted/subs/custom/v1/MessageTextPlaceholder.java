/*
 * Renders, as a placeholder, the text of the message kept in the HTTP session. defineReplacement
 * only emits a message block tag built from this placeholder's name, and writeContent does the
 * work at render time. It picks a customization version, asks the MessageDetails for the text,
 * expands simple system drop-ins written between double braces, and writes the result. Failures
 * become a JspException, except an unknown placeholder, which is rethrown as a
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

public class MessageTextPlaceholder
    extends MessagePlaceholder
{
    /**
     * Kept equal to the literal name passed to the superclass constructor.
     */
    private static final String NAME = "messageText"; /*NON-NLS*/

    public MessageTextPlaceholder(String aDescriptionKey, boolean aDraftBlockContentResolverNeeded, BlockTagBase aBlockTag)
    {
        super("messageText", aDescriptionKey, aDraftBlockContentResolverNeeded, aBlockTag); /*NON-NLS*/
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
        // Every argument is ignored. The result is always a block tag made from the "#message:"
        // prefix and NAME.
        return new BlockContent(
            BlockTagBase.create("#message:", NAME)); /*NON-NLS*/
    }

    @Override
    public void writeContent(JspWriter aJspWriter, ListContainer aListContainer, PageContext aPageContext)
        throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException
    {
        HttpServletRequest request = (HttpServletRequest)aPageContext.getRequest();
        // Read from the session on every call. If no MessageDetails is stored, the getMessageText
        // call below throws NullPointerException.
        MessageDetails message = (MessageDetails)request.getSession().getAttribute(MessageDetails.SESSION_KEY);

        try
        {
            // The version is chosen in order: message page content version, then page body
            // version, then PRODUCTION. For example, a request with no message page version but a
            // page body version uses the page body version.
            CustomizationVersion version = LayoutCustomization.getMessagePageContentCustomizationVersion(request);
            if (version == null)
            {
                version = LayoutCustomization.getPageBodyCustomizationVersion(request);
            }
            if (version == null)
            {
                version = CustomizationVersion.PRODUCTION;
            }
            // The lookup combines the list container, its subscriber page bundle, the request's
            // customization status and its list customization id with the chosen version.
            String content = message.getMessageText(
                aListContainer, 
                HostedUtil.getSubscriberPageBundle(aListContainer), 
                DisplayPageAction.getCustomizationStatus(request), 
                version, 
                DisplayPageAction.getListCustomizationId(request));

            // The drop-in replacement edits this builder in place, which is why the text is copied
            // into one. A null text would make this constructor throw NullPointerException.
            StringBuilder builderContent = new StringBuilder(content);
            // Only drop-ins delimited by "{{" and "}}" are expanded, and the list container's
            // owner is passed for them.
            SysDropInBaseSimple.replaceSimpleSystemDropIns(
                builderContent, 
                "{{", /*NON-NLS*/
                "}}", /*NON-NLS*/
                null,
                aListContainer.getmOwner(),
                null,
                SysDropInBaseSimple.LAYOUT_CUSTOMIZATION, 
                "dropIns/dropInReplacement.err.replacement.edit", /*NON-NLS*/
                SysDropInReplacer.ContentPart.MAIN_BODY, 
                true);

            aJspWriter.write(builderContent.toString());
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
            // All lookup and replacement failures other than an unknown placeholder are wrapped in
            // a single JspException type for the tag layer.
            throw new JspException("Unable to get message text", e); /*NON-NLS*/
        }
        catch (
            PageBlockContentResolverBase.UnknownPlaceholderException e
            )
        {
            // An unknown placeholder is not wrapped. The original message from MessageDetails goes
            // with the exception for the caller to handle.
            throw new PageBlockContentResolverBase.ResetCustomizedMessageException(message.getmMessage(), e);
        }

    }

}
