/*
 * Writes the description of the list that the enclosing repeat block is currently on. The
 * description text is itself run through the page resolver, so any placeholders inside it are
 * expanded in the context of that list before the result is written. Every checked failure from
 * the resolver is rethrown as a JspException.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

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

public class ListDescriptionPlaceholder extends RepeatInstancePlaceholderBase
{
    //
    //
    // Constructor
    //
    //
    public ListDescriptionPlaceholder(
        String name,
        boolean required,
        String adminDescription,
        boolean draftBlockContentResolverNeeded,
        BlockTagBase blockTag)
    {
        super(name, false, required, adminDescription, draftBlockContentResolverNeeded, blockTag);
    }
    
    
    //
    //
    // Overriden methods
    //
    //
    @Override
    public void writeContent(
        JspWriter out, 
        PageBlockContentResolverBase resolver, 
        ListContainer container,
        CustomizationId id, 
        PageContext pageContext)
        throws JspException, IOException
    {
        // The current list comes from the repeat info that the enclosing repeat block keeps in the
        // session.
        RepeatPlaceholderLists.RepeatInfo repeatInfo = 
            (RepeatPlaceholderLists.RepeatInfo )pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
        
        try
        {
            // This placeholder serves as the default placeholder for the nested pass, and the
            // current list's customization id is used instead of the id argument, so nested
            // placeholders resolve against the repeated list.
            BlockContentBase parsedBlock = 
                resolver.doReplacements(
                    repeatInfo.getmCurrentRepeatValue().getDescription(), 
                    container,
                    false, 
                    this, 
                    /* CustomizationInfoProvider */ null,
                    repeatInfo.getmCurrentRepeatValue().getCustomizationId(),
                    null, 
                    (HttpServletRequest )pageContext.getRequest(), 
                    false,
                    /* isCreate*/ false);
            // Written as returned by the resolver, without the HTML encoding that
            // ListNamePlaceholder applies to the list name.
            out.write(parsedBlock.getmContent());
        }
        catch (
            PageBlockContentResolverBase.PlaceholderReplacementException | 
            InternalServerException | 
            AttributeValidationException | 
            InvalidRecursiveReplacementException | 
            PageBlockContentResolverBase.InvalidPlaceholderException | 
            DropInElementCache.DropInReplacementException e)
        {
            // Wrapping every resolver failure keeps the writeContent signature limited to
            // JspException and IOException.
            throw new JspException("Unable to determine replacements for description", e);
        }
    }
}
