package com.mitevik.lui.model.it019;

/** Placement of a logo when a template is selected */
@Deprecated
public enum HTMLContentTemplateLogoPlacement {
  /**
   * NONE means no logo. The other values combine a side with above or integrated placement.
   */
  NONE, LEFT_ABOVE, CENTER_ABOVE, RIGHT_ABOVE, LEFT_INTEGRATED, RIGHT_INTEGRATED
}
