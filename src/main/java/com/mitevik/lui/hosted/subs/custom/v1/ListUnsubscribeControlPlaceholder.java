package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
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

/**
 * Placeholder drawing a select box to keep or unsubscribe from the current mailing list in repeater.
 */
public class ListUnsubscribeControlPlaceholder extends RepeatInstancePlaceholderBase
{
	/**
	 * Saved value of 'keepsubscribedtext' attribute
	 */
    private String mKeepSubscribedText;
	/**
	 * Saved value of 'unsubscribetext' attribute
	 */
    private String mUnsubscribeText;
    
    /**
     * Instantiate new placeholder instance
     * @param tagName associated with this placeholder tag name
     * @param placeholderRequired flag indicating that the placeholder is required
     * @param blockBodyKey block body key
     * @param draftBlockContentResolverNeeded flag indicating that a draft block content resolver is needed
     * @param blockTag block tag to process tag body
     */
    public ListUnsubscribeControlPlaceholder(String tagName, boolean placeholderRequired, String blockBodyKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        // Both texts are captured in defineReplacement and written unchanged in writeContent.
        super(tagName, false, placeholderRequired, blockBodyKey, draftBlockContentResolverNeeded, blockTag);
    }

    @Override
	protected AttributeValidatorBase createAttributeValidator()
	{
        // Only the keep and unsubscribe text attributes are accepted on this tag.
        return new SimpleAttributeListValidator(mName, EnumSet.of(CustomizableControlStyleAttribute.keepsubscribedtext, CustomizableControlStyleAttribute.unsubscribetext));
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
		// save attributes for later use
        mKeepSubscribedText = tagAttributes.get(CustomizableControlStyleAttribute.keepsubscribedtext);
        // Both fields are read by writeContent, so defineReplacement must run before the control
        // is written.
        mUnsubscribeText = tagAttributes.get(CustomizableControlStyleAttribute.unsubscribetext);
        
		return super.defineReplacement(tagAttributes, pageCustomBlockResolver, ownerPlaceholder, pageDefinition, mayResolveRecursive, owningTag, container, customizationInfoProvider, httpRequest, draft, customizationId);
	}

    @Override
	public void writeContent(JspWriter out, PageBlockContentResolverBase resolver, ListContainer container, CustomizationId customizationId, PageContext pageContext) throws JspException, IOException
	{
		// retrieve repeat info with current mailing list
		RepeatPlaceholderListsForUnsubscribe.UnsubsRepeatInfo repeatInfo = (RepeatPlaceholderListsForUnsubscribe.UnsubsRepeatInfo)pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
		// output unsubscribe select box
        out.write("<select name=\"mListsToUnsubscribe[");
        // The repeat index makes each select a separate array element. For example, the third list
        // submits as mListsToUnsubscribe[2]. The session attribute must be an UnsubsRepeatInfo,
        // otherwise the cast above fails.
        out.write(String.valueOf(repeatInfo.getmCurrentRepeatIndex()));
        out.write("]\">\r\n");
        // The keep option comes first and has no selected attribute, so it is the default choice,
        // and it submits an empty value.
        out.write("\t<option value=\"\">");
        out.write(mKeepSubscribedText);
        out.write("</option>\r\n");
        out.write("\t<option value=\"");
        // Choosing unsubscribe submits the full list id of the current repeated list.
        out.write(repeatInfo.getmCurrentRepeatValue().getCustomizationId().getFullListId());
        out.write("\">");
        out.write(mUnsubscribeText);
        out.write("</option>\r\n");
        out.write("</select>");
	}

}
