package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.actions2.ABSplitMainJobDeliveryInfo;
import com.mitevik.lui.form.ScheduleInfoBaseForm;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoRepeatIntervalUnitType;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponent;
import com.mitevik.lui.model.it019.MailJobComponentType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.time.ZonedDateTime;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * Schedule component of a mail job: send type, repeat settings and the extended delivery log.
 * Fields are volatile for lock-free getter reads; changes take the Sync write lock on this object.
 */
public class ScheduleInfo extends MailJobComponent {

   /**
    * Must stay fixed, or already stored objects no longer deserialize.
    */
   private static final long serialVersionUID = -6687398486394673146L;

   /** Whether the schedule has been defined, i.e. the component is complete. */
   private volatile boolean mScheduleDefined;

   /** Refer to {@link ScheduleType} */
   private volatile ScheduleType mScheduleType;

   /** Send time. Value should be undefined if {@link #mScheduleType} is not <code>TIMED</code> */
   private volatile GregorianCalendar mSendTime;

   /** Indicates whether drop-in content should be resolved dynamically. */
   private volatile boolean mResolveDropInsDynamically;

   /** Latest repeat period send date (until) */
   private volatile GregorianCalendar mRepeatUntil;

   private volatile GregorianCalendar mExtendedDeliveryStopDate;

   /** Auto-repeat interval size. */
   private volatile int mAutoRepeatIntervalSize = 1;

   /** Auto-repeat interval unit type. */
   private volatile AutoRepeatIntervalUnitType mAutoRepeatIntervalUnit = DEFAULT_REPEAT_INTERVAL_UNIT;

   /** Prefix of the store keys of schedule info objects. */
   public static final String STORE_KEY_PREFIX = "it.ScheduleInfo.";

   /**
    * Keyed by the epoch millis at which each result was recorded.
    */
   private TreeMap<Long, ZDeliveryResult> mExtendedDeliverySendLog;

   private int mExtendedDeliverySendLogDeletedCount;

   /** Default repeat interval size */
   public static final int DEFAULT_REPEAT_INTERVAL_SIZE = 1;

   /** Default repeat interval unit */
   public static final AutoRepeatIntervalUnitType DEFAULT_REPEAT_INTERVAL_UNIT = AutoRepeatIntervalUnitType.DAYS;

   private static final int MAX_EXTENDED_DELIVERY_LOG_SIZE = 100;

   /** Transient field describing next send time for extended jobs. */
   private transient volatile ZonedDateTime mNextRepeatedDeliverySendTime;

   public ScheduleInfo(final MailJob j, final ScheduleType type) {
      super(j);

      mScheduleType = type;
   }

   public ScheduleInfo(final MailJob j) {
      this(j, ScheduleType.IMMEDIATELY);
   }

   /**
    * This initializer applies only to constructed objects; readObject handles the null left by
    * older stored data.
    */
   private volatile DeliveryRepeatType mRepeatType = DeliveryRepeatType.NORMAL; // Default repeat type is NORMAL

   /**
    * the values of the following fields are decided in the conversion from the previous version to this
    */
   @Deprecated
   private boolean mAutoRepeat;

   @Deprecated
   /** latest auto send time */
   private GregorianCalendar mLatestAutoRepeatSendTime;

   @Deprecated
   private volatile boolean mRepeatedDeliveryDuplicatesAllowed; // refer to {@link RepeatedDeliveryDuplicateHandling}

   /** Refer to {@link RepeatedDeliveryDuplicateHandling}. */
   private volatile RepeatedDeliveryDuplicateHandling mRepeatedDeliveryDuplicateHandling;

   /**
    * Timestamps of the job parts when repeated sending was authorized; null until first stored.
    */
   private volatile ZRevokeAuthorizationInfo mAutoRepeatRevokeAuthorizationInfo;

