package com.mitevik.lui.report.model.it012;

import java.io.Serializable;
import java.util.Random;

/**
 * Represents an action tracking tag. An action tracking tag consists
 * of a human readable name, and a numeric ID.
 */
public class ActionTrackingTag implements Serializable, Comparable
{
   private static final long serialVersionUID = -1092914312102667714L;
   private String mName;
   private int mID;
   /**
    * The generator is time-seeded and shared by all tags. IDs may be any int, including negative
    * values and zero.
    */
   private static Random sRandom = new Random(System.currentTimeMillis());


   /**
    * Constructor with the name and the numeric ID.
    *
    * @param name the human friendly name
    * @param id the numeric ID
    */
   public ActionTrackingTag(String name,
                            int id)
   {
      mName = name;
      mID = id;
   }


   /**
    * Returns the name.
    *
    * @return the name
    */
   public synchronized String getmName()
   {
      return mName;
   }


   /**
    * Sets the name.
    *
    * @param name the name to set
    */
   public synchronized void setmName(String name)
   {
      mName = name;
   }


   /**
    * Returns the numeric ID.
    *
    * @return the numeric ID.
    */
   public synchronized int getmID()
   {
      return mID;
   }

   
   /**
    * Gets the ID as text.
    *
    * @return the ID expressed as a string, base 36.
    */
   public synchronized String getIDAsText()
   {
      return getIDAsText(mID);
   }
   
   
   public int compareTo(Object other)
   {
      // Sorts by name ignoring case with nameless tags last, then by smaller ID first. Two tags
      // compare equal only when both the name, ignoring case, and the ID match.
      String name2 = ((ActionTrackingTag)other).mName;
      int rv;

      if ((mName == null) && (name2 == null))
      {
         rv = 0;
      }
      else if (mName == null)
      {
         rv = 1;
      }
      else if (name2 == null)
      {
         rv = -1;
      }
      else
      {
         rv = mName.compareToIgnoreCase(name2);
      }

      if (rv == 0)
      {
         if (mID < ((ActionTrackingTag)other).mID)
         {
            rv = -1;
         }
         else if (mID > ((ActionTrackingTag)other).mID)
         {
            rv = 1;
         }
      }

      return rv;
   }


   /**
    * Returns whether this tag is equal to another tag.
    */
   public boolean equals(Object other)
   {
      return (other instanceof ActionTrackingTag) && (compareTo(other) == 0);
   }
   
   
   @Override
   public int hashCode()
   {
      // Unknown tags have no name. Case is folded per character as compareToIgnoreCase does.
      if (mName == null)
      {
         return 0;
      }
      int h = 0;
      for (int i = 0; i < mName.length(); i += Character.charCount(mName.codePointAt(i)))
      {
         h = 31 * h + Character.toLowerCase(Character.toUpperCase(mName.codePointAt(i)));
      }
      return h;
   }


   /**
    * Generates a number suitable as an ID number.
    *
    * @return a new ID number.
    */
   public static int getNextID()
   {
      // This does not ensure uniqueness. addNewActionTag retries while the ID is already in use.
      return sRandom.nextInt();
   }
   
   
   /**
    * Gets the textual representation of the specified ID.
    *
    * @return the ID represented as an unsigned string, base 36.
    */
   public static String getIDAsText(int id)
   {
      // The ID is treated as unsigned so negative IDs print without a sign. For example, 35 gives
      // "z" and -1 gives "1z141z3".
      return Long.toString((long) id & 0xFFFFFFFFL, 36);
   }
}
