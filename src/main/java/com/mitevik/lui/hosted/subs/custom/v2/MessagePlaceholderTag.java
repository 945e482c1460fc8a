package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;

import javax.servlet.jsp.JspException;

/**
 * The base class for all Message page customization placeholder tags. It holds the message details stored in the session.
 */
public abstract class MessagePlaceholderTag extends PlaceholderBaseTag
{
   /**
    * the message details from the session
    */
   protected MessageDetails mMessage;


   /**
    * Message details are read on every start of the tag, before the base class runs.
    */
   @Override
   public int doStartTag()
         throws JspException
   {
      // Null when the session holds no message details.
      mMessage = (MessageDetails) pageContext.getSession().getAttribute(MessageDetails.SESSION_KEY);

      return super.doStartTag();
   }
}