   // creates a ScheduleInfo object from an outdated class object
   public static Object createFromOld(final com.mitevik.lui.model.it019.ScheduleInfo old) throws InternalServerException {

      // The job is taken from the old object right after; conversion fails rather than produce a
      // component without one.
      ScheduleInfo scheduleInfo = new ScheduleInfo(null); // no MailJob right now

      // copy fields
      scheduleInfo.mMyJob = old.getmMyJob();
      if (scheduleInfo.mMyJob == null) {
         throw new InternalServerException("Unable to get job when trying to convert " + old.getClass().getName());
      }

      // mStoreID and the old revoke authorization info have no accessor methods, so they are read via reflection
      try {
         // Read through MailJobComponent, so the old object must extend it.
         Field f_mStoreID = MailJobComponent.class.getDeclaredField("mStoreID");
         f_mStoreID.setAccessible(true);
         scheduleInfo.mStoreID = (String) f_mStoreID.get(old);
         Field f_mAutoRepeatRevokeAuthorizationInfo = com.mitevik.lui.model.it019.ScheduleInfo.class.getDeclaredField("mAutoRepeatRevokeAuthorizationInfo");
         f_mAutoRepeatRevokeAuthorizationInfo.setAccessible(true);
         com.mitevik.lui.model.it019.ScheduleInfo.ZRevokeAuthorizationInfo oldMAutoRepeatRevokeAutorizationInfo = (com.mitevik.lui.model.it019.ScheduleInfo.ZRevokeAuthorizationInfo) f_mAutoRepeatRevokeAuthorizationInfo.get(old);
         if (oldMAutoRepeatRevokeAutorizationInfo != null) {
            // The timestamps are copied into this package's own nested type, because the old
            // nested type is a different class.
            scheduleInfo.mAutoRepeatRevokeAuthorizationInfo = new ZRevokeAuthorizationInfo(oldMAutoRepeatRevokeAutorizationInfo.mRecipientsTimestamp, oldMAutoRepeatRevokeAutorizationInfo.mContentTimestamp, oldMAutoRepeatRevokeAutorizationInfo.mTrackingTimestamp, oldMAutoRepeatRevokeAutorizationInfo.mSenderTimestamp);
         }
      } catch (NoSuchFieldException | IllegalAccessException e) {
         // The field names are fixed in this code, so a missing field means a class mismatch, not
         // a recoverable condition.
         throw new Error("Not supposed to happen!", e);
      }

      scheduleInfo.mScheduleDefined = old.ismComplete();
      scheduleInfo.mScheduleType = old.getmScheduleType();
      scheduleInfo.mSendTime = old.getmSendTime();
      scheduleInfo.mAutoRepeat = old.ismAutoRepeat();
      scheduleInfo.mAutoRepeatIntervalSize = old.getmAutoRepeatIntervalSize();
      scheduleInfo.mAutoRepeatIntervalUnit = old.getmAutoRepeatIntervalUnit();
      scheduleInfo.mLatestAutoRepeatSendTime = old.getmLatestAutoRepeatSendTime();

      return scheduleInfo;
   }

   /**
    * Custom deserialization. Field initializers do not run for deserialized objects, so fields
    * missing from older stored data arrive as null or false and are derived here.
    */
   private void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException {

      ois.defaultReadObject();

      // A null repeat type marks data stored before the field existed. It is derived from the
      // deprecated auto-repeat flag, and the latest auto-repeat send time becomes the until date.
      if (mRepeatType == null) {
         this.mRepeatType = mAutoRepeat ? DeliveryRepeatType.REPEATED : DeliveryRepeatType.NORMAL;
         this.mRepeatUntil = mLatestAutoRepeatSendTime;
      }
      // Runs after the repeat type has been settled, so the NORMAL check sees the converted value.
      // For example, old data with auto-repeat on and duplicates not allowed gives REPEATED and
      // SUPPRESS_FOR_JOB; any NORMAL job gives ALLOW_ALL.
      if (mRepeatedDeliveryDuplicateHandling == null) {
         this.mRepeatedDeliveryDuplicateHandling = !mRepeatedDeliveryDuplicatesAllowed && mRepeatType != DeliveryRepeatType.NORMAL ?
            RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_JOB :
            RepeatedDeliveryDuplicateHandling.ALLOW_ALL;
      }
   }

   @Override
   protected MailJobComponentType getComponentType() {

      return MailJobComponentType.SCHEDULE;
   }

   @Override
   public boolean ismComplete() {

      return mScheduleDefined;
   }

