/*
 * Writes the description of the list at the current repeat position after running it through the
 * page block content resolver, so placeholders inside the description are replaced before output.
 * The current list comes from the repeat info that the repeat driver stores in the session. Every
 * checked resolver failure is wrapped in a JspException so the method keeps its JSP signature.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.DropInElementCache;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ListDescriptionPlaceholder
    extends RepeatInstancePlaceholderBase
{
    public ListDescriptionPlaceholder(String name, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        super(name, false, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);
    }

    public void writeContent(JspWriter out, PageBlockContentResolverBase pbcr, ListContainer listContainer, CustomizationId display, PageContext context)
        throws JspException, IOException
    {
        RepeatPlaceholderLists.RepeatInfo repeatInfo= (RepeatPlaceholderLists.RepeatInfo)context.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);

        try
        {
            // The description is the content to resolve, this placeholder is the enclosing one,
            // and the current list's customization id is used as the display id. No container is
            // passed, and both trailing flags are false.
            BlockContentBase replacements= pbcr.doReplacements(repeatInfo.getmCurrentRepeatValue().getDescription(), listContainer, false, this, null, repeatInfo.getmCurrentRepeatValue().getCustomizationId(), null, (HttpServletRequest)context.getRequest(), false, false);

            out.write(replacements.getmContent());
        }
        catch (PageBlockContentResolverBase.PlaceholderReplacementException | InternalServerException |AttributeValidationException | InvalidRecursiveReplacementException | PageBlockContentResolverBase.InvalidPlaceholderException | DropInElementCache.DropInReplacementException e)
        {
            throw new JspException("Unable to determine replacements for description", e);
        }
    }
}
