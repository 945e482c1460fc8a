package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.struts.action.ActionForm;

/**
 * The base class holding all recipient related information for A/B split jobs.
 * Each job/type has its own derived class.
 */
public abstract class ABSplitRecipients extends ABSplitRecipientsBase {

    private static final long serialVersionUID = -5294597325347613286L;
    
    /**
     * The number of final recipients, saved before the data protection cleanup releases the PLOs.
     * 
     * @see #getFinalRecipientsCount()
     */
    private volatile long mFinalRecipientsCount;
    
    /**
     * Transient. Keeps the information if during building of the final recipients
     * an error occurred.
     */
    private transient volatile ABSplitJob.SplitException mSplitException;

    protected ABSplitRecipients(final ABSplitJob inJob) {

        super(inJob);
        
    }
    
    /**
     * Performs the validations on the recipients.
     * 
     * @param useRecipientCountFromDB If <code>true</code>, the recipients count from the DB is used
     *      instead of the one shown in UI.
     *
     * @return The check result and the settings needed for the Mail Job for successfully
     *  verified recipients list.
     */
     public abstract Pair<ExternalResourceVerificationResult, ZErrorInfo> validateBeforeSending(
         final User inUserInteractingWithUI,
         final boolean useRecipientCountFromDB)
         throws InternalServerException, Recipients.ValidateBeforeSendingException,
             ListContainer.DatasetNotFoundException, HostedListBase.ListNotFoundException,
             SubscriberListSegment.SegmentNoLongerAvailableException;
    
    /**
     * Overridden to reset the changed flag of the form.
     */
    @Override
    public void modelToBean(final ActionForm inActionForm)
        throws InternalServerException
    {
        
        // A read lock is enough because only the form is changed, not this object.
        try (Sync.Lock lock = Sync.getReadLock(this)) {
        
            super.modelToBean(inActionForm);
            
            if (inActionForm instanceof RecipientsForm) {
                
                final RecipientsForm form = (RecipientsForm)inActionForm;
                form.setChanged(false);

            }
        }
    }

    /**
     * Creates the final recipients.
     * 
     * @param inUserInteractingWithUI User interacting with UI, not <code>null</code>.
     * @param requireQualifiedOnly This is on if we need to resolve qualified addresses right away.
     */
    public abstract void createFinalRecipients(@NotNull final User inUserInteractingWithUI,
            final boolean requireQualifiedOnly)
        throws InternalServerException, MessageForUserException,
            DatasetMembersSource.SelectedDatasetIncompleteException,
            HostedRecipientListSource.SelectedHostedListIncompleteException,
            ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException;

    /**
     * Returns PLO for all final recipients.
     */
    public abstract PersistentLargeObject getFinalRecipients();
    
    /**
     * Returns the header information
     */
    public abstract Headers getmHeaders();
    
    /**
     * Sets the new headers of the list.
     * 
     * @param inHeaders The new headers, never <code>null</code>.
     */
    public abstract void setmHeaders(final Headers inHeaders);
    
    /**
     * Return the recipient source for this object
     */
    public abstract RecipientsSource getmSource();
    
    /**
     * Returns the header usage type, e.g. mailmerge or bulkmerge.
     */
    public abstract HeaderUsageType getHeaderUsageType();

    /**
     * Returns the name part used in the To field in bulk merge type headers.
     */
    public abstract String getBulkToFieldNamePart();

    /**
     * Returns the address part used in the To field in bulk merge type headers.
     */
    public abstract String getBulkToFieldAddressPart();

    @Override
    public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException {
        
        try (Sync.Lock lock = Sync.getWriteLock(this)) {

            // A copy must be split again, so completed split information is not carried over.
            if (ismSplitCompleted()) {
                
                // Reset the split information after copy if split is completed.
                resetSplitInfo();

            }
            
            // Recipients retrieved just in time are not kept in the copy.
            final RecipientsSource source = getmSource();
            
            // A null source is tolerated here. cleanupAfterReopen and appendLogMessagePart call
            // the source without a null check.
            if (source != null && source.isJustInTime()) {
                
                cleanupJustInTimeRecipients(false);
            }
            
            // The copy starts with a saved count of 0. getFinalRecipientsCount still prefers the
            // PLO size whenever a final PLO exists.
            resetFinalRecipientCount();
            
        }
        
    }

    /**
     * Resets the final recipient count. Called from {@link #cleanupAfterCopy()}.
     * 
     * @see #mFinalRecipientsCount
     */
    protected void resetFinalRecipientCount() {

        try (Sync.Lock lock = Sync.getWriteLock(this)) {
                
            // Marks the object modified so the reset count is persisted on the next store.
            mIsModified = true;
            mFinalRecipientsCount = 0;
            
        }
    }