   /**
    * Marks the schedule as undefined. Done under the write lock of this object.
    */
   public void setIncomplete() {

      try (Sync.Lock wl = Sync.getWriteLock(this)) {
         mScheduleDefined = false;
         mIsModified = true;
      }
   }

   /*
    * @see MailJobComponent#appendLogMessagePart(java.lang.StringBuilder)
    */
   @Override
   public StringBuilder appendLogMessagePart( StringBuilder sb ) {

      super.appendLogMessagePart(sb);

      switch (mScheduleType) {
         case TIMED:
            // A TIMED schedule without a send time is logged as undefined.
            sb.append(", send ").append("at ")
                  .append(mSendTime == null
                     ? "<undefined>"
                     : (Object) mSendTime.getTime());
            break;
         case IMMEDIATELY:
            sb.append(", send ").append("immediate");
            break;
         case TRIGGERED:
            sb.append(", send when triggered manually");
            break;
         case TIMED_AUTO:
            sb.append(", send ").append("at time that will be determined automatically");
            break;
         default:
            break;
      }

      sb.append(", dynamic drop-ins: ").append(mResolveDropInsDynamically);
      sb.append(", ").append(mRepeatType);

      return sb;
   }

   /*
    * @see MailJobComponent#beanToModel(org.apache.struts.action.ActionForm, CacheScope, boolean)
    */
   @Override
   public void beanToModel( final ActionForm bean,
                            @Nullable final CacheScope scope,
                            final boolean changed ) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException {

      try (Sync.Lock wl = Sync.getWriteLock(this)) {

         assert bean instanceof ScheduleInfoBaseForm : "Trying to store illegal bean in sender info";

         // Optimistic check: a form older than the model is rejected. Its timestamp is refreshed
         // and it is marked changed so a resubmission passes this check and is not skipped below.
         if (((ScheduleInfoBaseForm) bean).getmModificationTimestamp() < getmModificationTimestamp()) {
            ((ScheduleInfoBaseForm) bean).setmModificationTimestamp(getmModificationTimestamp());
            ((ScheduleInfoBaseForm) bean).setmChanged(true);
            throw new ActionFormModelBase.ModelExternallyModifiedException("scheduleSending.err.externallyModified");
         } else if (!((ScheduleInfoBaseForm) bean).ismChanged() && mScheduleDefined) {
            return;
         }

         // clear auto repeat fields if any thrown at us while editing simple scheduling options
         if (!((ScheduleInfoBaseForm) bean).ismAdvancedOptionsEnabled_Page()) {
            ((ScheduleInfoBaseForm) bean).setmRepeatType(DeliveryRepeatType.NORMAL);
            ((ScheduleInfoBaseForm) bean).setmRepeatUntil(null);
            ((ScheduleInfoBaseForm) bean).setmAutoRepeatIntervalSize(DEFAULT_REPEAT_INTERVAL_SIZE);
            ((ScheduleInfoBaseForm) bean).setmAutoRepeatIntervalUnit(DEFAULT_REPEAT_INTERVAL_UNIT);
         }

         // Set before the base call so the stored component counts as modified and defined; the
         // base call always gets true as changed.
         mIsModified = true;
         mScheduleDefined = true;
         super.beanToModel(bean, scope, true);
      }
   }

   /**
    * Transfers the model values to the bean.
    * 
    * @throws InternalServerException
    */
   @Override
   public void modelToBean( final ActionForm bean ) throws InternalServerException {

      try (Sync.Lock rl = Sync.getReadLock(this)) {

         ((ScheduleInfoBaseForm) bean).setmTimeZone_Page(null);

         ((ScheduleInfoBaseForm) bean).setmAdvancedOptionsEnabled_Page(getmRepeatType() != DeliveryRepeatType.NORMAL);

         // base class does the rest
         super.modelToBean(bean);

         // the bean counts as changed while the schedule is still undefined
         ((ScheduleInfoBaseForm) bean).setmChanged(!mScheduleDefined);
      }
   }

