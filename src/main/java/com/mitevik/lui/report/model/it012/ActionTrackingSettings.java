package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Global action tracking settings for a scope. An instance of this class is
 * stored beneath the scope's subkey of LUIReg.Key.ACTION_TRACKING, mapped to
 * LUIReg.Entry.ACTION_TRACKING_SETTINGS.
 */
public class ActionTrackingSettings implements Serializable
{
   /**
    * Instances are stored in the registry as objects. Keeping this value fixed lets stored
    * settings be read back after compatible class changes.
    */
   private static final long serialVersionUID = 1644253876152942206L;
   /**
    * Deleted tags are kept so that IDs found in older data still resolve to a name. See
    * getTagById.
    */
   private final ActionTrackingTagCollection mActionTags = new ActionTrackingTagCollection();
   private final ActionTrackingTagCollection mDeletedActionTags = new ActionTrackingTagCollection();
   private boolean mActionTrackingActivated;
   private int mCookieLifetime;
   
   //
   // Caches the current ActionTrackingSettings object for every scope.
   //
   private static final SoftRefHashtable<CacheScope, ActionTrackingSettings>
      ACTION_TRACKING_SETTINGS_CACHE = new SoftRefHashtable<>();
   
   
   /**
    * Writes these action tracking settings to the registry for the specified cache scope.
    *
    * @param cs The cache scope.
    * @throws ZXObjectStoreException
    */
   public synchronized void save(CacheScope cs) throws ZXObjectStoreException
   {
      // Try-with-resources leaves the gatekeeper even when the registry write throws.
      try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
      {
         LUIReg.Key k = LUIReg.Key.ACTION_TRACKING.subkeyForScope(cs);

         LUIMain.getRegistry().put(
            k, LUIReg.Entry.ACTION_TRACKING_SETTINGS, this);
      }
   }
   
   
   /**
    * Adds a new action tracking tag without a numeric ID. An ID is generated automatically.
    *
    * @param name The tag name.
    * @throws NameAlreadyInUseException Thrown if an action tracking tag with the specified name already exists.
    */
   public synchronized void addNewActionTag(String name) throws NameAlreadyInUseException
   {
      boolean added = false;
      
      // The two-argument call checks the name before the ID, so a taken name ends this loop at
      // once. Only ID clashes retry with a fresh random ID.
      while (!added) {
         try {
            addNewActionTag(name, ActionTrackingTag.getNextID());
            added = true;
         }
         catch (IdAlreadyInUseException e) {
            // Nothing to do. Try again with another number.
         }
      }
   }
   
   
   /**
    * Adds a new action tracking tag with the specified name and numeric ID.
    *
    * @param name The tag name.
    * @param id The numeric ID.
    * @throws NameAlreadyInUseException Thrown if a tag with the specified name already exists.
    * @throws IdAlreadyInUseException Thrown if a tag with the specified ID already exists.
    */
   public synchronized void addNewActionTag(String name, int id) throws NameAlreadyInUseException, IdAlreadyInUseException
   {
      if (mActionTags.contains(name))
      {
         throw new NameAlreadyInUseException();
      }
      
      if (mActionTags.contains(id))
      {
         throw new IdAlreadyInUseException();
      }
      
      mActionTags.add(new ActionTrackingTag(name, id));
      // Re-adding a deleted ID takes it out of the deleted set, so getTagById reports it as
      // STANDARD again.
      mDeletedActionTags.remove(id);
   }
   
   
   /**
    * Deletes the specified action tracking tag. If there is no tag with the specified name, a
    * <code>TagNotFoundException</code> is thrown.
    *
    * @param name The name of the action tracking tag to delete.
    * @throws TagNotFoundException 
    */
   public synchronized ActionTrackingTag deleteActionTag(String name) 
         throws TagNotFoundException
   {
      ActionTrackingTag result = mActionTags.remove(name);
      
      if (result == null)
      {
         throw new TagNotFoundException();
      }
      
      // The tag keeps its name and ID in the deleted set. A later add with the same ID moves it
      // back out.
      mDeletedActionTags.add(result);

      return result;
   }
   
   
   /**
    * Renames an existing action tracking tag.
    *
    * @param oldName The old tag name.
    * @param newName The new tag name.
    * @throws TagNotFoundException 
    * @throws NameAlreadyInUseException
    */
   public synchronized void renameActionTag(String oldName, String newName) throws TagNotFoundException, NameAlreadyInUseException
   {
      // Names that differ only in case count as the same, so a case-only rename does nothing.
      if (!oldName.equalsIgnoreCase(newName))
      {
         if (!mActionTags.contains(oldName))
         {
            throw new TagNotFoundException();
         }
         
         if (mActionTags.contains(newName))
         {
            throw new NameAlreadyInUseException();
         }
         
         // Rename the tag.
         ActionTrackingTag tag = mActionTags.remove(oldName);
         tag.setmName(newName);
         mActionTags.add(tag);
      }
   }
   
   
   /**
    * Adds copies of all action tracking tags of the specified settings. Names which are
    * already in use get a numeric suffix.
    *
    * @param other The settings whose tags are added.
    */
   public synchronized void addAll(ActionTrackingSettings other)
   {
      Iterator<ActionTrackingTag> tags = other.getActionTags();
      
      while (tags.hasNext())
      {
         ActionTrackingTag tag = tags.next();
         String name = tag.getmName();
         // Clashing names get a numbered suffix. With "Promo" and "Promo 2" already taken, the
         // copy becomes "Promo 3". IDs are copied unchanged.
         int suffix = 2;
         
         while (mActionTags.contains(name))
         {
            name = tag.getmName() + " " + suffix++;
         }
         
         mActionTags.add(new ActionTrackingTag(name, tag.getmID()));
      }
   }
   
   
   public static class NameAlreadyInUseException extends Exception
   {
      // Nothing.
   }
   
   
   public static class IdAlreadyInUseException extends Exception
   {
      // Nothing.
   }
   
   
   public static class TagNotFoundException extends Exception
   {
      // Nothing.
   }
   
   
   /**
    * @return an iterator over the active tags, sorted by name.
    */
   public synchronized Iterator<ActionTrackingTag> getActionTags()
   {
      return mActionTags.getAllSorted();
   }
   
   
   /**
    * @return an iterator over the deleted tags, sorted by name.
    */
   public synchronized Iterator<ActionTrackingTag> getDeletedActionTags()
   {
      return mDeletedActionTags.getAllSorted();
   }
   
   
   
