/*
 * Declares nothing but three nested enumerations, for a reset type, a stationery layout and a logo
 * placement. The action class itself has no fields or methods, and it and all of its enums are
 * marked @Deprecated.
 */
package com.mitevik.lui.actions2;

@Deprecated
public class CompactContentResetAction extends LUIStruts2ActionBase
{
  // ================================================================================================================
  // Types
  // ================================================================================================================

  @Deprecated
  public static enum ResetType
  {
    STATIONERY,
    TEMPLATE,
    UPLOAD,
    EMPTY,
    COPY
  }

  @Deprecated
  public static enum Stationery
  {
    /**
     * Constants share FIXED_ or FREE_ prefixes with optional TOP and BOTTOM suffixes, but not
     * every prefix has every suffix: FIXED_100 has no FIXED_100_BOTTOM.
     */
    FIXED_100,
    FIXED_100_TOP,
    FIXED_100_TOP_BOTTOM,
    FIXED_50,
    FIXED_50_TOP,
    FIXED_50_BOTTOM,
    FIXED_50_TOP_BOTTOM,
    FIXED_33,
    FIXED_33_TOP,
    FIXED_33_BOTTOM,
    FIXED_33_TOP_BOTTOM,
    FIXED_66,
    FIXED_66_TOP,
    FIXED_66_BOTTOM,
    FIXED_66_TOP_BOTTOM,
    FREE,
    FREE_TOP,
    FREE_BOTTOM,
    FREE_TOP_BOTTOM
  }
  
  @Deprecated
  public static enum LogoPlacement
  {
    NONE,
    LEFT_ABOVE,
    CENTER_ABOVE,
    RIGHT_ABOVE,
    LEFT_INTEGRATED,
    RIGHT_INTEGRATED
  }
}
