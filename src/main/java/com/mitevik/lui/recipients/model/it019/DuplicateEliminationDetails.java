/*
 * Holds duplicate-elimination settings: a handling type, NONE by default, and an optional array of
 * unique column indexes. Each setter refuses changes once the object is petrified, and it raises
 * the changed flag only when the new value differs from the current one.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.PetrificationException;

import java.util.Arrays;

public class DuplicateEliminationDetails extends PetrifiableModelBean implements ChangeAware
{
   static final long serialVersionUID = 7593031210234702781L;

   /**
    * Set by the setters and cleared only through setChanged.
    */
   private boolean mChanged = false;
   private DuplicateHandlingType mDuplicateHandling = DuplicateHandlingType.NONE;
   /**
    * Null means that no unique columns are chosen.
    */
   private int[] mUniqueColumns = null;

   public DuplicateEliminationDetails()
   {
   }

   /**
    * The copy constructor copies the column array deeply, and the copy starts with its changed
    * flag false.
    */
   public DuplicateEliminationDetails(DuplicateEliminationDetails source)
   {
      mDuplicateHandling = source.getmDuplicateHandling();

      int[] srcUniqueCols = source.getmUniqueColumns();
      if (srcUniqueCols != null)
      {
         mUniqueColumns = new int[srcUniqueCols.length];
         System.arraycopy(srcUniqueCols,  0, mUniqueColumns, 0, srcUniqueCols.length);
      }
   }

   @Override
   public boolean equals(Object other)
   {
      // Compares array contents and the handling type by identity, and ignores the changed flag.
      return other instanceof DuplicateEliminationDetails &&
            Arrays.equals(((DuplicateEliminationDetails)other).getmUniqueColumns(), mUniqueColumns) &&
            ((DuplicateEliminationDetails)other).getmDuplicateHandling() == mDuplicateHandling;
   }

   public boolean isChanged()
   {
      return mChanged;
   }

   @Override
   public void setChanged(boolean changed)
   {
      mChanged = changed;
   }

   /**
    * Unlike the setters, reset neither checks petrification nor sets the changed flag.
    */
   public void reset()
   {
      mDuplicateHandling = DuplicateHandlingType.NONE;
      mUniqueColumns = null;
   }

   public String getmDuplicateHandling_String()
   {
      if (mDuplicateHandling == null)
         return null;
      else
         return mDuplicateHandling.toString();
   }

   public void setmDuplicateHandling_String(String s)
   {
      if (ismPetrified())
         throw new PetrificationException();

      // Names are compared first. With the current value email, passing "email" changes nothing,
      // while "none" sets the flag and looks up the type by name.
      if (mDuplicateHandling == null || !mDuplicateHandling.toString().equals(s))
      {
         setChanged(true);
         mDuplicateHandling = DuplicateHandlingType.getTypeByName(s);
      }
   }

   public DuplicateHandlingType getmDuplicateHandling()
   {
      return mDuplicateHandling;
   }

   public void setmDuplicateHandling(DuplicateHandlingType dh)
   {
      if (ismPetrified())
         throw new PetrificationException();

      // Passing null while a value is set counts as a change and stores null.
      if (mDuplicateHandling == null || !mDuplicateHandling.equals(dh))
      {
         setChanged(true);
         mDuplicateHandling = dh;
      }
   }

   public int[] getmUniqueColumns()
   {
      return mUniqueColumns;
   }

   public void setmUniqueColumns(int[] cols)
   {
      if (ismPetrified())
         throw new PetrificationException();

      // Arrays are compared by content; the caller's array is stored as is, so later edits to it
      // show through.
      if (!Arrays.equals(mUniqueColumns, cols))
      {
         setChanged(true);
         mUniqueColumns = cols;
      }
   }
}
