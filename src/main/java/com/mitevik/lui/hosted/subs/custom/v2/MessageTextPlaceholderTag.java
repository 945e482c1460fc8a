/*
 * Creates a MessageTextPlaceholder whose description key, draft need and parent block tag come
 * from this tag and its enclosing page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

/**
 * The message text placeholder tag
 */
public class MessageTextPlaceholderTag extends MessagePlaceholderTag
{
   @Override
   public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentTag)
   {
      return new MessageTextPlaceholder(
            mDescriptionKey,
            mPageTag.isDraftBlockContentResolverNeeded(),
            mPageTag.getBlockTag()
            );
   }
}
