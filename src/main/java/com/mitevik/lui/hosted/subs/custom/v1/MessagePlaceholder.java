/*
 * Abstract base for placeholders that also write their text straight to a JspWriter through
 * writeContent. It forwards to CustomPlaceholderBase with a fixed pair of flags and leaves
 * writeContent to the subclasses.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public abstract class MessagePlaceholder
    extends CustomPlaceholderBase
{

    protected MessagePlaceholder(String aName, String aDescriptionKey, boolean aDraftBlockContentResolverNeeded, BlockTagBase aBlockTag)
    {
        // The second flag is true here, whereas MandatoryFieldMarkerPlaceholder passes false for
        // it.
        super(aName, false, true, aDescriptionKey, aDraftBlockContentResolverNeeded, aBlockTag);
    }

    /**
     * Besides I/O and JSP failures, implementations may throw ResetCustomizedMessageException; the
     * subclasses shown here throw it for unknown placeholders.
     */
    public abstract void writeContent(JspWriter aJspWriter, ListContainer aListContainer, PageContext aPageContext)
        throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException;
}
