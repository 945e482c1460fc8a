/*
 * Holds the recipient settings of a mail job whose recipients come from responses to an earlier
 * job: list headers, job-response conditions naming that earlier job, and optional
 * staggered-sending and just-in-time count settings. Its mutable fields are volatile and are
 * replaced whole while this object's Sync write lock is held, so lock-free getters read one
 * consistent reference. Before sending, validateAndPrepareForSending has the conditions verify
 * themselves against the main database and maps each failure to a user message. Recipients are
 * then read either through getHostedRecipients, which streams hosted-list or dataset members
 * through a filter, or through getRecipientsForDelivery, which runs the query prepared by
 * JobResponseRecipientsIteratorBase.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.IncompatibleOrMissingSourceJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.recipients.model.DatasetMembersFilter;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientListSubscribersFilter;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.JobResponseRecipientsIteratorBase;
import com.mitevik.lui.recipients.model.JobResponseToSendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.SendableRecipientsList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

/**
 * Job response recipients
 */
public class JobResponseRecipients extends Recipients implements SendableRecipientsList, StaggerableRecipients, HostedObjectSourceRecipients {

    private static final long serialVersionUID = -8648790804793413019L;

    /**
     * Starts as empty headers; replaced through setmHeaders or setmListHeaders, which petrify the
     * new value, or by resetAfterValidationError.
     */
    private volatile ListHeaders mListHeaders = new ListHeaders();

    /**
     * Starts as empty conditions; setmConditions petrifies its argument before storing it, so
     * passing null fails there.
     */
    private volatile JobResponseConditions mConditions = new JobResponseConditions();

    private volatile ZJustInTimeRecipientsCount mJustInTimeRecipientsCount;

    private volatile ZStaggeredSendingSettings mStaggeredSendingSettings;

    /**
     * Only read, released and set to null in this class; no new value is assigned here.
     */
    @Deprecated
    private volatile PersistentLargeObject mFinalRecipients;

    public JobResponseRecipients(MailJob pJob) {
        super(pJob);
    }

    @Override
    public Headers getmHeaders() {
        return mListHeaders;
    }

    @Override
    public void setmHeaders(Headers mHeaders) {
        try (Sync.Lock lock = Sync.getWriteLock(this)) {
            // Petrified before it is published into the volatile field. The cast comes after this
            // call, so an argument that is not ListHeaders is petrified and then rejected with a
            // ClassCastException.
            mHeaders.petrify();

            mListHeaders = (ListHeaders) mHeaders;
        }
    }

    @Override
    public JobResponseConditions getmSource() {
        return mConditions;
    }

    public void setmSource(RecipientsSource mSource) {
        try (Sync.Lock lock = Sync.getWriteLock(this)) {
            // The write lock taken here satisfies the assertion in setmConditions; a source that
            // is not JobResponseConditions throws ClassCastException.
            setmConditions((JobResponseConditions) mSource);
        }
    }

    /**
     * The job ID stored in the conditions is used rather than pPreviousHostedOID, and pCacheScope
     * is not read.
     */
    @Override
    public void replaceSourceJob(String pPreviousHostedOID, MailJob pReplacement,
                                 CacheScope pCacheScope) {
        try (Sync.Lock lock = Sync.getWriteLock(this)) {
            JobResponseConditions src = mConditions;
            String jobid = src == null ? null : src.getmJobID();

            // Nothing is replaced when no job ID is set or the job cache no longer holds that job.
            if (jobid != null
                    && LUIMain.getJobCache().existsJob(jobid)) {
                src.replaceSourceJob(jobid, pReplacement);
            }
        }
    }

    /**
     * Returns a one-element list with the earlier job's ID, or null rather than an empty
     * collection when no ID is set or the job cache no longer holds it.
     */
    @Override
    public Collection<String> getSourceJobIDs(@Nullable CacheScope pCacheScope)
            throws SQLException, InternalServerException {
        JobResponseConditions src = mConditions;
        String jobid = src == null ? null : src.getmJobID();
        if (jobid != null
                && LUIMain.getJobCache().existsJob(jobid)) {
            Vector<String> list = new Vector<>();
            list.add(jobid);
            return list;
        } else
            return null;
    }