   /**
    * Resets parts of the schedule after a recipient or content change and stores the component if anything changed.
    * 
    * @param scheduleReset resets the schedule type to immediate
    * @param repeatIntervalReset together with <code>dropInsReset</code>, resets the repeat type to normal
    * @param dropInsReset disables dynamic resolution of drop-ins
    * 
    * @throws InternalServerException
    */
   public void resetAfterRecipientOrContentChange( boolean scheduleReset, boolean repeatIntervalReset, boolean dropInsReset, User user ) throws InternalServerException {

      try (Sync.Lock wl = Sync.getWriteLock(this)) {

         boolean modified = false;
         if (scheduleReset && mScheduleType != ScheduleType.IMMEDIATELY) {
            mScheduleType = ScheduleType.IMMEDIATELY;
            mSendTime = null;
            modified = true;
         }

         // The repeat type is reset only when both the repeat interval and drop-in flags are set.
         if (repeatIntervalReset & dropInsReset && mRepeatType != DeliveryRepeatType.NORMAL) {
            mRepeatType = DeliveryRepeatType.NORMAL;
            mRepeatUntil = null;
            modified = true;
         }

         if (dropInsReset && mResolveDropInsDynamically) {
            mResolveDropInsDynamically = false;
            modified = true;
         }

         // Any reset leaves the schedule undefined, so it must be confirmed again. Nothing is
         // stored when no field changed.
         if (modified) {
            mScheduleDefined = false;
            mIsModified = true;

            try {
               storeWithLogging(user);
            } catch (ZXObjectStoreException e) {
               throw new InternalServerException("Error when trying to store mail job component", e);
            }
         }
      }
   }

   /**
    * Forces immediate, non-repeated sending with dynamic drop-ins and marks the schedule defined.
    * Stores only on change, so a repeated call writes nothing.
    */
   public void resetAfterOnDemandRecipients( User user ) throws InternalServerException {

      try (Sync.Lock wl = Sync.getWriteLock(this)) {

         boolean modified = false;
         if (mScheduleType != ScheduleType.IMMEDIATELY) {
            mScheduleType = ScheduleType.IMMEDIATELY;
            mSendTime = null;
            modified = true;
         }

         if (mRepeatType != DeliveryRepeatType.NORMAL) {
            mRepeatType = DeliveryRepeatType.NORMAL;
            mRepeatUntil = null;
            modified = true;
         }

         if (!mResolveDropInsDynamically) {
            mResolveDropInsDynamically = true;
            modified = true;
         }

         if (!mScheduleDefined) {
            mScheduleDefined = true;
            modified = true;
         }

         if (modified) {
            mIsModified = true;

            try {
               storeWithLogging(user);
            } catch (ZXObjectStoreException e) {
               throw new InternalServerException("Error when trying to store mail job component", e);
            }
         }
      }
   }

   /** Clears the repeat-until date and stores the component. */
   public void resetRepeatUntil() throws InternalServerException {

      // Stores unconditionally with store() rather than storeWithLogging.
      try (Sync.Lock wl = Sync.getWriteLock(this)) {
         mRepeatUntil = null;
         mIsModified = true;
         try {
            store();
         } catch (ZXObjectStoreException e) {
            throw new InternalServerException("Error when trying to store mail job component", e);
         }
      }
   }

   /**
    * Snapshots the modification timestamps of recipients, content, tracking and sender for the
    * later comparison. Requires REPEATED; marks the component modified but does not store it.
    */
   public void storeAutoRepeatRevokeAuthorizationInfo() {

      try (Sync.Lock wl = Sync.getWriteLock(this)) {
         assert getmRepeatType() == DeliveryRepeatType.REPEATED;

         mAutoRepeatRevokeAuthorizationInfo = new ZRevokeAuthorizationInfo(
            mMyJob.getmRecipients().getmModificationTimestamp(),
            mMyJob.getmContent().getmModificationTimestamp(),
            mMyJob.getmTrackingInfo().getmModificationTimestamp(),
            mMyJob.getmSender().getmModificationTimestamp()
         );
         mIsModified = true;
      }
   }

