/*
 * Writes a link for the sub-category of the current repeat iteration. It needs the RepeatInfo that
 * RepeatPlaceholderSubCategories keeps in the session under its key, which supplies the current
 * category. The category is looked up as a node in the container's tree to get its folder name.
 * The link points to the container's selectCategory action and carries the category as a "cat"
 * parameter. The HTML-encoded folder name becomes the link text.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.gui.TreeViewTree;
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
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class SubCategoryPlaceholder
    extends RepeatInstancePlaceholderBase
{
    public SubCategoryPlaceholder(String name,
                                  boolean required,
                                  String descriptionKey,
                                  boolean inDraft,
                                  BlockTagBase blockTag)
    {
        super(
            name,
            false,
            required,
            descriptionKey,
            inDraft,
            blockTag
        );
    } // SubCategoryPlaceholder


    @Override
    public void writeContent(JspWriter out,
                             PageBlockContentResolverBase blockContentResolver,
                             ListContainer currentContainer,
                             CustomizationId customizationId,
                             PageContext pageContext)
            throws
            JspException,
            IOException,
            InternalServerException
    {
        // get the category of the current repeat iteration
        final RepeatPlaceholderSubCategories.RepeatInfo repeatInfo =
            (RepeatPlaceholderSubCategories.RepeatInfo)pageContext.getSession().getAttribute(RepeatPlaceholderSubCategories.SESSION_KEY);

        // The current repeat value names the category node and is also the value sent as the "cat"
        // parameter below.
        final String category = repeatInfo.getmCurrentRepeatValue();
        HostedObjectCategoryNodeContent nodeInfo = null;
        try
        {
            nodeInfo = (HostedObjectCategoryNodeContent)currentContainer.getmTree().getNodeContent(category);
        }
        catch (TreeViewTree.NodeNotFoundException e)
        {
            // A missing node aborts the page with a JspException whose message contains the full
            // stack trace of the lookup failure.
            throw new JspException("Unable to find node in container tree: " + Util.getStackTrace(e), e);
        }

        // The href is single-quoted, so the computed URL is written between single quotes, ending
        // with the "'>" written below.
        out.write("<a href='");

        final HttpServletRequest request =
            (HttpServletRequest)pageContext.getRequest();

        // create url
        final String url =
            HostedUtil.getSubscriberPagesServerContext(currentContainer) +
            "/action/selectCategory.do";

        // get the absolute URL
        out.write(
            RequestUtils.computeURL(
                pageContext,
                null,
                ListContainerBaseAction.addContainerToURL(url, currentContainer, request).toString(),
                null,
                null,
                null,
                false
            )
        );

        // The category is added as one more query parameter after the computed URL and is written
        // URL-encoded. For example, category "news" adds &cat=news.
        out.write("&");
        out.write("cat");
        out.write("=");
        // URLEncoder encodes spaces as '+', so category "my news" is sent as cat=my+news.
        out.write(URLEncoder.encode(category, "UTF-8"));

        out.write("'>");

        // The folder name comes from the tree node and is HTML-encoded before becoming the link
        // text.
        out.write(Util.encodeHTMLStringNotNull(nodeInfo.getmFolderName()));

        out.write("</a>");
    } // writeContent
}
