package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionFormModelBase.ModelExternallyModifiedException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Sync.Lock;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.form.WelcomeMailTestWrapper;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.sender.MailJobSender;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.struts.action.ActionForm;

/**
 * Test send component of a mail job. Overrides the bean<->model transfer so that unchanged
 * data do not mark the component as modified.
 */
public class TestSendInfo extends MailJobComponent {

	private static final long serialVersionUID = 2835202767652747741L;

	public static final String STORE_KEY_PREFIX = "it.TestSendInfo.";

    /**
     * All state is volatile. Getters read without locking, and writes happen under Sync's write
     * lock, so a reader sees the latest value of each single field.
     */
    private volatile Vector<HostedRecipientAwareVectorBean> mTestRecipients = new Vector<HostedRecipientAwareVectorBean>();

    private volatile String mSubject = "";

    private volatile String mTestLine = "";

    private volatile boolean mSendSeparatePlainTextMail = true;

    /**
     * Result of the test send, e.g. {@link #TEST_SEND_OK}, {@link #TEST_SEND_NOT_OK} or
     * {@link #TEST_VERIFY_LATER}; empty if there is no result yet.
     */
    private volatile String mTestSendResult = "";

    /**
     * -1 until a tracker job ref is assigned or registered.
     */
    private volatile int mTrackerJobRef = -1;

    /**
     * Starts at MIN_SIZE (3).
     */
    private volatile int mTestRecipientRows = 3;

    private volatile boolean mWasSentSuccessfully;

    private volatile boolean mTestConfirmationRequired;

    /**
     * Set by startTestSendThread and reset to -1 by endTestSendThread. Only the send thread
     * holding the current value may record its result.
     */
    private volatile long mTestSendingThreadTimestamp;

    private volatile ZErrorInfo mSendResultMessage;

    private volatile Vector<MultiValueAwareVectorBean> mTestRecipientsMultiValues;

    /**
     * Whether action tracking was active for the most recently finished test send.
     */
    private volatile boolean mActionTrackingActive;

    /**
     * Contains the spam filter test results, if a sending test was done; <code>null</code> otherwise.
     */
    private volatile MultiSpamFilterCheckResults mSpamCheckResults;

    /**
     * Contains a throwable thrown when checking the rendered mail job for spam, or <code>null</code>
     * if everything worked fine.
     */
    private transient volatile Throwable mSpamCheckError;

    public static final int MAX_SIZE = 200;

    public static final int MIN_SIZE = 3;
    
    public static final String TEST_SEND_OK = "OK";
    
    public static final String TEST_SEND_NOT_OK = "notOK";

    /**
     * Set when the test send output ok, but the user
     * will do a verification later.
     */
    public static final String TEST_VERIFY_LATER = "later";


    public TestSendInfo(final MailJob aMailJob) {
        super(aMailJob);
    }

    /**
     * Constructor used when creating the test send info for A/B split jobs automatically.
     *
     * @param aMailJob the job this test send info will be attached to.
     * @param aTestLine the test line used for the mail.
     * @param aSubject subject line of the mail.
     */
    public TestSendInfo(final MailJob aMailJob, final String aTestLine, final String aSubject) {
        super(aMailJob);
        // A null subject becomes empty. The test line is taken as given.
        mSubject = aSubject != null ? aSubject : "";
        mTestLine = aTestLine;
    }

