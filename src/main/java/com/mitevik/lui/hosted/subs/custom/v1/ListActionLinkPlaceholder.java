/*
 * Renders one subscribe, edit-profile or unsubscribe link for the list of the current repeat
 * iteration. defineReplacement captures the text and alternative attributes into fields, and
 * writeContent later reads them, so it must run first on the same instance. writeContent takes the
 * current list from the RepeatInfo kept in the session. For any type but UNSUBSCRIBE it hides the
 * link while that list is under maintenance and writes the alternative markup in its place.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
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
    /**
     * Each constant carries the value sent as the action request parameter of the generated link.
     */
    public enum Type
    {
        SUBSCRIBE("subs"),
        EDIT_PROFILE("editList"),
        UNSUBSCRIBE("unsubs");
        ;

        private final String mAction;

        Type(String action)
        {
            mAction = action;
        }
    }
    /**
     * mText and mAlternative hold the attributes from the latest defineReplacement call; each
     * later call overwrites them.
     */
    private Type mType;
    private String mText;
    private String mAlternative;
    /**
     * When set, the link only shows a localized alert and does not navigate.
     */
    private boolean mDisabledInPreview;

    public ListActionLinkPlaceholder(String name, Type type, boolean placeholderRequired, String descriptionKey, boolean disabledInPreview, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        super(name, false, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);

        mType= type;
        mDisabledInPreview = disabledInPreview;
    }

    /**
     * Accepts only the text and alternative attributes; the second set names text alone, leaving
     * alternative out of it.
     */
    protected AttributeValidatorBase createAttributeValidator()
    {
        return new SimpleAttributeListValidator(
            mName,
            EnumSet.of(
                CustomizableControlStyleAttribute.text,
                CustomizableControlStyleAttribute.alternative
                ),
            EnumSet.of(
                CustomizableControlStyleAttribute.text
            )
        );
    }

    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase pbcr, PlaceholderBase placeholder, String content, boolean useCustomizationContent, PlaceholderContainerTag container, ListContainer listContainer, CustomizationInfoProvider drafts, HttpServletRequest request, boolean compatModeEnabled, CustomizationId display)
        throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException
    {
        // Read here so writeContent can use them; mAlternative is null when the attribute is
        // absent.
        mText = parsedAttributes.get(CustomizableControlStyleAttribute.text);
        mAlternative = parsedAttributes.get(CustomizableControlStyleAttribute.alternative);

        return super.defineReplacement(parsedAttributes, pbcr, placeholder, content, useCustomizationContent, container, listContainer, drafts, request, compatModeEnabled, display);
    }

    public void writeContent(JspWriter out, PageBlockContentResolverBase pbcr, ListContainer listContainer, CustomizationId display, PageContext context)
        throws JspException, IOException
    {
        // The current repeat value in this session entry identifies the list being rendered in
        // this iteration.
        RepeatPlaceholderLists.RepeatInfo repeatInfo= (RepeatPlaceholderLists.RepeatInfo)context.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);

        HttpServletRequest request= (HttpServletRequest)context.getRequest();

        // Stays true for UNSUBSCRIBE and when there is no current list, so the link is then never
        // hidden for maintenance.
        boolean enable= true;

        HostedListBase list= repeatInfo.getmCurrentRepeatValue();

        if (mType != Type.UNSUBSCRIBE && list != null)
        {
            MemberAreaCustomizationStatus status= (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(context.getRequest());

            // A status object on the request decides first; only when it is null does the list's
            // own maintenance flag apply.
            enable = (status != null) ? !status.isClosedForMaintenance(list) : !list.noAccessBecauseOfMaintenance();
        }

        if (enable)
        {
            if (mDisabledInPreview)
            {
                // The empty href combined with "return false" keeps the browser on the page after
                // the alert.
                out.write("<a href=\"\" onclick=\"alert('" + Util.encodeStringForJavaScript(LUIMain.getBundle(request.getSession()).getString("hosted/customization.alert.linkDisabledInPreview")) + "'); return false\">" + mText + "</a>");
            }
            else
            {
                // Starts from the subscriber pages server context plus "/action/area.do" with the
                // container added, then lets Struts compute the final URL.
                StringBuilder url = new StringBuilder(RequestUtils.computeURL(context, null, ListContainerBaseAction.addContainerToURL(HostedUtil.getSubscriberPagesServerContext(listContainer) + "/action/area.do", listContainer, request).toString(), null, null, null, false));

                // For EDIT_PROFILE this appends "&action=editList", followed by "&list=" and the
                // URL-encoded list id when a current list exists.
                url.append('&').append("action").append('=').append(mType.mAction);
                if (list != null)
                {
                    url.append('&').append("list").append('=').append(list.getCustomizationId().getURLEncodedListId());
                }

                out.write("<a href=\"" + url + "\">" + mText + "</a>");
            }
        }
        else if (mAlternative != null)
        {
            out.write(mAlternative);
        }
    }
}
