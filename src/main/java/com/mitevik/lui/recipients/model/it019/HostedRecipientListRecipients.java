/*
 * Recipients of a mail job taken from a simple hosted list source, with the list headers,
 * just-in-time count, sample rows and staggered sending settings kept in volatile fields. Setters
 * run under the Sync write lock, and the plain getters read the volatile fields without locking.
 * The source holds a persistent reference: setmSource and cleanupAfterCopy lock it, and release
 * and the replacement of an older source release it. Delivery goes through getHostedRecipients,
 * which either streams the rows from a list importer or combines a base row iterator over the
 * source with a subscribers filter. The on-demand methods build the same kind of iterator, and
 * validateAndPrepareForSending checks the source against its hosted list before sending.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.HostedDataImportSettingsProvider;
import com.mitevik.lui.hosted.model.IncompatibleOrMissingSourceJobException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling;
import com.mitevik.lui.recipients.model.EmptySendableRecipientIterator;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientListSubscribersFilter;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.ImportedHostedListRecipientMergeInfo;
import com.mitevik.lui.recipients.model.OnDemandRecipientList;
import com.mitevik.lui.recipients.model.OnDemandSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.ParsedRecipientsRowIterator;
import com.mitevik.lui.recipients.model.SendableHostedRecipientsIterator;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;

import java.io.DataInputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

/**
 * Simple hosted source recipients.
 */
public class HostedRecipientListRecipients extends Recipients implements SendableRecipientsInfo, StaggerableRecipients, SimpleHostedRecipients {
    private static final long serialVersionUID = 6219818979133708920L;

    /**
     * Volatile so that getters called without the lock see the latest object assigned under the
     * write lock.
     */
    private volatile ListHeaders mListHeaders;
    private volatile HostedRecipientListSource mSource;
    private volatile ZJustInTimeRecipientsCount mJustInTimeRecipientsCount;

    /**
     * An instance of Vector, or null if there are no sample recipients.
     * The inner Vectors contain instances of String.
     */
    private volatile Vector<Vector<String>> mSampleRecipients;


    /**
     * Staggered sending settings
     */
    private volatile ZStaggeredSendingSettings mStaggeredSendingSettings;


    /**
     * The base class keeps the owning job, which later methods read as mMyJob.
     */
    public HostedRecipientListRecipients(MailJob pMyJob) {
        super(pMyJob);
    }