    /**
     * When cloning the TestSendInfo for an A/B split job, we need to auto-register a new
     * dummy job for tracking the action for this test mail only, hence the <code>aAutoCreateTrackingInfo</code> parameter.
     *
     * @param aNewJob the job into which this cloned test send info will be inserted.
     * @param aOriginalTestInfo the test info to clone.
     * @param aNewTrackerJobRef job ref of a dummy type tracker job to assign; ignored if <code>aAutoCreateTrackingInfo</code> is set to <code>true</code>
     * @param aAutoCreateTrackingInfo if set to <code>true</code>, then a new dummy tracker job will be auto-registered for A/B split jobs; otherwise, the passed <code>aNewTrackerJobRef</code> will be used.
     *
     * @throws InternalServerException when there is a problem trying to store the A/B split mail dummy tracking job
     */
    public TestSendInfo(final MailJob aNewJob, TestSendInfo aOriginalTestInfo, int aNewTrackerJobRef, boolean aAutoCreateTrackingInfo)
    throws InternalServerException {
        super(aNewJob);

        // 1) deep copy of the test recipients...
        Vector<HostedRecipientAwareVectorBean> testRecipients = aOriginalTestInfo.getmTestRecipients();
        // The getter already returns cloned elements. This loop builds a list that belongs to the
        // new job, so edits there never reach the original.
        if (testRecipients != null) {
            mTestRecipients = new Vector<HostedRecipientAwareVectorBean>();
            Iterator<HostedRecipientAwareVectorBean> itClonee = testRecipients.iterator();
            while (itClonee.hasNext()) {
                HostedRecipientAwareVectorBean currentClonee = itClonee.next();
                mTestRecipients.add((HostedRecipientAwareVectorBean) currentClonee.clone());
            }
        }

        // 2) straight assignments of simple types (no need to copy).
        mSubject = aOriginalTestInfo.getmSubject();
        mTestLine = aOriginalTestInfo.getmTestLine();
        mSendSeparatePlainTextMail = aOriginalTestInfo.ismSendSeparatePlainTextMail();
        mTestSendResult = aOriginalTestInfo.getmTestSendResult();
        // Registers a separate tracker job for these test mails. Its type name is "TEST-<id>", or
        // "TEST-<idPrefix>-<id>" when the job has an ID prefix, e.g. prefix "B" and id 42 give
        // "TEST-B-42".
        if (aAutoCreateTrackingInfo) {
            // here, we auto-create a dummy tracking info for this test send, so that action tracking can be enabled
            // for the test mails sent to the recipients of this test send info (e.g. for A/B split).
            TrackingInfo originalJobTracking = aNewJob.getmTrackingInfo();
            try {
                String trackingInfoTypePrefix = "TEST";
                String idPrefix = aNewJob.getmIDPrefix();
                if (idPrefix != null) {
                    trackingInfoTypePrefix += "-" + idPrefix;
                }
                // mTrackerJobRef still holds its initial -1 here, because this is a new instance.
                mTrackerJobRef =
                    JobsTable.get().registerOrUpdateTrackingInfoForJob(
                        mTrackerJobRef,
                        aNewJob.getmID(),
                        trackingInfoTypePrefix + "-" + aNewJob.getmID(),
                        System.currentTimeMillis(),
                        originalJobTracking.getmType());

            } catch (SQLException | ZXObjectStoreException | ZXRemoteException objectStoreException) {
                throw new InternalServerException("Error during auto-create of the test send info in A/B split job main variant", objectStoreException);
            }

        } else {
            mTrackerJobRef = aNewTrackerJobRef;
        }
        mTestRecipientRows = aOriginalTestInfo.getmTestRecipientRows();
        mWasSentSuccessfully = aOriginalTestInfo.ismWasSentSuccessfully();
        mTestConfirmationRequired = aOriginalTestInfo.ismTestConfirmationRequired();
        mTestSendingThreadTimestamp = aOriginalTestInfo.getmTestSendingThreadTimestamp();
        // The result message of the last send is not carried over.
        mSendResultMessage = null;

        Vector<MultiValueAwareVectorBean> testRecipientsMultiValues = aOriginalTestInfo.getmTestRecipientsMultiValues();
        if (testRecipientsMultiValues != null) {
            mTestRecipientsMultiValues = new Vector<MultiValueAwareVectorBean>();
            for(MultiValueAwareVectorBean currentBean : testRecipientsMultiValues) {
                mTestRecipientsMultiValues.add(new MultiValueAwareVectorBean(currentBean));
            }
        }
        mActionTrackingActive = aOriginalTestInfo.ismActionTrackingActive();
        MultiSpamFilterCheckResults spamCheckResults = aOriginalTestInfo.getmSpamCheckResults();
        if (spamCheckResults != null) {
            mSpamCheckResults = new MultiSpamFilterCheckResults(spamCheckResults);
        }
        // The throwable is shared with the original, not copied.
        mSpamCheckError = aOriginalTestInfo.getmSpamCheckError();
    }

    @Override
    protected MailJobComponentType getComponentType() {
        return MailJobComponentType.TEST_SEND;
    }

