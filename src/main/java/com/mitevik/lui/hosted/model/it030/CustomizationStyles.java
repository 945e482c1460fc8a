package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.model.it019.FontScheme;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.v06.FontDefinitionWeb;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.ZFontInfo;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.function.BiConsumer;

/**
 * Model bean storing the styles (base font, web fonts and colors) of the customization
 * for pages and notification mails, per {@link CustomizationVersion}.
 */
public class CustomizationStyles implements Serializable
{
   
   private static final long serialVersionUID = 714221674604185098L;
   
   /**
    * Each style lives in a map keyed by version. A missing key means that version has no such
    * style, and the getters then return null. The setters only write EDIT. PRODUCTION is only
    * written by the copy and remove methods. convertFromOld may fill any version.
    */
   private EnumMap<CustomizationVersion, ZFontInfo> mPagesBaseFont = new EnumMap<CustomizationVersion, ZFontInfo>(
         CustomizationVersion.class);
   private EnumMap<CustomizationVersion, FontList> mPagesWebFonts = new EnumMap<CustomizationVersion, FontList>(
         CustomizationVersion.class);
   private EnumMap<CustomizationVersion, PageStyleColors> mPagesColors = new EnumMap<CustomizationVersion, PageStyleColors>(
         CustomizationVersion.class);
   
   private EnumMap<CustomizationVersion, ZFontInfo> mNotificationMailsBaseFont = new EnumMap<CustomizationVersion, ZFontInfo>(
         CustomizationVersion.class);
   private EnumMap<CustomizationVersion, FontList> mNotificationMailsWebFonts = new EnumMap<CustomizationVersion, FontList>(
         CustomizationVersion.class);
   private EnumMap<CustomizationVersion, PageStyleColors> mNotificationMailsColors = new EnumMap<CustomizationVersion, PageStyleColors>(
         CustomizationVersion.class);
   

   /**
    * Uses the CSS family of Defaults.DEFAULT_FONT, the same font DEFAULT_WEB_FONTS is built from,
    * so the default base font and default web fonts agree.
    */
   public static final ZFontInfo DEFAULT_BASE_FONT = new ZFontInfo(Defaults.DEFAULT_FONT.getCssFontFamily(), 11);

   /** 
    * The default web fonts to be set when there is nothing else is provided yet.
    */
   public static final FontList DEFAULT_WEB_FONTS = new FontList(Defaults.DEFAULT_FONT);
   
   /**
    * Built through the constructor instead of super.clone(), so the copy gets its own six maps.
    * Adding or removing a version's style in the copy leaves this object untouched.
    */
   @Override
   protected CustomizationStyles clone()
   {
      CustomizationStyles ret = new CustomizationStyles();
      // Base fonts and web font lists are put by reference, so the clone shares those instances
      // with this object.
      ret.mPagesBaseFont.putAll(mPagesBaseFont);
      ret.mPagesWebFonts.putAll(mPagesWebFonts);
      // Colors, unlike the fonts, are rebuilt through the PageStyleColors constructor, so each
      // color entry of the clone is a separate instance.
      mPagesColors.forEach(
            (x, y) -> ret.mPagesColors.put(x, new PageStyleColors(y)));
      
      ret.mNotificationMailsBaseFont.putAll(mNotificationMailsBaseFont);
      ret.mNotificationMailsWebFonts.putAll(mNotificationMailsWebFonts);
      mNotificationMailsColors.forEach(
            (x, y) -> ret.mNotificationMailsColors.put(x, new PageStyleColors(y)));
      
      return ret;
   }
   
   /**
    * @return the pagesBaseFont
    */
   @Nullable
   public synchronized ZFontInfo getPagesBaseFont(
         @NotNull CustomizationVersion pVersion
         )
   {
      return mPagesBaseFont.get(pVersion);
   }

   /**
    * @return the pagesWebFonts
    */
   @Nullable
   public synchronized FontList getPagesWebFonts(
         @NotNull CustomizationVersion pVersion)
   {
      return mPagesWebFonts.get(pVersion);
   }
   
   /**
    * @return the pagesColors
    */
   @Nullable
   public synchronized PageStyleColors getPagesColors(
         @NotNull CustomizationVersion pVersion)
   {
      return mPagesColors.get(pVersion);
   }
   
