/*
 * Holds an ordered list of import column mapping definitions that all share one UserColumns
 * object, and tracks whether any of it has changed. Adding a definition, in bulk or singly, or
 * setting the user columns pushes the current UserColumns into each definition. The changed flag
 * is set by every mutator and also read from and written to each definition. Once petrify() has
 * run, every mutator throws PetrificationException.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Collection of <code> ImportColumnMappingDefinition </code> definitions.
 * 
 * Backed by a Vector.
 * 
 * Modifiable only while not petrified.
 */
public class ImportColumnMappings 
   extends PetrifiableModelBean 
   implements Collection<ImportColumnMappingDefinition>
{

   /**
    * Shared with every definition in the list; setmUserColumns, add and addAll keep each
    * definition pointing at it.
    */
   private UserColumns mUserColumns;
   private Vector<ImportColumnMappingDefinition> mColumnMappings = new Vector<ImportColumnMappingDefinition>();
   /**
    * Covers only this collection's own edits; ismChanged also asks each definition.
    */
   private boolean mChanged;

   public UserColumns getmUserColumns()
   {
      return mUserColumns;
   }

   public void setmUserColumns(final UserColumns pUserColumns)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      // Only a different value marks the collection changed, and setmChanged(true) then flags
      // every definition too.
      if (!Util.areObjectsEqual(mUserColumns, pUserColumns)) {
         setmChanged(true);
      }
      mUserColumns = pUserColumns;
      for (final ImportColumnMappingDefinition definition : mColumnMappings) {
         definition.setmUserColumns(mUserColumns);
      }
   }

   /**
    * Counts definitions flagged as additional merge fields, for example 2 out of 3 when two are
    * flagged, and 0 for an empty list.
    */
   public int getAdditionalMergeFieldCount()
   {
      int count = 0;
      for (final ImportColumnMappingDefinition definition : mColumnMappings) {
         if (definition.isUsedAsAdditionalMergeField()) {
            count++;
         }
      }
      return count;
   }

   @Override
   public void petrify()
   {
      // The collection is petrified first, then its UserColumns, then each definition, so
      // afterwards no part can be edited.
      super.petrify();
      mUserColumns.petrify();
      for (final ImportColumnMappingDefinition definition : mColumnMappings) {
         definition.petrify();
      }
   }

   @Override
   public ImportColumnMappings clone()
   {
      // The copy starts unpetrified even when this instance is petrified, so the setters and add
      // calls below are allowed.
      final ImportColumnMappings result = new ImportColumnMappings();
      result.setmUserColumns((UserColumns) mUserColumns.clone());
      result.mColumnMappings = new Vector<ImportColumnMappingDefinition>();
      for (final ImportColumnMappingDefinition definition : mColumnMappings) {
         // add() hands each cloned definition the cloned UserColumns and sets the changed flag, so
         // a clone with any mappings reports ismChanged() as true.
         result.add(definition.clone());
      }
      return result;
   }

   public boolean ismChanged()
   {
      if (mChanged) {
         return true;
      }
      for (final ImportColumnMappingDefinition definition : mColumnMappings) {
         if (definition.ismChanged()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Writes the flag down to every definition, so setmChanged(false) clears the state that
    * ismChanged reads.
    */
   public void setmChanged(final boolean pChanged)
   {
      mChanged = pChanged;
      for (final ImportColumnMappingDefinition definition : mColumnMappings) {
         definition.setmChanged(pChanged);
      }
   }

   @Override
   public boolean add(final ImportColumnMappingDefinition pDefinition)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      mChanged = true;
      // The definition is given the shared UserColumns before it joins the list.
      pDefinition.setmUserColumns(mUserColumns);
      return mColumnMappings.add(pDefinition);
   }

   @Override
   public boolean isEmpty()
   {
      return mColumnMappings.isEmpty();
   }

   @Override
   public boolean contains(final Object pO)
   {
      return mColumnMappings.contains(pO);
   }

   @Override
   @NotNull
   public Iterator<ImportColumnMappingDefinition> iterator()
   {
      return mColumnMappings.iterator();
   }

   @Override
   @NotNull
   public Object[] toArray()
   {
      return mColumnMappings.toArray();
   }

   @Override
   @NotNull
   public <T> T[] toArray(@NotNull final T[] pArray)
   {
      return mColumnMappings.toArray(pArray);
   }

   @Override
   public boolean remove(final Object pO)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      // The flag is set even when pO is not in the list and nothing is removed.
      mChanged = true;
      return mColumnMappings.remove(pO);
   }

   @Override
   public boolean containsAll(@NotNull final Collection<?> pCollection)
   {
      return mColumnMappings.containsAll(pCollection);
   }

   @Override
   public boolean addAll(@NotNull final Collection<? extends ImportColumnMappingDefinition> pCollection)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      mChanged = true;
      for (final ImportColumnMappingDefinition definition : pCollection) {
         // Each incoming definition gets the shared UserColumns before the Vector takes them.
         definition.setmUserColumns(mUserColumns);
      }
      return mColumnMappings.addAll(pCollection);
   }

   @Override
   public boolean removeAll(@NotNull final Collection<?> pCollection)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      mChanged = true;
      return mColumnMappings.removeAll(pCollection);
   }

   @Override
   public boolean retainAll(@NotNull final Collection<?> pCollection)
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      mChanged = true;
      return mColumnMappings.retainAll(pCollection);
   }

   @Override
   public void clear()
   {
      if (ismPetrified()) {
         throw new PetrificationException();
      }
      mColumnMappings.clear();
      // Set even when the list was already empty.
      mChanged = true;
   }

   /**
    * pIndex must be between 0 and size() - 1; otherwise Vector throws
    * ArrayIndexOutOfBoundsException.
    */
   public ImportColumnMappingDefinition get(final int pIndex)
   {
      return mColumnMappings.get(pIndex);
   }

   @Override
   public int size()
   {
      return mColumnMappings.size();
   }

   private static final long serialVersionUID = 8992176226963132940L;

}
