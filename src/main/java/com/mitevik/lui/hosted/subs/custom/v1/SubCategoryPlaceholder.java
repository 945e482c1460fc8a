/*
 * Writes a link to the sub-category of the current repeat iteration. The node key is read from the
 * RepeatInfo that RepeatPlaceholderSubCategories keeps in the session. That key locates the
 * category node in the container's tree. The link points to area.do, with the container added to
 * the URL, followed by action=selcat and cat=key, and its text is the node's HTML-encoded folder
 * name.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

public class SubCategoryPlaceholder extends RepeatInstancePlaceholderBase {

    public SubCategoryPlaceholder(
            String pName, boolean pPlaceholderRequired,
            String pDescriptionKey,
            boolean pDraftBlockContentResolverNeeded,

            BlockTagBase pBlockTag
            ) {
        super(pName, false, pPlaceholderRequired, pDescriptionKey, pDraftBlockContentResolverNeeded, pBlockTag);

    }

    public void writeContent(
            JspWriter pWriter, PageBlockContentResolverBase pResolver,
            ListContainer pContainer, CustomizationId pCustomizationId,
            PageContext pPageContext
            ) throws JspException, IOException, InternalServerException {

        // The RepeatInfo must already be in the session, and its current repeat value is the key
        // of the node to render.
        RepeatPlaceholderSubCategories.RepeatInfo repeatInfo = (RepeatPlaceholderSubCategories.RepeatInfo) pPageContext.getSession().getAttribute(RepeatPlaceholderSubCategories.SESSION_KEY);
        String key = repeatInfo.getmCurrentRepeatValue();

        HostedObjectCategoryNodeContent content;
        try {
            // A key missing from the tree becomes a JspException that carries the stack trace text
            // in its message.
            content = (HostedObjectCategoryNodeContent) pContainer.getmTree().getNodeContent(key);
        } catch (TreeViewTree.NodeNotFoundException ex) {
            throw new JspException("Unable to find node in container tree: " + Util.getStackTrace(ex), ex);
        }

        pWriter.write("<a href='");
        HttpServletRequest request = (HttpServletRequest) pPageContext.getRequest();
        // The base URL for area.do is built from the container's subscriber-pages context, with
        // the container added to it.
        String url = RequestUtils.computeURL(
                pPageContext, null,
                ListContainerBaseAction.addContainerToURL(
                        HostedUtil.getSubscriberPagesServerContext(pContainer) +
                        "/action/area.do", pContainer, request
                        ).toString(), null, null, null, false);
        pWriter.write(url);

        // The action and category parameters are joined to the computed URL with '&'. The key is
        // written as is, while the folder name below is HTML-encoded.
        pWriter.write('&');
        pWriter.write("action");
        pWriter.write('=');
        pWriter.write("selcat");

        pWriter.write('&');
        pWriter.write("cat");
        pWriter.write('=');
        pWriter.write(key);

        pWriter.write("'>");
        // Link text is the category node's folder name.
        pWriter.write(Util.encodeHTMLString(content.getmFolderName()));
        pWriter.write("</a>");
    }

}