    @Override
    public StringBuilder appendLogMessagePart(StringBuilder aBuilder) {
        super.appendLogMessagePart(aBuilder);
        // Reads the volatile field once, so the check and the append use the same value.
        final String aResult = mTestSendResult;
        aBuilder.append(", result(").append((aResult != null) && !aResult.isEmpty() ? aResult : "N/A").append(')');
        return aBuilder;
    }

    @Override
    public void beanToModel(final ActionForm aBean, @Nullable final CacheScope aScope, boolean aConflictResolutionMode)
    throws ModelExternallyModifiedException, InternalServerException {
        try (Lock lock = Sync.getWriteLock(this)) {
            TestRecipientsForm modifiedForm = (TestRecipientsForm) aBean;
            // The form was loaded before the model's last change. The form's timestamp is updated
            // before throwing, so resubmitting the same form no longer fails this check.
            if (modifiedForm.getmModificationTimestamp() < getmModificationTimestamp()) {
                // we got an outdated bean...
                modifiedForm.setmModificationTimestamp(getmModificationTimestamp());
                throw new ModelExternallyModifiedException("testSend.err.testRecipientsModified");

            } else {
                // no relevant differences => no overwrite, just skip this event...
                if (modifiedForm.getmTestLine().equals(mTestLine)
                &&  modifiedForm.getmSubject().equals(mSubject)
                &&  modifiedForm.getmTestRecipientRows() == mTestRecipientRows
                && modifiedForm.getmTestRecipients().equals(mTestRecipients)
                && ((mTestRecipientsMultiValues == null)
                    && (modifiedForm.getmTestRecipientsMultiValues() == null)
                    || ((mTestRecipientsMultiValues != null)
                        && mTestRecipientsMultiValues.equals(modifiedForm.getmTestRecipientsMultiValues())))
                    && modifiedForm.getmTrackerJobRef() == mTrackerJobRef
                    && (modifiedForm.ismSendSeparatePlainTextMail() == mSendSeparatePlainTextMail)
                    && ((modifiedForm.getmTestSendResult().isEmpty()
                    || (modifiedForm.getmTestSendResult().equals(mTestSendResult))))) {
                    return;
                }

                // Marked modified before the generic transfer copies the form values in.
                mIsModified = true;

                super.beanToModel(modifiedForm, aScope, aConflictResolutionMode);
            }
        }
    }

    /**
     * Initialize this test send info by sending the welcome mail to its recipients,
     * then set the test send result to {@link #TEST_SEND_OK}.
     *
     * @throws InternalServerException when the sending fails.
     */
    public void initializeForWelcomeMailJob(@NotNull final User aUser)
    throws InternalServerException {
        try {
            // The send runs without the write lock held; the lock is only taken afterwards to
            // record the result. If the send fails, the result stays unchanged.
            WelcomeMailTestWrapper wrapper = new WelcomeMailTestWrapper(getmMyJob(), aUser);
            LoginStatusProcessor.ZStandardServerStatus status = aUser.getStandardServerStatus();
            assert status != null;
            MailJobSender sender =
                new MailJobSender(
                    wrapper, wrapper.getRecipients(), aUser, -1, status.mAntiVirusSupported, false,
                    null, null, null);

            sender.startSendingAndWait();

        } catch (InternalServerException logIt) {
            // Rethrown unchanged. Any other exception is wrapped.
            throw logIt;

        } catch (Exception logIt) {
            throw new InternalServerException("Error initializing welcome mail job", logIt);
        }
        try (Lock lock = Sync.getWriteLock(this)) {
            // initialized successfully, set test send result...
            setmTestSendResult(TEST_SEND_OK);
        }
    }

    /**
     * Set the test send result and store it. Resets the confirmation requirement unless
     * the result is TEST_VERIFY_LATER.
     */
    public void setTestSendResult(final String aTestResult, final User aUser)
    throws InternalServerException {
        // aTestResult must not be null, since equals() is called on it.
        try (Lock lock = Sync.getWriteLock(this)) {
            setmTestSendResult(aTestResult);
            // TEST_VERIFY_LATER keeps the confirmation requirement set by startTestSendThread. Any
            // other result clears it.
            if (!aTestResult.equals(TEST_VERIFY_LATER)) {
                mTestConfirmationRequired = false;
            }
            mIsModified = true;
            try {
                // Stored with a log entry. resetInfo and the thread methods use plain store().
                storeWithLogging(aUser);

            } catch (ZXObjectStoreException storeException) {
                throw new InternalServerException("Error when trying to store the TestSendInfo", storeException);
            }
        }
    }