   /**
    * Indicates whether a tag has been deleted, or is unknown.
    */
   public enum TagType
   {
      /**
       * The tag has not been deleted and is valid.
       */
      STANDARD,

      /**
       * The tag has been deleted.
       */
      DELETED,
      
      /**
       * The tag has never been valid. An alternative name was selected from
       * somewhere else, only.
       */
      JOB_ALTERNATIVE,
      
      /**
       * The tag is truly unknown. The tag ID must not be used as is.
       */
      UNKNOWN
   }
   
   
   public static class ZActionTrackingTagInfo implements Comparable<Object>
   {
      public final ActionTrackingTag mTag;
      public final TagType mType;
      
      public ZActionTrackingTagInfo(ActionTrackingTag tag, TagType type)
      {
         mTag = tag;
         mType = type;
      }
      
      
      @Override
      public int compareTo(@NotNull Object other)
      {
         // Orders by tag first, then by type in declaration order: STANDARD, DELETED,
         // JOB_ALTERNATIVE, UNKNOWN. The cast throws for other classes, and equals guards against
         // that with instanceof.
         int rv = mTag.compareTo(((ZActionTrackingTagInfo) other).mTag);
         
         if (rv == 0)
         {
            rv = mType.compareTo(((ZActionTrackingTagInfo) other).mType);
         }
         
         return rv;
      }
      
      
      @Override
      public int hashCode()
      {
         return mTag.hashCode();
      }
      
      
      @Override
      public boolean equals(Object other)
      {
         return (other instanceof ZActionTrackingTagInfo)
            && (compareTo(other) == 0);
      }
   }
   
   
   /**
    * Finds the tag with the specified ID. Also looks for tags which have been deleted
    * previously.
    *
    * @param id The ID, as an integer. This is the inverse of ActionTrackingTag.getIDAsText().
    * @param optJob Optional; if non-null, its tag name for the ID is used when no other
    *    matching tag is found.
    * @return The tag.
    */
   public synchronized ZActionTrackingTagInfo getTagById(int id, MailJob optJob)
   {
      // Lookup order is active tags, then deleted tags, then the job's name for the ID, then a
      // nameless tag. type is set before each step, so it always names the source of the returned
      // tag.
      TagType type = TagType.STANDARD;
      ActionTrackingTag tag = mActionTags.get(id);
      
      if (tag == null)
      {
         type = TagType.DELETED;
         tag = mDeletedActionTags.get(id);
         
         if (tag == null)
         {
            type = TagType.JOB_ALTERNATIVE;
            // Find the name which best matches the ID.
            if (optJob != null) {
               String tagName = optJob.getActionTrackingTag(id);
               
               if (tagName != null)
               {
                  tag = new ActionTrackingTag(tagName, id);
               }
            }
            
            if (tag == null)
            {
               type = TagType.UNKNOWN;
               // A nameless tag sorts after all named tags.
               tag = new ActionTrackingTag(null, id);
            }
         }
      }
      
      return new ZActionTrackingTagInfo(tag, type);
   }
   
   
   /**
    * @return the mActionTrackingActivated
    */
   public synchronized boolean ismActionTrackingActivated() {
      return mActionTrackingActivated;
   }


