package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.BaseType;

/**
 * The constructor is private, so MAILMERGE and IGNORE are the only instances.
 */
public class HeaderUsageType extends BaseType
{
   static final long serialVersionUID = -4212500701018509955L;

   /**
    * This evaluates to "class com.mitevik.lui.recipients.model.it019.HeaderUsageType".
    */
   public static final String SESSION_KEY = HeaderUsageType.class.toString();

   /** This usage type means the list fields are used for mail merge. */
   public static final HeaderUsageType MAILMERGE = new HeaderUsageType("mailMerge");

   /**
    * This usage type means the list fields are not used for mail merge.
    */
   public static final HeaderUsageType IGNORE = new HeaderUsageType("ignore");

   private HeaderUsageType(String name)
   {
      super(name);
   }

   /**
    * Get type of given name
    */
   public static HeaderUsageType getTypeByName ( String p_sName )
   {
      return (HeaderUsageType) getTypeByName (HeaderUsageType.class, p_sName);
   }
}