    public void cleanupAfterReopen()
        throws InternalServerException {
        
        try (Sync.Lock lock = Sync.getWriteLock(this)) {

            // Nothing is reset while mMyJob.hasJobInSubstateOfHandled() is true, so the split and
            // rejected counts stay in place.
            if (ismSplitCompleted() && !mMyJob.hasJobInSubstateOfHandled()) {

                /*
                 * 1) Reset split info
                 * 2) Reset count of rejected addresses.
                 * 3) Reset final recipients, if just in time
                 */
                
                resetSplitInfo();
                
                mMyJob.resetRejectedRecipientsCount();
                
                final RecipientsSource source = getmSource();
                
                if (source.isJustInTime()) {
                
                    // Unlike after a copy, this object owns the old container's references, so
                    // they are released.
                    cleanupJustInTimeRecipients(true);
                    
                }
            }
        }
    }
    
    /**
     * Cleans up just-in-time recipients.
     *
     * @param inDestroyOldContainer <tt>true</tt> if the old container should be removed and its persistent
     * references released.
     */
    protected abstract void cleanupJustInTimeRecipients(final boolean inDestroyOldContainer)
        throws InternalServerException;
    
    /**
     * Appends information about the source of the recipients to the log.
     */
    @Override
    public StringBuilder appendLogMessagePart(final StringBuilder inStringBuilder)
    {
        super.appendLogMessagePart(inStringBuilder);
        
        final RecipientsSource s = getmSource();

        inStringBuilder.append(" retrieve ").append(
            (s.isJustInTime() ? "just-in-time" : "during recipients def") );
        
        // Uses the owner of the first variant. Without a first variant or owner, the source
        // details are left out of the log line.
        final User user = 
            mMyJob.getFirstVariantJob() != null ? mMyJob.getFirstVariantJob().getmOwner() : null;
        
        if (user != null) {
            inStringBuilder.append(", from: ");
            s.appendLogMessagePart(inStringBuilder, user); 
        }

        return inStringBuilder;
    }

    /**
     * Saves the current object to the object store.
     */
    public void store()
        throws InternalServerException
    {
        try {
            try (Sync.Lock lock = Sync.getWriteLock(this)) {

                // Stored under the ID of the A/B split job.
                store(mMyJob.getmID());
            }
        }
        catch(ZXObjectStoreException osoe) {
            throw new InternalServerException("Unable to store", osoe);
        }
    }
    
    /**
     * Returns whether the headers define a recipient name column.
     */
    public boolean hasRecipientNames(final CacheScope cacheScope)
    {
        final Headers headers = getmHeaders();
        
        // A name header index of -1 or lower means the list has no name column.
        return headers != null && headers.getmNameHeaderIndex() > -1;
    }
    
    /**
     * Resolves the recipient name field
     */
    public String getRecipientNameField()
    {
        final Headers headers = getmHeaders();
        
        // Without headers an empty field name is returned, not null.
        return headers != null ? headers.getmNameHeader() : "";
    }
    
    public HeaderFieldsCollection getHeaderFields()
    {
        final Headers headers = getmHeaders();
        
        return headers != null ? headers.getHeaderFields() : null;
    }
    
    /**
     * Return true if tracking type type is supported for this type of job/list or false if
     * type is not supported.
     *
     */
    public abstract boolean isTrackingTypeSupported(final TrackingType inTrackingType);

    /**
     * Clears the previous split exception.
     */
    public void clearPreviousSplitException() {
    
        try (Sync.Lock lock = Sync.getWriteLock(this)) {
            mSplitException = null;
        }
        
    }

