/*
 * Variant mail job recipients of an A/B split job hand almost every query (headers, source,
 * tracking, names, completion) to a shared parent ABSplitRecipients. Locally they keep only a
 * start index and row count into the parent's final recipients list, plus up to ten sample rows.
 * setRecipientRange fixes that slice and fills the samples. getRecipientsForDelivery opens the
 * parent's final recipients stream and skips to the start index with
 * VariantParsedRecipientsRowIterator. It then wraps that stream in a hosted or plain recipients
 * iterator, chosen by the kind of parent. Locks are taken in the order split job, variant job,
 * this object, and extended repeat delivery rebuilds the parent's final list and reads it whole
 * from index 0.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.recipients.model.ParsedRecipientsRowIterator;
import com.mitevik.lui.recipients.model.RecipientsIterator;
import com.mitevik.lui.recipients.model.RecipientsIteratorBase;
import com.mitevik.lui.recipients.model.SendableHostedRecipientsIterator;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Recipients object for variant mail jobs of A/B split jobs
 */
public class ABSplitJobVariantRecipients extends Recipients implements SendableRecipientsList, StaggerableRecipients {
  private static final long serialVersionUID = 9100294905153199473L;

  /**
   * Excluded from Java serialization, so after deserialization it stays null until
   * initParentRecipients sets it. getmSource, getSourceJobIDs, replaceSourceJob and
   * updateHostedObjectsForJobResponse check for null; the other delegating methods do not.
   */
  private transient volatile ABSplitRecipients mParentRecipients;
  /**
   * Zero-based row position in the parent's final recipients where this variant's slice begins. It
   * is set by setRecipientRange and reset to 0 by cleanupAfterCopy for just-in-time sources.
   */
  private volatile long mRecipientsStartIndex;
  /**
   * Number of rows in this variant's slice; 0 leaves the samples null and makes the general
   * delivery path yield no rows.
   */
  private volatile long mRecipientsCount;
  /**
   * At most ten rows read from the start of the slice, or null when the count is not positive or
   * after data protection cleanup.
   */
  private volatile Vector<Vector<String>> mSampleRecipients;

  public ABSplitJobVariantRecipients(MailJob myJob, ABSplitJob splitJob) {
    super(myJob);
    // The split job's recipients are cast to ABSplitRecipients, so any other recipients type fails
    // here with a ClassCastException.
    mParentRecipients = (ABSplitRecipients)splitJob.getmRecipients();
  }

