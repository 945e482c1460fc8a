package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ModelFormBase;
import com.mitevik.lui.model.ComponentReadException;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.MailJobArchiveOutputStream;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * An object that is inserted into a mail-job for tracking / journaling the
 * jobs life-cycle and listing contained "components".
 */
public abstract class MailJobComponent extends LUIActionFormModelBase implements ReleaseDemander, Serializable,
        LoggingAwareObject, Sync.ReadWriteTarget {

    /**
     * The job that this component belongs to. Can be null in
     * case of detached form data objects.
     */
    protected transient volatile MailJob mMyJob;

    /**
     * True if data was modified since the last
     * store operation.
     */
    protected volatile boolean mIsModified;

    /**
     * Holds the unique identifier of this component in the file store (on top
     * of the dataStorePrefix... attribute); to be passed when this component is about to be
     * written to an archive. If this job component is not a standalone stored object,
     * ("store" of main Mailjob object automatically stores components),
     * this can be null.
     */
    protected volatile String mStoreID;

    /**
     * Timestamp of the last modification that was made to this piece. Used for detecting
     * collisions with other users who may work on the piece in parallel.
     * Startup default is zero, which indicates "never modified".
     */
    protected volatile long mModificationTimestamp;

    /**
     * List of entries that describes what has been happened to this component
     * through its lifecycle.
     */
    protected volatile Vector<MailJobComponentJournalEntry> mJournal;

    /**
     * The session of the user who has got an edit lock for this component.
     * A <code>null</code> value means nobody currently has an edit lock. Non-<code>null</code>
     * means that this component is currently locked for editing, either by this session, or by another one.
     * This variable is part of the edit lock mechanism. For details, refer
     * to the documentation of the {@link com.mitevik.lui.servlet.LunitoServletBase} class.
     */
    protected transient volatile HttpSession mEditLockHolderSession;

    /**
     * Access lock used for synchronizing a sequence of command executions or accesses to the MailJob. For details,
     * refer to the documentation of the {@link LunitoServletBase} class and
     * {@link MailJobFacade#lockModifyAccessToJob(String)}.
     */
    private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

    /**
     * The lock is transient, so readObject creates a fresh one after deserialization.
     */
    public ReentrantReadWriteLock getAccessLock() {
        return mAccessLock;
    }

    /**
     * Special value for identifying archive jobs in a MailJobComponentJournalEntry. To call MailJobComponent's
     * addEntryToJournal() for such jobs, you will want to just pass this constant. In MailJobComponentJournalEntry,
     * this value is being translated in MailJobComponentJournalEntry.getEventText(String, ResourceBundle)
     * accordingly.
     */
    public static final String SPECIAL_ARCHIVE_JOB_ID = "ARCHIVEDJOB";

    /**
     * Every actual class extending from this must have a constant STORE_KEY_PREFIX that returns the root
     * directory ID for the zx file store where this object must be put into. Prefixed
     * keys must always be provided by passing STORE_KEY_PREFIX + objectIDHierarchy to object store methods.
     */

    /**
     * CTOR, takes the parent-job as parameters
     * @param pParent the job that this component belongs to. Can be null in
     * case of detached form data objects.
     */
    protected MailJobComponent(MailJob pParent) {
        // A new component counts as modified, so the first store() really writes it. It takes the
        // parent's ID as its store ID; with a null parent, mStoreID stays null.
        mMyJob = pParent;
        mIsModified = true;
        if (pParent != null) {
            mStoreID = pParent.getmID();
        }
    }

    public MailJob getmMyJob() {
        return mMyJob;
    }

    /**
     * Returns the type of this component
     */
    protected abstract MailJobComponentType getComponentType();

    /**
     * Appends the job part first, e.g. "<job text>, Formatter". Without a parent, only the class
     * name is appended.
     */
    public StringBuilder appendLogMessagePart (StringBuilder sb) {
        if (mMyJob != null) {
            mMyJob.appendLogMessagePart(sb).append(", ");
        }

        return sb.append(getClass().getSimpleName());
    }

    /**
     * Adds an entry to this component's journal.
     * @param pUserScope the current user performing the update, or null for admin
     * @param pEvent event type that has occured
     * @param pSourceJobId optional: if this entry is added because of an event that
     * origins in some other job (such as copy() of the original mailjob, or creation from an
     * archive job), the id of that source job.
     * @param pSourceJobTitle optional: if this entry is added because of an event that
     * origins in some other job (such as copy() of the original mailjob, or creation from an
     * archive job), the title of that source job.
     */
    public void addEntryToJournal(@Nullable CacheScope pUserScope,
            @NotNull MailJobComponentLifeCycleEvent pEvent, @Nullable String pSourceJobId, @Nullable String pSourceJobTitle) {
        // The vector is created lazily, so the journal stays null until the first entry is added.
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            Vector<MailJobComponentJournalEntry> tempEntries = mJournal;

            if (tempEntries == null) {
                tempEntries = new Vector<>();
            }

            tempEntries.add(new MailJobComponentJournalEntry(System.currentTimeMillis(),
                    pUserScope == null ? "admin" : pUserScope.getUserInfoTextForLogging(), 
                            getComponentType(), pEvent, pSourceJobId, pSourceJobTitle));

            mJournal = tempEntries;
        }
    }

    /**
     * Returns an iterator over the journal entries provided for this mail-job component
     * in chronological order beginning with creation, or null if no journal entries have been added.
     */
    public Iterator<MailJobComponentJournalEntry> getJournalEntries() {
        // The volatile field is read once, so the null check and the iterator use the same vector.
        // Callers must handle a null return.
        Vector<MailJobComponentJournalEntry> tempEntries = mJournal;

        if (tempEntries == null) {
            return null;
        } else {
            return tempEntries.iterator();
        }
    }

    /**
     * @return true if this is considered a complete job add-on.
     */
    public abstract boolean ismComplete();

    public boolean isModified() {
        return mIsModified;
    }
    /**
     * Call this method from within job-objects to tell this component that it has been
     * modified. That way, calls to store() will really store the contained data.
     */
    public MailJobComponent setModified() {
        // Returns this so calls can be chained.
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            mIsModified = true;
            return this;
        }
    }

    /**
     * Returns the timestamp of the last update that was performed on this component,
     * in milliseconds since the epoch.
     */
    public long getmModificationTimestamp() {
        return mModificationTimestamp;
    }

    /**
     * Getter for {@link #mEditLockHolderSession}.
     */
    public HttpSession getEditLockHolderSession() {
        return mEditLockHolderSession;
    }

    /**
     * Setter for {@link #mEditLockHolderSession}.
     */
    public void setEditLockHolderSession(HttpSession pEditLockHolderSession) {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            mEditLockHolderSession = pEditLockHolderSession;
        }
    }

    @Override
    public void release(java.util.Vector<ReleaseDemander> pAlreadyProcessed) throws InternalServerException {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            release(pAlreadyProcessed, determineStoreId());
        }
    }

    private String determineStoreId() {
        // Without a parent, this must itself be a MailJob, otherwise the cast throws
        // ClassCastException. The store ID is the STORE_KEY_PREFIX value plus the job ID, e.g.
        // "fmt/" plus "42" gives "fmt/42".
        String theStoreIdSuffix = mMyJob == null ? ((MailJob) this).getmID() : mMyJob.getmID();
        try {
            // getField finds only public fields, including inherited ones. A subclass without a
            // public STORE_KEY_PREFIX ends in an Error.
            return this.getClass().getField("STORE_KEY_PREFIX").get(this) + theStoreIdSuffix;
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException exc) {
            // A reflection failure here is a programming error, so it becomes an Error rather than
            // a checked exception.
            throw new Error(exc);
        }
    }

    /**
     * Like the release() methods without arguments, but can be provided with
     * an explicit storeId (e.g. when release() is invoked with a "hot copy" of a component).
     * <br/><br/>
     */
    public void release(java.util.Vector<ReleaseDemander> pAlreadyProcessed, String pStoreId) throws InternalServerException {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            // A null store ID falls back to the ID derived from the prefix and job.
            if (pStoreId == null) {
                pStoreId = determineStoreId();
            }

            try {
                // The store entry is deleted first. If that fails, nothing has been added to
                // pAlreadyProcessed and no field is released.
                LUIMain.getStore().delete(pStoreId);
            } catch (ZXObjectStoreException storeFailed) {
                throw new InternalServerException("Unable to release file with id " + pStoreId + " from store", storeFailed);
            }

            // This is registered before recursing, so a field cycle that leads back here stops.
            pAlreadyProcessed.add(this);

            // release all ReleaseDemander fields declared along the class hierarchy
            Class<? extends MailJobComponent> currentClass = this.getClass();
            // Scans the declared fields of each class up the hierarchy, including private ones.
            // The loop ends before java.lang.Object is scanned.
            do {
                for (Field currentField : currentClass.getDeclaredFields()) {
                    if (ReleaseDemander.class.isAssignableFrom(currentField.getType())) {
                        try {
                            // Needed so that private and protected fields can be read.
                            currentField.setAccessible(true);
                            ReleaseDemander currentObj = (ReleaseDemander)currentField.get(this);
                            // Null fields and objects already in the list are skipped, so each
                            // demander is released at most once per call.
                            if (currentObj != null && !pAlreadyProcessed.contains(currentObj)) {
                                currentObj.release(pAlreadyProcessed);
                            }
                        } catch (IllegalAccessException exc) {
                            // With assertions disabled, the failure is ignored and that field is
                            // not released.
                            assert false : "This should never happen!: " + exc;
                        }
                    }
                }

                currentClass = (Class<? extends MailJobComponent>)currentClass.getSuperclass();
            } while (currentClass.getSuperclass() != null);
        }
    }

    /**
     * Stores the component persistently in this job's file store. <br/><br/>
     * @param pMailJobID the ID of the mail job object that this component is supposed to belong to.
     * @param pID the suffix of the mail job component's storing ID, e.g. the formatter's ID for a formatter,
     *      or an encoded distribution ID for a recipient list.
     */
    public void store(String pMailJobID, String pID) throws ZXObjectStoreException {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            // Does nothing unless the component is modified, so repeated store() calls are cheap.
            if (mIsModified) {
                Field tempKeyPrefix;

                try {
                    tempKeyPrefix = this.getClass().getField("STORE_KEY_PREFIX");

                    // The flag is cleared before the write, so the stored copy is saved as
                    // unmodified.
                    mIsModified = false;
                    String previousID = mStoreID;
                    // During serialization, mStoreID holds the job ID, because writeObject emits
                    // it for readObject to find the parent job. It is restored right after the
                    // put.
                    mStoreID = pMailJobID;
                    boolean stored = false;
                    try {
                        // The key is the STORE_KEY_PREFIX value plus pID.
                        LUIMain.getStore().put(tempKeyPrefix.get(this) + pID, this);
                        stored = true;
                    } finally {
                        mStoreID = previousID;
                        if (!stored) {
                            mIsModified = true;
                        }
                    }
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                    throw new Error(e);
                }
            }
        }
    }

    /**
     * Stores the component persistently in this job's file store. <br/><br/>
     * @param pID the suffix of the mail job component's storing ID, e.g. the formatter's ID for a formatter.
     */
    public void store(String pID) throws ZXObjectStoreException {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            // The same ID serves both as the job ID written into the object and as the key suffix.
            store(pID, pID);
        }
    }

    /**
     * Writes the component to a ZX-MailJobArchive stream.<br/><br/>
     * @param pOutStream the output stream that refers to the store.
     */
    public void writeToArchive(MailJobArchiveOutputStream pOutStream) throws IOException {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            assert mMyJob != null;
            // The archive marker is held in mStoreID only during the write. It is the ID that
            // writeObject emits for this archived copy.
            String previousID = mStoreID;
            mStoreID = SPECIAL_ARCHIVE_JOB_ID;
            try {
                pOutStream.writeObject(this);
            } finally {
                mStoreID = previousID;
            }
        }
    }

    /**
     * Stream layout is a boolean for whether a parent exists, then the store ID only if one does,
     * then the default fields. readObject must read them in exactly this order.
     */
    private void writeObject(ObjectOutputStream pToBeWritten) throws IOException {
        // indicate if mMyJob currently refers to an actual
        // mailjob object or not.
        pToBeWritten.writeBoolean(mMyJob != null);
        if (mMyJob != null) {
            pToBeWritten.writeUTF(mStoreID);
        }

        pToBeWritten.defaultWriteObject();
    }

    private void readObject(ObjectInputStream pToBeReadFrom)
    throws IOException, ClassNotFoundException {
        boolean hasParent = pToBeReadFrom.readBoolean();
        if (hasParent) {
            String jobId = pToBeReadFrom.readUTF();

            try {
                // The parent is resolved from the job cache by the written ID. A missing job or a
                // cache failure aborts deserialization with ComponentReadException.
                mMyJob = LUIMain.getJobCache().getJob(jobId);
                if (mMyJob == null) {
                    throw new ComponentReadException("Could not find job with ID " + jobId);
                }
            } catch (InternalServerException ise) {
                throw new ComponentReadException(ise);
            }
        }
        pToBeReadFrom.defaultReadObject();
        // Field initializers do not run on deserialization, so the transient lock would otherwise
        // be null.
        mAccessLock = new ReentrantReadWriteLock();
    }

    /**
     * Like {@link #store} but adds an entry to the logger.
     */
    public void storeWithLogging(@Nullable CacheScope pCurrentUserScope) throws ZXObjectStoreException {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            // Only a MailJob may store itself without a parent.
            assert this instanceof MailJob || mMyJob != null;

            store(mStoreID);
            LUIMain.sLogger.log(this, pCurrentUserScope, "job part stored successfully");
        }
    }

    public void store() throws ZXObjectStoreException {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            assert this instanceof MailJob || mMyJob != null;

            store(mStoreID);
        }
    }

    @Override
    public void beanToModelStrict(ActionForm pVelocityBean) throws InternalServerException {
        // The timestamp is copied into the form so the next submit can detect changes made by
        // other users in between.
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            super.beanToModelStrict(pVelocityBean);
            // From the pieces of our component that we have put into the velocityBean, remember
            // that we've modified the piece:
            ((ModelFormBase) pVelocityBean).setmModificationTimestamp(mModificationTimestamp);
        }
    }

    /**
     * Application of injection parameters applicable to all MailJobComponents, and performing the write
     * to the file store. Overrides behavior of ActionFormModelBase superclass by taking into account
     * modification timestamps.
     * @param pVelocityBean request attribute bean injected by a form
     * @param currentScope the current user's scope if not admin, otherwise null.
     * @param actionAfterSuccess if false, just store the component. If true, 
     * 		do a storeWithLogging instead.
     */
    public void beanToModel(ActionForm pVelocityBean,
            @Nullable CacheScope currentScope, boolean actionAfterSuccess)
                    throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException {
        try (Sync.Lock acquiredLock = Sync.getWriteLock(this)) {
            // A CHANGED entry is journaled only if the component was already marked modified
            // before this request.
            if (isModified()) {
                addEntryToJournal(currentScope, MailJobComponentLifeCycleEvent.CHANGED, null, null);
            }

            // Set before beanToModelStrict, so the form receives the new timestamp.
            mModificationTimestamp = System.currentTimeMillis();
            beanToModelStrict(pVelocityBean);
            try {
                if (actionAfterSuccess) {
                    storeWithLogging(currentScope);
                } else {
                    store();
                }
            } catch (ZXObjectStoreException zxExc) {
                // Store failures surface as InternalServerException. The journal entry and
                // timestamp are already set by then.
                throw new InternalServerException("Error when trying to store mail job component", zxExc);
            }
        }
    }

    /**
     * Locking rules checked here: an outer TargetGroupRecipients must be locked before its inner
     * recipients, and locking components while holding other component locks requires the write
     * lock of the owning MailJob. An already locked outer recipient whose inner recipients are
     * this component is skipped.
     */
    public void detectPossibleDeadlock(Sync.LockedObjectList pLockedObjectList, boolean pWasStartOfNewVerifySequence) {
        boolean noLockWarnings = Sync.checkNoLowerLevelLockWarnings("MailJobComponent", pLockedObjectList,
                LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);

        Iterator lockedIter =
            pLockedObjectList.getLockedObjectsOfClasses(new Class[] { MailJobComponent.class });
        // Skip MailJobs and outer recipients of this component
        Iterator mjcIter = new FilteredIterator(lockedIter, item ->
                     (!(item instanceof MailJob) && (! (item instanceof TargetGroupRecipients) ||
                             ((TargetGroupRecipients) item).getmInnerRecipients() != this)));
        if (mjcIter.hasNext()) {
            int lockedComponentCount = 0;
            boolean innerRecipientsFound = false;
            while (mjcIter.hasNext()) {
                MailJobComponent currentMJComponent = (MailJobComponent) mjcIter.next();
                lockedComponentCount++;
                // Reverse order: the inner recipients of this outer component are already locked.
                if (this instanceof TargetGroupRecipients &&
                        (((TargetGroupRecipients) this).getmInnerRecipients()) == currentMJComponent) {
                    LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + this.getClass().getName() + 
                        ", while already holding lock of " + currentMJComponent.getClass().getName() + 
                        " which are the inner recipients." +
                        "\r\nTo resolve this: Must lock outer recipients before inner recipients." + 
                        "\r\n" + Util.getStackTrace());
                    innerRecipientsFound = true;
                    noLockWarnings = false;
                } else if (! Sync.hasWriteLock(currentMJComponent.mMyJob)) {
                    LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + this.getClass().getName() + 
                        ", while already holding lock of " + currentMJComponent.getClass().getName() + 
                        " of a different MailJob, but without holding write-lock of that other MailJob." + 
                        "\r\nTo resolve this: Must hold write-lock of the MailJob that owns the other, already locked MailJobComponent." +
                        "\r\n" + Util.getStackTrace());
                    noLockWarnings = false;
                }
            }

            // When the only other lock found is this component's own inner recipients, that case
            // was already reported above, so the parent-lock check is skipped.
            if ((lockedComponentCount > 1 || !innerRecipientsFound) && !Sync.hasWriteLock(mMyJob)) {
                LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + this.getClass().getName() + 
                    ", while already holding locks of one or more other MailJobComponents, but without holding write-lock of" +
                    " this MailJobComponent's parent MailJob." + 
                    "\r\nTo resolve this: Must hold write-lock of the MailJob that owns the MailJobComponent that is" + 
                    " supposed to be locked." +
                    "\r\n" + Util.getStackTrace());
                noLockWarnings = false;
            }
        }
        // Warnings are always logged. They fail only when assertions are enabled.
        assert noLockWarnings;
    }

    /**
     * Fill in all lower-level lock classes that are allowed to be locked if a write-lock is held on this class.
     * This set should be kept really small.
     */
    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES =
        Collections.emptySet();

    private static final long serialVersionUID = 3505675251262572104L;
}
