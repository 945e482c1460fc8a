/*
 * Renders one entry of a parent-category trail while a repeat is running. It reads the repeat
 * state that RepeatPlaceholderParentCategories stored in the session and branches on the type of
 * the current repeat value. A String value stands for the list container itself. A category node
 * content is shown as plain emphasized text. Any other value is taken as a tree node backup and
 * becomes a link to the category selection action.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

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
    public ParentCategoryPlaceholder
    (
        String pName,
        boolean pPlaceholderRequired,
        String pForm,
        boolean pDisabled,
        BlockTagBase pBlockTag
    )
    {
        // A fixed false is passed as the second base-class argument, and the other settings are
        // forwarded unchanged.
        super(pName, false, pPlaceholderRequired, pForm, pDisabled, pBlockTag) ;
    }

    /**
     * This only works while a repeat is active, because the RepeatInfo must already be in the
     * session under SESSION_KEY. The markup is written straight to pOut and nothing is returned.
     */
    public void writeContent(JspWriter pOut, PageBlockContentResolverBase pBlockContentResolver, ListContainer pListContainer, CustomizationId pEditUserId, PageContext pPageContext)
    throws
    JspException,
    IOException,
    InternalServerException
    {
        // get repeat info from session
        RepeatPlaceholderParentCategories.RepeatInfo lRepeatInfo =
            (RepeatPlaceholderParentCategories.RepeatInfo) pPageContext.getSession().getAttribute(RepeatPlaceholderParentCategories.SESSION_KEY);

        // get current repeat instance value
        Object lCurrentlyRepeatedObject = lRepeatInfo.getmCurrentRepeatValue() ;
        String lSelectedCategory = lRepeatInfo.getmSelectedCategory() ;

        // For a String value the container's own name is shown. It is emphasized and not linked
        // when the value equals the selected category, and it is a link without a cat parameter
        // otherwise.
        if (lCurrentlyRepeatedObject instanceof String)
        {
            if (lSelectedCategory.equals(lCurrentlyRepeatedObject))
            {
                pOut.write("<span class=\"mitevik_lma_emphasis\">") ;
                // The container name is HTML-encoded before writing.
                pOut.write(Util.encodeHTMLStringNotNull(pListContainer.getmName())) ;
                pOut.write("</span>") ;
            }
            else
            {
                HttpServletRequest request =
                    (HttpServletRequest) pPageContext.getRequest() ;
                pOut.write("<a href='") ;
                // The href is the subscriber-pages context plus /action/selectCategory.do, with
                // the container added by addContainerToURL and then passed through Struts
                // computeURL.
                pOut.write(RequestUtils.computeURL(pPageContext, null, ListContainerBaseAction.addContainerToURL(HostedUtil.getSubscriberPagesServerContext(pListContainer) + "/action/selectCategory.do", pListContainer, request).toString(), null, null, null, false)) ;
                pOut.write("'>") ;
                pOut.write(Util.encodeHTMLStringNotNull(pListContainer.getmName())) ;
                pOut.write("</a>") ;
            }
        }
        else if (lCurrentlyRepeatedObject instanceof HostedObjectCategoryNodeContent)
        {
            // A category node content value is printed emphasized with its folder name and no
            // link, so that entry cannot be clicked.
            HostedObjectCategoryNodeContent lParentCategoryBackupInfo =
                (HostedObjectCategoryNodeContent) lCurrentlyRepeatedObject ;

            pOut.write("<span class=\"mitevik_lma_emphasis\">") ;
            pOut.write(Util.encodeHTMLStringNotNull(lParentCategoryBackupInfo.getmFolderName())) ;
            pOut.write("</span>") ;
        }
        else
        {
            // lCurrentlyRepeatedObject is of type TreeViewNode.BackupInfo
            TreeViewNode.BackupInfo lParentCategoryBackupInfo =
                (TreeViewNode.BackupInfo) lCurrentlyRepeatedObject ;

            // write link to select category action
            HttpServletRequest request =
                (HttpServletRequest) pPageContext.getRequest() ;
            pOut.write("<a href='") ;
            pOut.write(RequestUtils.computeURL(pPageContext, null, ListContainerBaseAction.addContainerToURL(HostedUtil.getSubscriberPagesServerContext(pListContainer) + "/action/selectCategory.do", pListContainer, request).toString(), null, null, null, false)) ;
            // The node's mSeqNo is appended as a cat parameter after the container URL, telling
            // the action which category to select.
            pOut.write("&") ;
            pOut.write("cat") ;
            pOut.write("=") ;
            pOut.write(lParentCategoryBackupInfo.mSeqNo) ;
            pOut.write("'>") ;
            // The label comes from the node's mContent, which is cast to
            // HostedObjectCategoryNodeContent, and its folder name is HTML-encoded.
            pOut.write(Util.encodeHTMLStringNotNull(((HostedObjectCategoryNodeContent)lParentCategoryBackupInfo.mContent).getmFolderName())) ;
            pOut.write("</a>") ;
        }
    }
}
