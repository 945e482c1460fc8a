/*
 * Carries the flags that describe where a profile change comes from. The public constructor covers
 * changes tied to an upload id with a caller-chosen overwrite flag. Three shared constants cover
 * manual subscriber, manual admin and profile-neutral changes, all of which are manual and may
 * overwrite manual changes. Fields are set only in constructors, and getters are synchronized.
 */
package com.mitevik.lui.hosted.model;

public class ProfileChangeSource
{

   private Integer mUploadID;

   private boolean mOverwriteManualChanges;
   private boolean mProfileNeutral;

   private boolean mManualChange;
   private boolean mIssuedBySubscriber;

   public static final ProfileChangeSource MANUAL_CHANGE_SUBSCRIBER = new ProfileChangeSource(true, false);
   public static final ProfileChangeSource MANUAL_CHANGE_ADMIN = new ProfileChangeSource(false, false);
   public static final ProfileChangeSource PROFILE_NEUTRAL_CHANGE = new ProfileChangeSource(false, true);


   public ProfileChangeSource(Integer uploadID, boolean overwriteManualChanges)
   {
      // A null upload id is stored as -1, which makes requireUploadIDUpdate return false.
      mUploadID = (uploadID == null ? -1 : uploadID.intValue());
      mOverwriteManualChanges = overwriteManualChanges; 
      mProfileNeutral = false;
      mManualChange  = false;
      mIssuedBySubscriber  = false;
   }
   
   private ProfileChangeSource(boolean issuedBySubscriber, boolean profileNeutral)
   {
      mUploadID = -1;
      mOverwriteManualChanges = true;
      mProfileNeutral = profileNeutral;
      mManualChange  = true;
      mIssuedBySubscriber  = issuedBySubscriber;
   }

   public synchronized boolean allowsOverwriteOfManualChanges()
   {
      return mOverwriteManualChanges;
   }

   public synchronized boolean isProfileNeutral()
   {
      return mProfileNeutral;
   }

   /**
    * Profile-neutral changes, such as PROFILE_NEUTRAL_CHANGE, skip the manual-change flag update;
    * every other source requires it.
    */
   public synchronized boolean requireManualChangeFlagUpdate()
   {
      return !mProfileNeutral;
   }

   public synchronized boolean requireUploadIDUpdate()
   {
      return mUploadID != -1;
   }

   public synchronized Boolean isManualChange()
   {
      return mManualChange;
   }
   
   public synchronized Boolean isIssuedBySubscriber()
   {
      return mIssuedBySubscriber;
   }

   public synchronized Integer getUploadID()
   {
      return mUploadID;
   }
}
