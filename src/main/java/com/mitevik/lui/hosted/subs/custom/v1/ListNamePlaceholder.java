/*
 * Writes the display name of the list at the current repeat position, HTML-encoded. The list comes
 * from the repeat info stored in the session under RepeatPlaceholderLists.SESSION_KEY, so this
 * only produces output while a list repeat is active.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class ListNamePlaceholder
    extends RepeatInstancePlaceholderBase
{
    public ListNamePlaceholder(String name, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        super(name, false, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);
    }

    public void writeContent(JspWriter out, PageBlockContentResolverBase pbcr, ListContainer listContainer, CustomizationId display, PageContext context)
        throws JspException, IOException
    {
        RepeatPlaceholderLists.RepeatInfo repeatInfo=(RepeatPlaceholderLists.RepeatInfo)context.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);

        // Encoded with Util.encodeHTMLString because the name is list data written straight into
        // the page markup.
        out.write(Util.encodeHTMLString(repeatInfo.getmCurrentRepeatValue().getDisplayName()));
    }
}
