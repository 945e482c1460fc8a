/*
 * Identifies whose cached data is meant: either a single user account, keyed by a numeric
 * reference, or a group, keyed by a lower-cased group id; exactly one of the two is set, except in
 * NOBODY. Each scope carries its own read/write lock, and every keyed scope registers per-scope
 * locks with ScopeAwareMultiLock when it is built or deserialized. Equality, hashing and ordering
 * depend only on the kind of scope and its id, so two instances made separately for the same user
 * or group are interchangeable as map keys. Names and display texts are looked up on demand
 * through the user cache and the account validator, and a compact string form supports
 * round-tripping via encodeCacheScope and decodeCacheScope.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.hub.adminui.GroupIdSupplier;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ScopeAwareMultiLock;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CacheScope implements Serializable, LoggingAwareObject, Sync.ReadWriteTarget, GroupIdSupplier
{

   private static final long serialVersionUID = 2505325761913123267L;

   /**
    * Both keys are null here, so the constructor skips lock registration for this instance.
    */
   public static final CacheScope NOBODY = new CacheScope(null, null);

   protected final Integer mRef;
   protected final String mGroup;

   /**
    * Transient because a lock is not serializable; readObject rebuilds it after deserialization.
    */
   private transient volatile ReentrantReadWriteLock mAccessLock;

   public CacheScope(Integer pRef)
   {
      this(pRef, null);
   }

   public CacheScope(String pGroup)
   {
      this(null, pGroup.toLowerCase());
   }

   public CacheScope(UserAccount pUser)
   {
      this(pUser.getmSeqNo());
   }

   public CacheScope(GroupInfoBase pGroup)
   {
      this(pGroup.getUniqueGroupId().toLowerCase());
   }

   protected CacheScope(Integer pRef, String pGroup)
   {
      super();
      mAccessLock = new ReentrantReadWriteLock();
      assert pGroup == null || !pGroup.isEmpty();
      mRef = pRef;
      // Lower-casing here as well covers subclasses and NOBODY, so group ids compare
      // case-insensitively however the scope was built.
      mGroup = pGroup == null ? null : pGroup.toLowerCase();
      // Registration needs at least one key, so NOBODY never creates per-scope locks.
      if(mRef != null || mGroup != null)
      {
         ScopeAwareMultiLock.createLocksForScope(this);
      }
   }

   public String getUniqueGroupId()
   {
      return mGroup;
   }
   
   private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
   {
      s.defaultReadObject();
      assert mRef != null || mGroup != null;
      /* deserialized object has lock not initialized; initialize it here: */
      mAccessLock = new ReentrantReadWriteLock();
      // Registers again because the deserialized instance is a new object whose locks were never
      // created.
      ScopeAwareMultiLock.createLocksForScope(this);
   }

   public ReentrantReadWriteLock getAccessLock()
   {
      return mAccessLock;
   }

   public Integer getmRef()
   {
      return mRef;
   }

   public String getmGroup()
   {
      return mGroup;
   }

   public final boolean isGroupScope()
   {
      return mGroup != null;
   }

   public final String getScopeID()
   {
      // A group id and a user ref can yield the same text, so callers that compare IDs must also
      // compare isGroupScope, as isSameScope and hashCode do.
      return mGroup != null ? mGroup : mRef.toString();
   }

   /** Lesender Zugriff auf Adressdaten im UserCache wird synchronisiert. */
   public String getOrganizationName() throws InternalServerException
   {
      // Try-with-resources releases the read lock before any lookup exception is wrapped and
      // rethrown.
      try (final Sync.Lock r = Sync.getReadLock(this))
      {
         if (this.isGroupScope())
            return LUIMain.getAccountValidator().getGroupOrganizationName(mGroup);
         else
            return LUIMain.getAccountValidator().getUserOrganizationName(mRef);
      }
      catch (ZXObjectStoreException | ZXRemoteException e)
      {
         throw new InternalServerException("Error reading account e-mail address", e);
      }
   }

   @Override
   public StringBuilder appendLogMessagePart(StringBuilder sb)
   {
      return sb.append(getUserInfoTextForLogging());
   }

   public String getUserInfoTextForLogging()
   {
      final StringBuilder sb = new StringBuilder();
      if (mGroup != null)
      {
         sb.append("Group '");
         sb.append(mGroup);
      } else
      {
         // A user missing from the cache falls back to the bare ref, e.g. "Account-Ref '42'"
         // instead of "Account 'name'/'42'".
         final User user = LUIMain.getUserCache().getUser(mRef);
         if (user != null)
            sb.append("Account '").append(user.getmName()).append("'/'");
         else
            sb.append("Account-Ref '");
         sb.append(mRef);
      }
      sb.append('\'');
      return sb.toString();
   }

   public String getCompareAttribute()
   {
      final StringBuilder sb = new StringBuilder();
      if (mGroup != null)
      {
         // The "0:" prefix for users and "1:" for groups makes a plain string comparison put all
         // users before all groups, as MyComparator does.
         sb.append("1:");
         sb.append(getGroupNameOfGroupScope());
      } else
      {
         final User user = LUIMain.getUserCache().getUser(mRef);
         sb.append("0:");
         if (user != null)
            sb.append(user.getmName());
         else
            sb.append(mRef);
      }
      sb.append('\'');
      return sb.toString();
   }

   public String getUserInfoTextForDisplay(final ResourceBundle pBundle) throws ZXObjectStoreException, ZXRemoteException
   {
      if (mGroup == null)
      {
         final User user = LUIMain.getUserCache().getUser(mRef);
         if (user != null)
         {
            return Util.format(pBundle, "app.msg.user", user.getmName());
         }
         // A ref with no cached user is reported with the deleted-user message.
         return Util.format(pBundle, "app.msg.deletedUser", mRef);
      }
      return Util.format(pBundle, "app.msg.group", LUIMain.getAccountValidator().getGroupName(mGroup));
   }

   /**
    * Returns "" for a user missing from the cache and null for a group scope, so callers can tell
    * the two apart.
    */
   public String getUserNameOfSingleUserScope()
   {
      if (mGroup == null)
      {
         final User user = LUIMain.getUserCache().getUser(mRef);
         if (user != null)
            return user.getmName();
         else
            return "";
      } else
         return null;
   }

   public String getGroupNameOfGroupScope()
   {
      if (mGroup != null)
      {
         try
         {
            return LUIMain.getAccountValidator().getGroupName(mGroup);
         } catch (ZXObjectStoreException | ZXRemoteException e)
         {
            LUIMain.sLogger.logAndNotify("Error retrieving group name for " + mGroup + ": " + Util.getStackTrace(e));
            // Lookup failures are logged and turned into "", so display code gets a string instead
            // of an exception.
            return "";
         }
      } else
         return null;
   }

   public final boolean isSameScope(@Nullable CacheScope pScope)
   {
      if (pScope == null)
         return false;
      return (this.isGroupScope() == pScope.isGroupScope()) && this.getScopeID().equals(pScope.getScopeID());
   }

   /**
    * @return true, if this scope was disabled by the HUB.
    */
   public boolean isScopeDisabled()
   {
      // Only the presence of the SCOPE_DISABLED entry is checked; its value is ignored.
      return LUIMain.getHubRegistry().get(getHubRegKey(), HUBReg.Entry.SCOPE_DISABLED) != null;
   }

   @NotNull
   public HUBReg.Key getHubRegKey()
   {
      if (isGroupScope())
         return HUBReg.Key.GROUP.subkey(mGroup);
      else
         return HUBReg.Key.USER.subkey(mRef);
   }

   /**
    * Groups become "G" followed by two base-36 digits per ISO-8859-1 byte, and users become "N"
    * plus the ref. For example, group "ab" gives bytes 97 and 98, which are "2p" and "2q", so the
    * result is "G2p2q". User 42 gives "N42".
    */
   public static String encodeCacheScope(@Nullable CacheScope pScope)
   {
      if (pScope == null)
         return null;
      else if (pScope.isGroupScope())
      {
         StringBuilder sb = new StringBuilder("G");
         try
         {
            byte[] bs = pScope.getmGroup().getBytes("ISO8859_1");
            for (int i = 0; i < bs.length; i++)
            {
               String s = Integer.toString((int) bs[i] & 0xff, 36);
               // Bytes below 36 give a single digit and are left-padded with '0'. The largest
               // byte, 255, gives "73", so every byte takes exactly two characters.
               if (s.length() < 2)
                  sb.append('0');
               sb.append(s);
            }
         } catch (UnsupportedEncodingException e)
         { /* doesn't happen */
         }
         return sb.toString();
      } else
         return "N" + pScope.getmRef();
   }

   /**
    * Returns null for null-like results, for strings shorter than two characters, for an unknown
    * type letter, for bad digits and for an even-length "G" string. A malformed "N" ref also
    * yields null, through NumberFormatException.
    */
   public static CacheScope decodeCacheScope(String pCacheScope)
   {
      try
      {
         if (pCacheScope.length() < 2)
            return null;
         final char type = pCacheScope.charAt(0);
         if (type == "N".charAt(0))
         {
            return new CacheScope(Integer.valueOf(pCacheScope.substring(1)));
         }
         if (type == "G".charAt(0))
         {
            // A valid "G" form is one letter plus pairs of digits, so its length is always odd.
            if (pCacheScope.length() % 2 == 0)
               return null;
            byte[] bs = new byte[pCacheScope.length() / 2];
            int j = 0;
            // For "G2p2q", i takes 1 and 3, which read "2p" as 97 and "2q" as 98, giving group
            // "ab".
            for (int i = 1; i < pCacheScope.length() - 1; i = i + 2)
            {
               bs[j++] = (byte) Integer.parseInt(pCacheScope.substring(i, i + 2), 36);
            }
            return new CacheScope(new String(bs, "ISO8859_1"));
         } else
            return null;
      } catch (NumberFormatException | UnsupportedEncodingException e)
      {
         return null;
      }
   }

   @Override
   public void detectPossibleDeadlock(Sync.LockedObjectList pLockedObjects, boolean pUpgradeWriteLock)
   {
      // NO-OP
   }

   @Override
   public int hashCode()
   {
      // Including the scope kind keeps user ref 5 and a group with id "5" in different hash
      // buckets, matching equals.
      return (Boolean.valueOf(this.isGroupScope())+this.getScopeID()).hashCode();
   }

   @Override
   public boolean equals(Object pObject)
   {
      return (pObject instanceof CacheScope) && this.isSameScope((CacheScope)pObject);
   }

   @Override
   public String toString()
   {
      if (mRef != null)
         return "["+ "U:"+mRef+ "]";
      else
         return "["+ "G:"+mGroup+ "]";
   }

   /**
    * Comparator class for defining an ordering on CacheScope instances.
    */
   public static class MyComparator implements Comparator<CacheScope>, Serializable
   {

      private static final long serialVersionUID = -4066923069458176440L;

      @Override
      public int compare(CacheScope pScope, CacheScope pScope2)
      {
         if (pScope.mGroup == null)
            if (pScope2.mGroup == null)
            {
               // both users, compare ref:
               assert pScope.mRef != null;
               assert pScope2.mRef != null;
               return pScope.mRef.compareTo(pScope2.mRef);
            }
            else
            {
               // single user < group
               return -1;
            }
         else
            if (pScope2.mGroup == null)
            {
               // group > single user:
               return 1;
            }
            else
            {
               // compare groups:
               return pScope.mGroup.compareTo(pScope2.mGroup);
            }
      }
   }

}
