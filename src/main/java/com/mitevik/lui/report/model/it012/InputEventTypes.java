/*
 * Deprecated enum naming each selectable combination of input event types; each constant carries
 * three flags telling whether open-ups, clicks and action events are included.
 */
package com.mitevik.lui.report.model.it012;

import java.io.Serializable;

/**
 * Combinations of input event types the user may select.
 *
 * @deprecated Use variations of mSelectOpenUps, mSelectClickEvents, mSelectActionEvents instead.
 */
@Deprecated
public enum InputEventTypes implements Serializable
{
   OPEN_UPS (true, false, false),
   /**
    * The BUNDLED and SEPARATE variants carry identical flags, so the flags alone cannot tell them
    * apart; only the constant itself records that choice.
    */
   CLICKS_BUNDLED (false, true, false),
   CLICKS_SEPARATE (false, true, false),
   OPEN_UPS_CLICKS_BUNDLED (true, true, false),
   OPEN_UPS_CLICKS_SEPARATE (true, true, false),
   
   ACTION_EVENTS_BUNDLED (false, false, true),
   ACTION_EVENTS_SEPARATE (false, false, true);
   
   public final boolean mOpenUpIncluded;
   public final boolean mClicksIncluded;
   public final boolean mActionEventsIncluded;

   private InputEventTypes(boolean openUpsIncluded, boolean clicksIncluded, boolean actionEventsIncluded)
   {
      mOpenUpIncluded = openUpsIncluded;
      mClicksIncluded = clicksIncluded;
      mActionEventsIncluded = actionEventsIncluded;
   }
}