  /**
   * Init final recipients of the parent A/B split job, unless the split has already been completed.
   * 
   * @param myself
   *          the variant recipients, must not be null
   * @param user
   *          user, for which list is fetched */
  public static void initFinalRecipients(ABSplitJobVariantRecipients myself, @NotNull User user) throws IllegalNewVariantJobStateException,
		  ABSplitJob.SplitException, InternalServerException {
	  // The parent recipients' job is the A/B split job that owns all variant jobs.
	  final ABSplitJob abSplitJob = myself.getmParentRecipients().getmMyJob();

	  // We only allow init of final recipients if all variant jobs have been scheduled
	  Iterator<MailJob> variantJobsIt = abSplitJob.getVariantJobs();
	  // Every variant is checked first: a single variant still in state NEW aborts with
	  // IllegalNewVariantJobStateException before the completion check or any split work.
	  while (variantJobsIt.hasNext()) {
		  MailJob job = variantJobsIt.next();
		  if (job.getmState() == StateType.NEW)
			  throw new IllegalNewVariantJobStateException(job);
	  }

	  // Don't do anything if split recipients already completed
	  if (myself.getmParentRecipients().ismSplitCompleted())
		  return;

	  // Reached only when no variant is NEW and the split is not yet completed; the split job
	  // itself builds the final recipients for the given user.
	  abSplitJob.initFinalRecipients(user);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.SendableRecipientsList#validateAndPrepareForSending(com.mitevik.lui.model.it019.User,
   * boolean) */
  @Override
  public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(User user, boolean calledFromUI) throws InternalServerException, Recipients.ValidateBeforeSendingException,
      HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
    try (Sync.Lock l = Sync.getWriteLock(this)) {
      // Once the split has completed, validation is skipped and OK_UNCHANGED is returned with null
      // error info; otherwise the parent's validation result is passed through.
      if (mParentRecipients.ismSplitCompleted()) {
        return new Pair<ExternalResourceVerificationResult, ZErrorInfo>(ExternalResourceVerificationResult.OK_UNCHANGED, (ZErrorInfo) null);
      }
      else {
        return mParentRecipients.validateBeforeSending(user, calledFromUI);
      }
    }
  }

  /**
   * @return the parent recipients object */
  public ABSplitRecipients getmParentRecipients() {
    return mParentRecipients;
  }

  @Override
  public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
    // A target group parent wraps inner recipients, and staggered settings are read from that
    // inner object. If the chosen object is not StaggerableRecipients, null is returned and no
    // staggering settings apply.
    ABSplitRecipients recipients = mParentRecipients instanceof ABSplitTargetGroupRecipients ? 
    		((ABSplitTargetGroupRecipients)mParentRecipients).getmInnerRecipients() : mParentRecipients;  
    if (recipients instanceof StaggerableRecipients)
      return ((StaggerableRecipients)recipients).getmStaggeredSendingSettings();
    else
      return null;  
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#replaceSourceJob(java.lang.String, com.mitevik.lui.model.it019.MailJob,
   * com.mitevik.lui.model.it019.CacheScope) */
  @Override
  public void replaceSourceJob(String oldID, MailJob newJob, CacheScope parentJobCacheScope) throws InternalServerException {
    try (Sync.Lock l = Sync.getWriteLock(this)) {
      ABSplitRecipients parentRecipients = getmParentRecipients();
      if(parentRecipients != null){
        // Source jobs are held by the shared parent, so the replacement is made there and affects
        // every variant that shares it.
        parentRecipients.replaceSourceJob(oldID, newJob, parentJobCacheScope);
  }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#getSourceJobIDs(com.mitevik.lui.model.it019.CacheScope) */
  @Override
  @Nullable public Collection<String> getSourceJobIDs(@Nullable CacheScope parentJobCacheScope) throws SQLException, InternalServerException {
    ABSplitRecipients parentRecipients = getmParentRecipients();
    if(parentRecipients == null){
      return null;
    }
    // Starts from the parent's source job IDs, which may be null.
    Collection<String> jobIDs = parentRecipients.getSourceJobIDs(parentJobCacheScope);

    ABSplitJob splitJob = parentRecipients.getmMyJob();
    MailJob mainJob = splitJob.getmMainJob();
    // When this variant's job is the split's main job, the result becomes a sorted TreeSet of the
    // parent's IDs plus every variant job ID. For example, parent IDs {"a"} and variants "v2" and
    // "v1" give [a, v1, v2], and duplicates collapse.
    if (mainJob != null && mainJob.getmID().equals(mMyJob.getmID())) {
      // We ourselves are the main job, so the IDs of the variant jobs are added to the source job IDs
      TreeSet<String> jobAndVariantIDs = new TreeSet<>();
      if (jobIDs != null){
        jobAndVariantIDs.addAll(jobIDs);
      }
      
      // Add variants themselves
      for (Iterator<MailJob> variantJobIt = splitJob.getVariantJobs(); variantJobIt.hasNext(); ) {
        MailJob variantJob = variantJobIt.next();
        jobAndVariantIDs.add(variantJob.getmID());
      }
      return jobAndVariantIDs;
    }
    
    // For any other variant, the parent's collection is returned unchanged, which may be null.
    return jobIDs;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.SendableRecipientsList#getSource() */
  @Override
  public RecipientsSource getSource() {
    return getmSource();
  }

  @Override
  public Headers getmHeaders() {
    // Headers are never stored on the variant; reads and writes both go to the shared parent, so
    // setting them here changes them for all variants.
    return mParentRecipients.getmHeaders();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#setmHeaders(com.mitevik.lui.recipients.model.Headers) */
  @Override
  public void setmHeaders(Headers pHeaders) {
    try (Sync.Lock l = Sync.getWriteLock(this)) {
      mParentRecipients.setmHeaders(pHeaders);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#getHeaderFields() */
  @Override
  public HeaderFieldsCollection getHeaderFields() {
    return mParentRecipients.getHeaderFields();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#updateHostedObjectsForJobResponse() */
  @Override
  public void updateHostedObjectsForJobResponse() throws InternalServerException {
    try (Sync.Lock l = Sync.getWriteLock(this)) {
      if (mParentRecipients != null) {
        // The parent updates its hosted objects for this variant's own job, not for the split job.
        mParentRecipients.updatedHostedObjectsForJobResponse(this.getmMyJob());
      }
    }
  }

  @Override
  public boolean hasRecipientNames(CacheScope cacheScope) {
    return mParentRecipients.hasRecipientNames(cacheScope);
  }

  @Override
  public String getRecipientNameField() {
    return mParentRecipients.getRecipientNameField();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#getmSource() */
  @Override
  public RecipientsSource getmSource() {
    ABSplitRecipients parent = mParentRecipients;
    return parent == null ? null : parent.getmSource();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#isTrackingTypeSupported(com.mitevik.lui.model.it019.TrackingType) */
  @Override
  public boolean isTrackingTypeSupported(TrackingType pTrackingType) {
    return mParentRecipients.isTrackingTypeSupported(pTrackingType);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#getHeaderUsageType() */
  @Override
  public HeaderUsageType getHeaderUsageType() {
    return mParentRecipients.getHeaderUsageType();
  }

  /**
   * Returns the recipients type of the parent job, which led to the creation of the A/B split
   * 
   * @return the recipients type of the parent job, which led to the creation of the A/B split */
  public RecipientsType getParentRecipientsType() {
    return mParentRecipients.getmRecipientsType();
  }

  /**
   * Get the bulk "To" field name / part as defined in the account options
   */
  @Override
  public String getBulkToFieldNamePart() {
    return mParentRecipients.getBulkToFieldNamePart();
  }

  /**
   * Get the bulk "To" field address / part as defined in the account options
   */
  @Override
  public String getBulkToFieldAddressPart() {
    return mParentRecipients.getBulkToFieldAddressPart();
  }

  @Override
  public SendableRecipientIterator<? extends SendableRecipient> getRecipientsForDelivery(User user, StreamingConnectionWrapper conn)
      throws InternalServerException, MessageForUserException, HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, SubscriberListSegment.SegmentNoLongerAvailableException,
      ListOrGroupFieldsNowIncompatibleException, Recipients.ValidateBeforeSendingException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException {
    // No lock on the job may be held when this is called
    assert !Sync.hasLock(getmMyJob()) : "No locks held during recipient query";
    // Extended repeat type selects the path that rebuilds the parent's final recipients for an
    // already handled job.
    boolean isExtended = mMyJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED;
    // With assertions enabled, a job in the HANDLED list may be read only in extended mode.
    assert mMyJob.getmState().mMatchingJobList != JobListType.HANDLED || isExtended : "should not access previously handled job recipients unless in extended mode!";

    Headers parentHeaders = mParentRecipients.getmHeaders();
    // Without parent headers, null is returned before any lock is taken or stream opened.
    if (parentHeaders == null) {
      return (SendableRecipientIterator<? extends SendableRecipient>)null;
    }
    
    // Look up the parent A/B split job via the job cache to lock on it
    ABSplitJob splitJob = LUIMain.getJobCache().getABSplitJob(mMyJob.getParentABSplitJobID());

    // Locks are acquired from the split job down to this object, and try-with-resources releases
    // them in reverse order.
    try (Sync.Lock l1 = Sync.getWriteLock(splitJob);
    		Sync.Lock l2 = Sync.getWriteLock(getmMyJob());
    		Sync.Lock l3 = Sync.getWriteLock(this)){

      boolean isHostedRecipientList = mParentRecipients instanceof ABSplitTargetGroupRecipients
          && ((ABSplitTargetGroupRecipients) mParentRecipients).getmTargetGroup() instanceof TargetGroupHostedRecipientList;
      boolean isDatasetMembers = mParentRecipients instanceof ABSplitTargetGroupRecipients
          && ((ABSplitTargetGroupRecipients) mParentRecipients).getmTargetGroup() instanceof TargetGroupDatasetMembers;
        // The success flag decides who closes the stream: on success the returned iterator holds
        // it open, and on any failure the finally block closes it.
        DataInputStream dis = null;
        boolean success = false;
        
        try {
          long recipientsCount;
          long recipientsStartIndex;
          PersistentLargeObject recipientsList;

          // For an extended, already handled job, the steps run in this order: validate against
          // current lists, clean up for data protection, clear the old split error and info,
          // rebuild the final recipients, and store the parent. Only then is the new list read.
          if (isExtended && mMyJob.getmState().mMatchingJobList == JobListType.HANDLED) {
            // Validate before sending and prepare for extended mode
            Pair<ExternalResourceVerificationResult, ZErrorInfo> validationOutput = mParentRecipients.validateBeforeSending(user, false);
        
            // Any result other than OK_UNCHANGED means the list or group definition changed, and
            // delivery aborts; a null validation output lets delivery continue.
            if (validationOutput != null && validationOutput.mFirst != ExternalResourceVerificationResult.OK_UNCHANGED) {
              throw new ListOrGroupFieldsNowIncompatibleException(new ActionError("hosted.err.sendExceptionListOrGroupDefinitionChanged"));
            }
            mParentRecipients.checkIfDataProtectionCleanupNeededAndCleanupIfNecessary();
            // Clear split exception and split info on parent:
            mParentRecipients.clearPreviousSplitException();
            mParentRecipients.resetSplitInfo();
            // Prepare final recipients again:
            mParentRecipients.prepareFinalRecipients(user, false);
            // Store:
            mParentRecipients.store();
            
            // Use all final recipients, starting at the beginning:
            recipientsList = mParentRecipients.getFinalRecipients();
            if (recipientsList == null) {
              return null;
            }
            else {
              recipientsStartIndex = 0;
              // In extended mode, the variant's stored range is ignored and the whole rebuilt list
              // is used, from row 0 for its nested size.
              recipientsCount = recipientsList.getNestedSize();
            }
          }
          // General case
          else { 
              recipientsList = mParentRecipients.getFinalRecipients();
              if (recipientsList == null) {
                return null;
              }
              else {
                // The general case reads only this variant's slice as stored by setRecipientRange.
                recipientsCount = mRecipientsCount;
                recipientsStartIndex = mRecipientsStartIndex;
              }
            }

          dis = new DataInputStream(recipientsList.getInputStream());
          RecipientsIteratorBase sendableRecipients;
          // Hosted recipient lists and dataset members take merge info from the target group's
          // inner recipients. Job responses with a hosted object source take it from the parent
          // itself. All other sources use a plain RecipientsIterator keyed by the parent's e-mail
          // header index.
          if (isHostedRecipientList) {
             sendableRecipients = new SendableHostedRecipientsIterator(new VariantParsedRecipientsRowIterator(dis, recipientsStartIndex, recipientsCount), dis,
            		 ((ABSplitHostedRecipientListRecipients)((ABSplitTargetGroupRecipients)mParentRecipients).getmInnerRecipients()).getMergeInfo());
            }
          else if (isDatasetMembers) {
            sendableRecipients = new SendableHostedRecipientsIterator(new VariantParsedRecipientsRowIterator(dis, recipientsStartIndex, recipientsCount), dis,
           		 ((ABSplitDatasetMembersRecipients)((ABSplitTargetGroupRecipients)mParentRecipients).getmInnerRecipients()).getMergeInfo());
          }
          else if (mParentRecipients instanceof ABSplitJobResponseRecipients && ((ABSplitJobResponseRecipients)mParentRecipients).getmConditions().isHostedObjectSource()) {
            sendableRecipients =
                new SendableHostedRecipientsIterator(new VariantParsedRecipientsRowIterator(dis, recipientsStartIndex, recipientsCount), dis, ((ABSplitJobResponseRecipients)mParentRecipients).getMergeInfo());
          }
          else {
            sendableRecipients = new RecipientsIterator(new VariantParsedRecipientsRowIterator(dis, recipientsStartIndex, recipientsCount), dis, parentHeaders.getmEMailHeaderIndex());
          }
          success = true;
          return sendableRecipients;
        } catch (ZXObjectStoreException | ABSplitJob.SplitException | ExceptionAwareIterator.IteratorException e) {
          // Store, split and iteration failures all surface as InternalServerException, and the
          // finally block still closes the stream.
          throw new InternalServerException("Error getting recipients", e);
        }
        finally{
          // Errors while closing are swallowed so they do not hide the exception already being
          // thrown.
          if (!success && dis != null) {
            try {
              dis.close();
            }
            catch (Exception ignored) {}
          }
        }
  }
  }

  @Override
  public void cleanupForDataProtection() throws InternalServerException {
    // Takes a read lock on the split job and then a write lock on this object, matching the
    // top-down order used for delivery.
    try (Sync.Lock l1 = Sync.getReadLock(mParentRecipients.getmMyJob());Sync.Lock l2 = Sync.getWriteLock(this)){
      // This variant's samples are dropped and marked modified whatever the parent decides next.
      mSampleRecipients = null;
      setModified();
      // A true result means the parent performed its cleanup; otherwise the log records that
      // cleanup is postponed until the delivery of the last variant.
      if (mParentRecipients.checkIfDataProtectionCleanupNeededAndCleanupIfNecessary()) {
        LUIMain.sLogger.log(this, "All variants of parent A/B split are handled, cleanup performed successfully.");
      }
      else {
        LUIMain.sLogger.log(this, "Parent A/B split job still has unhandled variants, postponing cleanup until delivery of last variant");
      }
    }
  }

  @Override
  public boolean ismComplete() {
    return mParentRecipients.ismComplete();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.mitevik.lui.recipients.model.Recipients#cleanupAfterCopy() */
  @Override
  public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException {
    try (Sync.Lock l = Sync.getWriteLock(this)) {
      RecipientsSource recpSource = mParentRecipients.getmSource();
      // For a just-in-time source, the copy loses its range and samples, so it reads no rows until
      // setRecipientRange runs again.
      if (recpSource != null && recpSource.isJustInTime()) {
        mRecipientsStartIndex = 0;
        mRecipientsCount = 0;
        mSampleRecipients = null;
      }

      // The superclass cleanup runs in every case, after the variant-specific reset and still
      // under the write lock.
      super.cleanupAfterCopy();
    }
  }
  
  public static class IllegalNewVariantJobStateException extends Exception {
    public IllegalNewVariantJobStateException(MailJob newJob) {
      // Raised by initFinalRecipients when a variant job is still NEW; the message carries that
      // job's ID.
      super("Unexpected variant job with ID '" + newJob.getmID() + "' and state 'new' found during sampling delivery");
    }
  }

  /**
   * Updates parent recipients of this object.
   * 
   * @param parentRecipients
   *          parent recipients to update
   */
  public void initParentRecipients(ABSplitRecipients parentRecipients) {
    try (Sync.Lock l = Sync.getWriteLock(this)) {
      // Replaces the parent link, which is also how the transient field gets a value again after
      // deserialization.
      this.mParentRecipients = parentRecipients;
    }
  }

  /**
   * Sets the recipient range
   * 
   * @param startIndex
   *          start of recipient range
   * @param count
   *          amount of recipients to include in range
   */
  public void setRecipientRange(long startIndex, long count) throws ZXObjectStoreException, ExceptionAwareIterator.IteratorException {
    try (Sync.Lock l = Sync.getWriteLock(this)) {
      mRecipientsStartIndex = startIndex;
      mRecipientsCount = count;

      // A count of zero or less skips reading entirely and clears the samples.
      if (mRecipientsCount > 0) {
        Vector sampleRecipients = new Vector<>();
        DataInputStream dis = null;

        try {
          // A value of -1 means the column count is not yet known. It is taken from hosted merge
          // info where available, otherwise from the size of the first sample row.
          int sampleRecipientsCount = -1;
          if (mParentRecipients instanceof ABSplitTargetGroupRecipients) {
        	  ABSplitRecipients innerRecipients = ((ABSplitTargetGroupRecipients)mParentRecipients).getmInnerRecipients();
            // Only hosted recipient list inner recipients supply a column count here; other inner
            // types, such as dataset members, fall back to the first row's size.
            if (innerRecipients instanceof ABSplitHostedRecipientListRecipients) {
                ABSplitHostedRecipientListRecipients hostedRecipients = (ABSplitHostedRecipientListRecipients) innerRecipients;
                sampleRecipientsCount = hostedRecipients.getMergeInfo().getMergeValueCount();
            }
          }
          else if (mParentRecipients instanceof ABSplitJobResponseRecipients) {
            ABSplitJobResponseRecipients jobResponseRecipients = (ABSplitJobResponseRecipients)mParentRecipients;
            ABSplitHostedRecipientMergeInfo info = jobResponseRecipients.getMergeInfo();
            if (info != null) {
              sampleRecipientsCount = info.getMergeValueCount();
            }
          }
          // The same slice iterator used for delivery reads the parent's final recipients, so the
          // samples are the first rows that this variant will send.
          dis = new DataInputStream(mParentRecipients.getFinalRecipients().getInputStream());
          VariantParsedRecipientsRowIterator recipients = new VariantParsedRecipientsRowIterator(dis, mRecipientsStartIndex, mRecipientsCount);
          int index = 0;
          // hasNext is tested before the postfix increment. Rows are taken while index is 0 to 9,
          // and the eleventh pass sees 10 and stops, giving at most ten samples; a shorter slice
          // simply ends sooner.
          while (recipients.hasNext() && index++ < 10) { // only take 10 matching entries
            ParsedRecipientRow row = recipients.next();
            Vector<String> values = row.mSplittedRow;
            if (sampleRecipientsCount == -1) {
              // The column count is fixed from the first row and then reused for every later row.
              sampleRecipientsCount = values.size();
            }
            VectorBean sampleRecipient = new VectorBean(sampleRecipientsCount);
    
            // Only the first sampleRecipientsCount values of each row are copied, so merge info
            // can drop trailing columns.
            for (int i = 0; i < sampleRecipientsCount; i++) {
              String value = values.elementAt(i);
              sampleRecipient.setElements(i, value);
            }
            sampleRecipients.add(sampleRecipient);
          }
        } finally {
          if (dis != null) {
            try {
              dis.close();
            } catch (IOException ignored) {}
          }
        }
        // Samples are published only after the stream is read and closed, still under the write
        // lock.
        mSampleRecipients = sampleRecipients;
      }
      else {
        mSampleRecipients = null;
      }
      // Flags the object as changed so the new range and samples get persisted.
      mIsModified = true;
    }
  }

  /**
   * Returns amount of variant recipients
   * 
   * @return amount of variant recipients */
  public long getmRecipientsCount() {
    return mRecipientsCount;
  }

  /**
   * Returns sample recipients for variant recipients
   * 
   * @return sample recipients for variant recipients */
  public Vector<Vector<String>> getmSampleRecipients() {
    return mSampleRecipients;
  }

  /**
   * Returns start index of recipient range
   * 
   * @return start index of recipient range */
  public long getmRecipientsStartIndex() {
    return mRecipientsStartIndex;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.mitevik.lui.recipients.model.Recipients#release(java.util.Vector, java.lang.String) */
  @Override
  public void release(Vector<ReleaseDemander> pDemanders, String pFileID) throws InternalServerException {
    try (Sync.Lock l = Sync.getWriteLock(this)) {
      // Only our own file is deleted, resources of the parent recipients are not released.
      try {
        // Only the given file ID is deleted from the store; the shared parent's files stay for the
        // other variants.
        LUIMain.getStore().delete(pFileID);
      }
      catch (ZXObjectStoreException zosex) {
        throw new InternalServerException("Unable to release file with id " + pFileID + " from store", zosex);
      }
    }
  }

  /**
   * Reads a window of a parsed recipients stream. The constructor discards rows up to the start
   * index while mInitializing bypasses the count limit. After that, hasNext allows only
   * mRecipientsCount further rows. For example, start 3 and count 2 skip rows 0 to 2 and return
   * rows 3 and 4; if the stream holds fewer than three rows, nothing is returned.
   */
  public static class VariantParsedRecipientsRowIterator extends ParsedRecipientsRowIterator {
    private long mRecipientsCount;
    private long mCount;
    private boolean mInitializing;
    
    public VariantParsedRecipientsRowIterator(DataInputStream dis, long recipientsStartIndex, long recipientsCount) throws ExceptionAwareIterator.IteratorException {
      super(dis);
      mRecipientsCount = recipientsCount;
      mInitializing = true;
      long i = 0;
      // The skip loop calls super.hasNext so it stops at the end of the stream instead of failing
      // on a missing row.
      while (i < recipientsStartIndex && super.hasNext()) {
        next();
        i++;
      }
      mInitializing = false;
      // Skipping raised mCount through next(), so it is reset to zero before counting the window.
      mCount = 0;
    }

    @Override
    public ParsedRecipientRow next() throws ExceptionAwareIterator.IteratorException {
      ParsedRecipientRow next = super.next();
      // Counts every row taken, including those skipped during construction.
      mCount++;
      return next;
    }

    @Override
    public boolean hasNext() throws ExceptionAwareIterator.IteratorException {
      // While initializing, only the end of the stream stops iteration; afterwards the window
      // count stops it too, so a count of 0 yields nothing.
      return (mInitializing || (mCount < mRecipientsCount)) && super.hasNext();
    }
  }
}