   /**
    * Sets the pages styles to the edit version. <code>null</code> values
    * clear the corresponding edit values.
    * 
    * @param pPagesBaseFont may be <code>null</code> to clear the edit value.
    * @param pPagesWebFonts may be <code>null</code> to clear the edit value.
    * @param pPagesColors may be <code>null</code> to clear the edit value.
    */
   public synchronized void setPagesStyles(
         @Nullable ZFontInfo pPagesBaseFont, 
         @Nullable FontList pPagesWebFonts,
         @Nullable PageStyleColors pPagesColors
         )
   {
      // Always writes the EDIT version. PRODUCTION only changes through copyPagesStylesEditToProd
      // or removePagesStyles.
      setStyles(pPagesBaseFont,pPagesWebFonts,pPagesColors,mPagesBaseFont,mPagesWebFonts,mPagesColors);
   }
   
   /**
    * Removes the pages styles of the particular version.
    * 
    * @param pVersion The version to be removed. 
    */
   public synchronized void removePagesStyles(
         @NotNull CustomizationVersion pVersion
         )
   {
      removeStyles(pVersion,mPagesBaseFont,mPagesWebFonts,mPagesColors);
   }
   
   /**
    * Sets the pages styles of the production version equal to the edit version styles.
    * 
    * @param pRemoveProduction if <code>true</code> then just removes the styles of 
    *        the production version despite the existence of the edit styles.
    *        If <code>false</code> then each production style is replaced by the
    *        edit style, or removed if no edit style exists.
    */
   public synchronized void copyPagesStylesEditToProd(
         boolean pRemoveProduction
         )
   {
      copyStylesEditToProd(pRemoveProduction, mPagesBaseFont, mPagesWebFonts, mPagesColors);
   }
   
   /**
    * Returns if any of the base font, web fonts or colors of the edit version
    * differs from the same property of the production version.
    */
   public synchronized boolean isPagesStylesDirty()
   {
      // Dirty means EDIT and PRODUCTION differ, as judged by Util.areObjectsEqual, in at least one
      // of base font, web fonts or colors.
      return isDirty(mPagesBaseFont,mPagesWebFonts,mPagesColors);
   }
   
   //
   // notification mails
   //
   
   /**
    * @return the notification mails base font
    */
   @Nullable
   public synchronized ZFontInfo getNotificationMailsBaseFont(
         @NotNull CustomizationVersion pVersion
         )
   {
      return mNotificationMailsBaseFont.get(pVersion);
   }

   /**
    * @return the notification mails web fonts
    */
   @Nullable
   public synchronized FontList getNotificationMailsWebFonts(
         @NotNull CustomizationVersion pVersion
         )
   {
      return mNotificationMailsWebFonts.get(pVersion);
   }

   /**
    * @return the notification mails colors
    */
   @Nullable 
   public synchronized PageStyleColors getNotificationMailsColors(
         @NotNull CustomizationVersion pVersion
         )
   {
      return mNotificationMailsColors.get(pVersion);
   }
   
   /**
    * Sets the notification mails styles to the edit version. <code>null</code> values
    * clear the corresponding edit values.
    * 
    * @param pNotificationMailsBaseFont may be <code>null</code> to clear the edit value.
    * @param pNotificationMailsWebFonts may be <code>null</code> to clear the edit value.
    * @param pNotificationMailsColors may be <code>null</code> to clear the edit value.
    */
   public synchronized void setNotificationMailsStyles(
         @Nullable ZFontInfo pNotificationMailsBaseFont,
         @Nullable FontList pNotificationMailsWebFonts,
         @Nullable PageStyleColors pNotificationMailsColors
         )
   {
      setStyles(pNotificationMailsBaseFont,pNotificationMailsWebFonts,pNotificationMailsColors,
            mNotificationMailsBaseFont,mNotificationMailsWebFonts,mNotificationMailsColors);
   }
   
   /**
    * Removes the notification mails styles of the particular version.
    * 
    * @param pVersion The version to be removed. 
    */
   public synchronized void removeNotificationMailsStyles(
         @NotNull CustomizationVersion pVersion
         )
   {
      removeStyles(pVersion,mNotificationMailsBaseFont,mNotificationMailsWebFonts,mNotificationMailsColors);
   }
   
   /**
    * Sets the notification mails styles of the production version equal to the edit 
    * version styles.
    * 
    * @param pRemoveProduction if <code>true</code> then just removes the styles of 
    *        the production version despite the existence of the edit styles.
    *        If <code>false</code> then each production style is replaced by the
    *        edit style, or removed if no edit style exists.
    */
   public synchronized void copyNotificationMailsStylesEditToProd(
         boolean pRemoveProduction
         )
   {
      copyStylesEditToProd(pRemoveProduction, 
            mNotificationMailsBaseFont,mNotificationMailsWebFonts,mNotificationMailsColors);
   }
   