    /**
     * A mail job is considered as complete, if at least one test recipient was entered, and the test send was successful.
     *
     * @return <code>true</code> iff this is considered complete, or <code>false</code> otherwise.
     */
    @Override
    public boolean ismComplete() {
        // complete iff we have at least one test recipient, and a successful test send result...
        boolean result;
        long retryTimestamp;
        // Lock-free read. It repeats until mModificationTimestamp is unchanged across the read, so
        // recipients and result come from the same state.
        do {
            retryTimestamp = mModificationTimestamp;
            result = !mTestRecipients.isEmpty() && mTestSendResult.equals(TEST_SEND_OK);
        } while (retryTimestamp != mModificationTimestamp);
        return result;
    }

    /**
     * Reset the TestSendInfo and store it; the test recipients are cleared too if
     * <code>aClearRecipients</code> is set to <code>true</code>.
     *
     * @throws InternalServerException
     */
    public void resetInfo(boolean aClearRecipients)
    throws InternalServerException {
        try (Lock lock = Sync.getWriteLock(this)) {
            // The result becomes empty, so ismComplete() returns false until a new successful send
            // is recorded.
            mTestSendResult = "";
            mTestConfirmationRequired = false;
            if (aClearRecipients) {
                this.mTestRecipients = new Vector<HostedRecipientAwareVectorBean>();
                this.mTestRecipientsMultiValues = null;
            }
            mIsModified = true;
            mWasSentSuccessfully = false;
            try {
                store();

            } catch (ZXObjectStoreException storeException) {
                throw new InternalServerException("Error when trying to reset the TestSendInfo", storeException);
            }
        }
    }

    /**
     * Initialize the send process. Change some fields to the empty state, and store the timestamp of the send process initiation.
     */
    public void startTestSendThread(long aThreadTimestamp)
    throws InternalServerException {
        try (Lock lock = Sync.getWriteLock(this)) {
            mTestSendingThreadTimestamp = aThreadTimestamp;
            // A confirmation is required from the start of every send. The previous result and
            // message are cleared, so no stale outcome shows while sending.
            mTestConfirmationRequired = true;
            mSendResultMessage = null;
            mTestSendResult = "";
            mIsModified = true;
            try {
                store();

            } catch (ZXObjectStoreException storeException) {
                throw new InternalServerException("Error when trying to store the test send thread timestamp", storeException);
            }
        }
    }

    /**
     * Records the outcome of the test send thread started with the given timestamp; ignored
     * if another test send was started in the meantime.
     */
    public void endTestSendThread(boolean aWasSentSuccessfully, long aTestSendingThreadTimestamp,
    		ZErrorInfo aSendResultMessage, final User aUser,
    		boolean aActionTrackingActive)
    throws InternalServerException {
        try (Lock lock = Sync.getWriteLock(this)) {
            // only update if this thread has not gotten an update in the meantime.
            if (mTestSendingThreadTimestamp != aTestSendingThreadTimestamp) {
                return;
            }
            mSendResultMessage = aSendResultMessage;
            mWasSentSuccessfully = aWasSentSuccessfully;
            mTestSendingThreadTimestamp = -1;
            mActionTrackingActive = aActionTrackingActive;
            mIsModified = true;
            try {
                MailJobComponentLifeCycleEvent lifecycleEvent;
                if (aWasSentSuccessfully) {
                    lifecycleEvent = MailJobComponentLifeCycleEvent.TEST_DELIVERY_SUCCEEDED;

                } else {
                    lifecycleEvent = MailJobComponentLifeCycleEvent.TEST_DELIVERY_FAILED;
                }
                // The journal entry is added before storing. If the store fails, the entry already
                // exists.
                addEntryToJournal(aUser, lifecycleEvent, null, null);

                store();

            } catch (ZXObjectStoreException storeException) {
                throw new InternalServerException("Error when trying to store the test send result", storeException);
            }
        }
    }

    /**
     * Returns the spam check results, and <code>null</code> if no sending test was run in the meantime,
     * or the fetching of these results resulted in an exception thrown.
     *
     * @return results of the spam filter check, or <code>null</code>
     */
    public MultiSpamFilterCheckResults getmSpamCheckResults() {
        return mSpamCheckResults;
    }

