/*
 * Base tag for message placeholders. On each start tag it loads the MessageDetails stored in the
 * HTTP session into mMessage before the superclass start handling runs.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

public abstract class MessagePlaceholderTag
    extends PlaceholderBaseTag
{

    public MessagePlaceholderTag()
    {
    }

    @Override
    public int doStartTag()
        throws JspException
    {
        HttpSession session = pageContext.getSession();
        mMessage = (MessageDetails)session.getAttribute(MessageDetails.SESSION_KEY);
        return super.doStartTag();
    }

    /**
     * Null when the session holds no MessageDetails under its key.
     */
    protected MessageDetails mMessage;
}
