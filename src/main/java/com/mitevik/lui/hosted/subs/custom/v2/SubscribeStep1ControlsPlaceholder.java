/*
 * Reserved placeholder for the step-1 subscribe controls, whose preview text comes from a resource
 * key chosen by the disabled flag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

/**
 * This is reserved placeholder used to define the areas of step 1 of subscribe
 */
public class SubscribeStep1ControlsPlaceholder extends TemplatePreviewTextPlaceholder
{
      public SubscribeStep1ControlsPlaceholder(
            final String pName, final boolean disabledSet, final boolean pPlaceholderRequired, final String pDescriptionKey, final boolean pDraftResolverNeeded, final BlockTagBase blockTag
      )
      {
            // disabledSet true builds the key ending "disabledStep1ControlsReplacementText", false
            // the one ending "enabledStep1ControlsReplacementText".
            super(pName, false, "hosted/customization.dummyReplacement." + (disabledSet ? "dis" : "en") + "abledStep1ControlsReplacementText", 100, pPlaceholderRequired, pDescriptionKey, pDraftResolverNeeded, blockTag);
      }
}
