/*
 * Holds the eighteen color strings of a page style as a serializable bean, filled in one of three
 * ways: copied from another instance, passed in one by one, or seeded with six colors from a
 * ColorScheme, with the rest derived from those. On deserialization, six base colors are cut to
 * seven characters, and any derived color that is still null is filled from base colors or the two
 * defaults. Setters for the base colors lower-case their input, and no setter recomputes the
 * derived colors. Equality and hashing walk the declared String fields by reflection, so a new
 * String field joins both without further edits.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

public class PageStyleColors extends PetrifiableModelBean
{
   /**
    * Streams must carry this same value to deserialize; fields absent from such a stream arrive as
    * null, and readObject fills them.
    */
   private static final long serialVersionUID = -5054922639532864384L;

   /**
    * Fallback error color, used by the ColorScheme constructor and by readObject when the field is
    * null.
    */
   private static final String DEFAULT_ERROR_COLOR = "#cc0033";

   /**
    * The ColorScheme constructor uses this for both the disabled heading and the disabled button
    * background; readObject uses it only for the disabled heading.
    */
   private static final String DEFAULT_DISABLED_COLOR = "#999999";

   private String mPrimaryBackgroundColor;

   private String mTextColor;

   private String mLinkColor;

   private String mErrorColor;

   /**
    * In the ColorScheme constructor and in readObject, this value seeds the regular button
    * background and the text on utility buttons.
    */
   private String mHeadingColor; // also used for button text color

   private String mDisabledHeadingColor;

   private String mSecondaryBackgroundColor;

   private String mTextOnSecondaryBackgroundColor;

   private String mLinkOnSecondaryBackgroundColor;

   private String mEmphasizedBackgroundColor;

   private String mTextOnEmphasizedBackgroundColor;

   private String mLinkOnEmphasizedBackgroundColor;

   private String mButtonBackgroundColor;

   private String mUtilityButtonBackgroundColor;

   private String mTextOnButtonColor;

   private String mTextOnUtilityButtonColor;

   private String mDisabledButtonBackgroundColor;

   private String mTextOnDisabledButtonColor;

   /**
    * Copies through the 18-argument constructor, so the argument must be non-null; the strings are
    * shared rather than duplicated.
    */
   public PageStyleColors(PageStyleColors pageStyleColors)
   {
      // Arguments must follow the 18-argument constructor's parameter order exactly, with button
      // background before text on button and disabledColor landing in the disabled heading; every
      // parameter is a String, so a swap still compiles.
      this(pageStyleColors.mPrimaryBackgroundColor, pageStyleColors.mTextColor,
               pageStyleColors.mLinkColor, pageStyleColors.mErrorColor,
               pageStyleColors.mHeadingColor, pageStyleColors.mDisabledHeadingColor,
               pageStyleColors.mSecondaryBackgroundColor,
               pageStyleColors.mTextOnSecondaryBackgroundColor,
               pageStyleColors.mLinkOnSecondaryBackgroundColor,
               pageStyleColors.mEmphasizedBackgroundColor,
               pageStyleColors.mTextOnEmphasizedBackgroundColor,
               pageStyleColors.mLinkOnEmphasizedBackgroundColor,
               pageStyleColors.mButtonBackgroundColor, pageStyleColors.mTextOnButtonColor,
               pageStyleColors.mUtilityButtonBackgroundColor,
               pageStyleColors.mTextOnUtilityButtonColor,
               pageStyleColors.mDisabledButtonBackgroundColor,
               pageStyleColors.mTextOnDisabledButtonColor);
   }

   public PageStyleColors()
   {
      // Delegates to the scheme constructor, so a no-argument instance is filled the same way as
      // one built from ColorScheme.COLOR_SCHEME_5.
      this(ColorScheme.COLOR_SCHEME_5);
   }

   /**
    * Takes six colors from the scheme and derives the other twelve, storing the scheme's strings
    * as they are, without the lower-casing the setters apply.
    */
   public PageStyleColors(final ColorScheme colorScheme)
   {
      mTextColor = colorScheme.mTextOnPrimaryBackgroundColor;
      mHeadingColor = colorScheme.mHeadingColor;
      mDisabledHeadingColor = DEFAULT_DISABLED_COLOR;
      mLinkColor = colorScheme.mLinkOnPrimaryBackgroundColor;
      mErrorColor = DEFAULT_ERROR_COLOR;
      
      // The derived assignments below read mTextColor, mLinkColor, mHeadingColor and
      // mPrimaryBackgroundColor, so those must be set first.
      mPrimaryBackgroundColor = colorScheme.mPrimaryBackgroundColor;
      mSecondaryBackgroundColor = colorScheme.mSecondaryBackgroundColor;
      // Secondary and emphasized areas reuse the primary text and link colors; only their
      // backgrounds come from the scheme.
      mTextOnSecondaryBackgroundColor = mTextColor;
      mLinkOnSecondaryBackgroundColor = mLinkColor;

      mEmphasizedBackgroundColor = colorScheme.mEmphasisBackgroundColor;
      mTextOnEmphasizedBackgroundColor = mTextColor;
      mLinkOnEmphasizedBackgroundColor = mLinkColor;

      // Buttons swap heading and background: with heading H and background P, a regular button is
      // H with text P, and a utility button is P with text H.
      mButtonBackgroundColor = mHeadingColor;
      mTextOnButtonColor = mPrimaryBackgroundColor;

      mUtilityButtonBackgroundColor = mPrimaryBackgroundColor;
      mTextOnUtilityButtonColor = mHeadingColor;

      // Disabled button text reuses the primary background, so it reads against the default
      // disabled fill.
      mDisabledButtonBackgroundColor = DEFAULT_DISABLED_COLOR;
      mTextOnDisabledButtonColor = mPrimaryBackgroundColor;
   }

   public PageStyleColors(final String primaryBackgroundColor, final String textColor,
            final String linkColor, final String errorColor, final String headingColor,
            final String disabledColor, final String secondaryBackgroundColor,
            final String textOnSecondaryBackgroundColor,
            final String linkOnSecondaryBackgroundColor,
            final String emphasizedBackgroundColor, final String textOnEmphasizedBackgroundColor,
            final String linkOnEmphasizedBackgroundColor, final String buttonBackgroundColor,
            final String textOnButtonColor, final String utilityButtonBackgroundColor,
            final String textOnUtilityButtonColor, final String disabledButtonBackgroundColor,
            final String textOnDisabledButtonColor)
   {
      mPrimaryBackgroundColor = primaryBackgroundColor;
      mTextColor = textColor;
      mLinkColor = linkColor;
      mErrorColor = errorColor;
      mHeadingColor = headingColor;
      mDisabledHeadingColor = disabledColor;
      mSecondaryBackgroundColor = secondaryBackgroundColor;
      mTextOnSecondaryBackgroundColor = textOnSecondaryBackgroundColor;
      mLinkOnSecondaryBackgroundColor = linkOnSecondaryBackgroundColor;
      mEmphasizedBackgroundColor = emphasizedBackgroundColor;
      mTextOnEmphasizedBackgroundColor = textOnEmphasizedBackgroundColor;
      mLinkOnEmphasizedBackgroundColor = linkOnEmphasizedBackgroundColor;
      mButtonBackgroundColor = buttonBackgroundColor;
      mTextOnButtonColor = textOnButtonColor;
      mUtilityButtonBackgroundColor = utilityButtonBackgroundColor;
      mTextOnUtilityButtonColor = textOnUtilityButtonColor;
      mDisabledButtonBackgroundColor = disabledButtonBackgroundColor;
      mTextOnDisabledButtonColor = textOnDisabledButtonColor;
   }

   /**
    * Trimming runs before the null defaults so that derived fields copy already trimmed base
    * values; the six trimmed fields are dereferenced, so the stream must hold them non-null.
    */
   private synchronized void readObject (ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
      inputStream.defaultReadObject();
      // Trim stored colors to the plain 7-character "#rrggbb" form
      if (mTextColor.length() > 7) {
         // Example: "#abcdef80" becomes "#abcdef"; case is kept, since only setters lower-case.
         mTextColor = mTextColor.substring(0, 7);
      }
      if (mHeadingColor.length() > 7) {
         mHeadingColor = mHeadingColor.substring(0, 7);
      }
      if (mLinkColor.length() > 7) {
         mLinkColor = mLinkColor.substring(0, 7);
      }
      if (mPrimaryBackgroundColor.length() > 7) {
         mPrimaryBackgroundColor = mPrimaryBackgroundColor.substring(0, 7);
      }
      if (mSecondaryBackgroundColor.length() > 7) {
         mSecondaryBackgroundColor = mSecondaryBackgroundColor.substring(0, 7);
      }
      if (mEmphasizedBackgroundColor.length() > 7) {
         mEmphasizedBackgroundColor = mEmphasizedBackgroundColor.substring(0, 7);
      }
      // Populate colors missing from older serialized objects, so they are visible in the form even if never saved
      if (mDisabledHeadingColor == null) {
         // This must happen before the disabled button background falls back to
         // mDisabledHeadingColor further down.
         mDisabledHeadingColor = DEFAULT_DISABLED_COLOR;
      }
      if (mErrorColor == null) {
         mErrorColor = DEFAULT_ERROR_COLOR;
      }
      if (mTextOnSecondaryBackgroundColor == null) {
         // These fallbacks mirror the ColorScheme constructor's derivations, copying base colors
         // as they stand after trimming.
         mTextOnSecondaryBackgroundColor = mTextColor;
      }
      if (mLinkOnSecondaryBackgroundColor == null) {
         mLinkOnSecondaryBackgroundColor = mLinkColor;
      }
      if (mTextOnEmphasizedBackgroundColor == null) {
         mTextOnEmphasizedBackgroundColor = mTextColor;
      }
      if (mLinkOnEmphasizedBackgroundColor == null) {
         mLinkOnEmphasizedBackgroundColor = mLinkColor;
      }
      if (mButtonBackgroundColor == null) {
         mButtonBackgroundColor = mHeadingColor;
      }
      if (mTextOnButtonColor == null) {
         mTextOnButtonColor = mPrimaryBackgroundColor;
      }
      if (mUtilityButtonBackgroundColor == null) {
         mUtilityButtonBackgroundColor = mPrimaryBackgroundColor;
      }
      if (mTextOnUtilityButtonColor == null) {
         mTextOnUtilityButtonColor = mHeadingColor;
      }
      if (mDisabledButtonBackgroundColor == null) {
         // Here, unlike the ColorScheme constructor, the disabled button background comes from the
         // disabled heading and its text from mTextColor rather than from the primary background.
         mDisabledButtonBackgroundColor = mDisabledHeadingColor;
      }
      if (mTextOnDisabledButtonColor == null) {
         mTextOnDisabledButtonColor = mTextColor;
      }
   }
   
   public String getTextColor()
   {
      return mTextColor;
   }

   public String getErrorColor()
   {
      return mErrorColor;
   }

   public void setErrorColor(String errorColor)
   {
      // Stored as given, with no lower-casing, so the stored case depends on the caller.
      this.mErrorColor = errorColor;
   }

   public void setTextColor(final String textColor)
   {
      // Lower-cases its input, so "#FFAA00" is stored as "#ffaa00"; a null argument throws
      // NullPointerException, as in the other lower-casing setters.
      mTextColor = textColor.toLowerCase();
   }

   public String getHeadingColor()
   {
      return mHeadingColor;
   }

   public void setHeadingColor(final String headingColor)
   {
      // Changing the heading leaves the button background and utility-button text that were
      // derived from it unchanged.
      mHeadingColor = headingColor.toLowerCase();
   }

   public String getDisabledHeadingColor()
   {
      return mDisabledHeadingColor;
   }

   public void setDisabledHeadingColor(String disabledHeadingColor)
   {
      this.mDisabledHeadingColor = disabledHeadingColor;
   }

   public String getLinkColor()
   {
      return mLinkColor;
   }

   public void setLinkColor(final String linkColor)
   {
      mLinkColor = linkColor.toLowerCase();
   }

   public String getPrimaryBackgroundColor()
   {
      return mPrimaryBackgroundColor;
   }

   public void setPrimaryBackgroundColor(final String backgroundColor)
   {
      // Colors derived from the primary background, such as button text and the utility button
      // background, are not updated here.
      mPrimaryBackgroundColor = backgroundColor.toLowerCase();
   }

   public String getSecondaryBackgroundColor()
   {
      return mSecondaryBackgroundColor;
   }
   
   public void setSecondaryBackgroundColor(final String secondaryBackgroundColor)
   {
      mSecondaryBackgroundColor = secondaryBackgroundColor.toLowerCase();
   }

   public String getEmphasizedBackgroundColor()
   {
      return mEmphasizedBackgroundColor;
   }

   public void setEmphasizedBackgroundColor(String emphasizedBackgroundColor)
   {
      // Lower-cases like the other base-color setters; a null argument throws
      // NullPointerException.
      this.mEmphasizedBackgroundColor = emphasizedBackgroundColor.toLowerCase();
   }

   public String getTextOnSecondaryBackgroundColor() {
      return mTextOnSecondaryBackgroundColor;
   }

   public void setTextOnSecondaryBackgroundColor(String textOnSecondaryBackgroundColor) {
      // Stored as given; this and the remaining setters neither lower-case nor reject null.
      mTextOnSecondaryBackgroundColor = textOnSecondaryBackgroundColor;
   }

   public String getLinkOnSecondaryBackgroundColor() {
      return mLinkOnSecondaryBackgroundColor;
   }

   public void setLinkOnSecondaryBackgroundColor(String linkOnSecondaryBackgroundColor) {
      mLinkOnSecondaryBackgroundColor = linkOnSecondaryBackgroundColor;
   }

   public String getTextOnEmphasizedBackgroundColor() {
      return mTextOnEmphasizedBackgroundColor;
   }

   public void setTextOnEmphasizedBackgroundColor(String textOnEmphasizedBackgroundColor) {
      mTextOnEmphasizedBackgroundColor = textOnEmphasizedBackgroundColor;
   }

   public String getLinkOnEmphasizedBackgroundColor() {
      return mLinkOnEmphasizedBackgroundColor;
   }

   public void setLinkOnEmphasizedBackgroundColor(String linkOnEmphasizedBackgroundColor) {
      mLinkOnEmphasizedBackgroundColor = linkOnEmphasizedBackgroundColor;
   }

   public String getButtonBackgroundColor() {
      return mButtonBackgroundColor;
   }

   public void setButtonBackgroundColor(String buttonBackgroundColor) {
      mButtonBackgroundColor = buttonBackgroundColor;
   }

   public String getTextOnButtonColor() {
      return mTextOnButtonColor;
   }

   public void setTextOnButtonColor(String textOnButtonColor) {
      mTextOnButtonColor = textOnButtonColor;
   }

   public String getUtilityButtonBackgroundColor() {
      return mUtilityButtonBackgroundColor;
   }

   public void setUtilityButtonBackgroundColor(String utilityButtonBackgroundColor) {
      mUtilityButtonBackgroundColor = utilityButtonBackgroundColor;
   }

   public String getTextOnUtilityButtonColor() {
      return mTextOnUtilityButtonColor;
   }

   public void setTextOnUtilityButtonColor(String textOnUtilityButtonColor) {
      mTextOnUtilityButtonColor = textOnUtilityButtonColor;
   }

   @Override
   public boolean equals(Object obj) {
      // A null obj also fails instanceof, so it returns false before any field is read.
      if(!(obj instanceof PageStyleColors))
         return false;

      // getDeclaredFields also returns the static constants and serialVersionUID; the static
      // Strings compare equal on both sides, and the long is skipped by the type check.
      for(Field f : PageStyleColors.class.getDeclaredFields()) {
         try {
            // Reading private fields by reflection is allowed here because the calling code is in
            // the declaring class; f.get(obj) also works on subclasses, though only fields
            // declared in this class are compared.
            Object o1 = f.get(this);
            if(f.getType() == String.class) {
               // Each String field is compared through Util.areObjectsEqual, and the first
               // mismatch ends the loop with false.
               if(!Util.areObjectsEqual((String)o1, (String)f.get(obj)))
                  return false;
            }
         } catch (IllegalAccessException e) {
            // Should not happen, since field is internal
            return false;
         }
      }
      // Reached only when every declared String field matched.
      return true;
   }

   /**
    * Hashes the same String fields that equals compares, so equal objects get equal hashes.
    */
   @Override
   public int hashCode() {
      // Seed 17 with multiplier 31: after a field with hash h the result is 527 + h, and each
      // later field multiplies the running value by 31 again.
      int result = 17;
      // Iterates the same field list as equals, including the static String constants, which add
      // the same amount to every instance.
      for(Field f : PageStyleColors.class.getDeclaredFields()) {
         if(f.getType() == String.class) {
            try {
               Object o = f.get(this);
               // A null field contributes 0, and int overflow wraps as Java defines, so large sums
               // stay valid hash values.
               result = 31 * result + (o == null ? 0 : o.hashCode());
            } catch (IllegalAccessException e) {
               // Should not happen, since field is internal
            }
         }
      }
      return result;
   }
}
