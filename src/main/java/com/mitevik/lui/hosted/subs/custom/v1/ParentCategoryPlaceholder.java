/*
 * Renders one step of a repeated parent-category trail as HTML from a RepeatInfo object that must
 * already be in the session under RepeatPlaceholderParentCategories.SESSION_KEY. A String value
 * stands for the list itself: it is emphasised when it equals the selected category, and otherwise
 * it links to the area action with action=selcat. A HostedObjectCategoryNodeContent value is
 * written as emphasised text. Any other value is treated as a TreeViewNode.BackupInfo and links to
 * selcat, with its sequence number as cat.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class ParentCategoryPlaceholder extends RepeatInstancePlaceholderBase
{
    public ParentCategoryPlaceholder(String mName, boolean mRequired, String mDescriptionKey, boolean mUseDraft,
                                     BlockTagBase mBlockTag)
    {
        // The second base argument is fixed to false for this placeholder; the others are passed
        // through.
        super(mName, false, mRequired, mDescriptionKey, mUseDraft, mBlockTag);
    }

    @Override
    public void writeContent(JspWriter out, PageBlockContentResolverBase resolver, ListContainer list,
                             CustomizationId customizationID, PageContext pageContext)
        throws JspException, IOException, InternalServerException
    {
        // If the session attribute is absent, repeatInfo is null and the next line throws
        // NullPointerException.
        RepeatPlaceholderParentCategories.RepeatInfo repeatInfo = (RepeatPlaceholderParentCategories.RepeatInfo)pageContext.getSession().getAttribute(RepeatPlaceholderParentCategories.SESSION_KEY);
        Object mValue = repeatInfo.getmCurrentRepeatValue();
        String selectedCategory = repeatInfo.getmSelectedCategory();
        if (mValue instanceof String)
        {
            // equals is called on selectedCategory, so a null selected category throws here
            // whenever the value is a String.
            if (selectedCategory.equals(mValue))
            {
                out.write("<span class=\"emphasis\">");
                out.write(Util.encodeHTMLString(list.getmName()));
                out.write("</span>");
            } else
            {
                HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
                StringBuilder buffer = new StringBuilder();
                // The base URL is the subscriber-pages context plus /action/area.do.
                // addContainerToURL then adds the list's container details, and Struts
                // RequestUtils.computeURL completes it.
                buffer.append(HostedUtil.getSubscriberPagesServerContext(list));
                buffer.append("/action/");
                buffer.append("area");
                buffer.append(".do");
                String link = RequestUtils.computeURL(pageContext, null,
                        ListContainerBaseAction.addContainerToURL(buffer.toString(), list, request).toString(), null,
                        null, null, false);
                out.write("<a href='");
                out.write(link);
                // The parameter is joined with a bare ampersand, so the computed link is expected
                // to already contain a query string.
                out.write("&");
                out.write("action");
                out.write("=");
                out.write("selcat");
                out.write("'>");
                out.write(Util.encodeHTMLString(list.getmName()));
                out.write("</a>");
            }
        } else
        if (mValue instanceof HostedObjectCategoryNodeContent)
        {
            out.write("<span class=\"emphasis\">");
            out.write(Util.encodeHTMLString(((HostedObjectCategoryNodeContent)mValue).getmFolderName()));
            out.write("</span>");
        } else
        {
            // Any value that is neither a String nor a HostedObjectCategoryNodeContent is cast
            // here, so a value of another type throws ClassCastException.
            TreeViewNode.BackupInfo backup = (TreeViewNode.BackupInfo)mValue;
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            StringBuilder buffer = new StringBuilder();
            buffer.append(HostedUtil.getSubscriberPagesServerContext(list));
            buffer.append("/action/");
            buffer.append("area");
            buffer.append(".do");
            String link = RequestUtils.computeURL(pageContext, null,
                    ListContainerBaseAction.addContainerToURL(buffer.toString(), list, request).toString(), null,
                    null, null, false);
            out.write("<a href='");
            out.write(link);
            out.write("&");
            out.write("action");
            out.write("=");
            out.write("selcat");
            out.write("&");
            out.write("cat");
            out.write("=");
            // The backup's sequence number picks which ancestor category the selcat action
            // selects.
            out.write(backup.mSeqNo);
            out.write("'>");
            // The backup's content must be a HostedObjectCategoryNodeContent, and its folder name
            // becomes the HTML-encoded link text.
            out.write(Util.encodeHTMLString(((HostedObjectCategoryNodeContent)backup.mContent).getmFolderName()));
            out.write("</a>");
        }
    }
}