    /**
     * Sets the spam filter check results.
     * 
     * @param spamCheckResults
     *            the multi results of the various spam filter checks, may be <code>null</code> to indicate that spam
     *            checking is not available.
     */
    public void setmSpamCheckResults(MultiSpamFilterCheckResults spamCheckResults) {
        try (Lock lock = Sync.getWriteLock(this)) {
            mSpamCheckResults = spamCheckResults;
            // Marks the component modified. setmSpamCheckError does not, as the error field is
            // transient.
            mIsModified = true;
        }
    }

    /**
     * Returns an exception which has been thrown when checking the rendered mail job for spam,
     * or <code>null</code> if no spam error is known.
     *
     * @return see method name
     */
    public Throwable getmSpamCheckError() {
        return mSpamCheckError;
    }

    /**
     * Sets an error/exception to set for the most recent spam check.
     *
     * @param aSpamCheckError error/exception or <code>null</code> if the spam check was successful
     */
    public void setmSpamCheckError(Throwable aSpamCheckError) {
        try (Lock lock = Sync.getWriteLock(this)) {
            mSpamCheckError = aSpamCheckError;
        }
    }

    public int getmTestRecipientRows() {
        return mTestRecipientRows;
    }

    private void setmTestRecipientRows(int aTestRecipientRows) {
        // Private setters require the caller to hold the write lock already.
        assert Sync.hasWriteLock(this);
        mTestRecipientRows = aTestRecipientRows;
    }

    public Vector<HostedRecipientAwareVectorBean> getmTestRecipients() {
        // Returns cloned elements. Callers may change the result without touching the model, and
        // it is never null.
        Vector<HostedRecipientAwareVectorBean> result = new Vector<HostedRecipientAwareVectorBean>();
        Vector<HostedRecipientAwareVectorBean> original = mTestRecipients;
        for (int i = 0; i < original.size(); ++i) {
            HostedRecipientAwareVectorBean element = original.elementAt(i);
            result.add((HostedRecipientAwareVectorBean) element.clone());
        }
        return result;
    }

    private void setmTestRecipients(Vector<HostedRecipientAwareVectorBean> aTestRecipients) {
        assert Sync.hasWriteLock(this);
        mTestRecipients = aTestRecipients;
    }

    public String getmSubject() {
        return mSubject;
    }

    private void setmSubject(String aSubject) {
        assert Sync.hasWriteLock(this);
        mSubject = aSubject;
    }

    public String getmTestLine() {
        return mTestLine;
    }

    private void setmTestLine(String aTestLine) {
        assert Sync.hasWriteLock(this);
        mTestLine = aTestLine;
    }

    public boolean ismSendSeparatePlainTextMail() {
        return mSendSeparatePlainTextMail;
    }

    private void setmSendSeparatePlainTextMail(boolean aSendSeparatePlainTextMail) {
        assert Sync.hasWriteLock(this);
        mSendSeparatePlainTextMail = aSendSeparatePlainTextMail;
    }

    public String getmTestSendResult() {
        return mTestSendResult;
    }

    private void setmTestSendResult(String aTestSendResult) {
        assert Sync.hasWriteLock(this);
        mTestSendResult = aTestSendResult;
    }

    public int getmTrackerJobRef() {
        return mTrackerJobRef;
    }

    public void setmTrackerJobRef(int aTrackerJobRef) {
        // Public setter, so it takes the write lock itself.
        try (Lock lock = Sync.getWriteLock(this)) {
            mTrackerJobRef = aTrackerJobRef;
        }
    }

    public boolean ismWasSentSuccessfully() {
        return mWasSentSuccessfully;
    }

    public boolean ismTestConfirmationRequired() {
        return mTestConfirmationRequired;
    }

    public long getmTestSendingThreadTimestamp() {
        return mTestSendingThreadTimestamp;
    }

    public ZErrorInfo getmSendResultMessage() {
        return mSendResultMessage;
    }

