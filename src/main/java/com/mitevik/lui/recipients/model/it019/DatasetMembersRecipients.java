/*
 * Supplies the recipients of a mail job from a dataset source. Its state sits in volatile fields
 * guarded by the Sync read/write lock on this instance. validateAndPrepareForSending takes the
 * write lock, has the source prepare its subscriber filter, then checks a clone of the source for
 * compatibility. getHostedRecipients and getOnDemandRecipients take the read lock and wrap a
 * source iterator and a DatasetMembersFilter, which share one usedColumns vector, in a
 * HostedRecipientsIterator. The four private setters assert that the caller already holds the
 * write lock, while setmHeaders takes the lock itself.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.IncompatibleOrMissingSourceJobException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling;
import com.mitevik.lui.recipients.model.DatasetMembersFilter;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.OnDemandRecipientList;
import com.mitevik.lui.recipients.model.OnDemandSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

/**
 * Recipients of type "Dataset Members"
 */
public class DatasetMembersRecipients extends Recipients implements SendableRecipientsInfo, StaggerableRecipients, SimpleHostedRecipients
{
   private static final long serialVersionUID = -8558024409189083928L;

   private volatile ListHeaders mListHeaders;

   /**
    * Most methods dereference this directly; only replaceSourceJob checks it for null.
    */
   private volatile DatasetMembersSource mSource;

   // just-in-time recipients count
   private volatile ZJustInTimeRecipientsCount mJustInTimeRecipientsCount;

   // sample recipients (stored as a vector of recipients, each a vector of column values)
   private volatile Vector<Vector<String>> mSampleRecipients;

   // the settings for staggered sending
   private volatile ZStaggeredSendingSettings mStaggeredSendingSettings;




   /**
    * Source, headers, counts, samples and stagger settings all start as null until set.
    */
   public DatasetMembersRecipients(MailJob job)
   {
      super(job);
   }

   // implement SendableRecipientsInfo interface
   @Override
   public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(User user, boolean isResume)
         throws InternalServerException, Recipients.ValidateBeforeSendingException, ListContainer.DatasetNotFoundException,
         SubscriberListSegment.SegmentNoLongerAvailableException
   {
      try
      {
         // The write lock is held across both preparation and verification, so mSource cannot be
         // swapped between the two steps.
         try(Sync.Lock writeLock = Sync.getWriteLock(this))
         {
            try
            {
               // Passes true for a fresh send and false for a resume.
               mSource.verifyAndPrepareSubscribersFilterForDelivery(!isResume, user);
            }
            catch (TrackedLinkNotFoundInSourceOfFollowUpJobException exc)
            {
               // This exception is treated as impossible here and is rethrown as an Error that
               // keeps the cause.
               throw new Error("Not supposed to happen", exc);
            }

            // Verification runs on a clone, so whatever verifyCompatibility does lands on the copy
            // and not on mSource.
            DatasetMembersSource s = (DatasetMembersSource) mSource.clone();
            HostedObjectCompatibilityVerificationResult hocvr = s.verifyCompatibility(s.getmListContainer(user), user, null);
            ExternalResourceVerificationResult verificationResult = hocvr.mExternalResourceVerificationResult;
            // Any result other than FULL_RESET_REQUIRED is escalated to FULL_RESET_REQUIRED when
            // incompatible nodes exist. A result that already requires a full reset is kept, and
            // the error info is passed through unchanged.
            if (verificationResult != ExternalResourceVerificationResult.FULL_RESET_REQUIRED && hocvr.containsIncompatibleNodes())
               verificationResult = ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
            return new Pair<ExternalResourceVerificationResult, ZErrorInfo>(verificationResult, hocvr.mErrorInfo);
         }
      }
      catch (HostedListBase.ListNotFoundException exc)
      {
         // Not supposed to happen
         throw new Error("not supposed to happen");
      }
      catch (IncompatibleOrMissingSourceJobException exc)
      {
         // Both source-job failures reach the caller as a ValidateBeforeSendingException that
         // wraps the original.
         throw new Recipients.ValidateBeforeSendingException(exc);
      }
      catch (JobResponseRecipients.OriginalJobDeletedException exc)
      {
         throw new Recipients.ValidateBeforeSendingException(exc);
      }
   }

   @Override
   public boolean hasRecipientNames(CacheScope ltdCacheSupport)
   {
      // Names count as present exactly when the source has name column indexes configured.
      return mSource.getmNameColumnIndexes() != null;
   }

   // getters/setters

   /**
    * Gets the list source for the recipient list. This function returns an internal reference.
    */
   @Override
   public DatasetMembersSource getmSource()
   {
      return mSource;
   }
   /**
    * Sets the list source for the recipient list. This function is strictly internal and must be used with great care.
    */
   private void setmSource(DatasetMembersSource source)
   {
      assert Sync.hasWriteLock(this);
      // The source is petrified before it is published through the volatile field.
      source.petrify();
      mSource = source;
   }