    @Override
    public JobResponseConditions getSource() {
        return getmSource();
    }

    public ZJustInTimeRecipientsCount getmJustInTimeRecipientsCount() {
        return mJustInTimeRecipientsCount;
    }

    private void setmJustInTimeRecipientsCount(ZJustInTimeRecipientsCount pJustInTimeRecipientsCount) {
        assert Sync.hasWriteLock(this);
        mJustInTimeRecipientsCount = pJustInTimeRecipientsCount;
    }

    @Override
    public void updateHostedObjectsForJobResponse() throws InternalServerException {
        // The conditions are refreshed against this job while the write lock keeps other writers
        // out.
        try (Sync.Lock lock = Sync.getWriteLock(this)) {
            if (mConditions != null)
            /// we have a job response selection
                mConditions.determineNewJobConditionInfo(getmMyJob());
        }
    }

    public JobResponseConditions getmConditions() {
        return mConditions;
    }

    private void setmConditions(JobResponseConditions pConditions) {
        assert Sync.hasWriteLock(this);
        pConditions.petrify();
        mConditions = pConditions;
    }

    @Override
    public boolean isTrackingTypeSupported(TrackingType pViewingTrackingType) {
        // Example: BLIND is always accepted; any other tracking type is accepted only when the
        // headers are used for mail merge.
        return pViewingTrackingType == TrackingType.BLIND || getmHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
    }

    /**
     * Verifies the job response conditions with the given authorizer and prepares them for delivery.
     */
    @Override
    public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(User pAuthorizer, boolean pStrictFailure)
            throws ValidateBeforeSendingException, InternalServerException {
        // Resources close in reverse order, so the connection closes before the write lock is
        // released; the lock is held for the whole verification.
        try (Sync.Lock lock = Sync.getWriteLock(this);
             Connection conn = LUIMain.getMainDBConnection();) {
            // The second argument is the negation of pStrictFailure, so a strict caller passes
            // false.
            mConditions.verifyAndPrepareForDelivery(conn, !pStrictFailure, pAuthorizer);
        } catch (IncompatibleOrMissingSourceJobException x) {
            // A missing or incompatible source job is wrapped as it is; the cases below are turned
            // into fixed user message keys instead.
            throw new ValidateBeforeSendingException(x);
        } catch (SQLException x) {
            throw new InternalServerException("Unable to prepare job response conditions for delivery", x);
        } catch (HostedListBase.ListNotFoundException x) {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound"));
        } catch (ListContainer.DatasetNotFoundException x) {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionDatasetNotFound"));
        } catch (OriginalJobDeletedException x) {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionOriginalJobNotFound"));
        } catch (DatasetMembersSource.SelectedDatasetIncompleteException x) {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionDatasetNowIncomplete"));
        } catch (HostedRecipientListSource.SelectedHostedListIncompleteException x) {
            throw new ValidateBeforeSendingException(new MessageForUserException("app.err.sendExceptionListNowIncomplete"));
        }

        // Reached only when verification throws nothing, so the result is always OK_UNCHANGED with
        // no error info.
        return new Pair<>(ExternalResourceVerificationResult.OK_UNCHANGED, null);
    }

    /**
     * Associated to ListHeaders
     */
    @Override
    public HeaderUsageType getHeaderUsageType() {
        return mListHeaders.getmHeaderUsageType();
    }

    /**
     * Associated to ListHeaders
     */
    @Override
    public String getBulkToFieldNamePart() {
        return mListHeaders.getmBulkToFieldNamePart();
    }

    /**
     * Associated to ListHeaders
     */
    @Override
    public String getBulkToFieldAddressPart() {
        return mListHeaders.getmBulkToFieldAddressPart();
    }