    public Vector<MultiValueAwareVectorBean> getmTestRecipientsMultiValues() {
        // Returns null when there are no multi values. Otherwise every String[] is copied, so
        // callers cannot change the stored arrays.
        Vector<MultiValueAwareVectorBean> original = this.mTestRecipientsMultiValues;
        if (original == null) {
            return null;
        }
        Vector<MultiValueAwareVectorBean> result = new Vector<MultiValueAwareVectorBean>();
        // deep copy the value arrays
        for (int i = 0; i < original.size(); ++i) {
            MultiValueAwareVectorBean currentBean = original.elementAt(i);
            MultiValueAwareVectorBean newBean = new MultiValueAwareVectorBean(currentBean.size());
            result.add(newBean);
            for (int j = 0; j < currentBean.size(); ++j) {
                String[] currentArray = currentBean.elementAt(j);
                String[] newArray = new String[currentArray.length];
                System.arraycopy(currentArray, 0, newArray, 0, currentArray.length);
                newBean.add(newArray);
            }
        }
        return result;
    }

    private void setmTestRecipientsMultiValues(Vector<MultiValueAwareVectorBean> aTestRecipientsMultiValues) {
        assert Sync.hasWriteLock(this);
        mTestRecipientsMultiValues = aTestRecipientsMultiValues;
    }

    public boolean ismActionTrackingActive() {
        return mActionTrackingActive;
    }


    /**
     * A test recipient row; string elements are trimmed when set.
     */
    public static class HostedRecipientAwareVectorBean extends VectorBean<Object> {

        private static final long serialVersionUID = -8857224288394593180L;

        public HostedRecipientAwareVectorBean(int aSize) {
            super(aSize);
        }

        /**
         * Reads a boolean stored as "T"/"F" string.
         * @param aIndex
         * @return
         */
        public boolean getElements_Boolean(int aIndex) {
            // Only "T" gives true. A null element throws NullPointerException.
            return get(aIndex).equals("T");
        }

        /**
         * Stores a boolean as "T"/"F" string.
         * @param aIndex
         * @param aBoolean
         */
        public void setElements_Boolean(int aIndex, boolean aBoolean) {
            setElements(aIndex, aBoolean ? "T" : "F");
        }

        /**
         * If the newly given aObject is a string, then trim it before.
         */
        @Override
        public void setElements(int aIndex, Object aObject) {
            // trim strings before setting
            if (aObject instanceof String) {
                // Strings are trimmed, so "  a@b " is stored as "a@b". Other types pass through
                // unchanged.
                aObject = ((String) aObject).trim();
            }
            super.setElements(aIndex, aObject);
        }
    }

    /**
     * Row of multi-valued test recipient fields; each element is a <code>String</code> array.
     */
    public static class MultiValueAwareVectorBean extends VectorBean<String[]> {
        private static final long serialVersionUID = 196258032205135500L;

        public MultiValueAwareVectorBean(int aSize) {
            super(aSize);
        }

        /**
         * Copy constructor, deep copies the values <code>String</code> array elements.
         */
        public MultiValueAwareVectorBean(MultiValueAwareVectorBean aBean) {
            super(aBean.size());
            for (int i = 0; i < aBean.size(); ++i) {
                String[] srcArray = aBean.get(i);
                String[] dstArray = new String[srcArray.length];
                // Copies each array, so the new bean shares no array with aBean.
                System.arraycopy(srcArray, 0, dstArray, 0, srcArray.length);
                setElements_Array(i, dstArray);
            }
        }

        /**
         * @param aIndex
         * @return the values array at the given index
         */
        public String[] getElements_Array(int aIndex) {
            return get(aIndex);
        }

        /**
         * @param aIndex
         * @param aArray the values array to set at the given index
         */
        public void setElements_Array(int aIndex, String[] aArray) {
            setElements(aIndex, aArray);
        }

        /**
         * Equal if the other bean has the same size and equal <code>String[]</code> contents at each index.
         */
        @Override
        public boolean equals(Object aOther) {
            // Compares array contents with Arrays.equals. Array equals() alone compares identity,
            // so otherwise a copied bean would never equal its source, and beanToModel would see
            // changes that are not there.
            if (aOther instanceof MultiValueAwareVectorBean) {
                if (size() != ((MultiValueAwareVectorBean) aOther).size()) {
                    return false;
                }
                for (int i = 0; i < size(); ++i) {
                    if (!Arrays.equals(this.get(i), ((MultiValueAwareVectorBean) aOther).get(i))) {
                        return false;
                    }
                }
                return true;

            } else {
                return false;
            }
        }
    }
}