   /**
    * True when no snapshot exists or any of the four timestamps differs. The field is read once
    * into a local so the null check and comparisons use the same object.
    */
   public boolean isAutoRepeatChangedSinceRevokeAuthorization() {

      assert getmRepeatType() == DeliveryRepeatType.REPEATED;

      ZRevokeAuthorizationInfo info = mAutoRepeatRevokeAuthorizationInfo;
      return info == null || info.mRecipientsTimestamp != mMyJob.getmRecipients().getmModificationTimestamp()
         || info.mContentTimestamp != mMyJob.getmContent().getmModificationTimestamp() || info.mTrackingTimestamp != mMyJob.getmTrackingInfo().getmModificationTimestamp() || info.mSenderTimestamp != mMyJob.getmSender().getmModificationTimestamp();
   }

   /**
    * Getter for the mScheduleType property.
    * 
    * @return Current value of property mScheduleType.
    */
   public ScheduleType getmScheduleType() {

      return mScheduleType;
   }

   /**
    * Setter for the mScheduleType property.
    * 
    * @param mScheduleType New value of property mScheduleType.
    */
   private void setmScheduleType( ScheduleType mScheduleType ) {
      // Private setters expect the caller to hold the write lock; this is checked only when
      // assertions are enabled.
      assert Sync.hasWriteLock(this);
      this.mScheduleType = mScheduleType;
   }

   /**
    * Sets the fields without a lock and without marking the component modified or storing it.
    */
   public void initializeForWelcomeMailJob() {

      mScheduleType = ScheduleType.IMMEDIATELY;
      mRepeatType = DeliveryRepeatType.NORMAL;
      mResolveDropInsDynamically = true;
      mScheduleDefined = true;
   }

   /**
    * Getter for the mSendTime property.
    * 
    * @return Current value of property mSendTime.
    */
   public GregorianCalendar getmSendTime() {

      return mSendTime;
   }

   /**
    * Setter for the mSendTime property.
    * 
    * @param mSendTime New value of property mSendTime.
    */
   private void setmSendTime( GregorianCalendar mSendTime ) {
      assert Sync.hasWriteLock(this);
      this.mSendTime = mSendTime;
   }

   /**
    * Getter for the mRepeatType property.
    * 
    * @return Current value of property mRepeatType.
    */
   public DeliveryRepeatType getmRepeatType() {

      return mRepeatType;
   }

   /**
    * Setter for the mRepeatType property.
    * 
    * @param mRepeatType New value of property mRepeatType.
    */
   private void setmRepeatType( DeliveryRepeatType mRepeatType ) {
      assert Sync.hasWriteLock(this);

      this.mRepeatType = mRepeatType;
   }

   /**
    * Getter for the mResolveDropInsDynamically property.
    * 
    * @return Current value of property mResolveDropInsDynamically.
    */
   public boolean ismResolveDropInsDynamically() {

      return mResolveDropInsDynamically;
   }

   /**
    * Setter for the mResolveDropInsDynamically property.
    * 
    * @param mResolveDropInsDynamically New value of property mResolveDropInsDynamically.
    */
   private void setmResolveDropInsDynamically( boolean mResolveDropInsDynamically ) {
      assert Sync.hasWriteLock(this);
      this.mResolveDropInsDynamically = mResolveDropInsDynamically;
   }

   /**
    * Sets the deprecated duplicates flag; the duplicate handling field is left as it is.
    */
   public void setToExtendedDeliveryDuringToV49Conversion() throws ZXObjectStoreException {

      try (Sync.Lock wl = Sync.getWriteLock(this)) {
         setmRepeatType(DeliveryRepeatType.EXTENDED);
         mRepeatedDeliveryDuplicatesAllowed = true;
         setModified();
      }
   }

   /**
    * Getter for the mAutoRepeatIntervalSize property.
    * 
    * @return Current value of property mAutoRepeatIntervalSize.
    */
   public int getmAutoRepeatIntervalSize() {

      return mAutoRepeatIntervalSize;
   }

   /**
    * Setter for the mAutoRepeatIntervalSize property.
    * 
    * @param mAutoRepeatIntervalSize New value of property mAutoRepeatIntervalSize.
    */
   private void setmAutoRepeatIntervalSize( int mAutoRepeatIntervalSize ) {
      assert Sync.hasWriteLock(this);

      this.mAutoRepeatIntervalSize = mAutoRepeatIntervalSize;
   }