   /**
    * @param mActionTrackingActivated the mActionTrackingActivated to set
    */
   public synchronized void setmActionTrackingActivated(
         boolean mActionTrackingActivated) {
      this.mActionTrackingActivated = mActionTrackingActivated;
   }


   /**
    * @return the mCookieLifetime
    */
   public synchronized int getmCookieLifetime() {
      return mCookieLifetime;
   }


   /**
    * @param mCookieLifetime the mCookieLifetime to set
    */
   public synchronized void setmCookieLifetime(int mCookieLifetime) {
      this.mCookieLifetime = mCookieLifetime;
   }




   /*
    ************************** S T A T I C ********************************
    */
   
   
   /**
    * Gets an instance of ActionTrackingSettings for the specified scope.
    */
   private synchronized static ActionTrackingSettings get(CacheScope cs,
                                                          boolean create)
         throws ZXObjectStoreException
   {
      // This is static synchronized, so all scopes share one class lock, separate from the
      // instance locks of the settings objects.
      LUIReg.Key k = LUIReg.Key.ACTION_TRACKING.subkeyForScope(cs);
      ActionTrackingSettings result =
         ACTION_TRACKING_SETTINGS_CACHE.getRefObject(cs);
      
      // Only a cache miss reaches the registry. A found or newly created object is cached, a
      // missing one is not, so the next call reads the registry again.
      if (result == null) {
         // Read the storage object from the object store.
         result = (ActionTrackingSettings)LUIMain.getRegistry().get(
            k, LUIReg.Entry.ACTION_TRACKING_SETTINGS);

         if ((result == null) && create) {
            // Create a fresh ActionTrackingSettings object if no such
            // storage object exists yet.
            result = new ActionTrackingSettings();
            // The new object is saved before it is cached, so the stored copy exists from the
            // first call on. If save throws, nothing is cached.
            result.save(cs);
         } // if
         
         if (result != null) {
            ACTION_TRACKING_SETTINGS_CACHE.putRefObject(cs, result);                          
         }
      } // if
      
      return result;
   } // get
   
   
   /**
    * Gets an instance of ActionTrackingSettings for the specified scope.
    */
   public synchronized static ActionTrackingSettings get(CacheScope cs)
         throws ZXObjectStoreException
   {
      return get(cs, true);
   } // get
   
   
   /**
    * Same as {@link #get(CacheScope)}, but does not create a new instance
    * if the corresponding storage object is not found. 
    */
   public synchronized static ActionTrackingSettings readSettingsForScope(CacheScope cs)
      throws ZXObjectStoreException
   {
      return get(cs, false);
   } // readSettingsForScope
   
   
   /**
    * Gets the action tracking cookie for a given scope.
    * 
    * @param k the key identifying the user or group.
    * @return the cookie name.
    * @throws ZXObjectStoreException
    */
   public static String getActionTrackingCookie(HUBReg.Key k)
      throws ZXObjectStoreException, ZXRemoteException
   {
      // In fact, always use the HUBRegLocal object.
      HUBRegLocal objReg = LUIMain.getHubRegistry();
      // The cookie name is created on the first request and stored under this key. Later calls
      // return the stored name.
      String result = (String)objReg.get(k, HUBReg.Entry.ACTION_TRACKING_COOKIE);

      if (result == null)
      {
         result = getUniqueCookieName(null, objReg);
         objReg.put(k, HUBReg.Entry.ACTION_TRACKING_COOKIE, result);
      }

      return result;
   }
   
   
   /**
    * Returns a cookie name not used by any scope. The proposed name is kept if it is
    * non-null and unused, otherwise random names are generated.
    *
    * @param oldName The proposed name, or <code>null</code>.
    * @param objReg The registry to check against.
    * @return an unused cookie name.
    */
   public static String getUniqueCookieName(String oldName, HUBRegLocal objReg)
   {
      // The generator is seeded with the current time. Each proposal is an unsigned 32-bit value
      // written in radix 33, so it never carries a minus sign.
      Random proposals = new Random(System.currentTimeMillis());

      // A null proposal is always replaced. Each check scans every user and group scope, so every
      // retry costs one full scan.
      while ((oldName == null) || isCookieNameInUse(oldName, objReg))
      {
         oldName = Long.toString(proposals.nextInt() & 0xFFFFFFFFL, 33);
      }

      return oldName;
   }