    @Override
    public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(final User pAuth, boolean pOnBehalfOfUser)
            throws       InternalServerException, HostedListBase.ListNotFoundException, ValidateBeforeSendingException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
        // The write lock is held for the whole check because preparing the subscribers filter
        // refreshes state in mSource.
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // recalculate and refresh the subset info for the subscribers filter
            mSource.verifyAndPrepareSubscribersFilterForDelivery(!pOnBehalfOfUser, pAuth);
            // Compatibility is checked on a clone of the prepared source, against the hosted list
            // that the clone resolves for pAuth.
            final HostedRecipientListSource sourceClone = (HostedRecipientListSource)mSource.clone();
            HostedObjectCompatibilityVerificationResult result = sourceClone.verifyCompatibility(sourceClone.getmHostedList(pAuth), pAuth, null);
            ExternalResourceVerificationResult r = result.mExternalResourceVerificationResult;
            // A result that already needs a full reset is kept as is; any other result is raised
            // to FULL_RESET_REQUIRED when the check found incompatible condition nodes.
            if (r != ExternalResourceVerificationResult.FULL_RESET_REQUIRED) {
                // incompatible condition nodes always require a full reset
                if (result.containsIncompatibleNodes()) {
                    r = ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
                }
            }
            return new Pair<>(r, result.mErrorInfo);
        }
        catch (IncompatibleOrMissingSourceJobException ex) {
            throw new ValidateBeforeSendingException(ex);
        }
        catch (JobResponseRecipients.OriginalJobDeletedException ex) {
            throw new ValidateBeforeSendingException(ex);
        }
    }


    @Override
    public boolean hasRecipientNames(CacheScope pCacheScope) {
         // Names exist when the hosted list defines name columns; if the list cannot be loaded,
         // the method answers false instead of failing.
         try {
            return mSource.getmHostedList(pCacheScope).getmNameColumnIndexes() != null;
        } catch (InternalServerException e) {
            // treated as having no names
        } catch (HostedListBase.ListNotFoundException e) {
            // treated as having no names
        }

        return false;
    }

    @Override
    public void replaceSourceJob(String pJobID, MailJob pJob, CacheScope pCacheScope) throws InternalServerException {
        // Swapping the source job is done under the write lock and does nothing when no source is
        // set yet.
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            if (mSource != null) {
                mSource.replaceSourceJob(pJobID, pJob, pCacheScope);
            }
        }
    }

    @Override
    @Nullable
    public Collection<String> getSourceJobIDs(@Nullable CacheScope pCacheScope) throws InternalServerException {
        // The volatile field is read once, so the null check and the call use the same object even
        // if the source is replaced at the same time.
        HostedRecipientListSource s = mSource;
        if (s == null) {
            return null;
        }
        else {
            return s.getSourceJobIDs(pCacheScope);
        }
    }

    @Override
    public HostedRecipientListSource getmSource() {
        return mSource;
    }

    /**
     * Callers must hold the write lock, which the assert checks only when assertions are enabled.
     */
    private void setmSource(HostedRecipientListSource pSource) throws InternalServerException {
        assert Sync.hasWriteLock(this);

        // The new source is petrified before it is stored so it can no longer change, and it is
        // locked before the previous source is released.
        pSource.petrify();
        pSource.lockPersistentRef();
        if (mSource != null) {
            mSource.releasePersistentRef();
        }
        mSource = pSource;
    }

    @Override
    public HostedRecipientListSource getSource() {
        return getmSource();
    }

    @Override
    public Headers getmHeaders() {
        // Returns the same object as getHeaders; only the declared type differs.
        return mListHeaders;
    }

    @Override
    public ListHeaders getHeaders() {
        return mListHeaders;
    }

    @Override
    public void setmHeaders(Headers pHeaders) {
        try (Sync.Lock l = Sync.getWriteLock(this)) {
            // The assert runs only with assertions enabled; the cast below needs a ListHeaders,
            // and any other Headers type fails there after it has already been petrified.
            assert pHeaders != null : "Do not set the container class to null. Instead, modify the member of the container class";

            pHeaders.petrify();
            mListHeaders = (ListHeaders) pHeaders;
        }
    }

    public ZJustInTimeRecipientsCount getmJustInTimeRecipientsCount() {
        return mJustInTimeRecipientsCount;
    }

    private void setmJustInTimeRecipientsCount(ZJustInTimeRecipientsCount pJustInTimeRecipientsCount) {
        assert Sync.hasWriteLock(this);
        mJustInTimeRecipientsCount = pJustInTimeRecipientsCount;
    }

    /**
     * @return a new copy of the data vector, or null if there are no sample recipients
     */
    public Vector<Vector<String>> getmSampleRecipients() {
        // Example: with two sample rows, the outer vector and both inner vectors are copied, so a
        // caller can add or remove cells without touching the stored rows, while the String values
        // themselves are shared.
        Vector<Vector<String>> result = mSampleRecipients;
        if (result == null) {
            return null;
        }
        else {
            result = (Vector<Vector<String>>) result.clone();
            // clone the inner vectors so they can be safely modified
            for (int i = 0; i < result.size(); i++) {
                result.setElementAt((Vector<String>) result.elementAt(i).clone(), i);
            }
            return result;
        }
    }

    private void setmSampleRecipients(Vector<Vector<String>> pSampleRecipients) {
        assert Sync.hasWriteLock(this);
        mSampleRecipients = pSampleRecipients;
    }

    @Override
    public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
        return mStaggeredSendingSettings;
    }

    private void setmStaggeredSendingSettings(ZStaggeredSendingSettings pStaggeredSendingSettings) {
        assert Sync.hasWriteLock(this);
        mStaggeredSendingSettings = pStaggeredSendingSettings;
    }

    @Override
    public HeaderUsageType getHeaderUsageType() {
        // Headers come from mail merge, which is why the bulk To name and address parts below
        // return null.
        return HeaderUsageType.MAILMERGE;
    }

    @Override
    public String getBulkToFieldNamePart() {
        return null; // get the value from the mail merge for the header:to
    }

    @Override
    public String getBulkToFieldAddressPart() {
        return null; // get the value from the mail merge for the header:to
    }

    @Override
    public boolean isTrackingTypeSupported(TrackingType pTrackingType) {
        // Every tracking type is reported as supported for hosted list recipients.
        return true;
    }

    @Override
    public void release(Vector<ReleaseDemander> pDemanders) throws InternalServerException {
        // The base release runs first, then the source's persistent reference is freed, matching
        // the lock taken in setmSource or cleanupAfterCopy.
        super.release(pDemanders);
        getSource().releasePersistentRef();
    }

    /**
     * See base for details.
     */
    @Override
    public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException {
        super.cleanupAfterCopy();
        // After the base cleanup of a copy, the copy takes its own lock on the source's persistent
        // reference, which its later release call gives back.
        getSource().lockPersistentRef();
    }

    /**
     * {@inheritDoc}
     *
     * Cleans up the source.
     */
    @Override
    public void cleanupForDataProtection() throws InternalServerException {
        // Only when the source reports that it cleaned data is the list marked incomplete and
        // modified; otherwise nothing changes.
        if (getSource().checkIfDataProtectionCleanupNeededAndCleanupIfNecessary()) {
            // list recipients have to be recalculated
            setmComplete(false);
            setModified();
        }
    }

    @Override
    public SendableRecipientIterator<? extends SendableHostedRecipient> getHostedRecipients(final StreamingConnectionWrapper pStreamingConnectionWrapper, @Nullable Integer pVariantIndex) throws InternalServerException, HostedListBase.ListNotFoundException, MessageForUserException, HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, SubscriberListSegment.SegmentNoLongerAvailableException {
        // Delivery runs under the read lock and needs the job owner as authorizer; without an
        // owner the user gets a message instead of an iterator.
        try (Sync.Lock l = Sync.getReadLock(this)) {
            User auth = mMyJob.getmOwner();
            if (auth == null) {
                throw new MessageForUserException("app.err.sendExceptionAuthorizerHasMoved");
            }

            String originalJobID = null;
            int variant = -1;
            // after a completed delivery, the original job ID (and, when suppressing per variant,
            // the variant index) are used to exclude recipients already sent to
            final RepeatedDeliveryDuplicateHandling duplicateHandling = mMyJob.getmScheduleInfo().getmRepeatedDeliveryDuplicateHandling();
            // Example: a job in HANDLED_OK with SUPPRESS_FOR_VARIANTS and pVariantIndex 2 passes
            // its own ID and variant 2, so rows already sent for that variant are skipped. Any
            // other non-ALLOW_ALL handling keeps variant -1, and a job not yet handled keeps both
            // null and -1.
            if (mMyJob.getmState() == StateType.HANDLED_OK
                    && duplicateHandling != RepeatedDeliveryDuplicateHandling.ALLOW_ALL) {
                originalJobID = mMyJob.getmID();    // take the current job id
                if (duplicateHandling == RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_VARIANTS) {
                    variant = pVariantIndex == null ? -1 : pVariantIndex.intValue();
                }
            }

            // Shared by the base row iterator and the subscribers filter built below, so both work
            // with the same tracking-type list.
            Vector neededTrackingTypes = new Vector();

            if (mSource.isListImporter()) {
                HostedListBase hostedList = mSource.getmHostedList(auth);
                // settings of the reusable importer if one is set, otherwise the source's own import settings
                HostedDataImportSettingsProvider importSettings;
                if (mSource.getReusableListImporterSettings() != null) {
                    importSettings = hostedList.getImporter(mSource.getReusableListImporterSettings().getImporterSeqNo());
                }
                else {
                    importSettings = mSource.getListImportSettings();
                }
                // A missing importer or one not allowed for delivery stops sending with a user
                // message before any stream is opened.
                if (importSettings==null) {
                    throw new MessageForUserException("app.err.listImporterDeletedUnexpectedly");
                }
                if (!importSettings.isUsableForDelivery()) {
                    throw new MessageForUserException("app.err.listImporterNotAllowedForSending");
                }

                // The stream is closed in finally unless it was handed to the returned iterator,
                // so a failure while building the merge info or the iterator does not leave it
                // open.
                DataInputStream delivery = null;
                boolean wrappedReturning = false;
                try {
                    ImportedHostedListRecipientMergeInfo mergeInfo = new ImportedHostedListRecipientMergeInfo(hostedList, auth, importSettings.getAdditionalMergeFieldCount());
                    PersistentLargeObject deliveryImportedRecipients = importSettings.getImportedRecipientsForSending(hostedList, auth, mSource);
                    // When the importer has no recipients for sending, an empty iterator is
                    // returned and no stream is opened.
                    if (deliveryImportedRecipients == null) {
                        return new EmptySendableRecipientIterator();
                    }
                    delivery = new DataInputStream(deliveryImportedRecipients.getInputStream());
                    SendableHostedRecipientsIterator iterator = new SendableHostedRecipientsIterator(new ParsedRecipientsRowIterator(delivery), delivery, mergeInfo);
                    // the iterator now owns the stream
                    wrappedReturning = true;
                    return iterator;
                }
                catch (TriggerableAction.ActionNotExecutableException ex) {
                    // The action's error key and merge value are passed on unchanged as the user
                    // message.
                    throw new MessageForUserException(ex.mErrorKey, new String[]{ex.mErrorMergeValue});
                }
                finally {
                    if (!wrappedReturning && delivery != null) {
                        try { delivery.close(); } catch (Exception e) {}
                    }
                }
            }

            else {
                //apply the basic recipient filtering source specification - this iterator is uncached
                HostedObjectSourceRecipientsIterator baseRecipientRows = new HostedObjectSourceRecipientsIterator(
                        pStreamingConnectionWrapper, mSource, null, auth, null, originalJobID, variant, true, neededTrackingTypes, null);
                HostedRecipientListSubscribersFilter filter;
                // The filter is built for the job's send date and uses the non-streaming form of
                // the same connection.
                filter = HostedRecipientListSubscribersFilter.create(
                        auth, mSource,
                        mMyJob.getmSendDate(),
                        pStreamingConnectionWrapper.asNonStreaming(),
                        null,
                        neededTrackingTypes,
                        mMyJob,
                        true
                        );

                // Rows from the base iterator pass through the subscribers filter before they are
                // returned.
                return new HostedRecipientsIterator(baseRecipientRows, filter);
            }
        }
        catch (SQLException e) {
            // Database and object store failures are both reported as InternalServerException with
            // the same text.
            throw new InternalServerException("Error getting recipient iterator for hosted list", e);
        }
        catch (ZXObjectStoreException btoe) {
            throw new InternalServerException("Error getting recipient iterator for hosted list", btoe);
        }
        catch (SourceOfFollowUpJobWasDeletedException
                | SourceOfFollowUpJobYetUndeliveredException
                | SourceOfFollowUpJobNotPersonallyTrackedException
                | TrackedLinkNotFoundInSourceOfFollowUpJobException
                | UrlRefNotFoundInSourceOfFollowUpJobException
                | ListContainer.DatasetNotFoundException ex) {
            // should never happen
            throw new Error("not supposed to happen");
        }
    }

    /**
     * Like the non-importer branch of getHostedRecipients, but the caller supplies the subscribers
     * filter and the tracking data, and the variant is always -1.
     */
    public HostedRecipientsIterator getFilteredOnDemandRecipients(HostedRecipientListSubscribersFilter pSubscribersFilter,
                                                       final StreamingConnectionWrapper pStreamingConnectionWrapper, Vector<String> pTrackingData, boolean pJobParametersEnabled)
                        throws InternalServerException,
                               MessageForUserException,
                               HostedListBase.ListNotFoundException,
                               HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException {
        try (Sync.Lock l = Sync.getReadLock(this)) {
            User auth = mMyJob.getmOwner();
            if (auth == null) {
                throw new MessageForUserException("app.err.sendExceptionAuthorizerHasMoved");
            }

            String originalJobID = null;
            int variant = -1;
            // The original job ID is used only when the job is already handled and job parameters
            // are enabled; otherwise it stays null.
            if (mMyJob.getmState() == StateType.HANDLED_OK && pJobParametersEnabled) {
                // use the id of the original sending process if we are done
                originalJobID = mMyJob.getmID();
            }

            //apply the basic recipient filtering source specification - this iterator is uncached
            HostedObjectSourceRecipientsIterator baseRecipientRows = new HostedObjectSourceRecipientsIterator(
                    pStreamingConnectionWrapper, mSource, null, auth, null, originalJobID, variant, true, new Vector(), pTrackingData);

            return new HostedRecipientsIterator(baseRecipientRows, pSubscribersFilter);

        }
        catch (SQLException e) {
            throw new InternalServerException("Error getting recipient iterator for hosted list", e);
        }
        catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
            // A segment that has disappeared is reported to the user instead of surfacing as an
            // internal error.
            throw new MessageForUserException("app.err.sendExceptionSegmentNotFound");
        }
        catch (SourceOfFollowUpJobWasDeletedException
                | SourceOfFollowUpJobYetUndeliveredException
                | SourceOfFollowUpJobNotPersonallyTrackedException
                | TrackedLinkNotFoundInSourceOfFollowUpJobException
                | UrlRefNotFoundInSourceOfFollowUpJobException
                | ListContainer.DatasetNotFoundException ex) {
            // should never happen
            throw new Error("not supposed to happen");
        }
    }

    @Override
    public HostedRecipientsIterator getOnDemandRecipients(OnDemandRecipientList pOnDemandInfo, StreamingConnectionWrapper pStreamingConnectionWrapper, boolean pJobParametersEnabled)
            throws ListContainer.DatasetNotFoundException, DatasetMembersSource.SelectedDatasetIncompleteException, HostedListBase.ListNotFoundException, HostedRecipientListSource.SelectedHostedListIncompleteException, HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException, MessageForUserException, InternalServerException {
        try (Sync.Lock l = Sync.getReadLock(this)) {
            User auth = mMyJob.getmOwner();
            if (auth == null) {
                throw new MessageForUserException("app.err.sendExceptionAuthorizerHasMoved");
            }
            // The source is read once here for the on-demand iterator; the filter below reads it
            // again through getmSource.
            HostedRecipientListSource source = getmSource();

            String originalJobID = null;
            // Shared by the on-demand iterator and the filter, so both see the same tracking data.
            Vector trackingData = new Vector();

            if (mMyJob.getmState() == StateType.HANDLED_OK && pJobParametersEnabled) {
                // use the id of the original sending process if we are done
                originalJobID = mMyJob.getmID();
            }

            OnDemandSourceRecipientsIterator baseRecipientRowsWrapper = new OnDemandSourceRecipientsIterator(
                    pOnDemandInfo, auth, source, pStreamingConnectionWrapper, trackingData, originalJobID);

            // Unlike getHostedRecipients, the filter here gets the on-demand force-delivery flag
            // and no job, and is given the send date in a later argument position.
            return new HostedRecipientsIterator(
                    baseRecipientRowsWrapper,
                    HostedRecipientListSubscribersFilter.create(
                            auth,
                            getmSource(),
                            pOnDemandInfo.mForceDelivery,
                            pStreamingConnectionWrapper.asNonStreaming(),
                            mMyJob.getmSendDate(),
                            null,
                            trackingData,
                            null,
                            true
                        )
                    );
        }
        catch (ZXObjectStoreException bse) {
            // Object store and database failures are both wrapped as InternalServerException.
            throw new InternalServerException("Error getting on-demand recipient iterator for hosted list", bse);
        }
        catch (SQLException se) {
            throw new InternalServerException("Error getting on-demand recipient iterator for hosted list", se);
        }
        catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
            // A missing segment becomes the same user message that getFilteredOnDemandRecipients
            // gives.
            throw new MessageForUserException("app.err.sendExceptionSegmentNotFound");
        }
    }

}
