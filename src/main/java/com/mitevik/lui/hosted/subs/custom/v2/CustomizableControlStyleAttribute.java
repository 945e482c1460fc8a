package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.Pair;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.HashSet;
import java.util.Vector;

/**
 * Each constant passes, in order: a language-independent default (null when locale-specific),
 * advanced, also used to render for the data admin page, only for the default style attributes
 * GUI, and default attribute of its attribute group. Only rowstyleclass is the default of its
 * group, and every constant passes false for the GUI-only flag.
 */
public enum CustomizableControlStyleAttribute
   implements CustomizableControlStyleAttributeBase {

   // Style attributes applicable to all customizable controls
   key(null, false, true, false, false),

   // Selects the control type
   type(null, false, true, false, false),

   // Applicable to textbox controls only
   size("60", true, true, false, false),
   autocomplete(null, false, true, false, false),
   emptyvalueplaceholdertext(null, false, true, false, false),

   // Applicable to textarea controls only
   cols("60", false, true, false, false),
   rows("6", false, true, false, false),

   // Applicable to yesno controls only
   no(null, false, true, false, false),
   yes(null, false, true, false, false),

   // Applicable to dropdown controls only
   select(null, false, true, false, false),

   // Applicable to multi-select dropdowns and radio grids only
   maxrows("6", false, true, false, false),

   // Applicable to radio grids only
   responsivecols("1", false, true, false, false),

   // Applicable to yesNo (radio/checkbox), dropdown and radio grids controls only
   order(null, false, true, false, false),

   // Applicable to yesNo (radio/checkbox), radio grids controls only
   align(null, false, true, false, false),

   // The following attributes are translated to HTML attributes

   /*
    * Can be assigned a custom id value so that the control can receive additional
    * style definitions through embedded or external styles.
    */
   styleid(null, true, false, false, false),
   styleclass(null, true, false, false, false),
   enabledclass(null, true, false, false, false),
   /**
    * This default names the class that CustomizableStyleSheet declares as
    * .mitevik_lma_disabledEditField, so renaming either side drops the disabled field background.
    */
   disabledclass("mitevik_lma_disabledEditField", true, false, false, false),

   // For dropdownList and multipleDropdown controls, set this to the other-item text
   // (if different from the form level controlTextDefinition "other"-item text)
   othertopictext(null, false, true, false, false),

   // For button action bar for (private, sign up, resend confirmation, terminated) preferences
   mailtext(null, true, true, false, false),
   nomailtext(null, true, true, false, false),
   digesthtmltext(null, true, true, false, false),
   digestmimetext(null, true, true, false, false),
   digestplaintext(null, true, true, false, false),
   indexhtmltext(null, true, true, false, false),
   indexplaintext(null, true, true, false, false),
   normaltext(null, true, true, false, false),
   subjecttext(null, true, true, false, false),
   full822text(null, true, true, false, false),
   short822text(null, true, true, false, false),
   dualtext(null, true, true, false, false),
   ietftext(null, true, true, false, false),
   shorttext(null, true, true, false, false),
   none(null, true, true, false, false),
   shortconfirmation(null, true, true, false, false),
   messagecopy(null, true, true, false, false),
   messagecopyandconfirmation(null, true, true, false, false),

   // For separators between button action bar elements
   separator(null, true, true, false, false),

   // For "mandatory field" marker
   mandatoryfieldmarker(null, true, true, false, false),

   // For style for table
   tablestyleclass(null, true, false, false, false),

   // For style for each rows
   rowstyleclass(null, true, false, false, true),

   // For style for each cells
   cellstyleclass(null, true, false, false, false),

   // For position of default value on yesno subrecords with single select
   defaultvalueposition(null, true, true, false, false),

   // For "Apply" button on change-only forms (preferences, profile)
   applytext(null, true, true, false, false),
   changetext(null, true, true, false, false),
   applychangeclass(null, true, false, false, false),

   // For raw format control
   text(null, true, true, false, false),
   alternative(null, true, true, false, false),

   // For the Subscriber Self-Service Center (SSC)
   keepsubscribedtext(null, true, true, false, false),
   unsubscribetext(null, true, true, false, false);

   @Override
   public Class<? extends Enum<?>> getEnumClassForAllowedValues(
      CustomizableControlType
         customizableControlType,
      CustomizableControlType
         otherCustomizableControlType) {

      // order has a value enum only when a checkbox is paired with a dropdown or radio grid; any
      // other pairing falls through to null. align and defaultvalueposition ignore both control
      // types.
      if (this.equals(order)) {

         if (customizableControlType == CustomizableControlType.checkbox
            && (otherCustomizableControlType == CustomizableControlType.dropdown
               || otherCustomizableControlType == CustomizableControlType.radiogrid)) {

            return CheckboxPlaceholder.Order.class;
         }
      } else if (this.equals(align)) {
         return CheckboxPlaceholder.Alignment.class;
      } else if (this.equals(defaultvalueposition)) {
         return SingleSelectPlaceholder.PositionOfDefaultValue.class;
      }

      return null;
   }

   @Override
   public boolean isControlTypeAttribute() {
      // Only type selects the control type; key and the rest are ordinary attributes.
      return this.equals(type);
   }

   @Override
   public boolean isUsedToRenderForDataAdminPage() {
      return mAlsoUsedToRenderForDataAdminPage;
   }

   @Override
   public boolean isAdvanced() {
      return mAdvanced;
   }

   @Override
   public boolean isDefaultAttributeInAttributeGroup() {
      return mDefaultAttributeInAttributeGroup;
   }

   /**
    * @return null if the corresponding form field or this style attribute is locale-specific
    */
   @Override
   public String getLanguageIndependentDefault() {
      return mLanguageIndependentDefault;
   }

   @Override
   public String getResourceBundleKey(
      CustomizableControlType
         customizableControlType,
      CustomizableControlType
         otherCustomizableControlType) {
      // Same condition as getEnumClassForAllowedValues, so the yes/no label goes with the yes/no
      // value enum; change both together.
      if (this.equals(order)) {
         if (customizableControlType == CustomizableControlType.checkbox
            && (otherCustomizableControlType == CustomizableControlType.dropdown
               || otherCustomizableControlType == CustomizableControlType.radiogrid)) {
            return "hosted/customization.msg.attribute.yesNoOrder";
         }
      } else if (this.equals(align)) {
         return "hosted/customization.msg.attribute.yesNoAlignment";
      }

      // The key is built from the constant name, so size gives
      // "hosted/customization.msg.attribute.size" and renaming a constant needs a matching
      // resource entry.
      return "hosted/customization.msg.attribute." + toString();
   }

   @Override
   public Pair<String, Vector<Pair<
      String,
      HashSet<
         CustomizableControlStyleAttributeBase
         >
      >
      >
   > getAttributeGroups(
      HashSet<
         CustomizableControlStyleAttributeBase
         > controlStyleAttributeGroup) {

      return null;
   }

   public final String mLanguageIndependentDefault;

   public final boolean mAdvanced;

   public final boolean mAlsoUsedToRenderForDataAdminPage;

   public final boolean mOnlyForDefaultStyleAttributesGUI;

   /**
    * True for those attributes that are the default attribute of their attribute group
    */
   public final boolean mDefaultAttributeInAttributeGroup;

   /**
    * Four of the five arguments are positional booleans, so reordering these parameters silently
    * reassigns every constant's flags.
    */
   private CustomizableControlStyleAttribute(
      String languageIndependentDefault,
      boolean advanced,
      boolean alsoUsedToRenderForDataAdminPage,
      boolean onlyForDefaultStyleAttributesGUI,
      boolean defaultAttributeInAttributeGroup) {

      mLanguageIndependentDefault = languageIndependentDefault;

      mAdvanced = advanced;

      mAlsoUsedToRenderForDataAdminPage
         = alsoUsedToRenderForDataAdminPage;

      mOnlyForDefaultStyleAttributesGUI
         = onlyForDefaultStyleAttributesGUI;

      mDefaultAttributeInAttributeGroup
         = defaultAttributeInAttributeGroup;
   }

}