   /**
    * Getter for the mAutoRepeatIntervalUnit property.
    * 
    * @return Current value of property mAutoRepeatIntervalUnit.
    */
   public AutoRepeatIntervalUnitType getmAutoRepeatIntervalUnit() {

      return mAutoRepeatIntervalUnit;
   }

   /**
    * Setter for the mAutoRepeatIntervalUnit property.
    * 
    * @param mAutoRepeatIntervalUnit New value of property mAutoRepeatIntervalUnit.
    */
   private void setmAutoRepeatIntervalUnit( AutoRepeatIntervalUnitType mAutoRepeatIntervalUnit ) {
      assert Sync.hasWriteLock(this);

      this.mAutoRepeatIntervalUnit = mAutoRepeatIntervalUnit;
   }

   /**
    * Getter for the mRepeatedDeliveryDuplicateHandling property.
    * 
    * @return Current value of property mRepeatedDeliveryDuplicateHandling.
    */
   public RepeatedDeliveryDuplicateHandling getmRepeatedDeliveryDuplicateHandling() {

      return mRepeatedDeliveryDuplicateHandling;
   }

   /**
    * Setter for the mRepeatedDeliveryDuplicateHandling property.
    * 
    * @param mRepeatedDeliveryDuplicateHandling New value of property mRepeatedDeliveryDuplicateHandling.
    */
   public void setmRepeatedDeliveryDuplicateHandling( RepeatedDeliveryDuplicateHandling mRepeatedDeliveryDuplicateHandling ) {

      // Public setter with no lock, only a volatile write.
      this.mRepeatedDeliveryDuplicateHandling = mRepeatedDeliveryDuplicateHandling;
   }

   /**
    * Getter for the mRepeatUntil property.
    * 
    * @return Current value of property mRepeatUntil.
    */
   public GregorianCalendar getmRepeatUntil() {

      return mRepeatUntil;
   }

   /**
    * Setter for the mRepeatUntil property.
    * 
    * @param mRepeatUntil New value of property mRepeatUntil.
    */
   private void setmRepeatUntil( GregorianCalendar mRepeatUntil ) {
      assert Sync.hasWriteLock(this);

      this.mRepeatUntil = mRepeatUntil;
   }

   /**
    * Getter for the mExtendedDeliveryStopDate property.
    * 
    * @return Current value of property mExtendedDeliveryStopDate.
    */
   public GregorianCalendar getmExtendedDeliveryStopDate() {

      return mExtendedDeliveryStopDate;
   }

   /**
    * Setter for the mExtendedDeliveryStopDate property.
    * 
    * @param mExtendedDeliveryStopDate New value of property mExtendedDeliveryStopDate.
    */
   public void setmExtendedDeliveryStopDate( GregorianCalendar mExtendedDeliveryStopDate ) {

      // Takes the write lock itself, unlike the private setters, which expect the caller to hold
      // it.
      try (Sync.Lock wl = Sync.getWriteLock(this)) {
         this.mExtendedDeliveryStopDate = mExtendedDeliveryStopDate;
      }
   }

   /** Computes upcoming send date for an extended delivery. */
   public void prepareNextSendTimeForExtendedDelivery() throws ScheduledTimeExceedsExtendedPeriodException, TriggeredExtendedDeliveryEncounteredException {

      try (Sync.Lock wl = Sync.getWriteLock(this)) {
         // check send time
         final TimeZone tz;
         final long st;
         // TIMED jobs start from their own send time and its zone. Other types start from the
         // authorization send time in the owner's preferred zone.
         if (mScheduleType == ScheduleType.TIMED) {
            tz = mSendTime.getTimeZone();
            st = mSendTime.getTimeInMillis();
         } else if (mScheduleType == ScheduleType.TRIGGERED) {
            // triggered deliveries have no send time to start from
            throw new TriggeredExtendedDeliveryEncounteredException();
         } else {
            tz = TimeZoneUtil.getPreferredTimeZone(mMyJob.getmOwner());
            st = mMyJob.getmAuthorizeSendData().mSendTime;
         }

         // The result is transient, so it is lost on serialization and must be prepared again
         // after reload.
         mNextRepeatedDeliverySendTime = getNextZonedTimeWithinExtendedPeriod(CalendarUtil.createZonedDateTime(st, tz));
      }
   }

