/*
 * Renders one action link (subscribe, edit profile or unsubscribe) for the list that the
 * surrounding repeat block is currently on. defineReplacement runs at parse time and stores the
 * text and alternative attributes in fields. writeContent later reads the current list from the
 * session's repeat info and emits the HTML, so it relies on defineReplacement having run first on
 * the same instance. The link is replaced by the alternative markup when the list is in
 * maintenance, and it only shows an alert in preview. Otherwise it points at the member area for
 * logged-in users, or at the subscribe page for everyone else.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.action.LoginAction;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class ListActionLinkPlaceholder
    extends RepeatInstancePlaceholderBase
{
    //
    //
    // Inner classes
    //
    //
    public enum Type
    {
        /**
         * Each constant carries the value written after "&action=" in the member-area URL; for
         * example EDIT_PROFILE yields "&action=editList".
         */
        SUBSCRIBE("subs"),
        EDIT_PROFILE("editList"),
        UNSUBSCRIBE("unsubs");
        
        private final String mAction;
        
        
        private Type(String action)
        {
            mAction = action;
        }
    }
    
    
    
    //
    //
    // Members
    //
    //
    private Type mType;
    /**
     * Link label taken from the text attribute in defineReplacement and written into the anchor as
     * it stands.
     */
    private String mText;
    /**
     * Markup from the alternative attribute, written in place of the link when the link is hidden;
     * when it is null nothing is written.
     */
    private String mAlternative;
    /**
     * When true, the link only shows an alert and never navigates; fixed at construction.
     */
    private boolean mDisabledInPreview;
    
    
    
    //
    //
    // Constructor
    //
    //
    public ListActionLinkPlaceholder(
        String name,
        Type type,
        boolean required,
        String adminDescription,
        boolean disabledInPreview,
        boolean draftBlockContentResolverNeeded,
        BlockTagBase blockTag)
    {
        super(name, false, required, adminDescription, draftBlockContentResolverNeeded, blockTag);
        mType = type;
        mDisabledInPreview = disabledInPreview;
    }
    
    
    
    //
    //
    // Overriden methods
    //
    //
    @Override
    protected AttributeValidatorBase createAttributeValidator()
    {
        // Builds the attribute check from two sets, {text, alternative} and {text}; alternative
        // appears only in the first.
        return 
            new SimpleAttributeListValidator(
                mName,
                EnumSet.<CustomizableControlStyleAttribute>of(
                    CustomizableControlStyleAttribute.text, 
                    CustomizableControlStyleAttribute.alternative),
                EnumSet.<CustomizableControlStyleAttribute>of(
                    CustomizableControlStyleAttribute.text));
    }
    
    
    @Override
    protected BlockContentBase defineReplacement(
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
        // Stores the attribute values on the instance before delegating, because writeContent has
        // no access to the parsed attributes and reads only these fields.
        mText = parsedAttributes.get(CustomizableControlStyleAttribute.text);
        mAlternative = parsedAttributes.get(CustomizableControlStyleAttribute.alternative);
        return 
            super.defineReplacement(
                parsedAttributes, 
                questionReplacer, 
                defaultPlaceholder, 
                content, 
                isDraft, 
                repeatTag, 
                container, 
                customizationInfoProvider, 
                request, 
                isCreate, 
                id);
    }
    
    
    @Override
    public void writeContent(
        JspWriter out, 
        PageBlockContentResolverBase resolver, 
        ListContainer container,
        CustomizationId id, 
        PageContext pageContext)
        throws JspException, IOException, InternalServerException
    {
        // The repeat info is shared through the session under SESSION_KEY and gives the list the
        // enclosing repeat block is currently rendering.
        RepeatPlaceholderLists.RepeatInfo repeatInfo = 
            (RepeatPlaceholderLists.RepeatInfo )pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
        HttpServletRequest request = (HttpServletRequest )pageContext.getRequest();

        //
        // Skip replacement if list is in maintenance mode except in case of 
        // unsubscribe
        //
        boolean showActionLink = true;
        HostedListBase list = repeatInfo.getmCurrentRepeatValue();
        // Unsubscribe links skip the maintenance check, and so does a null current list; in both
        // cases showActionLink stays true.
        if (mType != Type.UNSUBSCRIBE &&
            list != null)
        {
            MemberAreaCustomizationStatus customizationStatus = 
                (MemberAreaCustomizationStatus )DisplayPageAction.getCustomizationStatus(pageContext.getRequest());
            // A customization status on the request takes precedence over the list's own
            // maintenance flag; for example, a status that reports the list closed hides the link
            // even when noAccessBecauseOfMaintenance() is false.
            if (customizationStatus != null)
            {
                showActionLink = !customizationStatus.isClosedForMaintenance(list);
            }
            else
            {
                showActionLink = !list.noAccessBecauseOfMaintenance();
            }
        }
        
        if (showActionLink)
        {
            if (mDisabledInPreview)
            {
                // The empty href plus "return false" keeps the browser from navigating; the
                // localized message is escaped so it fits inside the single-quoted JavaScript
                // string.
                out.write(
                    "<a href=\"\" onclick=\"alert('" + 
                        Util.encodeStringForJavaScript(
                            LUIMain.getBundle(request.getSession()).getString("hosted/customization.alert.linkDisabledInPreview")) + 
                        "'); return false\">" + mText + "</a>");
            }
            else
            {
                StringBuffer url;
                // Logged-in members go to the member-area action, with the action code and, when a
                // current list exists, its URL-encoded list id appended as parameters.
                if (LoginAction.isLoggedInForContainer(request, container))
                {
                    url = 
                        new StringBuffer(RequestUtils.computeURL(
                            pageContext, 
                            null, 
                            ListContainerBaseAction.addContainerToURL(
                                HostedUtil.getSubscriberPagesServerContext(container) + "/action/area.do", container, request).toString(), 
                            null, 
                            null, 
                            null, 
                            false));
                    url.append("&action=").append(mType.mAction);
                    if (list != null)
                    {
                        url.append("&list=").append(list.getCustomizationId().getURLEncodedListId());
                    }
                }
                else
                {
                    //
                    // Send the user to the subscribe page
                    //
                    String serverContext = HostedUtil.getSubscriberPagesServerProtocolAndHost(container) + "/list";
                    // Visitors who are not logged in go to subscribe.html on the subscriber-pages
                    // host, whatever the link type.
                    url =
                        new StringBuffer(
                            RequestUtils.computeURL(
                                pageContext,
                                null,
                                ListContainerBaseAction.addContainerToURL(
                                    serverContext + "/subscribe.html", container, request).toString(), 
                                null, 
                                null, 
                                null, 
                                false));
                    // The list id is passed only in MULTIPLE membership area mode, and
                    // getFullListId() is encoded here with Util.encodeURLString.
                    if (list != null &&
                        container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE)
                    {
                        url.append("&mListId=").append(Util.encodeURLString(list.getCustomizationId().getFullListId()));
                    }
                }
                
                out.write("<a href=\"" + url.toString() + "\">" + mText + "</a>");
            }
        }
        else
        {
            // For a hidden link the alternative is written only when the attribute was given, so
            // by default nothing appears.
            if (mAlternative != null)
            {
                out.write(mAlternative);
            }
        }
    }
}
