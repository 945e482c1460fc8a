package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * The base class for all Message page customization placeholders that write their content directly.
 */
public abstract class MessagePlaceholder extends CustomPlaceholderBase
{
   /**
    * Creates a new <code>MessagePlaceholder</code>
    *
    * @param name the name of the placeholder
    * @param descriptionKey the message resource key for the description
    * @param draftNeeded <code>true</code> if customizations for draft pages might exist for this placeholder
    * @param blockTag the parent block tag; must not be <code>null</code>
    */
   protected MessagePlaceholder(
         String name,
         String descriptionKey,
         boolean draftNeeded,
         BlockTagBase blockTag
         )
   {
      // The two flags are the same for every message placeholder; only the name, description,
      // draft need and block tag vary.
      super(
            name,
            false,
            true,
            descriptionKey,
            draftNeeded,
            blockTag
            );
   }

   /**
    * Writes the placeholder's content straight to the page writer. ResetCustomizedMessageException
    * is used when the customized message cannot be resolved.
    */
   public abstract void writeContent(
         JspWriter writer,
         ListContainer list,
         PageContext pageContext
         ) throws IOException, JspException, PageBlockContentResolverBase.ResetCustomizedMessageException;

}