    @Override
    public void release(Vector<ReleaseDemander> pDemanders, String pDescription) throws InternalServerException {
        try (Sync.Lock lock = Sync.getWriteLock(this);) {
            // The superclass releases first; the final-recipients reference is then released but,
            // unlike cleanupForDataProtection, the field is not cleared.
            super.release(pDemanders, pDescription);

            if (mFinalRecipients != null)
                try {
                    mFinalRecipients.releasePersistentRef(LUIMain.sLogger);
                } catch (ZXObjectStoreException e) {
                    throw new InternalServerException("Error releasing persistent PLO ref", e);
                }
        }
    }

    @Override
    public HostedRecipientsIterator getHostedRecipients(StreamingConnectionWrapper pConn, Integer pMaxRecipients)
            throws InternalServerException, HostedListBase.ListNotFoundException, MessageForUserException,
            ListContainer.DatasetNotFoundException,
            HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException,
            SubscriberListSegment.SegmentNoLongerAvailableException {
        try {
            // The job owner acts as authorizer for both the iterator and the filter; a job whose
            // owner is gone cannot be read.
            User authorizer = mMyJob.getmOwner();
            if (authorizer == null)
            /// owner no longer exists
                throw new MessageForUserException("app.err.sendExceptionAuthorizerHasMoved");
            String authInfoJobId = null;
            // Only a job in the HANDLED_OK state passes its own ID as the authorization job ID; in
            // any other state null is passed.
            if (mMyJob.getmState() == StateType.HANDLED_OK)
                authInfoJobId = mMyJob.getmID();

            // The same vector is handed to both the iterator and the filter, so both work on one
            // shared collection.
            Vector extra = new Vector<>();
            // The conditions choose the source: a hosted recipient list when they say so,
            // otherwise dataset members.
            if (mConditions.isHostedRecipientListSource()) {
                HostedRecipientListSource src = mConditions.getHostedRecipientListSource();
                return new HostedRecipientsIterator(
                        new HostedObjectSourceRecipientsIterator(pConn, src, null, authorizer, null,
                                authInfoJobId, pMaxRecipients, true, extra, null),
                        HostedRecipientListSubscribersFilter.create(authorizer, src, mMyJob.getmSendDate(),
                                pConn.asNonStreaming(), null, extra, mMyJob, false));
            } else {
                DatasetMembersSource src = mConditions.getDatasetMembersSource();
                return new HostedRecipientsIterator(
                        new HostedObjectSourceRecipientsIterator(pConn, src, null, authorizer, null,
                                authInfoJobId, pMaxRecipients, true, extra, null),
                        DatasetMembersFilter.create(authorizer, src, mMyJob.getmSendDate(),
                                pConn.asNonStreaming(), false, extra, mMyJob, null));
            }
        } catch (SQLException e) {
            throw new InternalServerException("Error getting oriJob response recipients", e);
        }
    }

