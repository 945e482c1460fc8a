/*
 * Tag for the step-2 subscribe control area that yields either a fixed-text preview placeholder or
 * a placeholder replaced by the tag's body, depending on the fieldsIncluded attribute.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

/**
 * This is reserved placeholder used to define the areas of step 2 of subscribe
 */
public class SubscribeStep2ControlsPlaceholderTag extends PlaceholderBaseTag
{
      private boolean mFieldsIncluded;

      public SubscribeStep2ControlsPlaceholderTag()
      {
            // Every instance is marked as usable in templates.
            setAvailableInTemplate(true);
      }

      public void setFieldsIncluded(boolean b)
      {
        mFieldsIncluded = b;
      }

      public PlaceholderBase createPlaceholder(final PlaceholderContainerTag container)
      {
        // The flag defaults to false, so without the attribute the preview-text placeholder is
        // built, always with disabledSet false, which selects the enabled text key.
        if (!mFieldsIncluded)
        {
          return new SubscribeStep2ControlsPlaceholder(
            mName, false, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag()
          );
        }
        return new ReplaceWithBodyPlaceholder(
            mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag()
          );
      }
}
