package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.TrackingType;

import java.util.Vector;

/**
 * Base class for recipients definitions for A/B split jobs using file or dataset or hosted list.
 */
public abstract class ABSplitListRecipients
    extends ABSplitRecipients
    implements StaggerableRecipients
{
    private static final long serialVersionUID = -1132353143908689326L;
    
    /**
     * The file headers as uploaded by the user
     */
    protected volatile ListHeaders mListHeaders = new ListHeaders();

    /**
     * The duplicate elimination settings.
     */
    private volatile DuplicateEliminationDetails mDuplicateEliminationDetails = new DuplicateEliminationDetails();
    
    /**
     * All addresses, valid, invalid and duplicates.
     */
    private volatile ListRecipientsPLOContainer mRecipients = new ListRecipientsPLOContainer();
    
    /**
     * Settings for staggered sending, can be <code>null</code>.
     */
    private volatile ZStaggeredSendingSettings mStaggeredSendingSettings;

    public static final int SAMPLE_MAX_SIZE = 10;

    public static final int AUTHORIZE_SENDING_SAMPLE_MAX_SIZE = 3;
    
    /**
     * Constructs an object of this class.
     * 
     * @param inJob Owning job. Job settings are needed to fully initialize the object.
     */
    protected ABSplitListRecipients(
        final ABSplitJob inJob)
    {
        super(inJob);
    }
    
    /**
     * Returns PLO for all final recipients.
     */
    @Override
    public PersistentLargeObject getFinalRecipients()
    {
        return getmFinalRecipients();
    }

    /**
     * Sets the container class assuring all changes get persisted. 
     */
    protected void setmRecipients(final ListRecipientsPLOContainer inRecipientsContainer)
        throws InternalServerException
    {
        // The new container's persistent reference is locked and the container petrified before it
        // is published. The old container is released only after the swap. If both containers
        // point to the same PLOs, locking first keeps those PLOs referenced the whole time. The
        // current container is never null in this class, so the old one can be released without a
        // check.
        try (Sync.Lock lock = Sync.getWriteLock(this)) {

            inRecipientsContainer.lockPersistentRef();

            inRecipientsContainer.petrify();
    
            final ListRecipientsPLOContainer old = mRecipients;
    
            mRecipients = inRecipientsContainer;
        
            // Remove any old references.
            old.releasePersistentRef();
        }
        
    }
    
    /**
     * Checks if Data Protection Cleanup is needed and cleans-up if necessary.
     *
     * @return <code>true</code> if Data Protection Cleanup is needed. 
     */
    @Override
    public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary()
        throws InternalServerException
    {
        // Same lock order as doBeforeDataProtectionCleanup (job read, then this write), which is
        // called while both locks are held.
        try (Sync.Lock lock1 = Sync.getReadLock(mMyJob); Sync.Lock lock2 = Sync.getWriteLock(this)) {

            // The final count is saved before the PLOs are released, so getFinalRecipientsCount
            // can still report it afterwards.
            doBeforeDataProtectionCleanup();
            
            if (mMyJob.getJobState() == ABSplitJob.CombinedJobState.HANDLED) {
                
                // Only the first cleanup of a handled job releases anything. Later calls find no
                // final PLO but still return true.
                if (mRecipients.getmFinalRecipients() != null) {
                    
                    // A fresh container replaces the old one, and setmRecipients releases the
                    // references to the final, bad and duplicate PLOs.
                    setmRecipients(new ListRecipientsPLOContainer());

                    // Just-in-time recipients are rebuilt when sending anyway, so only stored
                    // lists need the complete flag cleared.
                    if (!getmSource().isJustInTime()) {
                        
                        // Triggers creating the final recipients again.
                        setmComplete(false);
                        
                    }

                    // We need to store.
                    setModified();

                    LUIMain.sLogger.log(mMyJob, "Successfully released references to final recipients PLOs of A/B split job");
                    
                }
                
                return true;
                
            }
            else {
                
                return false;
                
            }
        }
        
    }
    
    /**
     * Returns the current container for all recipients.
     * @return Not <tt>null</tt>.
     */
    public ListRecipientsPLOContainer getmRecipients()
    {
        return mRecipients;
    }

    /**
     * Releases all references (PLO, DBO, ...) to objects owned by this job.
     */
    @Override
    public void release(
        final Vector<ReleaseDemander> inDemandes,
        final String inReason)
        throws InternalServerException
    {
        try (Sync.Lock lock = Sync.getWriteLock(this)) {

            // A failed release is only logged, so super.release still runs and the base references
            // are still given up.
            try {
                if(mRecipients != null) {
                    mRecipients.releasePersistentRef();
                }
            }
            catch(InternalServerException ispe) {
                LUIMain.sLogger.logAndNotify(this, "Unable to release persistent refs: " + Util.getStackTrace(ispe));
            }
            
            super.release(inDemandes, inReason);
        }
    }

    @Override
    public Headers getmHeaders()
    {
        return mListHeaders;
    }
    
    @Override
    public void setmHeaders(final Headers inListHeaders)
    {
        try (Sync.Lock lock = Sync.getWriteLock(this)) {
            // Asserts run only with -ea. Without them a null fails at petrify, and a Headers that
            // is not a ListHeaders is petrified and then rejected by the cast with a
            // ClassCastException.
            assert inListHeaders != null : "Do not set the container class to null. Instead, modify the member of the container class";

            // Force all the mHeaders to recompute their indexes
            inListHeaders.petrify();
    
            this.mListHeaders = (ListHeaders) inListHeaders;
        }
    }
    
    @Override
    public boolean isTrackingTypeSupported(final TrackingType inTrackingType)
    {
        // Blind tracking works with any headers. Every other tracking type needs mailmerge
        // headers.
        if (inTrackingType == TrackingType.BLIND) {
            return true;
        }
        else {
            return getmHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
        }
    }

    public DuplicateEliminationDetails getmDuplicateEliminationDetails()
    {
        return mDuplicateEliminationDetails;
    }
    
    private void setmDuplicateEliminationDetails(final DuplicateEliminationDetails inDuplicateEliminationDetails)
    {
        assert inDuplicateEliminationDetails != null : "Do not set the container class to null. Instead, modify the member of the container class";

        inDuplicateEliminationDetails.petrify();

        this.mDuplicateEliminationDetails = inDuplicateEliminationDetails;
    }
    
    /**
     * Returns the header usage type, e.g. mailmerge or bulkmerge.
     */
    @Override
    public HeaderUsageType getHeaderUsageType()
    {
        return this.mListHeaders.getmHeaderUsageType();    
    }
    
    /**
     * Returns the name part used in the To field in bulk merge type headers.
     */
    @Override
    public String getBulkToFieldNamePart()
    {
        return this.mListHeaders.getmBulkToFieldNamePart();
    }
    
    /**
     * Returns the address part used in the To field in bulk merge type headers.
     */
    @Override
    public String getBulkToFieldAddressPart()
    {
        return this.mListHeaders.getmBulkToFieldAddressPart();
    }
    
    /**
     * Returns the PLO containing all recipients that should be sent this job.
     * @return <tt>null</tt> if job has not been split among the jobs yet. 
     */
    public PersistentLargeObject getmFinalRecipients()
    {
        return mRecipients.getmFinalRecipients();
    }
    
    /**
     * Returns the PLO containing all invalid recipients 
     * @return <tt>null</tt> if job has not been split among the jobs yet. 
     */
    public PersistentLargeObject getmBadRecipients()
    {
        return mRecipients.getmBadRecipients();
    }
    
    /**
     * Returns the number of all invalid recipients.
     * 
     * @return <tt>-1</tt> if there is no PLO of invalid recipients, otherwise its size.
     */
    public long getmBadRecipientsCount()
    {
        final PersistentLargeObject plo = getmBadRecipients();
        // -1 tells "no PLO yet" apart from an empty PLO, which returns 0.
        return plo == null ? -1 : plo.getNestedSize();
    }

    /**
     * Returns the PLO containing all duplicate recipients
     * @return <tt>null</tt> if job has not been split among the jobs yet. 
     */
    public PersistentLargeObject getmDuplicateRecipients()
    {
        return mRecipients.getmDuplicateRecipients();
    }
    
    /**
     * Returns the sample recipients kept in the recipients container.
     */
    public Vector<Vector<String>> getmSampleRecipients() {
    
        return mRecipients.getmSampleRecipients();
        
    }

    /**
     * Returns the ListHeaders for this job.
     */
    public ListHeaders getmListHeaders()
    {
        return mListHeaders;
    }
    
    /**
     * Returns the settings for staggered sending.
     * @return <tt>null</tt> if staggered sending has not been configured yet.
     */
    @Override
    public ZStaggeredSendingSettings getmStaggeredSendingSettings()
    {
        return mStaggeredSendingSettings;
    }

    private void setmStaggeredSendingSettings(final ZStaggeredSendingSettings inStaggeredSendingSettings)
    {
        // The caller must already hold this object's write lock. This is checked only when
        // assertions are enabled.
        assert Sync.hasWriteLock(this);
        
        this.mStaggeredSendingSettings = inStaggeredSendingSettings;
    }   
    
    private void setmListHeaders(final ListHeaders inHeaders)
    {
        // The caller must already hold this object's write lock. This is checked only when
        // assertions are enabled.
        assert Sync.hasWriteLock(this);

        assert inHeaders != null : "Do not set the container class to null. Instead, modify the member of the container class";
        
        // Force all the mHeaders to recompute their indexes
        inHeaders.petrify();

        this.mListHeaders = inHeaders;
    }
    
    /**
     * The two-argument form passes the invalid-recipient count as the single parameter of the
     * localized message.
     */
    public static class ZeroRecipientsException extends MessageForUserException
    {
        public ZeroRecipientsException(final String inLocalizedMessage, final String inNumberOfInvalidRecipients)
        {
            super(inLocalizedMessage, new String[] {inNumberOfInvalidRecipients});
        }
        
        public ZeroRecipientsException(final String inLocalizedMessage)
        {
            super(inLocalizedMessage);
        }
    }
    
    @Override
    public void cleanupAfterCopy()
        throws ZXObjectStoreException, InternalServerException {
        
        try (Sync.Lock lock = Sync.getWriteLock(this)) {

            // All PLOs get copied, and thus we have to lock their persistent references,
            // so they are not deleted.
            if (!getmSource().isJustInTime()) {
                
                final PersistentLargeObject plo1 = mRecipients.getmFinalRecipients();
                if (plo1 != null) {
                    plo1.lockPersistentRef();
                }
                
                final PersistentLargeObject plo2 = mRecipients.getmBadRecipients();
                if (plo2 != null) {
                    plo2.lockPersistentRef();
                }
                
                final PersistentLargeObject plo3 = mRecipients.getmDuplicateRecipients();
                if (plo3 != null) {
                    plo3.lockPersistentRef();
                }
                
            }
            
            super.cleanupAfterCopy();
        
        }
        
    }

    @Override
    protected void cleanupJustInTimeRecipients(
        final boolean releaseOldContainer)
        throws InternalServerException {
        
        try (Sync.Lock lock = Sync.getWriteLock(this)) {

            // Starts from a copy of the current container so everything except the three PLOs is
            // kept. The new container holds no PLOs, so no reference is locked for it.
            final ListRecipientsPLOContainer newContainer = new ListRecipientsPLOContainer(mRecipients);
            
            newContainer.setmFinalRecipients(null);
            newContainer.setmBadRecipients(null);
            newContainer.setmDuplicateRecipients(null);
            newContainer.petrify();
            
            final ListRecipientsPLOContainer oldContainer;
            
            // False after a copy: cleanupAfterCopy does not lock the PLO references of
            // just-in-time containers, so releasing them here would drop references the copy never
            // took.
            if (releaseOldContainer) {
                
                oldContainer = mRecipients;
                
            }
            else {
                
                oldContainer = null;
                
            }
            
            mRecipients = newContainer;
            
            if (oldContainer != null) {
                oldContainer.releasePersistentRef();
            }
            
        }
    }

}
