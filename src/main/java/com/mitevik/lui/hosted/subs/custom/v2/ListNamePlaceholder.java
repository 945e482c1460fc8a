/*
 * Writes the display name of the list that the enclosing repeat block is currently on, read from
 * the repeat info stored in the session under SESSION_KEY; no attributes are parsed.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ListNamePlaceholder extends RepeatInstancePlaceholderBase
{
    //
    //
    // Constructor
    //
    //
    public ListNamePlaceholder(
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
        RepeatPlaceholderLists.RepeatInfo repeatInfo = 
            (RepeatPlaceholderLists.RepeatInfo )pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
        // The name goes through Util.encodeHTMLString before writing, so markup characters in a
        // list name are escaped instead of being emitted raw as the description placeholder does.
        out.write(Util.encodeHTMLString(repeatInfo.getmCurrentRepeatValue().getDisplayName()));
    }


}
