/*
 * Represents the recipients of an A/B split job whose audience is chosen from responses to an
 * earlier mail job, as described by a JobResponseConditions object. The final recipient list lives
 * in a PersistentLargeObject (PLO). This object locks the PLO's persistent reference when it is
 * set and releases it when the PLO is replaced, cleaned up or the recipients are released.
 * createFinalRecipients builds that list in one of two ways: it hands off to hosted-object
 * creation when the source job's recipients come from a hosted list or dataset, and otherwise it
 * streams a database query into a new PLO and stores it. Where both locks are taken, the owning
 * job is locked before this object, and the private setters assert that the caller already holds
 * this object's write lock.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.recipients.model.it019.Recipients.ValidateBeforeSendingException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.IncompatibleOrMissingSourceJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.model.ABSplitHostedObjectAwareRecipients;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.JobResponseRecipientsIteratorBase;
import com.mitevik.lui.recipients.model.JobResponseToParsedRecipientRowIterator;
import com.mitevik.lui.recipients.model.RejectionReason;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

public class ABSplitJobResponseRecipients
    extends ABSplitRecipients
    implements StaggerableRecipients, ABSplitHostedObjectAwareRecipients, SendableRecipientsInfo
{
    private static final long serialVersionUID = 7817965162252859322L;

    /**
     * Volatile so that unlocked getters see the latest reference; setmHeaders casts whatever it
     * gets to ListHeaders, so other Headers types fail there with a ClassCastException.
     */
    private volatile ListHeaders            mListHeaders = new ListHeaders();

    /**
     * This one object serves as both getmConditions and getmSource; setmConditions petrifies a
     * replacement before publishing it.
     */
    private volatile JobResponseConditions  mConditions  = new JobResponseConditions();

    /**
     * Null until createFinalRecipients or setFinalRecipients assigns a PLO, and again after
     * cleanup; while non-null, this object holds a persistent reference on it.
     */
    private volatile PersistentLargeObject  mFinalRecipients;

    /**
     * getFullName dereferences this without a null check, so it must be set through setMergeInfo
     * first; hasRecipientNames falls back to the superclass while it is null.
     */
    private volatile ABSplitHostedRecipientMergeInfo mMergeInfo;

    private volatile ZJustInTimeRecipientsCount mJustInTimeRecipientsCount;

    /**
     * Rows of string cells; the data protection cleanup clears them together with the final
     * recipients, and the getter hands out copies only.
     */
    private volatile Vector<Vector<String>> mSampleRecipients;

    // Settings for staggered sending
    private volatile ZStaggeredSendingSettings mStaggeredSendingSettings;

    public ABSplitJobResponseRecipients(ABSplitJob pJob)
    {
        super(pJob);
    }

    /**
     * Locks the job for reading, then this object for writing. doBeforeDataProtectionCleanup runs
     * on every call, but the PLO is released only once the combined job state is HANDLED. The
     * method returns true in that state even when there was no PLO left to release, and false in
     * every other state.
     */
    @Override
    public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() throws InternalServerException
    {
        try
        {
            try (Sync.Lock lockOnMyJob = Sync.getReadLock(mMyJob))
            {
                try (Sync.Lock lockOnThis = Sync.getWriteLock((this)))
                {
                    doBeforeDataProtectionCleanup();

                    if (mMyJob.getJobState() == ABSplitJob.CombinedJobState.HANDLED)
                    {
                        if (mFinalRecipients != null)
                        {
                            // The reference is released before the field is nulled, so if the
                            // release throws, the field keeps the PLO and the error surfaces as
                            // InternalServerException.
                            mFinalRecipients.releasePersistentRef(LUIMain.sLogger);
                            mFinalRecipients = null;
                            setmSampleRecipients(null);

                            setModified();
                            LUIMain.sLogger.log(mMyJob, "Successfully cleaned up final recipients PLOs of A/B split job");
                        }

                        return true;
                    }
                }
            }

            return false;
        }
        catch (ZXObjectStoreException e)
        {
            throw new com.mitevik.lib.struts.InternalServerException("Unable to release recipients PLO reference", e);
        }
    }

    /**
     * A failure to release the PLO reference is only logged so that super.release still runs; the
     * field itself is left pointing at the PLO.
     */
    @Override
    public void release(Vector<ReleaseDemander> pDemander, String pReason) throws com.mitevik.lib.struts.InternalServerException
    {
        try (Sync.Lock lock = Sync.getWriteLock(this))
        {
            // Release PLO reference
            if (mFinalRecipients != null)
            {
                try
                {
                    mFinalRecipients.releasePersistentRef(LUIMain.sLogger);
                }
                catch (ZXObjectStoreException e)
                {
                    LUIMain.sLogger.log("Error releasing recipients PLO-reference in model: " + e);
                }
            }
            super.release(pDemander, pReason);
        }

    }

    @Override
    public PersistentLargeObject getFinalRecipients()
    {
        return mFinalRecipients;
    }

    /**
     * Verifies and prepares the response conditions on a fresh main DB connection, which is closed
     * before returning, and passes !pFull as the second flag. Without an exception the result is
     * always OK_UNCHANGED with no error info. Each known source failure becomes a
     * ValidateBeforeSendingException: the hosted list, dataset and original-job cases carry a user
     * message key, and a missing source job wraps the caught exception.
     */
    @Override
    public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateBeforeSending(User user, boolean pFull)
        throws com.mitevik.lib.struts.InternalServerException, ValidateBeforeSendingException
    {
        try
        {
            try (Sync.Lock lockThis = Sync.getWriteLock(this))
            {
                try (Connection dbConn = LUIMain.getMainDBConnection())
                {
                    // A local copy of the volatile field, so that verification works on one
                    // conditions object even if another thread publishes a new one.
                    JobResponseConditions conditions = mConditions;

                    conditions.verifyAndPrepareForDelivery(dbConn, !pFull, user);

                    if (mSplitCompleted)
                        throw new Error("not supposed to happen");
                }

                return new Pair<>(ExternalResourceVerificationResult.OK_UNCHANGED, null);
            }
        }
        catch (IncompatibleOrMissingSourceJobException e)
        {
            throw new ValidateBeforeSendingException(e);
        }
        catch (java.sql.SQLException e)
        {
            throw new com.mitevik.lib.struts.InternalServerException("Unable to prepare job response conditions for delivery", e);
        }
        catch (HostedListBase.ListNotFoundException e)
        {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound"));
        }
        catch (ListContainer.DatasetNotFoundException e)
        {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionDatasetNotFound"));
        }
        catch (JobResponseRecipients.OriginalJobDeletedException e)
        {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionOriginalJobNotFound"));
        }
        catch (DatasetMembersSource.SelectedDatasetIncompleteException e)
        {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionDatasetNowIncomplete"));
        }
        catch (HostedRecipientListSource.SelectedHostedListIncompleteException e)
        {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionListNowIncomplete"));
        }
    }

    @Override
    public void replaceSourceJob(String pOldJobId, MailJob mailJob, CacheScope cacheScope)
    {
        try (Sync.Lock lock = Sync.getWriteLock(this))
        {
            // Reads the conditions once into a local; the source job is swapped only when a source
            // job ID is set and that job still exists in the job cache.
            JobResponseConditions conditions = this.mConditions;

            String sourceJobId = conditions == null ? null : conditions.getmJobID();

            if (sourceJobId != null && LUIMain.getJobCache().existsJob(sourceJobId))
            {
                mConditions.replaceSourceJob(pOldJobId, mailJob);
            }
        }
    }

    /**
     * Runs without a lock, reading the volatile conditions once. It returns a one-element vector
     * holding the source job ID, or null when there are no conditions, no ID, or the job is no
     * longer in the cache.
     */
    @Override
    public @Nullable
    Collection<String> getSourceJobIDs(@Nullable CacheScope cacheScope) throws com.mitevik.lib.struts.InternalServerException
    {
        JobResponseConditions conditions = this.mConditions;

        String sourceJobId = conditions == null ? null : conditions.getmJobID();

        if (sourceJobId != null && LUIMain.getJobCache().existsJob(sourceJobId))
        {
            Vector<String> sourceJobIds = new Vector<>();

            sourceJobIds.add(sourceJobId);

            return sourceJobIds;
        }

        return null;
    }

    public JobResponseConditions getmConditions()
    {
        return mConditions;
    }
    @Override
    public RecipientsSource getmSource()
    {
        return mConditions;
    }
    
    /**
     * The conditions are petrified before the volatile write, so readers never get an unpetrified
     * object through this field.
     */
    private void setmConditions(JobResponseConditions pConditions)
    {
        assert Sync.hasWriteLock(this);
        pConditions.petrify();
        mConditions = pConditions;
    }

    @Override
    public Headers getmHeaders()
    {
        return mListHeaders;
    }

    @Override
    public void setmHeaders(Headers pHeaders)
    {
        // Petrifies the headers under the write lock before they become visible to the unlocked
        // getmHeaders.
        try (Sync.Lock lockThis = Sync.getWriteLock(this))
        {
            assert pHeaders != null : "Do not set the container class to null. Instead, modify the member of the container class";
            pHeaders.petrify();

            mListHeaders = (ListHeaders) pHeaders;
        }
    }

    public ZJustInTimeRecipientsCount getmJustInTimeRecipientsCount()
    {
        return mJustInTimeRecipientsCount;
    }

    private void setmJustInTimeRecipientsCount(ZJustInTimeRecipientsCount pvalue)
    {
        assert Sync.hasWriteLock(this);

        mJustInTimeRecipientsCount = pvalue;
    }

    /**
     * Copies the outer vector and each row vector, so callers may change the result without
     * touching the stored samples; the String cells are shared. With 3 rows, 4 new vectors are
     * created.
     */
    public Vector<Vector<String>> getmSampleRecipients()
    {
        Vector<Vector<String>> sampleRecipients = mSampleRecipients;

        if (sampleRecipients == null)
            return null;
        else
        {
            Vector<Vector<String>> clone = (Vector<Vector<String>>) sampleRecipients.clone();

            for (int cix = 0; cix < clone.size(); ++cix)
            {
                clone.setElementAt((Vector<String>) (clone.elementAt(cix)).clone(), cix);
            }

            return clone;
        }
    }

    /**
     * Makes no lock check of its own; its caller in this class already holds the write lock.
     */
    private void setmSampleRecipients(Vector<Vector<String>> pSampleRecipients)
    {
        mSampleRecipients = pSampleRecipients;
    }

    @Override
    public HeaderUsageType getHeaderUsageType()
    {
        return HeaderUsageType.MAILMERGE;
    }

    @Override
    public String getBulkToFieldNamePart()
    {
        // The BULK_TO_... fields are not supported for these recipients
        return null;
    }

    @Override
    public String getBulkToFieldAddressPart()
    {
        // The BULK_TO_... fields are not supported for these recipients
        return null;
    }

    /**
     * Every tracking type is accepted for these recipients.
     */
    @Override
    public boolean isTrackingTypeSupported(TrackingType pTrackingType)
    {
        return true;
    }

    /**
     * When a PLO is present, the field is cleared and the object is marked modified whatever
     * bStore is, but the persistent reference is released only when bStore is true. When there is
     * no PLO, nothing happens and nothing is marked modified.
     */
    @Override
    protected void cleanupJustInTimeRecipients(boolean bStore) throws com.mitevik.lib.struts.InternalServerException
    {
        try (Sync.Lock lock = Sync.getWriteLock(this))
        {
            PersistentLargeObject recipsToRelease = mFinalRecipients;

            if (recipsToRelease != null)
            {
                // free the recipients list and its goodies
                mFinalRecipients = null;
                mIsModified = true;
                if (bStore)
                {
                    try
                    {
                        recipsToRelease.releasePersistentRef(LUIMain.sLogger);
                    }
                    catch (ZXObjectStoreException e)
                    {
                        throw new com.mitevik.lib.struts.InternalServerException("Error releasing PLO", e);
                    }
                }
            }
        }
    }

    /**
     * Locks the new PLO's reference before releasing the old one. Replacing A with B runs: lock B,
     * set the field to B, release A, mark modified. Passing the PLO that is already held does
     * nothing, so its reference is never locked or released twice. If locking B throws, the field
     * is unchanged. If releasing A throws, the field already holds B but setModified is skipped.
     */
    @Override
    public void setFinalRecipients(PersistentLargeObject pFinalRecipients) throws com.mitevik.lib.struts.InternalServerException
    {
        try
        {
            try (Sync.Lock lock = Sync.getWriteLock(this))
            {
                PersistentLargeObject plo = mFinalRecipients;
                if (pFinalRecipients != plo)
                {
                    if (pFinalRecipients != null)
                    {
                        pFinalRecipients.lockPersistentRef();
                    }
                    mFinalRecipients = pFinalRecipients;

                    if (plo != null)
                    {
                        plo.releasePersistentRef(LUIMain.sLogger);
                    }

                    setModified();
                }
            }
        }
        catch (ZXObjectStoreException e)
        {
            throw new com.mitevik.lib.struts.InternalServerException("Error when trying to lock persistent ref to PLO", e);
        }
    }

    @Override
    public HostedObjectRecipientsSource getSource()
    {
        // Always throws; this class exposes its source through getmSource.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMergeInfo(ABSplitHostedRecipientMergeInfo mergeInfo)
    {
        try (Sync.Lock lockThis = Sync.getWriteLock(this))
        {
            mMergeInfo = mergeInfo;
        }
    }

    @Override
    public String getFullName(SendableRecipient r)
    {
        // Throws NullPointerException if no merge info has been set yet.
        return mMergeInfo.assembleFullName(r);
    }

    @Override
    public ABSplitHostedRecipientMergeInfo getMergeInfo()
    {
        return mMergeInfo;
    }

    @Override
    public void setRejectedRecipientsCount(RejectionReason reason, int count, User user)
    {
        try (Sync.Lock lockThis = Sync.getWriteLock(this))
        {
            // Counts of zero or below are ignored and nothing is logged.
            if (count > 0)
            {
                mMyJob.setRejectedRecipientsCount(reason, count);
                LUIMain.sLogger.log(mMyJob, user, reason.getLogMessage(count));
            }
        }
    }

    /**
     * Does nothing when a PLO already exists; that check reads the volatile field without a lock.
     * The source job is looked up under read locks (job first, then this), and a missing or
     * DELETED job throws OriginalJobDeletedException.
     */
    @Override
    public void createFinalRecipients(@NotNull User pUser, boolean bIgnoreAlreadyExists) throws com.mitevik.lib.struts.InternalServerException, MessageForUserException
    {
        if (mFinalRecipients == null)
        {
            RecipientsBase jobRecipients;

            try (Sync.Lock lockOnMyJob = Sync.getReadLock(mMyJob))
            {
                try (Sync.Lock lockOnThis = Sync.getReadLock(this))
                {
                    MailJob job = LUIMain.getJobCache().getJob(mConditions.getmJobID());

                    if (job == null || job.getmState() == StateType.DELETED)
                    {
                        throw new JobResponseRecipients.OriginalJobDeletedException(mConditions);
                    }

                    jobRecipients = job.getmRecipients();
                }
            }

            // Takes the hosted-object path when the source job's recipients, or for an A/B variant
            // its parent recipients, draw from a hosted object source.
            if ((jobRecipients instanceof HostedObjectSourceRecipients
                    && ((HostedObjectSourceRecipients) jobRecipients).getSource().isHostedObjectSource())
                    ||
                    (jobRecipients instanceof ABSplitJobVariantRecipients
                            && ((ABSplitJobVariantRecipients) jobRecipients).getmParentRecipients().getmSource().isHostedObjectSource()))
            {
                try (StreamingConnectionWrapper cwNonStreaming = new StreamingConnectionWrapper())
                {
                    Connection dbConn = cwNonStreaming.asNonStreaming();

                    // Verifies with the flag set to true, as validateBeforeSending does when pFull
                    // is false, on the non-streaming side of the wrapper. The same wrapper is then
                    // handed on for creating the list.
                    mConditions.verifyAndPrepareForDelivery(dbConn, true, pUser);

                    // Response conditions either name a hosted recipient list or a dataset's
                    // members; the matching source decides which overload builds the recipients.
                    if (mConditions.isHostedRecipientListSource())
                    {
                        createFinalHostedObjectRecipients(pUser, mConditions.getHostedRecipientListSource(), cwNonStreaming, bIgnoreAlreadyExists);
                    }
                    else
                    {
                        createFinalHostedObjectRecipients(pUser, mConditions.getDatasetMembersSource(), cwNonStreaming, bIgnoreAlreadyExists);
                    }
                }
                catch (java.sql.SQLException e)
                {
                    throw new com.mitevik.lib.struts.InternalServerException("Unable to prepare job response conditions for delivery", e);
                }
                catch (HostedListBase.ListNotFoundException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
                }
                catch (ListContainer.DatasetNotFoundException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
                }
                catch (JobResponseRecipients.OriginalJobDeletedException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionOriginalJobNotFound");
                }
                catch (DatasetMembersSource.SelectedDatasetIncompleteException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionDatasetNowIncomplete");
                }
                catch (HostedRecipientListSource.SelectedHostedListIncompleteException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionListNowIncomplete");
                }
            }
            else
            {
                // Builds the PLO under read locks only. The locks are dropped and then taken again
                // as write locks to install it, so the query and streaming never hold the write
                // locks.
                JobResponseRecipientsIteratorBase.ZIteratorInfo info = null;

                PersistentLargeObject plo;

                try (StreamingConnectionWrapper connWrapper = new StreamingConnectionWrapper())
                {
                    try (Sync.Lock lockOnMyJob = Sync.getReadLock(mMyJob))
                    {
                        try (Sync.Lock lockOnThis = Sync.getReadLock(this))
                        {
                            // the profile fields of the earlier job as this job's headers hold them (without its
                            // additional merge fields, which its profile table does not hold either)
                            info = JobResponseRecipientsIteratorBase.prepareForIterator(this, mConditions, connWrapper);

                            // The profile header count tells the row iterator how many leading
                            // columns of each query row are profile fields.
                            JobResponseToParsedRecipientRowIterator rowIter = new JobResponseToParsedRecipientRowIterator(info.mStmt.executeQuery(), info.mProfileHeaderCount);

                            plo = new PersistentLargeObject(rowIter, true);
                        }
                        catch (java.sql.SQLException | java.io.IOException | ExceptionAwareIterator.IteratorException | ZXObjectStoreException e)
                        {
                            throw new com.mitevik.lib.struts.InternalServerException("Error getting job response recipients", e);
                        }
                        finally
                        {
                            // Runs even when prepareForIterator throws, in which case info is
                            // still null.
                            JobResponseRecipientsIteratorBase.cleanupIterator(info, connWrapper);
                        }
                    }
                }
                catch (SQLException e)
                {
                    throw new com.mitevik.lib.struts.InternalServerException("Error getting job response recipients", e);
                }

                // Job before this object again, matching the lock order used above;
                // setFinalRecipients locks the new PLO's persistent reference before store
                // persists the model.
                try (Sync.Lock lockOnMyJob = Sync.getWriteLock(mMyJob))
                {
                    try (Sync.Lock lockOnThis = Sync.getWriteLock(this))
                    {
                        setFinalRecipients(plo);

                        store();
                    }
                }
            }
        }
    }

    @Override
    public boolean hasRecipientNames(CacheScope cacheScope)
    {
        // Merge info, when present, decides whether names are available; otherwise the superclass
        // answers.
        if (mMergeInfo != null)
        {
            return mMergeInfo.hasRecipientNames();
        }
        else
        {
            return super.hasRecipientNames(cacheScope);
        }
    }

    @Override
    public ZStaggeredSendingSettings getmStaggeredSendingSettings()
    {
        return mStaggeredSendingSettings;
    }

    /**
     * Only callers that already hold this object's write lock may change the staggered sending
     * settings.
     */
    private void setmStaggeredSendingSettings(ZStaggeredSendingSettings pvalue)
    {
        assert Sync.hasWriteLock(this);

        mStaggeredSendingSettings = pvalue;
    }
    
    @Override
    public void updatedHostedObjectsForJobResponse(MailJob mailJob) throws com.mitevik.lib.struts.InternalServerException
    {
        try (Sync.Lock lockOnThis = Sync.getWriteLock(this))
        {
            // With no conditions there is nothing to update, so the call is silently skipped.
            if (mConditions!=null)
            {
                mConditions.determineNewJobConditionInfo(mailJob);
            }
        }
    }
}