   @Override
   public void replaceSourceJob(String srcJobId, MailJob newSrcJob, CacheScope ltdCacheSupport) throws InternalServerException
   {
      try(Sync.Lock writeLock = Sync.getWriteLock(this))
      {
         // With no source set there is nothing to replace, so the call does nothing.
         if (mSource != null)
         {
            mSource.replaceSourceJob(srcJobId, newSrcJob, ltdCacheSupport);
         }
      }
   }

   @Override
   public @Nullable Collection<String> getSourceJobIDs(@Nullable CacheScope ltdCacheSupport) throws InternalServerException
   {
      return mSource.getSourceJobIDs(ltdCacheSupport);
   }

   @Override
   public DatasetMembersSource getSource()
   {
      return getmSource();
   }

   @Override
   public Headers getmHeaders()
   {
      // Both header getters return the same field, typed here as Headers and in getHeaders as
      // ListHeaders.
      return mListHeaders;
   }

   @Override
   public ListHeaders getHeaders()
   {
      return mListHeaders;
   }

   @Override
   public void setmHeaders(Headers headers)
   {
      try(Sync.Lock writeLock = Sync.getWriteLock(this))
      {
      assert headers != null :
         "Do not set the container class to null. Instead, modify the member of the container class";

         // Only ListHeaders is accepted; any other Headers subtype makes the cast below throw
         // ClassCastException.
         headers.petrify();
      mListHeaders = (ListHeaders) headers;
      }
   }

   public ZJustInTimeRecipientsCount getmJustInTimeRecipientsCount()
   {
      return mJustInTimeRecipientsCount;
   }

   private void setmJustInTimeRecipientsCount(ZJustInTimeRecipientsCount justInTimeRecipientsCount)
   {
      assert Sync.hasWriteLock(this);
      mJustInTimeRecipientsCount = justInTimeRecipientsCount;
   }

   public Vector<Vector<String>> getmSampleRecipients ()
   {
      // The volatile field is read once, so the null check and the copy see the same vector.
      Vector<Vector<String>> sampleRecipients = mSampleRecipients;
      if (sampleRecipients == null)
         return null;
      else
      {
         // Copies two levels: the outer vector and every row vector are cloned, while the String
         // cells are shared. For 3 sample rows this builds 4 new vectors, so callers can edit rows
         // without touching the stored samples.
         Vector<Vector<String>> vClonedSampleRecipients = (Vector<Vector<String>>) sampleRecipients.clone();
         for (int i = 0; i < vClonedSampleRecipients.size(); i++)
            vClonedSampleRecipients.setElementAt((Vector<String>) vClonedSampleRecipients.elementAt(i).clone(), i);

         return vClonedSampleRecipients;
      }
   }

   private void setmSampleRecipients ( Vector<Vector<String>> vecSampleRecipients )
   {
      assert Sync.hasWriteLock(this);
      mSampleRecipients = vecSampleRecipients;
   }

   @Override
   public ZStaggeredSendingSettings getmStaggeredSendingSettings()
   {
      return mStaggeredSendingSettings;
   }

   private void setmStaggeredSendingSettings(ZStaggeredSendingSettings staggeredSendingSettings)
   {
      assert Sync.hasWriteLock(this);
      mStaggeredSendingSettings = staggeredSendingSettings;
   }


   @Override
   public HeaderUsageType getHeaderUsageType()
   {
      // Always mail merge, so list columns feed the merge and are never ignored.
      return HeaderUsageType.MAILMERGE;
   }

   @Override
   public String getBulkToFieldNamePart()
   {
      return null;
   }


   @Override
   public String getBulkToFieldAddressPart()
   {
      return null;
   }


   @Override
   public boolean isTrackingTypeSupported(TrackingType trackingType)
   {
      // Every tracking type is accepted.
      return true;
   }

