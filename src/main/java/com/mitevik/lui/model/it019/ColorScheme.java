/*
 * Predefined color schemes for the customizable design, each with a resource key for its display
 * name. Two entries carry only a name key and a fixed stationery value, leaving every color null.
 * The 28 numbered schemes are built from six colors: primary background, text, link, secondary
 * background, emphasis background and heading. The constructor reuses the primary text and link
 * colors for the other backgrounds and precomputes two semicolon-separated lists, one for
 * stationery and one ordered like CustomizableStyleSheet.StyleSheetColor.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lui.hosted.subs.custom.v2.CustomizableStyleSheet;

public enum ColorScheme
{
   /**
    * Entries of this kind use the two-argument constructor, so every color field and
    * mCustomizableStyleSheetColors stay null and only the stationery value is set.
    */
   INDIVIDUAL_COLORS("customDesign/colorSchemes.msg.individualColors", "-1"), /* Individual colors */
   @Deprecated CUSTOM_DESIGN_COLORS("customDesign/colorSchemes.msg.customDesignColors", "-2"), /* Custom design */
   
   /**
    * Schemes 1 to 14 share a white primary background with black text and differ in link,
    * secondary, emphasis and heading colors.
    */
   COLOR_SCHEME_1("customDesign/colorSchemes.msg.colorScheme1", "#ffffff", "#000000", "#2a2fb8", "#efb7b9", "#f8dee0", "#551315"), 
   COLOR_SCHEME_2("customDesign/colorSchemes.msg.colorScheme2", "#ffffff", "#000000", "#2a2fb8", "#efb7e7", "#f8def5", "#55134e"), 
   COLOR_SCHEME_3("customDesign/colorSchemes.msg.colorScheme3", "#ffffff", "#000000", "#2a2fb8", "#d2b7ef", "#f1def8", "#48155d"), 
   COLOR_SCHEME_4("customDesign/colorSchemes.msg.colorScheme4", "#ffffff", "#000000", "#996b23", "#b9b7ef", "#dfdef8", "#16155d"), 
   COLOR_SCHEME_5("customDesign/colorSchemes.msg.colorScheme5", "#ffffff", "#000000", "#996b23", "#b7d0ef", "#deeaf8", "#163864"), 
   COLOR_SCHEME_6("customDesign/colorSchemes.msg.colorScheme6", "#ffffff", "#000000", "#702ec8", "#b7efef", "#def8f8", "#155d5c"), 
   COLOR_SCHEME_7("customDesign/colorSchemes.msg.colorScheme7", "#ffffff", "#000000", "#8b1f42", "#b7efcd", "#def8e8", "#114d27"), 
   COLOR_SCHEME_8("customDesign/colorSchemes.msg.colorScheme8", "#ffffff", "#000000", "#b228aa", "#cfefb7", "#eaf8de", "#2a4d11"), 
   COLOR_SCHEME_9("customDesign/colorSchemes.msg.colorScheme9", "#ffffff", "#000000", "#ac6500", "#ffffc1", "#ffffe1", "#684e00"), 
   COLOR_SCHEME_10("customDesign/colorSchemes.msg.colorScheme10", "#ffffff", "#000000", "#1aac45", "#d8d1b3", "#f8f6de", "#4d4811"), 
   COLOR_SCHEME_11("customDesign/colorSchemes.msg.colorScheme11", "#ffffff", "#000000", "#2a69c2", "#efdab7", "#f8eede", "#6c4b18"), 
   COLOR_SCHEME_12("customDesign/colorSchemes.msg.colorScheme12", "#ffffff", "#000000", "#1d80cf", "#efc8b7", "#f8e6de", "#642c16"), 
   COLOR_SCHEME_13("customDesign/colorSchemes.msg.colorScheme13", "#ffffff", "#000000", "#2a2fb8", "#dddddd", "#ebebeb", "#000000"), 
   COLOR_SCHEME_14("customDesign/colorSchemes.msg.colorScheme14", "#ffffff", "#000000", "#2a2fb8", "#b9b9b9", "#cdcdcd", "#000000"), 

   /**
    * Schemes 15 to 28 each take as primary background the secondary background of the scheme
    * fourteen places earlier and keep its link and heading colors, e.g. 15 uses #efb7b9 from
    * scheme 1 with #2a2fb8 and #551315.
    */
   COLOR_SCHEME_15("customDesign/colorSchemes.msg.colorScheme15", "#efb7b9", "#000000", "#2a2fb8", "#de6c71", "#e79397", "#551315"), 
   COLOR_SCHEME_16("customDesign/colorSchemes.msg.colorScheme16", "#efb7e7", "#000000", "#2a2fb8", "#e27cd7", "#e99de3", "#55134e"), 
   COLOR_SCHEME_17("customDesign/colorSchemes.msg.colorScheme17", "#d2b7ef", "#000000", "#2a2fb8", "#cb8be5", "#daacec", "#48155d"), 
   COLOR_SCHEME_18("customDesign/colorSchemes.msg.colorScheme18", "#b9b7ef", "#000000", "#996b23", "#9693e7", "#aeacec", "#16155d"), 
   COLOR_SCHEME_19("customDesign/colorSchemes.msg.colorScheme19", "#b7d0ef", "#000000", "#996b23", "#83ade3", "#acc8ec", "#163864"), 
   COLOR_SCHEME_20("customDesign/colorSchemes.msg.colorScheme20", "#b7efef", "#000000", "#702ec8", "#6cdedc", "#9de9e8", "#155d5c"), 
   COLOR_SCHEME_21("customDesign/colorSchemes.msg.colorScheme21", "#b7efcd", "#000000", "#8b1f42", "#55d985", "#86e4a9", "#114d27"), 
   COLOR_SCHEME_22("customDesign/colorSchemes.msg.colorScheme22", "#cfefb7", "#000000", "#b228aa", "#84d646", "#a5e177", "#2a4d11"), 
   COLOR_SCHEME_23("customDesign/colorSchemes.msg.colorScheme23", "#ffffc1", "#000000", "#ac6500", "#fffe85", "#fffea3", "#684e00"), 
   COLOR_SCHEME_24("customDesign/colorSchemes.msg.colorScheme24", "#d8d1b3", "#000000", "#1aac45", "#c6bb84", "#e4da86", "#4d4811"), 
   COLOR_SCHEME_25("customDesign/colorSchemes.msg.colorScheme25", "#efdab7", "#000000", "#2a69c2", "#d9a655", "#e4c086", "#6c4b18"), 
   COLOR_SCHEME_26("customDesign/colorSchemes.msg.colorScheme26", "#efc8b7", "#000000", "#1d80cf", "#e2997c", "#e8ae9a", "#642c16"), 
   COLOR_SCHEME_27("customDesign/colorSchemes.msg.colorScheme27", "#dddddd", "#000000", "#2a2fb8", "#ffffff", "#ebebeb", "#000000"), 
   COLOR_SCHEME_28("customDesign/colorSchemes.msg.colorScheme28", "#b9b9b9", "#000000", "#2a2fb8", "#ffffff", "#cdcdcd", "#000000");


   public static final ColorScheme DEFAULT = COLOR_SCHEME_5;
   
   public final String mSchemeNameResourceKey;
   /**
    * Hex strings such as "#ffffff" for numbered schemes, null for the two entries built with the
    * short constructor.
    */
   public final String mPrimaryBackgroundColor;
   public final String mTextOnPrimaryBackgroundColor;
   public final String mLinkOnPrimaryBackgroundColor;
   public final String mSecondaryBackgroundColor;
   public final String mTextOnSecondaryBackgroundColor;
   public final String mLinkOnSecondaryBackgroundColor;
   public final String mEmphasisBackgroundColor;
   public final String mTextOnEmphasisBackgroundColor;
   public final String mLinkOnEmphasisBackgroundColor;
   public final String mHeadingColor;
   /**
    * Either the fixed value given to the short constructor or the stationery list built in the
    * long one.
    */
   public final String mStationeryColors;
   public final String mCustomizableStyleSheetColors;

   ColorScheme(String pSchemeNameResourceKey, String pStationeryColors)
   {
      mSchemeNameResourceKey = pSchemeNameResourceKey;
      mPrimaryBackgroundColor = null;
      mTextOnPrimaryBackgroundColor = null;
      mLinkOnPrimaryBackgroundColor = null;
      mSecondaryBackgroundColor = null;
      mTextOnSecondaryBackgroundColor = null;
      mLinkOnSecondaryBackgroundColor = null;
      mEmphasisBackgroundColor = null;
      mTextOnEmphasisBackgroundColor = null;
      mLinkOnEmphasisBackgroundColor = null;
      mHeadingColor = null;
      mStationeryColors = pStationeryColors;
      mCustomizableStyleSheetColors = null;
   }

   /**
    * Argument order is name key, primary background, text, link, secondary background, emphasis
    * background, heading; there are no separate text or link arguments for the secondary and
    * emphasis backgrounds.
    */
   ColorScheme(String pSchemeNameResourceKey, String pPrimaryBgColor, String pTextOnPrimaryBgColor, String pLinkOnPrimaryBgColor, String pSecondaryBgColor, String pEmphasisBgColor, String pHeadingColor)
   {
      mSchemeNameResourceKey = pSchemeNameResourceKey;
      mPrimaryBackgroundColor = pPrimaryBgColor;
      mTextOnPrimaryBackgroundColor = pTextOnPrimaryBgColor;
      mLinkOnPrimaryBackgroundColor = pLinkOnPrimaryBgColor;
      mEmphasisBackgroundColor = pEmphasisBgColor;
      // Text and link colors on the emphasis and secondary backgrounds are copies of those on the
      // primary background.
      mTextOnEmphasisBackgroundColor = pTextOnPrimaryBgColor;
      mLinkOnEmphasisBackgroundColor = pLinkOnPrimaryBgColor;
      mSecondaryBackgroundColor = pSecondaryBgColor;
      mTextOnSecondaryBackgroundColor = pTextOnPrimaryBgColor;
      mLinkOnSecondaryBackgroundColor = pLinkOnPrimaryBgColor;
      mHeadingColor = pHeadingColor;
      // Order is primary;secondary;text;heading;link with a trailing semicolon, so scheme 1 gives
      // "#ffffff;#efb7b9;#000000;#551315;#2a2fb8;".
      mStationeryColors = mPrimaryBackgroundColor + ";" + mSecondaryBackgroundColor + ";" + mTextOnPrimaryBackgroundColor + ";" + mHeadingColor + ";" + mLinkOnPrimaryBackgroundColor + ";";
      final StringBuilder sb = new StringBuilder();
      // Iterating values() makes the entry order follow StyleSheetColor's declaration order, so
      // reordering that enum changes this string; each entry ends with a semicolon.
      for(final CustomizableStyleSheet.StyleSheetColor c : CustomizableStyleSheet.StyleSheetColor.values())
      {
         switch(c)
         {
         case PRIMARY_BACKGROUND:
            sb.append(mPrimaryBackgroundColor).append(';');
            break;
         case TEXT_ON_PRIMARY_BACKGROUND:
            sb.append(mTextOnPrimaryBackgroundColor).append(';');
            break;
         case LINK_ON_PRIMARY_BACKGROUND:
            sb.append(mLinkOnPrimaryBackgroundColor).append(';');
            break;
         case SECONDARY_BACKGROUND:
            sb.append(mSecondaryBackgroundColor).append(';');
            break;
         case TEXT_ON_SECONDARY_BACKGROUND:
            sb.append(mTextOnSecondaryBackgroundColor).append(';');
            break;
         case LINK_ON_SECONDARY_BACKGROUND:
            sb.append(mLinkOnSecondaryBackgroundColor).append(';');
            break;
         case EMPHASIZED_BACKGROUND:
            sb.append(mEmphasisBackgroundColor).append(';');
            break;
         case TEXT_ON_EMPHASIZED_BACKGROUND:
            sb.append(mTextOnEmphasisBackgroundColor).append(';');
            break;
         case LINK_ON_EMPHASIZED_BACKGROUND:
            sb.append(mLinkOnEmphasisBackgroundColor).append(';');
            break;
         case HEADING:
            sb.append(mHeadingColor).append(';');
            break;
            // Constants not handled above add nothing, so the list holds at most the ten colors
            // named in the cases.
            default:
         }
      }
      mCustomizableStyleSheetColors = sb.toString();
   }

   /**
    * The stationery list for numbered schemes, the fixed value for the two short-constructor
    * entries.
    */
   public String getStationeryColors()
   {
      return mStationeryColors;
   }
}
