/*
 * Holds a mail job's recipients as a CSV file definition, plus an optional "triggered" CSV file
 * built from newly supplied raw data. Whenever either file is swapped, the persistent large object
 * references behind it are released on the old file and locked on the new one. For a just-in-time
 * definition, getRecipientsForDelivery runs under write locks on the job, its outer recipients and
 * this object. It parses the effective file into good and bad recipients, optionally removes
 * duplicates, and stores the result before handing over to the superclass iterator. Release, copy
 * and data-protection cleanup each adjust the raw-data references of both files.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.recipients.form.DuplicateHandlingForm;
import com.mitevik.lui.recipients.model.DuplicateRecipientsSplitter;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.ListRecipientsSplitter;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;
import java.util.function.Consumer;

public class CSVListRecipients
    extends ListRecipients {

    static final long serialVersionUID = -7014196075896595047L;

    //The CSV file definition of these recipients.
    //For just-in-time retrieval, "mTriggeredCSVFile" is used instead when it holds raw data.
    private volatile CSVFile mCSVFile;

    //Just-in-time recipient retrieval only: the CSV file created from newly supplied raw data.
    private volatile CSVFile mTriggeredCSVFile;

    //Preview width; -1 by default.
    private volatile int
        mPreviewWidth = -1;

    /**
     * mCSVFile starts as an empty, non-null CSVFile because getRecipientsForDelivery calls
     * isJustInTime on it without a null check.
     */
    public CSVListRecipients(MailJob aJob) {
        super(aJob);
        mCSVFile =  new CSVFile();
        mListHeaders = new com.mitevik.lui.recipients.model.it019.ListHeaders();
    }

    @Override
    public void release(Vector<ReleaseDemander> aDemanders, String aReason)
        throws InternalServerException {
        // The superclass is released first under this object's write lock; then each file's
        // raw-data reference is dropped. Both null checks are needed: the triggered file is often
        // absent, and cleanupForDataProtection leaves the definition with null raw data.
        try (  Sync.Lock lock = Sync.getWriteLock(this)) {
            super.release(aDemanders, aReason);
            if (mCSVFile!=null&&mCSVFile.getmRawData()!=null) mCSVFile.getmRawData().releasePersistentRef(LUIMain.sLogger);
            if (mTriggeredCSVFile!=null&&mTriggeredCSVFile.getmRawData()!=null) mTriggeredCSVFile.getmRawData().releasePersistentRef(LUIMain.sLogger);
        }
        catch (ZXObjectStoreException e) {
            // A failed reference release surfaces to callers only as an InternalServerException,
            // with the store exception as its cause.
            throw new InternalServerException("Error releasing recipients PLO-reference in model", e);
        }
    }

    @Override
    public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(User aAuthorizer, boolean aForPreview)
    {
        // CSV recipients have no external resource to verify, so this always reports OK_UNCHANGED
        // with no error info, even for a preview.
        return new Pair<ExternalResourceVerificationResult, ZErrorInfo>(ExternalResourceVerificationResult.OK_UNCHANGED, null);
    }

    @Override
    public void replaceSourceJob(String aOldID, MailJob aNewJob, CacheScope aScope) {
        // Does nothing for CSV files
    }

    @Override
    @Nullable
    public Collection<String> getSourceJobIDs(@Nullable CacheScope aScope)
        throws SQLException, InternalServerException
    {
        // CSV recipients are never drawn from other jobs, so this always returns null rather than
        // an empty collection; callers must handle null, as the annotation says.
        return null;
    }

    @Override
    public
    RecipientsSource getmSource() {
        // Returns the definition file, never the triggered one, even when triggered raw data
        // exists.
        return mCSVFile;
    }

    @Override
    public RecipientsSource getSource() {
        return getmSource();
    }

    /**
     * mPreviewWidth read-only accessor
     */
    public int
    getmPreviewWidth() {
        return mPreviewWidth;
    }

    /**
     * mPreviewWidth setter
     */
    private void
    setmPreviewWidth(int aPreviewWidth) {
        // The caller must already hold this object's write lock; the assert only checks this when
        // assertions are enabled.
        assert Sync.hasWriteLock(this);
        mPreviewWidth = aPreviewWidth;
    }

    /**
     * Access CSV-file object of recipients.
     */
    public
    CSVFile
    getmCSVFile() {
        return mCSVFile;
    }

    /**
     * mCSVFile setter
     */
    private void
    setmCSVFile(CSVFile aCSVFile)
        throws InternalServerException {
        assert Sync.hasWriteLock(this);
        // The field is set inside the consumer so it changes only after the reference swap
        // succeeds; a store failure leaves mCSVFile unchanged.
        lockReleasePersistentRefs(mCSVFile, aCSVFile, new Consumer<CSVFile>() {
            public void accept(CSVFile aCSVFile) {
                mCSVFile = aCSVFile;
            }
        }
        );
    }

    /**
     * ZXObjectStore locking unlocking update helper.
     *
     * Releases the persistent references of the old file object aOld,
     * locks those of the new object aNew and passes the result to the consumer.
     */
    private void
    lockReleasePersistentRefs(CSVFile aOld, CSVFile aNew, Consumer<CSVFile> aNewConsumer)
        throws InternalServerException {
        //PRECONDITIONS
        assert Sync.hasWriteLock(this);
        // The new file must be non-null, and its quote and separator settings must be consistent;
        // removeTriggeredCSVFile clears its file directly because a null new file is not allowed
        // here.
        assert aNew != null : "Illegal null new CSVFile";
        assert aNew.isQuoteCorrect() : "Illegal quoting settings.";
        assert aNew.isSeparatorConsistentWithQuote() : "Illegal quote and/or separator settings.";

        try {
            // The object returned by lockAndReleasePersistentRefs, not aNew itself, is what the
            // consumer receives and stores.
            CSVFile newCsvFile = CSVFile.lockAndReleasePersistentRefs(aOld, aNew);
            aNewConsumer.accept(newCsvFile);
        }
        catch (ZXObjectStoreException ex) {
            // The consumer is not called on failure, so the target field keeps its previous file.
            throw new InternalServerException("Error when trying to set binary source of recipients text file", ex);
        }
    }

    /**
     * Create triggered CSV file from new raw data.
     */
    public
    void
    createTriggeredCSVFile(PersistentLargeObject aNewTriggeredRawData, String aNewTriggeredFilename, String aEncoding)
        throws InternalServerException {
        try (  Sync.Lock lock = Sync.getWriteLock(this)) {
            // Starting from a copy of the definition carries over its separator, quote and other
            // parsing settings. Only the data, file name and encoding are replaced.
            CSVFile triggeredCSVFile = new CSVFile(mCSVFile);
            triggeredCSVFile.setmRawData(aNewTriggeredRawData);
            triggeredCSVFile.setmFilename(aNewTriggeredFilename);
            triggeredCSVFile.setmEncoding(aEncoding);
            // Clearing the just-in-time and guessable flags makes the triggered file plain data;
            // as a result, appendLogMessagePart logs "during recips def" whenever a triggered file
            // exists.
            triggeredCSVFile.setmJustInTime(false);
            triggeredCSVFile.setmGuessable(false);
            // Any earlier triggered file has its references released as the new one is locked and
            // stored.
            lockReleasePersistentRefs(mTriggeredCSVFile
                                      , triggeredCSVFile
                                      , new Consumer<CSVFile>() {
                                            public void accept(CSVFile aTriggeredCSVFile) {
                                                mTriggeredCSVFile = aTriggeredCSVFile;
                                            }
                                        }
            );
        }
    }

    /**
     * Header usage type of the list headers.
     */
    @Override
    public HeaderUsageType getHeaderUsageType() {
        return getmListHeaders().getmHeaderUsageType();
    }

    /**
     * Return iterator over recipients for delivery.
     * For just-in-time recipients, the final recipients are created from the CSV file first and stored.
     */
    @Override
    public SendableRecipientIterator<? extends SendableRecipient> getRecipientsForDelivery(User aSendAuthorizer
                                                                                           , StreamingConnectionWrapper aConnectionWrapper)
        throws MessageForUserException, InternalServerException, ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException
    {
        // Three write locks are taken in the order job, outer recipients, this object.
        // Try-with-resources releases them in reverse order, even when an exception is thrown.
        try (  Sync.Lock lock1 = Sync.getWriteLock(mMyJob);
                Sync.Lock lock2 = Sync.getWriteLock(mMyJob.getmOuterRecipients());
                Sync.Lock lock3 = Sync.getWriteLock(this);
        ) {
            StateType state = mMyJob.getmState();
            // Recipients are rebuilt only for a just-in-time definition while the job is
            // BEING_PROCESSED, or HANDLED_OK with active auto-repeat delivery. For example, a
            // HANDLED_OK job without auto-repeat skips this block and delivers the recipients
            // stored earlier.
            if (mCSVFile.isJustInTime() && (state==StateType.BEING_PROCESSED||(state==StateType.HANDLED_OK && mMyJob.isActiveAutoRepeatDelivery()))) {
                // The new container starts from the current recipients; its final, bad, duplicate
                // and sample parts are then overwritten below.
                ListRecipientsPLOContainer newFinalRecipients = new ListRecipientsPLOContainer(getmRecipients());
                try {
                    createFinalRecipientsJustInTime(aSendAuthorizer, newFinalRecipients);

                    LoginStatusProcessor.ZStandardServerStatus serverStatus = aSendAuthorizer.getStandardServerStatus();
                    assert serverStatus != null;
                    // Duplicates are removed only when the authorizer's server status reports
                    // background distribution support; otherwise the split result is stored as is.
                    if (serverStatus.mBackgroundDistributeSupported) {
                        eliminateDuplicatesJustInTime(newFinalRecipients);
                    }

                    //Store recipients
                    setmRecipients(newFinalRecipients);
                }
                finally {
                    // The local transient reference is dropped in every case, including when
                    // parsing or duplicate removal throws before setmRecipients runs.
                    newFinalRecipients.releaseTransientRef();
                }
                try {
                    // When this object is wrapped by other outer recipients, the outer object is
                    // marked modified and stored; otherwise this object stores itself under the
                    // job ID.
                    mIsModified = true;
                    RecipientsBase myOuterRecipients = mMyJob.getmOuterRecipients();
                    if (myOuterRecipients!=this) {
                        myOuterRecipients.setModified();
                        myOuterRecipients.storeWithLogging(aSendAuthorizer);
                    }
                    else {
                        store(mMyJob.getmID());
                    }
                }
                catch (ZXObjectStoreException ex) {
                    throw new InternalServerException("Error storing CSV recipients after determining just-in-time recipients", ex);
                }
            } //End of JIT retrieval.

            // Both paths end here, so a just-in-time job iterates over the recipients stored just
            // above.
            return super.getRecipientsForDelivery(aSendAuthorizer, aConnectionWrapper);
        }
    }

    private void createFinalRecipientsJustInTime(User aSendAuthorizer, ListRecipientsPLOContainer aNewFinalRecipients)
        throws ListRecipients.InvalidZeroRecipientsException, InternalServerException {
        //PRECONDITIONS
        assert mCSVFile.isJustInTime() : "Final recipients can only be created for just in time recipients here";
        assert mCSVFile.getmFilename() != null;
        assert !mCSVFile.getmFilename().isEmpty();
        assert getmListHeaders() != null;
        assert getmListHeaders().getmEMailHeader() != null;
        assert !getmListHeaders().getmEMailHeader().isEmpty();
        assert aSendAuthorizer != null : "send authorizer may not be null here";

        // The triggered file is parsed only when it holds raw data; otherwise the definition file
        // is used.
        CSVFile effectiveCSVFile = mTriggeredCSVFile!=null && mTriggeredCSVFile.getmRawData()!=null ? mTriggeredCSVFile
                : mCSVFile;
        // The gatekeeper is entered before the parser opens, and both are closed automatically
        // when the block ends.
        try (   Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                CSVFileParser parser = new CSVFileParser(effectiveCSVFile, aSendAuthorizer, null)
        ) {
            ListRecipientsSplitter listRecipientsSplitter = new ListRecipientsSplitter(parser
                                                                                       , getmListHeaders()
                                                                                       , effectiveCSVFile.getmSeparator()
                                                                                       , effectiveCSVFile.ismQuoted() ? Character.valueOf(effectiveCSVFile.getmQuote()) : null
            );
            listRecipientsSplitter.split();
            PersistentLargeObject newFinalRecipients = listRecipientsSplitter.getGood();
            // A missing or empty good-recipient object counts as zero recipients. An EXTENDED
            // repeat schedule raises the valid-zero exception; any other schedule raises an error
            // naming the file.
            if (newFinalRecipients==null||newFinalRecipients.getNestedSize() <= 0) {
                // Extended repeat deliveries may have zero recipients.
                if (mMyJob.getmScheduleInfo().getmRepeatType()==DeliveryRepeatType.EXTENDED) throw new ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException();
                throw new ListRecipients.InvalidZeroRecipientsException("recipients.err.noCSVRecipientsFound", effectiveCSVFile.getmFilename());
            }
            aNewFinalRecipients.setmFinalRecipients(newFinalRecipients);
            aNewFinalRecipients.setmBadRecipients(listRecipientsSplitter.getBad());
        }
        catch (ExternalDataAccessException ex) {
            // Data access problems become an invalid-zero error that keeps the exception's message
            // key (given the default key) and its merge values.
            throw new ListRecipients.InvalidZeroRecipientsException(ex.getErrorKey("recipients.err.createFinalRecipients"), ex.getMergeValues());
        }
        catch (ListRecipients.InvalidZeroRecipientsException ex){
            // Rethrown unchanged so that the catch-all below does not wrap it as a server error.
            throw (ex);
        }
        catch (Exception ex) {
            // Any other failure, including splitter or parser errors, is wrapped as an internal
            // server error.
            throw new InternalServerException("Unable to create the final recipients", ex);
        }
    }

    @Override
    public StringBuilder
    appendLogMessagePart(StringBuilder aBuilder) {
        if (mMyJob!=null) mMyJob.appendLogMessagePart(aBuilder).append(", ");
        aBuilder.append(getClass().getSimpleName());

        // Unlike createFinalRecipientsJustInTime, the log prefers the triggered file whenever it
        // exists, even if it has no raw data.
        CSVFile logRecipients = mTriggeredCSVFile!=null ? mTriggeredCSVFile : getmCSVFile();
        if (logRecipients == null) return aBuilder;

        aBuilder.append(" retrieve ").append(logRecipients.isJustInTime() ? "just-in-time" : "during recips def");

        // The job owner is needed to describe the file, so without an owner the message ends after
        // the retrieval mode.
        User sendAuthorizer = getmMyJob().getmOwner();
        if (sendAuthorizer==null) return aBuilder;

        aBuilder.append(", from: ");
        logRecipients.appendLogMessagePart(aBuilder, sendAuthorizer);

        return aBuilder;
    }

    /**
     * Eliminate duplicates.
     * @param aNewFinalRecipients
     *         Read the recipients from here, and update the following containers:
     *         mFinalRecipients, mSampleRecipients, mDuplicateRecipients
     */
    private void eliminateDuplicatesJustInTime(ListRecipientsPLOContainer aNewFinalRecipients)
        throws InternalServerException
    {
        assert mCSVFile.isJustInTime() : "Duplicate elimination is only allowed for just in time recipients here";

        try {
            // Duplicates left over from earlier processing are cleared first, so the container
            // holds only this split's duplicates.
            aNewFinalRecipients.setmDuplicateRecipients(null);       //Reset duplicates before splitting
            DuplicateHandlingForm handlingForm = new DuplicateHandlingForm();
            handlingForm.setmDuplicateEliminationDetails(getmDuplicateEliminationDetails());
            handlingForm.setmListHeaders(getmListHeaders());
            handlingForm.setmRecipients(aNewFinalRecipients);
            // Quote and separator come from the definition file even when the recipients were
            // parsed from the triggered file, which copied these settings when it was created.
            handlingForm.setmQuoted(mCSVFile.ismQuoted());
            handlingForm.setmQuote(mCSVFile.getmQuote());
            handlingForm.setmSeparator(mCSVFile.getmSeparator());
            DuplicateRecipientsSplitter splitter = new DuplicateRecipientsSplitter(handlingForm);
            splitter.split();
            PersistentLargeObject uniqueRecipients = splitter.getmUniqueRecipients();
            // Sample recipients are drawn from the unique set, so samples never include removed
            // duplicates.
            handlingForm.getmRecipients().setmFinalRecipients(uniqueRecipients);
            handlingForm.getmRecipients().createSampleRecipients(uniqueRecipients);
            // The unique, duplicate and sample results are copied back into aNewFinalRecipients,
            // which is what the caller stores.
            aNewFinalRecipients.setmFinalRecipients(handlingForm.getmRecipients().getmFinalRecipients());   // Put unique recips in.
            aNewFinalRecipients.setmDuplicateRecipients(splitter.getmDuplicateRecipients());   // Put duplicate recips in.
            aNewFinalRecipients.setmSampleRecipients(handlingForm.getmRecipients().getmSampleRecipients());
        }
        catch (IOException|SQLException|ExceptionAwareIterator.IteratorException|ZXObjectStoreException ex) {
            // Any I/O, SQL, iteration or store failure aborts the whole delivery preparation as an
            // internal server error.
            throw new InternalServerException("Unable to eliminate duplicates", ex);
        }
    }

    //Removes the recipient file data for data protection.
    @Override
    public void
    cleanupForDataProtection()
        throws InternalServerException {

        // The superclass cleanup runs first. Then the definition is replaced by a copy without raw
        // data; setmCSVFile releases the old raw-data reference.
        try (   Sync.Lock lock = Sync.getWriteLock(this)) {
            super.cleanupForDataProtection();

            //DELETE THE ORIGINAL RECIPIENT PLO DATA
            final CSVFile newCSVFile = getmCSVFile();
            final CSVFile newCSVFileToSet = new CSVFile(newCSVFile);
            newCSVFileToSet.setmRawData(null);
            setmCSVFile(newCSVFileToSet);

            //ALSO, DELETE THE TRIGGERED RECIPIENTS DATA
            removeTriggeredCSVFile();

            //Mark as modified.
            setModified();
            LUIMain.sLogger.log(this, "Successfully cleaned up additional recipient data PLOs of job");
        }
    }

    /**
     * Remove the triggered CSV file and release its persistent references.
     * @throws InternalServerException
     */
    public
    void
    removeTriggeredCSVFile()
        throws InternalServerException {
        // This method takes no lock of its own; cleanupForDataProtection calls it while holding
        // the write lock. When there is no triggered file, nothing happens.
        if (mTriggeredCSVFile != null) {
            try {
                CSVFile.lockAndReleasePersistentRefs(mTriggeredCSVFile, null);
            } catch (ZXObjectStoreException e) {
                throw new InternalServerException(e);
            }
            // The field is cleared only after the release succeeds; on failure the triggered file
            // stays in place.
            mTriggeredCSVFile = null;
        }
    }

    /**
     * Adjust references after copying: drops the triggered file and locks the raw data
     * of a non just-in-time CSV file.
     * @throws InternalServerException
     * @throws ZXObjectStoreException
     */
    @Override
    public
    void
    cleanupAfterCopy()
        throws ZXObjectStoreException, InternalServerException {
        try (   Sync.Lock lock = Sync.getWriteLock(this)) {

            // The copy does not keep the triggered file, and that file's references are not
            // released here.
            mTriggeredCSVFile = null;
            // Only raw data of a definition that is not just-in-time gets an extra persistent lock
            // for the copy; just-in-time raw data is not locked here.
            if (mCSVFile!=null && ! mCSVFile.isJustInTime()) {
                PersistentLargeObject piece = mCSVFile.getmRawData();
                if (piece!=null) piece.lockPersistentRef();
            }
            // The superclass adjusts its own references after this class's files, still under this
            // object's write lock.
            super.cleanupAfterCopy();
        }
    }
}