   /**
    * Sets the current time as the next send time for a triggered extended delivery, after verifying it against the
    * auto-select time.
    */
   public void prepareNextSendTimeForTriggeredExtendedDelivery( HttpSession sess, ABSplitJob trigger ) throws InternalServerException, TriggeredExtendedDeliveryTooEarlyException {

      try (Sync.Lock wl = Sync.getWriteLock(this)) {
         // Only for TRIGGERED jobs; prepareNextSendTimeForExtendedDelivery rejects exactly these.
         if (mScheduleType != ScheduleType.TRIGGERED) {
            throw new IllegalArgumentException();
         }
         // The same instant is both checked and stored, so the stored time is the one that passed.
         ZonedDateTime now = ZonedDateTime.now();
         verifyTriggerWithAutoSelectTime(sess, trigger, now);
         mNextRepeatedDeliverySendTime = now;
      }
   }

   /** Verifies that {@code testedTime} is not earlier than the resolved auto-select time. */
   public void verifyTriggerWithAutoSelectTime( HttpSession sess, ABSplitJob trigger, ZonedDateTime testedTime ) throws InternalServerException, TriggeredExtendedDeliveryTooEarlyException {

      // A null trigger or null settings skips the check.
      final AutoSelectSettings settings = null == trigger? null: trigger.getmAutoSelectSettings();

      // The check is skipped for jobs whose matching list is HANDLED.
      if (mMyJob.getmState().mMatchingJobList != JobListType.HANDLED && settings != null
         && settings.mDeliveryType == AutoSelectSettings.DeliveryType.TRIGGERED) {
         // ensure that the trigger does not fire before the auto-select time
         final PreferencesUser prefs = PreferencesUser.getPreferences(mMyJob.getmOwner());
         final long autoSelectTime = new ABSplitMainJobDeliveryInfo(trigger, settings, sess, prefs).getAutoSelectTime();
         // Example: with an auto-select time of 10:00 and a tested time of 09:59, this throws and
         // carries the 10:00 epoch millis.
         if (testedTime.toInstant().toEpochMilli() < autoSelectTime) {
            throw new TriggeredExtendedDeliveryTooEarlyException(autoSelectTime);
         }
      }
   }

   /** Returns the next extended delivery send time, or null if none has been prepared. */
   public ZonedDateTime getNextExtendedDeliverySendTime() {

      return getNextExtendedDeliverySendTime(null);
   }

   /**
    * A null zone returns the stored value. Otherwise the same instant is expressed in the given
    * zone.
    */
   public ZonedDateTime getNextExtendedDeliverySendTime( TimeZone timeZone ) {

      if (mNextRepeatedDeliverySendTime == null) {
         return null;
      }

      if (null == timeZone) {
         return mNextRepeatedDeliverySendTime;
      } else {
         long ms = mNextRepeatedDeliverySendTime.toInstant().toEpochMilli();
         return CalendarUtil.createZonedDateTime(ms, timeZone);
      }
   }

   public static class ScheduledTimeExceedsExtendedPeriodException extends Exception {
   }

   public static class TriggeredExtendedDeliveryEncounteredException extends Exception {
   }

   /**
    * Carries the auto-select time in epoch millis for the caller.
    */
   public static class TriggeredExtendedDeliveryTooEarlyException extends Exception {
      public final long mAutoSelectTime;

      public TriggeredExtendedDeliveryTooEarlyException( long autoSelectTime ) {

         mAutoSelectTime = autoSelectTime;
      }
   }