    /**
     * Creates the final recipients. Essentially calls {@link #createFinalRecipients(User, boolean)}.
     * 
     * @param inUserInteractingWithUI User interacting with UI, not <code>null</code>.
     * @param requiresQualifiedOnly Set to <tt>true</tt> if needs to resolve qualified addresses right away.
     */
    public void prepareFinalRecipients(@NotNull final User inUserInteractingWithUI,
            final boolean requiresQualifiedOnly)
            throws ABSplitJob.SplitException {

        // lock the recipients and the job to avoid starting two segmentations at the same time
        try (   Sync.Lock lock1 = Sync.getWriteLock(mMyJob);
                Sync.Lock lock2 = Sync.getReadLock(this)) {

            // Once a split exception is recorded, every call rethrows it until
            // clearPreviousSplitException clears it. The field is transient, so a stored and
            // reloaded object starts without one.
            if (mSplitException != null) {
                throw mSplitException;
            }
    
            // already split?
            if (ismSplitCompleted()) {
                return;
            }
            
            // The rejected count is cleared only when a new build is about to start, not when the
            // split already completed.
            mMyJob.resetRejectedRecipientsCount();
        }
        
        // Every checked failure of the build is rethrown as a SplitException with the original as
        // its cause.
        try {
            
            createFinalRecipients(inUserInteractingWithUI, requiresQualifiedOnly);
    
        }
        catch(InternalServerException e) {
            throw mSplitException = new ABSplitJob.SplitException(e);
        }
        catch(ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException e) {
            throw mSplitException = new ABSplitJob.SplitException(e);
        }
        catch(ListRecipients.InvalidZeroRecipientsException e) {
            throw mSplitException = new ABSplitJob.SplitException(e);
        }
        catch(DatasetMembersSource.SelectedDatasetIncompleteException e) {
            throw mSplitException = new ABSplitJob.SplitException(e);
        }
        catch(HostedRecipientListSource.SelectedHostedListIncompleteException e) {
            throw mSplitException = new ABSplitJob.SplitException(e);
        }
        catch(MessageForUserException e) {
            throw mSplitException = new ABSplitJob.SplitException(e);
        }
    }

    /**
     * Gives each variant a consecutive slice of the final recipients, in the order
     * mMyJob.getJobs() returns them.
     */
    public void splitFinalRecipientsAmongVariants(final User inUser)
        throws ABSplitJob.SplitException
    {        
        try {

            try (Sync.Lock lockwriteLock = Sync.getWriteLock(this)) {

                final Hashtable<String, Long> recipientCountsForJob = mMyJob.getRecipientsCountsPerJob();

                // offset in range
                long offset = 0;

                final Iterator<?> iter = mMyJob.getJobs();

                while (iter.hasNext()) {

                    final MailJob job = (MailJob)iter.next();

                    // Every variant must have an entry in the counts. A missing one makes the
                    // unboxing below throw a NullPointerException.
                    final Long recipientCount = recipientCountsForJob.get(job.getmID());

                    final ABSplitJobVariantRecipients recipients = (ABSplitJobVariantRecipients)job.getmRecipients();

                    recipients.setRecipientRange(offset, recipientCount);

                    // Each variant is stored as soon as its range is set. If a later one fails,
                    // earlier variants keep their new ranges while the split stays incomplete.
                    recipients.storeWithLogging(inUser);

                    // Example: counts 300, 200 and 500 give slices starting at offsets 0, 300 and
                    // 500.
                    offset = offset + recipientCount;

                }

                // all recipients indexes were set, mark as complete
                mSplitCompleted = true;
                // Reached only after every variant was stored, so any exception leaves the split
                // marked as not completed.
                mIsModified = true;
            }
        } 
        catch (ExceptionAwareIterator.IteratorException e) {
            throw new ABSplitJob.SplitException(e);
        }
        catch (ZXObjectStoreException e) {
            throw new ABSplitJob.SplitException(e);
        }
    }

    /**
     * Persists all information relevant prior to data protection cleanup (i.e. count of
     * final recipients).
     */
    public void doBeforeDataProtectionCleanup()
    {
        
        try (Sync.Lock lock1 = Sync.getReadLock(mMyJob); Sync.Lock lock2 = Sync.getWriteLock(this)) {
            
            // The count is saved only for handled jobs, the only state in which the PLOs are
            // released.
            if (mMyJob.getJobState() == ABSplitJob.CombinedJobState.HANDLED) {
                
                final PersistentLargeObject finalRecipients = getFinalRecipients();
                
                if (finalRecipients != null) {

                    mFinalRecipientsCount = finalRecipients.getNestedSize();
                }
                
            }
            
        }

    }
    
    /**
     * Returns the final recipients count from the final recipients PLO, if available.
     * Otherwise the count saved before the data protection cleanup.
     */
    public long getFinalRecipientsCount() {
        
        // Reads without a lock and relies on the volatile saved count. The result is 0 after a
        // copy or when no count was ever saved.
        final PersistentLargeObject finalRecipients = getFinalRecipients();
        
        if (finalRecipients != null) {
            
            return finalRecipients.getNestedSize();
        }
        else {
            return mFinalRecipientsCount;
        }
    }
    
    /**
     * Called for the hosted recipients source where we store information
     * on the source list of segment directly in the list and
     * need to update this whenever variants were segmented.
     * 
     * Base does nothing.
     * 
     * @param inJob The variant job.
     */
    public void updatedHostedObjectsForJobResponse(
        final MailJob inJob) 
    throws InternalServerException {

    }

}
