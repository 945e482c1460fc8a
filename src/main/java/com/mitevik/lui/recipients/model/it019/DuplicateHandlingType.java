/*
 * Named constants for duplicate handling (none, email, userDefined), each built privately and
 * registered through BaseType. A string can be mapped back to one of them with getTypeByName,
 * which delegates to the BaseType lookup for this class.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.BaseType;

public class DuplicateHandlingType extends BaseType
{
   static final long serialVersionUID = 2257733553020440407L;

   public static final DuplicateHandlingType NONE = new DuplicateHandlingType("none");
   public static final DuplicateHandlingType EMAIL = new DuplicateHandlingType("email");
   public static final DuplicateHandlingType USER_DEFINED = new DuplicateHandlingType("userDefined");

   private DuplicateHandlingType(String name)
   {
      super(name);
   }

   /**
    * Get type of given name
    */
   public static DuplicateHandlingType getTypeByName ( String p_sName )
   {
      return (DuplicateHandlingType) getTypeByName (DuplicateHandlingType.class, p_sName);
   }
}