   /**
    * Returns suggestion for value of {@code mNextRepeatedDeliverySendTime} not taking into account the previous value.
    * Takes the original time and repeatedly adds the interval until it is no longer before the current time.
    */
   private ZonedDateTime getNextZonedTimeWithinExtendedPeriod( ZonedDateTime startTime ) throws ScheduledTimeExceedsExtendedPeriodException {

      // Worked example: start Mon 09:00, interval 1 DAYS, now Wed 10:30 steps to Tue, Wed, then
      // Thu 09:00. A start equal to now is returned unchanged. The interval size must be positive,
      // or the loop does not advance.
      ZonedDateTime stopTime = mRepeatUntil == null? null: CalendarUtil.createZonedDateTime(mRepeatUntil);

      ZonedDateTime nextSendTime = CalendarUtil.createZonedDateTime(System.currentTimeMillis(), startTime);
      while (nextSendTime.isAfter(startTime)) {
         startTime = startTime.plus(mAutoRepeatIntervalSize, mAutoRepeatIntervalUnit.mChronoUnit);
      }
      // The until date is checked only after the loop, so this throws only when the first slot not
      // before now lies past it.
      if (stopTime != null && startTime.isAfter(stopTime)) {
         throw new ScheduledTimeExceedsExtendedPeriodException();
      }

      return startTime;
   }

   public void recordExtendedDeliverySuccess( int recipients, int contentVariantRef ) {

      recordExtendedDelivery(new ZDeliveryResult(recipients, contentVariantRef));
   }

   public void recordExtendedDeliveryError( String whyNot, int contentVariantRef ) {

      recordExtendedDelivery(new ZDeliveryResult(whyNot, contentVariantRef));
   }

   private void recordExtendedDelivery( ZDeliveryResult x ) {

      try (Sync.Lock l = Sync.getWriteLock(this)) {
         if (mExtendedDeliverySendLog == null) {
            mExtendedDeliverySendLog = new TreeMap<>();
         }
         // Entries are keyed by the current epoch millis, so two records in the same millisecond
         // keep only the later one.
         mExtendedDeliverySendLog.put(System.currentTimeMillis(), x);
         // Keeps only the newest 100 entries. The smallest key is the oldest, so the 101st record
         // drops the oldest entry and adds 1 to the deleted count.
         while (mExtendedDeliverySendLog.size() > MAX_EXTENDED_DELIVERY_LOG_SIZE) {
            Long k = mExtendedDeliverySendLog.firstKey();
            mExtendedDeliverySendLog.remove(k);
            mExtendedDeliverySendLogDeletedCount++;
         }
         setModified();
      }
   }

   public long getMostRecentExtendedDeliveryTime() {

      try (Sync.Lock l = Sync.getReadLock(this)) {
         if (mExtendedDeliverySendLog != null) {
            // Never empty here, because the map is created just before a put and trimming stops at
            // the cap. -1 means nothing has been recorded yet.
            return mExtendedDeliverySendLog.lastKey();
         }
         return -1;
      }
   }

   @Nullable
   public Vector<Pair<Long, ZDeliveryResult>> getExtendedDeliveryLog() {
      try (Sync.Lock l = Sync.getReadLock(this)) {

         if (null == mExtendedDeliverySendLog) {
            return null;
         }

         return mExtendedDeliverySendLog
            .descendingMap()
            .entrySet()
            .stream()
            .map(e -> new Pair<Long, ZDeliveryResult>(e.getKey(), e.getValue()))
            .collect(Collectors.toCollection(Vector::new));
      }
   }

   public int getExtendedDeliverySendLogDeletedCount() {

      return mExtendedDeliverySendLogDeletedCount;
   }

   /**
    * Either a success with a recipient count and null description, or a failure with a description
    * and 0 recipients. isFailed checks only the description.
    */
   public static class ZDeliveryResult implements Serializable {
      private static final long serialVersionUID = 7518137141591597175L;

      public final int mDeliveredRecipients;

      public final String mSendFailureDescription;

      public final int mContentVariantRef;

      private ZDeliveryResult( int deliveredRecipients, String sendFailureDescription, int contentVariantRef ) {

         mDeliveredRecipients = deliveredRecipients;
         mSendFailureDescription = sendFailureDescription;
         mContentVariantRef = contentVariantRef;
      }

      public ZDeliveryResult( int deliveredRecipients, int contentVariantRef ) {

         this(deliveredRecipients, null, contentVariantRef);
      }

      public ZDeliveryResult( String sendFailureDescription, int contentVariantRef ) {

         this(0, sendFailureDescription, contentVariantRef);
      }

      public boolean isFailed() {

         return mSendFailureDescription != null;
      }
   }
}
