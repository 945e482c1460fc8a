package com.mitevik.lui.recipients.model.it019;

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
import com.mitevik.lui.model.JobArchiveInputStream;
import com.mitevik.lui.model.LUIActionFormModelBase;
import com.mitevik.lui.model.MailJobArchiveOutputStream;
import com.mitevik.lui.model.ReleaseDemander;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponentJournalEntry;
import com.mitevik.lui.model.it019.MailJobComponentLifeCycleEvent;
import com.mitevik.lui.model.it019.MailJobComponentType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.RecipientsFormModel;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.struts.action.ActionForm;

public abstract class ABSplitRecipientsBase extends LUIActionFormModelBase implements Serializable, LoggingAwareObject, ReleaseDemander, RecipientsFormModel
{
    private static final long serialVersionUID = -6837267631985151764L;

    public static final String STORE_KEY_PREFIX = "it.ABSplitRecipients."; //prefix followed by ID string of the corresponding it019 job is key to the store

    private volatile boolean mComplete; //indicates if the job contains recipients or has split jobs

    protected volatile boolean mSplitCompleted; //whether the split process has completed; reset whenever the recipients are modified

    protected transient volatile ABSplitJob mMyJob; //reference to the corresponding it019 job

    protected volatile String mStoreID; //ID of the store entry of the recipients; this should match the job-ID

    protected volatile boolean mIsModified; //flag used within the store-function

    protected volatile long mModificationTimestamp; //timestamp of when the recipients if this type have last been modified

    //journal of lifecycle events of these recipients, newest entries are appended at the end
    private volatile Vector<MailJobComponentJournalEntry> mJournal;

    //access lock of the recipients, recreated after deserialization
    private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

    protected ABSplitRecipientsBase(ABSplitJob pMyJob)
    {
        mMyJob = pMyJob;
        // The store ID always starts as the job ID.
        mStoreID = pMyJob.getmID();
        // A new object counts as modified so that the first store actually writes it.
        mIsModified = true;
    }

    //custom read-operation that makes sure that transient mAccessLock is set to new ReentrantReadWriteLock
    private void readObject(ObjectInputStream pStream) throws IOException, ClassNotFoundException
    {
        pStream.defaultReadObject();
        // Field initializers do not run for a deserialized object, so without this the transient
        // lock would be null.
        mAccessLock = new ReentrantReadWriteLock();
    }

    //returns the access lock of the recipients
    public ReentrantReadWriteLock getAccessLock()
    {
        return mAccessLock;
    }
    public ABSplitJob getmMyJob()
    {
        return mMyJob;
    }

    @Override
    public StringBuilder appendLogMessagePart(StringBuilder pBuilder)
    {
        // A local copy is taken because the transient job reference can be null, and the volatile
        // field could change between the check and the use.
        ABSplitJob lMyJob = mMyJob;
        if(lMyJob != null)
        {
            lMyJob.appendLogMessagePart(pBuilder).append(", ");
        }
        pBuilder.append(getClass().getSimpleName());
        return pBuilder;
    }

    public abstract void replaceSourceJob(String pSourceJobID, MailJob pNewSourceJob, CacheScope pCacheScope) throws InternalServerException;

    public abstract @Nullable Collection<String> getSourceJobIDs(@Nullable CacheScope pCacheScope) throws InternalServerException;


