/*
 * Holds the contact texts for one cache scope in an enum-keyed map, seeded with the scope's
 * organization name under NAME. Every accessor is synchronized on the instance. getmValues hands
 * out a copy, and the paired private setter overwrites every field from a given map, removing
 * fields whose value is null. Undefined fields can fall back to localized defaults, and template
 * text can be scanned for placeholders of undefined fields.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.ActionModelBase;
import com.mitevik.lui.LUIMain;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.ResourceBundle;

public class ContactData implements Serializable
{
   private static final long serialVersionUID = 9172276138307343057L;

   private final EnumMap<ContactField, String> mValues = new EnumMap<>(ContactField.class);

   public ContactData(final CacheScope pCacheScope) throws InternalServerException
   {
      // EnumMap accepts null values, so a null organization name still leaves NAME defined for
      // isValueDefined while getValue returns null.
      mValues.put(ContactField.NAME, pCacheScope.getOrganizationName());
   }

   public synchronized String getValue(final ContactField pField)
   {
      return mValues.get(pField);
   }

   public synchronized String getReplacementText(final ContactField pField)
   {
      String value = mValues.get(pField);
      if(value == null)
      {
         final ResourceBundle bundle = LUIMain.getDefaultBundle();
         // The default text's key is built from the field's key suffix, and
         // ResourceBundle.getString throws MissingResourceException if no such key exists.
         value = bundle.getString("customDesign/editContactFields.msg."+pField.mKeySuffix+"DefaultValue");
      }
      return value;
   }

   public synchronized boolean isEmpty()
   {
      return mValues.isEmpty();
   }

   public synchronized boolean isValueDefined(final ContactField pField)
   {
      return mValues.containsKey(pField);
   }

   @ActionModelBase.IsGetterWithRequiredSetter(methodName = "setmValues")
   public synchronized EnumMap<ContactField, String> getmValues()
   {
      // Returns a copy, so callers cannot change the internal map without going through
      // setmValues.
      return mValues.clone();
   }

   private synchronized void setmValues(final EnumMap<ContactField, String> pValues)
   {
      // Walks all fields rather than only the entries in pValues, so any field that is absent or
      // null in pValues is removed.
      for (final ContactField field : ContactField.values())
      {
         final String value = pValues.get(field);
         if(value != null)
         {
            mValues.put(field, value);
         }
         else
         {
            mValues.remove(field);
         }
      }
   }

   public boolean containsFieldWithMissingValue(final CharSequence pText, final String pTemplateStart, final String pTemplateEnd)
   {
      for (final ContactField field : ContactField.values())
      {
         // The placeholder is built as pTemplateStart + the field's drop-in name + pTemplateEnd.
         // The method is not synchronized, so each isValueDefined call locks separately and a
         // concurrent setmValues may change the outcome partway through the loop.
         if(!isValueDefined(field) && pText != null && pText.toString().contains(pTemplateStart + field.mDropIn.mName + pTemplateEnd))
         {
            return true;
         }
      }
      return false;
   }
}
