package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;

/**
 * Validates mail header style placeholder attributes. It allows only dropdown and radio button
 * types and defaults to dropdown.
 */
public class MailHeaderStyleControlPlaceholderAttributeValidator extends ExposedListOptionAttributeValidator
{
   /**
    * Creates a new <code>MailHeaderStyleControlPlaceholderAttributeValidator</code>
    *
    * @param placeholderName the placeholder name; must not be <code>null</code>
    * @param placeholderInputType the placeholder user input rights
    * @param placeholderDisabled <code>true</code> if the placeholder is disabled
    * @param variableDisabledState <code>true</code> if the disabled state of the placeholder is variable
    */
   public MailHeaderStyleControlPlaceholderAttributeValidator(
         String placeholderName,
         UserColumnInputType placeholderInputType,
         boolean placeholderDisabled,
         boolean variableDisabledState
         )
   {
      // Used when the placeholder's input rights and disabled state are known.
      super(placeholderName, placeholderInputType, placeholderDisabled, variableDisabledState);
   }


   /**
    * Creates a new <code>MailHeaderStyleControlPlaceholderAttributeValidator</code> with no placeholder properties
    *
    * @param placeholderName the placeholder name; must not be <code>null</code>
    */
   public MailHeaderStyleControlPlaceholderAttributeValidator(String placeholderName)
   {
      // Used when only the placeholder name is known.
      super(placeholderName);
   }


   /**
    * Returns the same set the placeholder declares, so both classes accept the same types.
    */
   @Override
   protected EnumSet<CustomizableControlType> getAllowedTypes()
   {
      return MailHeaderStyleControlPlaceholder.ALLOWED_TYPES;
   }

   @Override
   public CustomizableControlType getDefaultType()
   {
      return MailHeaderStyleControlPlaceholder.DEFAULT_TYPE;
   }

   /**
    * The supported attributes depend on the current mType. A separator, for example, belongs to a
    * radio button layout.
    */
   @Override
   public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
   {
      return ExposedListOption.MAIL_HEADER_LAYOUT.getSupportedAttributes(mType);
   }
}