   @Override
   public HostedRecipientsIterator getHostedRecipients(
         StreamingConnectionWrapper conn, Integer variantId)
   throws InternalServerException, ListContainer.DatasetNotFoundException, MessageForUserException,
   HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, SubscriberListSegment.SegmentNoLongerAvailableException
   {
      // The read lock covers only the building of the iterators, and it is released when the
      // method returns.
      try(Sync.Lock readLock = Sync.getReadLock(this))
      {
         final User me = mMyJob.getmOwner();
         // A job without an owner cannot be sent, so a user-facing message key is raised.
         if (me == null)
            throw new MessageForUserException("app.err.sendExceptionAuthorizerHasMoved");

         // A null variant is encoded as -1.
         if (variantId == null)
            variantId = -1;

         String flowUpJobId = null;
         RepeatedDeliveryDuplicateHandling dupHandling = mMyJob.getmScheduleInfo().getmRepeatedDeliveryDuplicateHandling();

         // Only a job already in HANDLED_OK with a policy other than ALLOW_ALL passes its own ID
         // for duplicate suppression. For example, with SUPPRESS_FOR_VARIANTS and variant 3, the
         // ID is passed and variant 3 is kept. Any other suppressing policy forces the variant to
         // -1.
         if (mMyJob.getmState() == StateType.HANDLED_OK && dupHandling != RepeatedDeliveryDuplicateHandling.ALLOW_ALL)
         {
            flowUpJobId = mMyJob.getmID();

            if (dupHandling != RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_VARIANTS)
               variantId = -1;
         }

         // shared between the source iterator and the filter
         Vector usedColumns = new Vector<>();

         // The inner iterator and the filter receive the same usedColumns instance, which is how
         // they share it.
         HostedObjectSourceRecipientsIterator innerRcpIter
            = new HostedObjectSourceRecipientsIterator(conn, mSource, null, me, null, flowUpJobId,
                  variantId, true, usedColumns, null);

         // The filter gets the non-streaming view of the connection and, unlike the on-demand
         // path, the job itself.
         HostedRecipientsIterator rcpIter = new HostedRecipientsIterator(innerRcpIter,
               DatasetMembersFilter.create(me, mSource, mMyJob.getmSendDate(), conn.asNonStreaming(), null, usedColumns, mMyJob, null));

         return rcpIter;
      }
      catch (SQLException exc)
      {
         // Database failures are wrapped as an InternalServerException.
         throw new InternalServerException("Error getting recipient iterator for dataset", exc);
      }
      catch (HostedListBase.ListNotFoundException exc)
      {
         // Not supposed to happen
         throw new Error("Not supposed to happen");
      }
      catch (SourceOfFollowUpJobWasDeletedException exc)
      {
         // Follow-up-source exceptions declared by the iterator are treated as impossible here and
         // become an Error without a cause.
         throw new Error("not supposed to happen");
      }
      catch (SourceOfFollowUpJobYetUndeliveredException exc)
      {
         throw new Error("not supposed to happen");
      }
      catch (SourceOfFollowUpJobNotPersonallyTrackedException exc)
      {
         throw new Error("not supposed to happen");
      }
      catch (TrackedLinkNotFoundInSourceOfFollowUpJobException exc)
      {
         throw new Error("not supposed to happen");
      }
      catch (UrlRefNotFoundInSourceOfFollowUpJobException exc)
      {
         throw new Error("not supposed to happen");
      }
   }

   @Override
   public HostedRecipientsIterator getOnDemandRecipients(OnDemandRecipientList recipientSelection,
         StreamingConnectionWrapper conn, boolean markAsSent)
   throws ListContainer.DatasetNotFoundException, DatasetMembersSource.SelectedDatasetIncompleteException,
   HostedRecipientListSource.SelectedHostedListIncompleteException, HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException,
   MessageForUserException, InternalServerException
   {
      try(Sync.Lock readLock = Sync.getReadLock(this))
      {
         final User me = mMyJob.getmOwner();
         // The missing-owner check matches the hosted path.
         if (me == null)
            throw new MessageForUserException("app.err.sendExceptionAuthorizerHasMoved");

         // shared between the source iterator and the filter
         Vector usedColumns = new Vector<>();
         String flowUpJobId = null;
         // When markAsSent is true, the job ID is passed so that delivered recipients are recorded
         // against this job; otherwise null is passed.
         if (markAsSent)
            flowUpJobId = mMyJob.getmID();
         OnDemandSourceRecipientsIterator innerRcpIter = new OnDemandSourceRecipientsIterator(recipientSelection, me, mSource, conn, usedColumns, flowUpJobId);

         // Unlike the hosted path, this filter gets the selection's force-delivery flag and a null
         // job.
         HostedRecipientsIterator rcpIter = new HostedRecipientsIterator(innerRcpIter,
               DatasetMembersFilter.create(me, mSource, mMyJob.getmSendDate(), conn.asNonStreaming(),
                     recipientSelection.mForceDelivery, usedColumns, null, null));

         return rcpIter;
      }
      catch (SubscriberListSegment.SegmentNoLongerAvailableException exc)
      {
         // A missing segment is turned into a user message here, whereas getHostedRecipients lets
         // SegmentNoLongerAvailableException propagate.
         throw new MessageForUserException("app.err.sendExceptionSegmentNotFound");
      }
      catch (ZXObjectStoreException exc)
      {
         // Object-store and SQL failures are reported with the same message.
         throw new InternalServerException("Error getting on-demand recipient iterator for dataset", exc);
      }
      catch (SQLException exc)
      {
         throw new InternalServerException("Error getting on-demand recipient iterator for dataset", exc);
      }
      catch (HostedListBase.ListNotFoundException exc)
      {
         // Not supposed to happen
         throw new Error("Not supposed to happen");
      }
      catch (IncompatibleOrMissingSourceJobException exc)
      {
         throw new Error("Not supposed to happen");
      }
   }
}
