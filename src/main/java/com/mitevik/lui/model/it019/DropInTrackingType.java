package com.mitevik.lui.model.it019;

/** Enumerates types of tracking. */
public enum DropInTrackingType {
  /** Track Drop-Ins without aliases. */
  WITHOUT_ALIAS,
  /** Track Drop-Ins with aliases. */
  WITH_ALIAS,
  /**
   * Track Drop-Ins with aliases, aliases governed by the Drop-In name.
   */
  WITH_DROPIN_NAME_AS_ALIAS;

}
