/*
 * A/B split recipients drawn from the members of a hosted dataset, described by a
 * DatasetMembersSource. Final recipients are kept as a PersistentLargeObject with reference
 * bookkeeping. setFinalRecipients locks a reference on the new object before releasing the old
 * one. The reference is released again by cleanupJustInTimeRecipients, release and the
 * data-protection cleanup. validateBeforeSending checks a clone of the source against the dataset
 * and escalates incompatible nodes to a full reset. Each mutating method either takes this
 * object's write lock or asserts that the caller holds it. Creating the final recipients is handed
 * to createFinalHostedObjectRecipients with a streaming database connection.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.IncompatibleOrMissingSourceJobException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.model.ABSplitHostedObjectAwareRecipients;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.RejectionReason;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

public class ABSplitDatasetMembersRecipients extends ABSplitRecipients implements StaggerableRecipients, ABSplitHostedObjectAwareRecipients
{

    private static final long serialVersionUID = 5008404154125838154L;

    /**
     * setmHeaders casts its argument to ListHeaders, so only that subtype ends up here.
     */
    private volatile ListHeaders mListHeaders;

    private volatile DatasetMembersSource mSource;

    /**
     * While this field is non-null, this object holds a persistent reference on the PLO, taken in
     * setFinalRecipients.
     */
    private volatile PersistentLargeObject mFinalRecipients;

    /**
     * getFullName dereferences this without a check, so it must be set before full names are
     * assembled.
     */
    private volatile ABSplitHostedRecipientMergeInfo mMergeInfo;

    /**
     * Cleared again by cleanupJustInTimeRecipients. setmSourceInvalid marks the object modified
     * only on an actual change.
     */
    private volatile boolean mSourceInvalid;
    
    private volatile ZStaggeredSendingSettings mStaggeredSendingSettings;
    
    public ABSplitDatasetMembersRecipients(ABSplitJob aiMyJob)
    {
        super(aiMyJob);
    }


    @Override
    public boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() throws InternalServerException
    {
        // Reads the job and writes this object, locking the job first.
        // doBeforeDataProtectionCleanup runs on every call, before the job state is checked.
        try (
                Sync.Lock ABJobRLock = Sync.getReadLock(mMyJob);
                Sync.Lock ABRecLock = Sync.getWriteLock(this);
                )
        {
            doBeforeDataProtectionCleanup();
            // Returns true for any handled job, even when there was no PLO left to release. Other
            // states fall through to false.
            if (mMyJob.getJobState() == ABSplitJob.CombinedJobState.HANDLED)
            {
                // the job is handled, so the final recipients list is no longer needed
                if (mFinalRecipients !=  null)
                {
                    // The reference is released before the field is nulled, so a repeated call
                    // finds null and releases nothing twice.
                    mFinalRecipients.releasePersistentRef(LUIMain.sLogger);
                    mFinalRecipients = null;
                    setModified();
                    LUIMain.sLogger.log(
                            mMyJob,
                            "Successfully cleaned up final recipients PLOs of A/B split job");
                }
                return true;
            }
                
        }
        catch (ZXObjectStoreException exc)
        {
            // If the release fails, the field keeps pointing at the PLO because the exception
            // occurs before it is nulled.
            throw new InternalServerException("Unable to release recipients PLO reference", exc);
        }
        
        return false;
    }



    @Override
    public void release(
            Vector<ReleaseDemander> aivAdditionalDemander,
            final String aiDemanderNameAndAction
            ) throws InternalServerException
    {
        // Release failures are only logged, so super.release still runs. The field itself is not
        // cleared here.
        try (Sync.Lock ongoingLock = Sync.getWriteLock(this))
        {
            if (this.mFinalRecipients != null)
            {
                try
                {
                    mFinalRecipients.releasePersistentRef(LUIMain.sLogger);
                }
                catch (ZXObjectStoreException e)
                {
                    LUIMain.sLogger.log("Error releasing recipients PLO reference in model: " + e);
                }
            }

            super.release(aivAdditionalDemander, aiDemanderNameAndAction);
        }
    }


    @Override
    public PersistentLargeObject getFinalRecipients()
    {
        return mFinalRecipients;
    }


    /**
     * To be able to determine whether something changed, a 'clean' clone is taken, and
     * missing dataset fields are determined (but not removed).
     */
    @Override
    public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateBeforeSending(User aiReceivingUser, boolean skipFilterCheck) throws InternalServerException, Recipients.ValidateBeforeSendingException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException
    {
        // The write lock covers the whole validation, including the filter preparation that runs
        // on mSource itself.
        try (Sync.Lock inner = Sync.getWriteLock(this))
        {
            // With skipFilterCheck true, the filter preparation is skipped and only the
            // compatibility check runs.
            if (!skipFilterCheck)
            {
                // note that this is only needed prior to sending a job, not in between create and send.
                // hence, this check isn't done in createFinalRecipients.
                mSource.verifyAndPrepareSubscribersFilterForDelivery(true, aiReceivingUser);

            }

            // the comparison is done on a clean clone of the source, so the current source
            // is left untouched.
            @SuppressWarnings("unchecked")
            DatasetMembersSource aiCurrentSource = (DatasetMembersSource)mSource.clone();

            // The list container is looked up through the clone for the receiving user, and the
            // third argument is passed as null.
            HostedObjectCompatibilityVerificationResult compatibilityVerificationResult =
                aiCurrentSource.verifyCompatibility(
                                aiCurrentSource.getmListContainer(aiReceivingUser),
                                aiReceivingUser,
                                null);

            // the resource verification result from the dataset/list comparison
            ExternalResourceVerificationResult aiResourceVerificationResult = compatibilityVerificationResult.mExternalResourceVerificationResult;

            // Validation is not expected after the split has completed, so that state is reported
            // as an Error.
            if (mSplitCompleted)
            {
                throw new Error("not supposed to happen");
            }

            // A result other than FULL_RESET_REQUIRED is upgraded to FULL_RESET_REQUIRED when
            // incompatible nodes were found. For example, OK_UNCHANGED with incompatible nodes
            // yields FULL_RESET_REQUIRED. In both branches the error info from the check is passed
            // through unchanged.
            if (    aiResourceVerificationResult != ExternalResourceVerificationResult.FULL_RESET_REQUIRED
                &&  compatibilityVerificationResult.containsIncompatibleNodes()
                )
            {
                /*
                 * full reset required to allow the delivery again.
                 */
                return new Pair<ExternalResourceVerificationResult, ZErrorInfo>(
                        ExternalResourceVerificationResult.FULL_RESET_REQUIRED,
                        compatibilityVerificationResult.mErrorInfo);
            }
            else
            {
                return new Pair<ExternalResourceVerificationResult, ZErrorInfo>(
                        aiResourceVerificationResult,
                        compatibilityVerificationResult.mErrorInfo);
            }
        }
        catch (HostedListBase.ListNotFoundException exc)
        {
            // A missing list is treated as impossible here and turned into an Error.
            throw new Error("not supposed to happen");
        }
        catch (ListContainer.DatasetNotFoundException exc)
        {
            // A missing dataset is rethrown to the caller only while the split is not completed.
            if (mSplitCompleted)
            {
                throw new Error("not supposed to happen");
            }
            else
            {
                // before the split is completed, the dataset may be missing
                throw exc;
            }
        }
        catch (IncompatibleOrMissingSourceJobException | JobResponseRecipients.OriginalJobDeletedException exc)
        {
            // Source-job problems are wrapped in the validation exception.
            throw new Recipients.ValidateBeforeSendingException(exc);
        }
    }

    @Override
    public boolean hasRecipientNames(CacheScope aiCacheScope)
    {
        // Merge info takes precedence when present. Without it, names exist when the source has
        // name column indexes.
        if (mMergeInfo != null)
        {
            return mMergeInfo.hasRecipientNames();
        }
        else
        {
            return mSource.getmNameColumnIndexes() != null;
        }
    }


    /**
     * In a/b dataset scenario the replacement is done on the source itself.
     */
    @Override
    public void replaceSourceJob(String sourceJobId, MailJob aiSourceJob, CacheScope cacheScope) throws InternalServerException
    {
        try (Sync.Lock recipLock = Sync.getWriteLock(this))
        {
            mSource.replaceSourceJob(sourceJobId, aiSourceJob, cacheScope);
        }
    }

    @Override
    @Nullable
    public Collection<String> getSourceJobIDs(@Nullable CacheScope cacheScope) throws InternalServerException
    {
        // Reads the volatile source without taking a lock.
        return mSource.getSourceJobIDs(cacheScope);
    }

    @Override
    public RecipientsSource getmSource()
    {
        return mSource;
    }

    private void setmSource(DatasetMembersSource aiSource)
    {
        assert Sync.hasWriteLock(this);

        // aiSource must be non-null because petrify is called on it before publication.
        aiSource.petrify();
        mSource = aiSource;
    }

    public void setmSourceInvalid(boolean aiSourceInvalid)
    {
        try (Sync.Lock ongoingLock = Sync.getWriteLock(this))
        {
            // The modified flag changes only on a real transition. Setting false when it is
            // already false does nothing.
            if (mSourceInvalid != aiSourceInvalid)
            {
                mSourceInvalid = aiSourceInvalid;
                mIsModified = true;
            }
        }
    }

    @Override
    public Headers getmHeaders()
    {
        return mListHeaders;
    }


    @Override
    public void setmHeaders(Headers aiListHeaders)
    {
        try (Sync.Lock ongoingLock = Sync.getWriteLock(this))
        {
            // A null argument fails the assertion. A Headers object that is not a ListHeaders
            // fails the cast with ClassCastException after it has already been petrified.
            assert aiListHeaders != null : "Do not set the container class to null. Instead, modify the member of the container class";
            aiListHeaders.petrify();
            mListHeaders = (ListHeaders) aiListHeaders;
        }
    }


    @Override
    public HeaderUsageType getHeaderUsageType()
    {
        return HeaderUsageType.MAILMERGE;
    }


    @Override
    public String getBulkToFieldNamePart()
    {
        // BTF do not make sense in a dataset recipient scenario.
        return null;
    }


    @Override
    public String getBulkToFieldAddressPart()
    {
        // BTF do not make sense in a dataset recipient scenario.
        return null;
    }

    @Override
    public boolean isTrackingTypeSupported(final TrackingType aiType)
    {
        // Every tracking type is accepted.
        return true;
    }

    /**
     * Drops the final recipients and the merge info, and releases the PLO reference if requested.
     */
    @Override
    protected void cleanupJustInTimeRecipients(boolean inclReleasePLO) throws InternalServerException
    {
        try (Sync.Lock ongoingLock = Sync.getWriteLock(this))
        {
            // The invalid flag is reset even when no final recipients exist.
            mSourceInvalid = false;

            PersistentLargeObject oldPlo = mFinalRecipients;
            if (oldPlo != null)
            {
                // Merge info is dropped only together with an existing PLO. Without a PLO, merge
                // info and the modified flag are left as they are.
                mFinalRecipients = null;
                mMergeInfo = null;
                mIsModified = true;

                // With inclReleasePLO false the field is cleared, but the persistent reference is
                // not released by this method.
                if (inclReleasePLO)
                {
                    try
                    {
                        oldPlo.releasePersistentRef(LUIMain.sLogger);
                    }
                    catch (ZXObjectStoreException exc)
                    {
                        throw new InternalServerException("Error releasing PLO", exc);
                    }
                }
            }
        }
    }

    @Override
    public void setMergeInfo(ABSplitHostedRecipientMergeInfo aiMergeInfo)
    {
        try (Sync.Lock dataModelLock = Sync.getWriteLock(this))
        {
            // Unlike the other setters, this one does not mark the object modified.
            this.mMergeInfo = aiMergeInfo;
        }
    }

    @Override
    public HostedObjectRecipientsSource getSource()
    {
        return mSource;
    }


    @Override
    public String getFullName(SendableRecipient aiRecip)
    {
        return mMergeInfo.assembleFullName(aiRecip);
    }


    @Override
    public ABSplitHostedRecipientMergeInfo getMergeInfo()
    {
        return mMergeInfo;
    }


    @Override
    public void setFinalRecipients(PersistentLargeObject aiRecipients) throws InternalServerException
    {
        try (Sync.Lock recipLock = Sync.getWriteLock(this))
        {
            PersistentLargeObject aiOldRecipients = this.mFinalRecipients;
            // Passing the object already held, including null when null is held, changes nothing
            // and does not mark the object modified.
            if (aiRecipients != aiOldRecipients)
            {
                try
                {
                    if (aiRecipients != null)
                    {
                        // The new reference is locked before the field changes. If locking fails,
                        // both the field and the old PLO stay untouched.
                        aiRecipients.lockPersistentRef();
                    }

                    this.mFinalRecipients = aiRecipients;
                    if (aiOldRecipients != null)
                    {
                        // If releasing the old PLO fails, the field already points to the new one
                        // but setModified is skipped.
                        aiOldRecipients.releasePersistentRef(LUIMain.sLogger);
                    }

                    setModified();
                }
                catch (ZXObjectStoreException e)
                {
                    throw new InternalServerException("Error when trying to lock persistent ref to PLO",e);
                }
            }
        }
    }


    @Override
    public void setRejectedRecipientsCount(RejectionReason aiRejectionReason, int rejectionCount, User aiReceivingUser)
    {
        try (Sync.Lock selfLock = Sync.getWriteLock(this))
        {
            // Zero or negative counts are ignored: the job is not updated and nothing is logged.
            if (rejectionCount > 0)
            {
                mMyJob.setRejectedRecipientsCount(aiRejectionReason, rejectionCount);
                LUIMain.sLogger.log(mMyJob, aiReceivingUser, aiRejectionReason.getLogMessage(rejectionCount));
            }
        }
    }


    @Override
    public void createFinalRecipients(@NotNull User user, boolean isFullDelivery) throws InternalServerException, ListRecipients.InvalidZeroRecipientsException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobWasDeletedException, UrlRefNotFoundInSourceOfFollowUpJobException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException
    {
        // try-with-resources closes the streaming connection after creation. Any SQLException,
        // including one from closing, becomes an InternalServerException.
        try (StreamingConnectionWrapper conWrap = new StreamingConnectionWrapper())
        {
            createFinalHostedObjectRecipients(user, mSource, conWrap, isFullDelivery);
        }
        catch (SQLException exc)
        {
            throw new InternalServerException("Unable to create final recipients", exc);
        }
    }

    @Override
    public ZStaggeredSendingSettings getmStaggeredSendingSettings()
    {
        return mStaggeredSendingSettings;
    }

    private void setmStaggeredSendingSettings(
            ZStaggeredSendingSettings aiStaggeredSendingSettings)
    {
        // Callers must hold the write lock. There is no other check, and null is stored as given.
        assert Sync.hasWriteLock(this);

        mStaggeredSendingSettings = aiStaggeredSendingSettings;
    }

}
