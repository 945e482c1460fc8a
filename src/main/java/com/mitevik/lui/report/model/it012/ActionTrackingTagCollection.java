package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.util.CaseIgnoringStringComparator;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A collection of action tracking tags. The collection is ordered
 * by the name of the tags. Tag names are compared case insensitive.
 */
public class ActionTrackingTagCollection implements Serializable
{
   private static final long serialVersionUID = -6204687760073942632L;
   private TreeMap<String, ActionTrackingTag> mTagsByName;
   private Hashtable<Integer, ActionTrackingTag> mTagsByID;


   /**
    * Constructor.
    */
   public ActionTrackingTagCollection()
   {
      // Name lookups, removals and ordering all go through this comparator, not String.equals.
      mTagsByName = new TreeMap<>(new CaseIgnoringStringComparator());
      mTagsByID = new Hashtable<>();
   }


   /**
    * Adds the specified action tracking tag to the collection.
    *
    * @param tag the tag to add.
    */
   public synchronized void add(ActionTrackingTag tag)
   {
      // Both maps are overwritten without checks. addNewActionTag tests contains(name) and
      // contains(id) first to keep the two maps in step.
      mTagsByName.put(tag.getmName(), tag);
      mTagsByID.put(tag.getmID(), tag);
   }


   /**
    * Gets the entry with the specified name. If the collection
    * does not contain an entry with the specified name, <code>null</code>
    * is returned.
    *
    * @param name the name.
    * @return the entry, or <code>null</code> if the collection contains no
    * such entry.
    */
   public synchronized ActionTrackingTag get(String name)
   {
      return mTagsByName.get(name);
   }


   /**
    * Gets the entry with the specified ID. If the collection
    * does not contain an entry with the specified ID, <code>null</code>
    * is returned.
    *
    * @param cid the ID.
    * @return the entry, or <code>null</code> if the collection contains no
    * such entry.
    */
   public synchronized ActionTrackingTag get(int cid)
   {
      return mTagsByID.get(cid);
   }


   /**
    * Removes the entry with the specified name. If the collection does not contain an
    * entry with the specified name, <code>null</code> is returned.
    *
    * @param name the name of the entry to remove.
    * @return the entry with the specified name, or <code>null</code> if the collection did
    * not contain an entry with the specified name.
    */
   public synchronized ActionTrackingTag remove(String name)
   {
      // Removing through either index also removes the tag from the other, using the name and ID
      // the tag holds now. Renaming a tag while it is in the collection breaks this pairing.
      ActionTrackingTag result = mTagsByName.remove(name);

      if (result != null)
      {
         mTagsByID.remove(Integer.valueOf(result.getmID()));
      }

      return result;
   }


   /**
    * Removes the entry with the specified ID. If the collection does not contain an
    * entry with the specified ID, <code>null</code> is returned.
    *
    * @param cid the ID of the entry to remove.
    * @return the entry with the specified ID, or <code>null</code> if the collection did
    * not contain an entry with the specified ID.
    */
   public synchronized ActionTrackingTag remove(int cid)
   {
      ActionTrackingTag result = mTagsByID.remove(Integer.valueOf(cid));

      if (result != null)
      {
         mTagsByName.remove(result.getmName());
      }

      return result;
   }


   /**
    * Checks if the collection contains an entry with the specified name.
    *
    * @param name the name of the entry to look for.
    * @return <code>true</code> if the collection contains an entry with the
    * specified name, <code>false</code> otherwise.
    */
   public synchronized boolean contains(String name)
   {
      return mTagsByName.containsKey(name);
   }


   /**
    * Checks if the collection contains an entry with the specified ID.
    *
    * @param cid the ID of the entry to look for.
    * @return <code>true</code> if the collection contains an entry with the
    * specified ID, <code>false</code> otherwise.
    */
   public synchronized boolean contains(int cid)
   {
      return mTagsByID.containsKey(cid);
   }
   
   
   /**
    * Gets an iterator over all entries in this collection, sorted by name.
    */
   public synchronized Iterator<ActionTrackingTag> getAllSorted()
   {
      // The iterator runs over the live map and is used outside this lock. Changing the collection
      // while iterating makes TreeMap throw ConcurrentModificationException.
      return mTagsByName.values().iterator();
   }
}
