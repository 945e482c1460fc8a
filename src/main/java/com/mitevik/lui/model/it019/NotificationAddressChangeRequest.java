/*
 * Tracks one account's pending switch to a new notification address in the registry, keyed by
 * account ref. A new request gets a random base-36 confirmation token and an expiry time. store
 * saves it, and confirmAndDelete applies the address through the account validator and then
 * removes the entry. The retry methods reuse the expiry field as a zero marker before storing
 * again.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Represents a pending change of a user's notification address. Note that these objects
 * are stored in the registry.
 */
public class NotificationAddressChangeRequest implements Serializable, ConfirmableExpiringAction
{
   private static final long serialVersionUID = -3484502607837123545L;

   private static final SecureRandom sTokenRandom = new SecureRandom();

   private final int mAccountRef;
   private final String mConfirmToken;
   
   private final String mNotificationAddress;
   private final long mDeliveryTimestamp;
   private long mExpireTimestamp;

   public NotificationAddressChangeRequest(int accountRef, String notifyAddr)
   {
      mAccountRef = accountRef;
      mNotificationAddress = notifyAddr;
      mDeliveryTimestamp = System.currentTimeMillis();
      mExpireTimestamp = getNewExpireTimestamp();

      // The bounds give a number whose base-36 form has exactly eight digits: 36^7 is
      // 78,364,164,096, printed as "10000000", and since nextDouble is below 1 the value stays
      // under 36^8-1 = 2,821,109,907,455.
      double tokenLBound = Math.pow(36, 7);
      double tokenUBound = Math.pow(36, 8);
      mConfirmToken = Long.toString((long)(tokenLBound + (tokenUBound - 1 - tokenLBound) * sTokenRandom.nextDouble()), 36);
   }

   @Override
   public long getDeliveryTimestamp() 
   {
      return mDeliveryTimestamp;
   }
   
   private long getNewExpireTimestamp()
   {
      // configured hours converted to milliseconds
      return System.currentTimeMillis() + LUIMain.sIniValues.getIniLong(LUIIni.Entry.CONFIRM_EXPIRATION, 48L) *
         (60L * 60L * 1000L);      
   }
   
   public void store() throws ZXObjectStoreException
   {
      // The entry name is the account ref, so store, delete and getFromRegistry all address the
      // same entry for one account.
      LUIReg.Entry entry = LUIReg.Entry.make(Integer.valueOf(mAccountRef));
      LUIMain.getRegistry().put(LUIReg.Key.NOTIFICATION_ADDRESS_CHANGE_REQUEST, entry, this);
   }

   /**
    * Confirms and deletes the change.
    */
   public void confirmAndDelete() throws ZXObjectStoreException, ZXRemoteException
   {
      // The address is set before the entry is deleted; if setting it throws, the request stays in
      // the registry.
      LUIMain.getAccountValidator().setNotificationAddressForUser(mAccountRef, mNotificationAddress);
      delete();
   }

   public void delete() throws ZXObjectStoreException
   {
      LUIMain.getRegistry().delete(LUIReg.Key.NOTIFICATION_ADDRESS_CHANGE_REQUEST,
            LUIReg.Entry.make(Integer.valueOf(mAccountRef)));
   }
   
   public static NotificationAddressChangeRequest getFromRegistry(int accountRef) throws ZXObjectStoreException
   {
      return (NotificationAddressChangeRequest) LUIMain.getRegistry().get(
            LUIReg.Key.NOTIFICATION_ADDRESS_CHANGE_REQUEST, LUIReg.Entry.make(Integer.valueOf(accountRef)));
   }

   public static Vector<Integer> getSeqNosOfPendingEntries() throws ZXObjectStoreException
   {
      Vector<LUIReg.Entry> entries = LUIMain.getRegistry().getEntries(LUIReg.Key.NOTIFICATION_ADDRESS_CHANGE_REQUEST);
      // A null from the registry is passed on as null, not as an empty vector.
      if (entries == null)
         return null;
      else
      {
         Vector<Integer> seqNos = new Vector<Integer>();
         for (LUIReg.Entry entry : entries)
            seqNos.add(entry.nameAsInt());
         
         return seqNos;
      }
   }
   
   @Override
   public boolean isMarkedForDeliveryRetry()
   {
      // Zero is reserved as the retry marker, which markForDeliveryRetry sets.
      return mExpireTimestamp == 0;
   }
   
   public void markForDeliveryRetry() throws ZXObjectStoreException
   {
      mExpireTimestamp = 0;
      store();
   }
   
   public void markDeliveryRetriedSuccessfully() throws ZXObjectStoreException
   {
      // Gives a fresh full expiry period counted from now, not from the original delivery time.
      mExpireTimestamp = getNewExpireTimestamp();
      store();
   }
   
   public int getAccountRef()
   {
      return mAccountRef;
   }

   @Override
   public long getExpireTimestamp() 
   {
      return mExpireTimestamp;
   }

   @Override
   public String getConfirmToken() 
   {
      return mConfirmToken;
   }
   
   @Override
   public String getNotificationAddress()
   {
      return mNotificationAddress;
   }         
}