    @Override
    public RecipientsType getmRecipientsType()
    {
        final RecipientsType lType;
        if (this instanceof ABSplitCSVListRecipients)
        {
            lType = RecipientsType.CSV;
        }
        else if (this instanceof ABSplitTargetGroupRecipients)
        {
            TargetGroup lTargetGroup = ((ABSplitTargetGroupRecipients)this).getmTargetGroup();
            RecipientsSource lSource = (lTargetGroup == null ? null : lTargetGroup.getSource());
            // Only a hosted source flagged as simple send yields SIMPLE_HOSTED. A missing target
            // group or any other source yields TARGET_GROUP.
            if (!(lSource instanceof SimpleHostedRecipientsSource)
                || !((SimpleHostedRecipientsSource)lSource).isSimpleSend())
            {
                lType = RecipientsType.TARGET_GROUP;
            }
            else
            {
                lType = RecipientsType.SIMPLE_HOSTED;
            }
        }
        else if (this instanceof ABSplitDBListRecipients)
        {
            lType = RecipientsType.LUI_DB;
        }
        else if (this instanceof ABSplitJobResponseRecipients)
        {
            lType = RecipientsType.JOB_RESPONSE;
        }
        else if (this instanceof ABSplitHostedRecipientListRecipients)
        {
            lType = RecipientsType.HOSTED_RECIPIENT_LIST;
        }
        else if(this instanceof ABSplitDatasetMembersRecipients)
        {
            lType = RecipientsType.DATASET;
        }
        else
        {
            // Every concrete subclass must be listed here, or asking for its type throws.
            throw new Error("Unsupported A/B split recipients type");
        }
        return lType;
    }
    public void addEntryToJournal(User pUser, MailJobComponentLifeCycleEvent pEvent, String pItemName, String pItemInfo)
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            Vector<MailJobComponentJournalEntry> lJournal = mJournal;
            if (lJournal == null)
            {
                // The journal is created on the first entry. It is assigned back below so that
                // readers of the volatile field see the filled vector.
                lJournal = new Vector<>();
            }
            lJournal.add(
                    new MailJobComponentJournalEntry(
                            System.currentTimeMillis(),
                            pUser.getUserInfoTextForLogging(),
                            MailJobComponentType.RECIPIENTS,
                            pEvent,
                            pItemName,
                            pItemInfo
                        )
                    );
            mJournal = lJournal;
        }
    }
    public Iterator<MailJobComponentJournalEntry> getJournalEntries()
    {
        Vector<MailJobComponentJournalEntry> lJournal = mJournal;
        // Returns null, not an empty iterator, when no entry was ever added. It reads without the
        // lock; a Vector iterator fails fast if an entry is appended while iterating.
        return (lJournal == null ? null : lJournal.iterator());
    }

    //returns true if the specified type of form is the same as the type of the model object
    public boolean isFormOfModelRecipientsType(ActionForm pForm, User pUser) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
    {
        ABSplitRecipients lNewModel = null; //if set to something != null, the recipients model will be exchanged
                                            //with the new one as soon as this function has exited!

        boolean result = true;

        // Forms of any other type count as matching and leave the model unchanged.
        if (pForm instanceof CSVListRecipientsForm)
        {
            if (!(this instanceof ABSplitCSVListRecipients))
            {
                lNewModel = new ABSplitCSVListRecipients(mMyJob);
                result = false;
            }
        }
        else if (pForm instanceof TargetGroupRecipientsForm)
        {
            if (!(this instanceof ABSplitTargetGroupRecipients))
            {
                lNewModel = new ABSplitTargetGroupRecipients(mMyJob);
                result = false;
            }
        }
        else if (pForm instanceof DBListRecipientsForm)
        {
            if (!(this instanceof ABSplitDBListRecipients))
            {
                lNewModel = new ABSplitDBListRecipients(mMyJob);
                result = false;
            }
        }
        else if (pForm instanceof JobResponseRecipientsForm)
        {
            if (!(this instanceof ABSplitJobResponseRecipients))
            {
                lNewModel = new ABSplitJobResponseRecipients(mMyJob);
                result = false;
            }
        }

        if(!result) //true only if lNewModel != null, i.e. if the recipients model should be exchanged
        {
            // The old entry is deleted under a key built from the job ID. The replacement is
            // created for the same job, so its store ID is the same job ID.
            release(new Vector<>()); //remove the old model's file from the servers file system
            mMyJob.setmRecipients(lNewModel);

            lNewModel.beanToModel(pForm, pUser, true); //copies all data from the form to the new model and stores to file system
        }
        return result;
    }
    public void beanToModel(ActionForm pForm, User pUser, boolean pLogSuccess) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            // An optimistic check: a form older than the model means the model was saved after the
            // form was filled. The form gets the current timestamp, so a resubmit after the user
            // has seen the newer data passes this check.
            if (((RecipientsForm)pForm).getmModificationTimestamp() < getmModificationTimestamp())
            {
                ((RecipientsForm)pForm).setmModificationTimestamp(getmModificationTimestamp());
                throw new ActionFormModelBase.ModelExternallyModifiedException("recipients.err.externallyModified");
            }
            // When the form type differs, a new model of the matching type has already taken over
            // the job, copied the form and stored itself. This model must not be changed any
            // further.
            if (!isFormOfModelRecipientsType(pForm, pUser))
            {
                return;
            }
            mIsModified = true;
            // The timestamp and the split reset come before the store, so the stored copy reflects
            // the change and its split must be redone.
            mModificationTimestamp = System.currentTimeMillis();
            resetSplitInfo();
            super.beanToModelStrict(pForm);
            try
            {
                addEntryToJournal(pUser, MailJobComponentLifeCycleEvent.CHANGED, null, null);
                store(pUser, pLogSuccess);
            }
            catch(ZXObjectStoreException lEx)
            {
                throw new InternalServerException("Error when trying to store A/B-Split job recipients", lEx);
            }
        }
    }

    //marks the recipients as modified and resets the mSplitCompleted flag
    public void resetSplitInfo()
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            mIsModified = true;
            mSplitCompleted = false;
        }
    }

    public abstract boolean checkIfDataProtectionCleanupNeededAndCleanupIfNecessary() throws InternalServerException;

    @Override
    public void release(Vector<ReleaseDemander> pCleanedVector) throws InternalServerException
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            release(pCleanedVector, determineStoreId());
        }
    }

    //Method to allow releasing with a differing storeId; if none is given, it is determined from the job
    public void release(Vector<ReleaseDemander> pCleanedVector, String pStoreID) throws InternalServerException
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            // A null ID falls back to the key derived from the job.
            if (pStoreID == null)
            {
                pStoreID = determineStoreId();
            }
            try
            {
                LUIMain.getStore().delete(pStoreID);
            }
            catch(ZXObjectStoreException lExc)
            {
                // On failure the vector is not yet updated and no field is released.
                throw new InternalServerException("Unable to release file with id "+pStoreID+" from store", lExc);
            }
            // This object is added before any field is released, and each field is skipped if it
            // is already in the vector. Released objects that point back here, or at each other,
            // are therefore released only once and cannot recurse forever.
            pCleanedVector.add(this);
            // getDeclaredFields returns only the fields declared by one class, so this loop climbs
            // from the runtime class up to Object to reach inherited ReleaseDemander fields too.
            // The exit test sits at the bottom so that Object itself is also scanned.
            for (Class<?> lClazz = getClass(); ; lClazz = lClazz.getSuperclass())
            {
                for (Field lFields : lClazz.getDeclaredFields())
                {
                    if (ReleaseDemander.class.isAssignableFrom(lFields.getType()))
                    {
                        try
                        {
                            lFields.setAccessible(true);
                            ReleaseDemander lObj = (ReleaseDemander)lFields.get(ABSplitRecipientsBase.this);
                            if (lObj != null && !pCleanedVector.contains(lObj))
                            {
                                lObj.release(pCleanedVector);
                            }
                        }
                        catch(IllegalAccessException lExc)
                        {
                            assert false : "This should never happen!: "+lExc;
                        }
                    }
                }
                if (lClazz.getSuperclass() == null)
                    break;
            }
        }
    }

    private String determineStoreId()
    {
        String lJobId = mMyJob.getmID();

        try
        {
            // getField resolves the public static STORE_KEY_PREFIX through the runtime class, so a
            // subclass declaring its own prefix changes the key. The instance argument is ignored
            // for a static field. With the base prefix and job ID "42" the key is
            // "it.ABSplitRecipients.42".
            return getClass().getField("STORE_KEY_PREFIX").get(ABSplitRecipientsBase.this)+lJobId;
        }
        catch(IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException lEx)
        {
            assert false : "Can not happen here";
            return null;
        }
    }

    //Nothing to do in here, will be overridden in the subclasses if necessary
    public void cleanupAfterCopy() throws ZXObjectStoreException, InternalServerException
    {
    }

    public void setmComplete(boolean pComplete)
    {
        // The caller must already hold the write lock of these recipients.
        assert Sync.hasWriteLock(this);
        mComplete = pComplete;
    }
    @Override
    public boolean ismComplete()
    {
        return mComplete;
    }

    //stores the recipients under the key of the given A/B key, with mStoreID
    //temporarily set to the given store ID
    public void store(String pStoreID, String pABKey) throws ZXObjectStoreException
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            // Unmodified recipients are not written again. The flag is cleared before the write,
            // so a later change sets it again.
            if(mIsModified)
            {
                mIsModified = false;

                //Temporarily set mStoreID to the given ID while the object is written to the store
                String oldStoreId = mStoreID;
                // Swapping mStoreID makes the serialized copy carry pStoreID, while the key comes
                // from pABKey. The in-memory object keeps its own ID afterwards.
                mStoreID = pStoreID;

                boolean lStored = false;
                try
                {
                    LUIMain.getStore().put(STORE_KEY_PREFIX+pABKey, this);
                    lStored = true;
                }
                finally
                {
                    mStoreID = oldStoreId;
                    if (!lStored)
                    {
                        mIsModified = true;
                    }
                }
            }

        }
    }

    public void store(String pStoreID) throws ZXObjectStoreException
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            // The same value serves as the stored ID and as the key suffix, giving
            // "it.ABSplitRecipients." + pStoreID.
            store(pStoreID, pStoreID);
        }
    }

    public void store(User pUser, boolean pLogSuccess) throws ZXObjectStoreException
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            assert mMyJob!=null;
            store(mStoreID);
            if (pLogSuccess)
            {
                LUIMain.sLogger.log(this, pUser, "A/B-Split job part stored successfully");
            }
        }
    }

    //return time stamp of when this recipients model has
    //been updated most recently
    public long getmModificationTimestamp()
    {
        return mModificationTimestamp;
    }

    //sets mIsModified bit in order to allow the object to be stored
    //to the store
    public void setModified()
    {
        try (Sync.Lock lLock = Sync.getWriteLock(ABSplitRecipientsBase.this))
        {
            mIsModified = true;
        }
    }

    //returns true if modified object needs to be stored to the store
    public boolean isModified()
    {
        return mIsModified;
    }

    //writes this object to the archive stream, without the transient
    //reference to the parent job
    public void writeToArchive(MailJobArchiveOutputStream pStream) throws IOException
    {
        try (Sync.Lock lLock = Sync.getReadLock(ABSplitRecipientsBase.this))
        {
            pStream.writeObject(this);
        }
    }

    //function that is explicitly called when the model has been
    //instantiated from stream after a mailjob archive has been loaded
    //Sets the transient parent reference mMyJob to the given job and
    //the store ID to the job's ID
    public void initAfterLoad(@NotNull ABSplitJob pJob, @Nullable JobArchiveInputStream pStream) throws IOException, ClassNotFoundException
    {
        // mMyJob is transient and stays null after deserialization until this is called, so the
        // store ID is taken from the job again.
        mMyJob = pJob;
        mStoreID = pJob.getmID();
    }

    public boolean ismSplitCompleted()
    {
        return mSplitCompleted;
    }

    public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES = Collections.<Class<? extends Sync.LockTargetBase>>emptySet();
    public void detectPossibleDeadlock(Sync.LockedObjectList pAlreadyLockedObjects, boolean pLockForWriteAccess)
    {
        final String lHostInfo = "ABSplitRecipientsBase";


        // No lower-level lock classes are declared, so any check against them uses an empty set.
        boolean lOK = Sync.checkNoLowerLevelLockWarnings(lHostInfo, pAlreadyLockedObjects, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);


        Iterator lAlreadyLockedABSplitRecipientsElements = pAlreadyLockedObjects.getLockedObjectsOfClass(ABSplitRecipientsBase.class);
        // Locking inner recipients while their outer target group recipients are already locked is
        // the allowed order. Those outer recipients are therefore left out of the checks below.
        if (!(this instanceof ABSplitTargetGroupRecipients))
        {
            //skip target group recipients whose inner recipients are these recipients
            lAlreadyLockedABSplitRecipientsElements = new FilteredIterator(lAlreadyLockedABSplitRecipientsElements, pObj ->
            {
                ABSplitRecipientsBase lRecip = (ABSplitRecipientsBase)pObj;
                return !(lRecip instanceof ABSplitTargetGroupRecipients
                         && ((ABSplitTargetGroupRecipients)lRecip).getmInnerRecipients() == ABSplitRecipientsBase.this);
            });
        }
        if (lAlreadyLockedABSplitRecipientsElements.hasNext())
        {
            int lCount = 0;

            boolean lAlreadyLockedATargetGroupInnerRecipients = false;
            while (lAlreadyLockedABSplitRecipientsElements.hasNext())
            {
                ++lCount;
                ABSplitRecipientsBase lAlreadyLocked = (ABSplitRecipientsBase)lAlreadyLockedABSplitRecipientsElements.next();
                // A target group recipients being locked while its own inner recipients are
                // already held is the reverse of the allowed order.
                if (this instanceof ABSplitTargetGroupRecipients && ((ABSplitTargetGroupRecipients)this).getmInnerRecipients() == lAlreadyLocked)
                {
                    LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock "+getClass().getName()+", while already holding lock of "+lAlreadyLocked.getClass().getName()+" which are the inner recipients.\r\n"
                    +"To resolve this: Must lock outer recipients before inner recipients.\r\n"
                    +Util.getStackTrace());

                    lAlreadyLockedATargetGroupInnerRecipients = true;
                    lOK = false;
                }
                else if (!Sync.hasWriteLock(lAlreadyLocked.mMyJob))
                {
                    LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock "+getClass().getName()+", while already holding lock of "+lAlreadyLocked.getClass().getName()
                            +" of a different ABSplitJob, but without holding write-lock of that other ABSplitJob.\r\n"
                    +"To resolve this: Must hold write-lock on the ABSplitJob that owns the other, already locked ABSplitRecipientsBase.\r\n"
                    +Util.getStackTrace());
                    lOK = false;
                }
            }
            // lCount counts the held recipients left after filtering. This job's write lock is
            // needed unless the only one held is this object's own inner recipients.
            if ((lCount > 1 || !lAlreadyLockedATargetGroupInnerRecipients) && !Sync.hasWriteLock(mMyJob))
            {
                LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock "+getClass().getName()+", while already holding locks of one or more other ABSplitRecipientsBases, but without holding write-lock of this ABSplitRecipientsBase's parent ABSplitJob.\r\n"
                +"To resolve this: Must hold write-lock on the ABSplitJob that owns the ABSplitRecipientsBase that is supposed to be locked.\r\n"
                +Util.getStackTrace());
                lOK = false;
            }
        }
        // Warnings are logged in every case; this assert only fails when assertions are enabled.
        assert lOK;
    }
}