   /**
    * Returns if any of the base font, web fonts or colors of the edit version
    * differs from the same property of the production version.
    */
   public synchronized boolean isNotificationMailsStylesDirty()
   {
      return isDirty(mNotificationMailsBaseFont,mNotificationMailsWebFonts,mNotificationMailsColors);
   }
   
   
   /**
    * Only the EDIT and PRODUCTION entries are compared. Entries for any other version are ignored.
    */
   private static boolean isDirty(
         EnumMap<CustomizationVersion, ZFontInfo> pBaseFonts,
         EnumMap<CustomizationVersion, FontList> pWebFonts,
         EnumMap<CustomizationVersion, PageStyleColors> pColors
         )
   {
      boolean baseFontsDirty = 
            !Util.areObjectsEqual(
                  pBaseFonts.get(CustomizationVersion.EDIT), 
                  pBaseFonts.get(CustomizationVersion.PRODUCTION));
      boolean webFontsDirty = 
            !Util.areObjectsEqual(
                  pWebFonts.get(CustomizationVersion.EDIT), 
                  pWebFonts.get(CustomizationVersion.PRODUCTION));
      boolean colorsDirty =
         !Util.areObjectsEqual(
               pColors.get(CustomizationVersion.EDIT), 
               pColors.get(CustomizationVersion.PRODUCTION));
      return baseFontsDirty || webFontsDirty || colorsDirty;
   }
   
   /**
    * Each of the three properties is handled on its own. A null value removes the EDIT key instead
    * of storing null, so the getter returns null and a later copy to production removes the
    * production entry as well. Non-null values are stored as given, not copied.
    */
   private static void setStyles(
         @Nullable ZFontInfo pBaseFont,
         @Nullable FontList pWebFonts,
         @Nullable PageStyleColors pColors,
         EnumMap<CustomizationVersion, ZFontInfo> pBaseFonts,
         EnumMap<CustomizationVersion, FontList> pWebFontsMap,
         EnumMap<CustomizationVersion, PageStyleColors> pColorsMap
         )
   {
      
      if (pBaseFont == null)
      {
         pBaseFonts.remove(CustomizationVersion.EDIT);
      }
      else
      {
         pBaseFonts.put(CustomizationVersion.EDIT, pBaseFont);
      }
      
      if (pWebFonts == null)
      {
         pWebFontsMap.remove(CustomizationVersion.EDIT);
      }
      else
      {
         pWebFontsMap.put(CustomizationVersion.EDIT, pWebFonts);
      }
      
      if (pColors == null)
      {
         pColorsMap.remove(CustomizationVersion.EDIT);
      }
      else
      {
         pColorsMap.put(CustomizationVersion.EDIT, pColors);
      }
   }

   /**
    * Removes the version from all three maps together. Keys that are already absent stay absent.
    */
   private static void removeStyles(
         @NotNull CustomizationVersion pVersion,
         @NotNull EnumMap<CustomizationVersion, ZFontInfo> pBaseFonts,
         @NotNull EnumMap<CustomizationVersion, FontList> pWebFonts,
         @NotNull EnumMap<CustomizationVersion, PageStyleColors> pColors
         )
   {
      pBaseFonts.remove(pVersion);
      pWebFonts.remove(pVersion);
      pColors.remove(pVersion);
   }
   
   /**
    * With pRemoveProduction false, PRODUCTION ends up mirroring EDIT property by property,
    * including removal where EDIT has no value. The same instance then sits under both keys, so a
    * change made inside that object shows in both versions. EDIT itself is never modified here.
    */
   private static void copyStylesEditToProd(
         boolean pRemoveProduction,
         @NotNull EnumMap<CustomizationVersion, ZFontInfo> pBaseFonts,
         @NotNull EnumMap<CustomizationVersion, FontList> pWebFonts,
         @NotNull EnumMap<CustomizationVersion, PageStyleColors> pColors
         )
   {
      // Clears production styles without looking at EDIT at all.
      if (pRemoveProduction)
      {
         removeStyles(CustomizationVersion.PRODUCTION, pBaseFonts, pWebFonts, pColors);
      }
      else
      {
         ZFontInfo baseFont = pBaseFonts.get(CustomizationVersion.EDIT);
         if (baseFont != null)
         {
            pBaseFonts.put(CustomizationVersion.PRODUCTION, baseFont);
         }
         else
         {
            pBaseFonts.remove(CustomizationVersion.PRODUCTION);
         }
         
         FontList webFonts = pWebFonts.get(CustomizationVersion.EDIT);
         if (webFonts != null)
         {
            pWebFonts.put(CustomizationVersion.PRODUCTION, webFonts);
         }
         else
         {
            pWebFonts.remove(CustomizationVersion.PRODUCTION);
         }
         
         PageStyleColors colors = pColors.get(CustomizationVersion.EDIT);
         if (colors != null)
         {
            pColors.put(CustomizationVersion.PRODUCTION, colors);
         }
         else
         {
            pColors.remove(CustomizationVersion.PRODUCTION);
         }
      }
   }
   