   /**
    * Checks whether the specified cookie name is used by a scope (user or group)
    *
    * @param name The cookie name to check.
    * @return <code>true</code> if a scope already uses the specified cookie name, <code>false</code> otherwise.
    */
   public static boolean isCookieNameInUse(String name, HUBRegLocal objReg)
   {
      // User and group scopes share one cookie namespace.
      Vector<HUBReg.Key> scopes = objReg.getSubkeys(HUBReg.Key.USER);

      scopes.addAll(objReg.getSubkeys(HUBReg.Key.GROUP));

      for (HUBReg.Key k : scopes)
      {
         if (name.equals((String)objReg.get(k, HUBReg.Entry.ACTION_TRACKING_COOKIE)))
         {
            return true;
         }
      }

      return false;
   }
   

   /**
    * Checks whether action tracking is enabled for the provided CacheScope.
    * Defaults to true if no value is set.
    *
    * @param proposedCS the target CacheScope
    * @return whether action tracking is enabled
    */
   public static boolean isActionTrackingEnabled(CacheScope proposedCS)
   {
       //Try to get the key for the provided CacheScope
       HUBReg.Key key = LUIMain.getHubRegKey(proposedCS);
       // Falls back from the scope to the application entry, and to true when neither is set.
       Boolean result = (Boolean)LUIMain.getHubRegistry().get(key, HUBReg.Entry.ACTION_TRACKING_ENABLED);

       //If the current CacheScope isn't set, go up to the application level
       if (result == null)
       {
           result = (Boolean)LUIMain.getHubRegistry().get(
               HUBReg.Key.APPLICATION, HUBReg.Entry.ACTION_TRACKING_ENABLED);
       }

       // The default (if the value is empty) is that action tracking is enabled.
       return (result == null) ? true : result.booleanValue();
   }
}