    @Override
    public SendableRecipientIterator<? extends SendableRecipient> getRecipientsForDelivery(User pAuthorizer, StreamingConnectionWrapper pConnection)
            throws MessageForUserException, InternalServerException {
        // Must not be called for a job already in the handled list.
        assert mMyJob.getmState().mMatchingJobList != JobListType.HANDLED;
        SendableRecipientsInfo oriJob;
        // Read locks on the job and then on this object are held only while the conditions,
        // headers and earlier job's recipients are read.
        try (Sync.Lock lock = Sync.getReadLock(getmMyJob());
             Sync.Lock propslock = Sync.getReadLock(this);) {
            // Returns null rather than an iterator when conditions or headers are missing.
            if (mConditions == null
                    || mListHeaders == null)
                return null;

            MailJob oriMJ = LUIMain.getJobCache().getJob(mConditions.getmJobID());
            // An earlier job that is absent from the cache or in the DELETED state is reported
            // with its job ID as the message argument.
            if (oriMJ == null
                    || oriMJ.getmState() == StateType.DELETED)
                throw new OriginalJobDeletedException(mConditions);

            // The earlier job's recipients must implement SendableRecipientsInfo, or a
            // ClassCastException is thrown; beyond this point the value is only checked by the
            // assertion.
            oriJob = (SendableRecipientsInfo) oriMJ.getmRecipients();
        }

        // Both locks are released before the query runs, so the database work does not hold the
        // job's lock.
        assert !Sync.hasLock(getmMyJob());
        try {
            // the profile fields of the earlier job as this job's headers hold them (without its additional merge
            // fields, which its profile table does not hold either)
            JobResponseRecipientsIteratorBase.ZIteratorInfo ii = JobResponseRecipientsIteratorBase.prepareForIterator(this, mConditions, pConnection);
            assert oriJob != null;

            ResultSet rs;
            try {
                // If the query fails, the prepared statement is cleaned up at once and the
                // SQLException is rethrown, to become an InternalServerException below.
                rs = ii.mStmt.executeQuery();
            } catch (SQLException e) {
                JobResponseRecipientsIteratorBase.cleanupIterator(ii, pConnection);
                throw e;
            }

            // On success, cleanup moves into the lambda given to the iterator; the profile header
            // count and the e-mail header index tell it how to read each row.
            return new JobResponseToSendableRecipientIterator(rs, ii.mProfileHeaderCount,
                    getmHeaders().getmEMailHeaderIndex(), () -> JobResponseRecipientsIteratorBase.cleanupIterator(ii, pConnection));
        } catch (SQLException e) {
            throw new InternalServerException("Error getting oriJob response recipients", e);
        }
    }

    @Override
    public void cleanupForDataProtection() throws InternalServerException {
        // A read lock on the job is taken before the write lock on this object, the same
        // job-then-this order as in getRecipientsForDelivery.
        try (Sync.Lock lock = Sync.getReadLock(mMyJob);
             Sync.Lock l = Sync.getWriteLock(this)) {
            if (mFinalRecipients != null) {
                mFinalRecipients.releasePersistentRef(LUIMain.sLogger);
                mFinalRecipients = null;
                // Marks this object as changed so the cleared reference can be stored.
                setModified();
                LUIMain.sLogger.log(this, "Successfully cleaned up final recipients PLOs of job");
            }
        } catch (ZXObjectStoreException x) {
            throw new InternalServerException("Unable to release recipients PLO reference", x);
        }
    }

    /**
     * Message key plus the earlier job's ID as its single argument.
     */
    public static class OriginalJobDeletedException extends MessageForUserException {
        public OriginalJobDeletedException(JobResponseConditions pCon) {
            super("recipients.err.originalJobDeleted", new String[]{pCon.getmJobID()});
        }
    }

    public ListHeaders getmListHeaders() {
        return mListHeaders;
    }

    private void setmListHeaders(ListHeaders pListHeaders) {
        assert Sync.hasWriteLock(this);
        pListHeaders.petrify();
        mListHeaders = pListHeaders;
    }

    @Override
    public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
        return mStaggeredSendingSettings;
    }

    private void setmStaggeredSendingSettings(ZStaggeredSendingSettings pStaggeredSendingSettings) {
        assert Sync.hasWriteLock(this);
        mStaggeredSendingSettings = pStaggeredSendingSettings;
    }

    /**
     * Puts every setting back to its empty default, marks the recipients incomplete and modified,
     * and stores them while still holding the write lock. If storing fails, the reset values stay
     * in memory and the failure becomes an InternalServerException. The new headers and conditions
     * are not petrified here.
     */
    public void resetAfterValidationError() throws InternalServerException {
        try (Sync.Lock lock = Sync.getWriteLock(this)) {
            mListHeaders = new ListHeaders();
            mConditions = new JobResponseConditions();
            mJustInTimeRecipientsCount = null;
            mStaggeredSendingSettings = null;
            setmComplete(false);
            mIsModified = true;
            try {
                store();
            } catch (ZXObjectStoreException e) {
                throw new InternalServerException("Unable to store target group recipients after reset", e);
            }
        }
    }

    /**
     * Returns null once cleanupForDataProtection has released the reference.
     */
    @Deprecated
    public PersistentLargeObject getFinalRecipients() {
        return mFinalRecipients;
    }
}