   /**
    * Returns a new instance on every call, so a caller may alter it without affecting other
    * callers. The 18 values are positional and must follow the order of the PageStyleColors
    * constructor parameters.
    */
   public static PageStyleColors getDefaultColors()
   {
      return new PageStyleColors("#ffffff",
            "#000000",
            "#086ACC",
            "#CC0033",
            "#086ACC",
            "#999999",
            "#F7F7F7",
            "#000000",
            "#086ACC",
            "#E0EFFF",
            "#000000",
            "#086ACC",
            "#086ACC",
            "#FFFFFF",
            "#F7F7F7",
            "#086ACC",
            "#D9DDE3",
            "#AEB6C4"
            );
   }
   
   //
   // conversion
   //
   
   /**
    * Converts styles from the old {@link MemberAreaLayoutCustomization} to the
    * new format.
    * 
    * @param pCustomization
    */
   @NotNull
   public static CustomizationStyles convertFromOld(
         @NotNull MemberAreaLayoutCustomization pCustomization
         )
   {
      // Pages take their styles from the single-list container template or, if that is absent, the
      // container template. Notification mails take theirs from the notification mail template.
      // This is done for every version.
      CustomizationStyles ret = new CustomizationStyles();      
      BiConsumer<CustomizationVersion, CustomizableLayoutPart> convertLayoutPart = 
            (version, part) -> {
         // A null part, meaning no template of that kind for the version, adds nothing, so that
         // version's getters return null.
         if (part != null)
         {
            // The runtime type of the part alone decides whether its styles go to the notification
            // mail maps or the page maps.
            boolean isNotificationMail = part instanceof NotificationMailTemplate;
            
            FontScheme fontScheme = part.getFontScheme();
            if (fontScheme == null)
            {
               // undefined fall back to montserrat for base fonts
               fontScheme = FontScheme.MONTSERRAT;
            }
            
            EnumMap<CustomizationVersion, ZFontInfo> destBaseFont = 
                  isNotificationMail ? ret.mNotificationMailsBaseFont : ret.mPagesBaseFont;
            
            // Stored even when the part has no font scheme, through the fallback above, so every
            // converted part gets a base font.
            destBaseFont.put(version, fontScheme.getAsBaseFont());
            
            FontDefinitionWeb webFont = fontScheme.getAsWebFont();
            // No web font entry is made when the scheme has none, so the web fonts getter for that
            // version returns null.
            if (webFont != null)
            {
               EnumMap<CustomizationVersion, FontList> destWebFonts = 
                     isNotificationMail ? ret.mNotificationMailsWebFonts : ret.mPagesWebFonts;
               
               destWebFonts.put(version, new FontList(webFont));
            }
            
            PageStyleColors colors = part.getColors();
            if (colors != null)
            {
               EnumMap<CustomizationVersion, PageStyleColors> destColors = 
                     isNotificationMail ? ret.mNotificationMailsColors : ret.mPagesColors;
               
               // Stored by reference, so the result shares this PageStyleColors instance with the
               // old customization.
               destColors.put(version, colors);
            }
         }
      };
      
      // for each versions
      for (CustomizationVersion version: CustomizationVersion.values())
      {
         PageLayout pageLayout = 
               pCustomization.getTemplate(TemplateKey.SINGLE_LIST_CONTAINER_TEMPLATE, version);
         // Falls back to the container template only when the single-list template is missing for
         // this version.
         if (pageLayout == null)
         {
            pageLayout = pCustomization.getTemplate(TemplateKey.CONTAINER_TEMPLATE, version);
         }
         
         convertLayoutPart.accept(version, pageLayout);
         convertLayoutPart.accept(version, pCustomization.getNotificationMailTemplate(version));
      }
            
      return ret;
   }
   
   
   
}
