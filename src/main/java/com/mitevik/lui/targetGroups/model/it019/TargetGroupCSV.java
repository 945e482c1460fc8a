/*
 * Models a target group whose recipients come from an uploaded or just-in-time CSV file; it holds
 * list headers, the CSV file (with its raw data as a persistent large object), a recipients
 * container and duplicate-elimination settings. Reads take a Sync read lock on the instance and
 * changes take the write lock. The setters for the CSV file and recipients clone their argument so
 * the group holds its own references, and they release the transient ref of the value they
 * replace. Persistent and transient ref calls are passed on to both the CSV raw data and the
 * recipients container, and completion depends on a complete CSV file plus a chosen e-mail column.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.JobArchiveInputStream;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.servlet.http.HttpSession;

public class TargetGroupCSV extends TargetGroup
{
    static final long serialVersionUID = -1514596244122771984L;
    /**
     * The fields are volatile so the getters, which take no lock, see values assigned under the
     * write lock; each field starts as an empty instance, never null.
     */
    private volatile ListHeaders mHeaders = new ListHeaders();
    private volatile ListRecipientsPLOContainer mRecipients = new ListRecipientsPLOContainer();
    private volatile CSVFile mCSVFile = new CSVFile();
    private volatile DuplicateEliminationDetails mDuplicateEliminationDetails = new DuplicateEliminationDetails();
    
    public TargetGroupCSV()
    {
        this(new GeneralInfo());
    }
    
    public TargetGroupCSV(GeneralInfo pGeneralInfo)
    {
        super(pGeneralInfo);
    }
    
    public TargetGroupCSV(String pGroupName)
    {
        this(new GeneralInfo(pGroupName, ""));
    }
    
    public TargetGroupCSV(TargetGroupCSV pCopy) throws InternalServerException
    {
        // General info, headers and duplicate-elimination details are cloned here, while the CSV
        // file and recipients are cloned by their setters in the private constructor, so the copy
        // does not share them with the original.
        this((GeneralInfo)pCopy.getmGeneralInfo().clone(),
             (ListHeaders)pCopy.getmHeaders().clone(),
             pCopy.getmCSVFile(),
             pCopy.getmRecipients(),
             (DuplicateEliminationDetails)pCopy.getmDuplicateEliminationDetails().clone(),
             pCopy.ismAllowedForRecipients());
    }
    
    private TargetGroupCSV(GeneralInfo pGeneralInfo,
                           ListHeaders pHeaders,
                           CSVFile pCSVFile,
                           ListRecipientsPLOContainer pRecipients,
                           DuplicateEliminationDetails pDuplicateEliminationDetails,
                           boolean pForRecipients)
    throws InternalServerException
    {
        super(pGeneralInfo, pForRecipients);
        // The setters run after the field initializers, so setmCSVFile and setmRecipients first
        // release the transient ref of the empty default values before replacing them.
        setmHeaders(pHeaders);
        setmCSVFile(pCSVFile);
        setmRecipients(pRecipients);
        setmDuplicateEliminationDetails(pDuplicateEliminationDetails);
    }   // contructor
    
    private void readObject(ObjectInputStream pInStream) throws IOException, ClassNotFoundException
    {
        // After default deserialization, a restore from a job archive that asks for an extra PLO
        // ref takes a persistent ref on the CSV data and recipients.
        pInStream.defaultReadObject();

        if (pInStream instanceof JobArchiveInputStream)
        {
            if (((JobArchiveInputStream)pInStream).ismAdditionalPLORefNeeded())
            {
                try
                {
                    lockPersistentRef();
                }
                catch (InternalServerException e)
                {
                    // The failure is wrapped in an IOException with the full stack trace in the
                    // message, because readObject may only throw IOException or
                    // ClassNotFoundException.
                    throw new IOException("Unable to lock persistent ref after archive restore, error was: " + Util.getStackTrace(e));
                }
            }
        }
        
    }   // readObject

    public RecipientsType getRecipientsType()
    {
        return RecipientsType.CSV;
    }   // getRecipientsType
    
    public boolean isAllowedForABSplitJobs()
    {
        return true;
    }   // isAllowedForABSplitJobs  
    
    public void petrify()
    {
        // Petrifies the base state, duplicate-elimination details and recipients under the write
        // lock; the setters that check ismPetrified then throw PetrificationException.
        try (Sync.Lock lock = Sync.getWriteLock(this))
        {
            super.petrify();
            mDuplicateEliminationDetails.petrify();
            mRecipients.petrify();
        }
    }   // petrify   
    
    public ExternalResourceVerificationResult verifyExternalReferences(HttpSession pHttpSession, boolean pForceComplete) throws ListOrGroupFieldsNowIncompatibleException
    {
        try (Sync.Lock lockR = Sync.getReadLock(this))
        {
            // An incomplete CSV file cannot be verified at all, so the caller is told to reset
            // fully rather than to revalidate fields.
            if (!mCSVFile.isComplete(null))
            {
                return ExternalResourceVerificationResult.FULL_RESET_REQUIRED;
            }
            
            // The session user is passed to the just-in-time check; getAttribute yields null when
            // no user is stored under the key.
            User vUser = (User)pHttpSession.getAttribute(User.SESSION_KEY);
            
            try
            {
                mCSVFile.validateJustInTimeFile(vUser);
            }
            catch (CSVFile.ServerFileNameNotSuppliedException sfnnse)
            {
                // Both failure kinds become the same incompatibility error key; only the access
                // failure is also logged, together with the file name.
                throw new ListOrGroupFieldsNowIncompatibleException(sfnnse.getActionError("targetGroups/CSV.err.unableToAccessJustInTimeServerFile"));
            }
            catch (ExternalDataAccessException edae)
            {
                LUIMain.sLogger.logSessionActivity(pHttpSession, vUser, "Unable to access just-in-time server file " + mCSVFile.getmFilename() + ": " + edae);
                throw new ListOrGroupFieldsNowIncompatibleException(edae.getActionError("targetGroups/CSV.err.unableToAccessJustInTimeServerFile"));
            }
            return ExternalResourceVerificationResult.OK_UNCHANGED;
        }
    }   // verifyExternalReferences
    
    public boolean isChanged()
    {
        try (Sync.Lock lockR = Sync.getReadLock(this))
        {
            // Short-circuits: the first changed part makes the whole group count as changed.
            return mCSVFile.isChanged()
                || mRecipients.isChanged()
                || mDuplicateEliminationDetails.isChanged()
                || super.isChanged();
        }
    }   // isChanged
    
    public void setChanged(boolean pChanged)
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            // Spreads the flag to the base and the three parts whose state isChanged combines.
            super.setChanged(pChanged);
            mCSVFile.setChanged(pChanged);
            mRecipients.setChanged(pChanged);
            mDuplicateEliminationDetails.setChanged(pChanged);
        }
    }   // setChanged
    
    public RecipientsSource getSource()
    {
        return mCSVFile;
    }   // getSource
    
    public Headers getmHeaders()
    {
        return mHeaders;
    }   // getmHeaders
    
    public void setmHeaders(Headers pHeaders)
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            // The cast means a Headers object that is not a ListHeaders fails with
            // ClassCastException.
            mHeaders = (ListHeaders)pHeaders;
        }
    }   // setmHeaders
    
    public void resetHeaders()
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            mHeaders = new ListHeaders();
        }
    }   // resetHeaders
    
    public TargetGroupCompletionStateType getCompletionState(CacheScope pScope)
    {
        try (Sync.Lock lockR = Sync.getReadLock(this))
        {
            // The scope argument is not consulted. Example: a complete CSV file with e-mail column
            // 0 but recipients not allowed gives COMPLETE, and the same group with recipients
            // allowed gives ENABLED.
            if (!recipientsDetailsComplete())
            {
                // Not yet complete
                return TargetGroupCompletionStateType.INCOMPLETE;
            }
            else if (!ismAllowedForRecipients())
            {
                // Recipients details complete, but recipients themselves are not allowed
                return TargetGroupCompletionStateType.COMPLETE;
            }
            else
            {
                return TargetGroupCompletionStateType.ENABLED;
            }
        }
    }   // getCompletionState
    
    public boolean recipientsDetailsComplete()
    {
        try (Sync.Lock lockR = Sync.getReadLock(this))
        {
            // An e-mail header index of -1 means no e-mail column has been chosen; index 0 counts
            // as chosen.
            return mCSVFile.isComplete(null) && (getmHeaders().getmEMailHeaderIndex() > -1);
        }
    }   // recipientsDetailsComplete
    
    public void releasePersistentRef() throws InternalServerException
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            // A CSV file without raw data needs no release; if releasing the CSV data throws, the
            // recipients are left unreleased.
            PersistentLargeObject vLob = mCSVFile.getmRawData();
            try
            {
                if (vLob != null)
                {
                    vLob.releasePersistentRef(LUIMain.sLogger);
                }
            }
            catch (ZXObjectStoreException oose)
            {
                throw new InternalServerException("Unable to release CSV file PLO ref", oose);
            }
            
            // Also release recipients, if any
            if (mRecipients != null)
            {
                mRecipients.releasePersistentRef();
            }
        }
    }   // releasePersistentRef                   
    
    public void lockPersistentRef() throws InternalServerException
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            // The same pattern as releasePersistentRef: the CSV raw data first, then the
            // recipients, both under the write lock.
            PersistentLargeObject vLob = mCSVFile.getmRawData();
            try
            {
                if (vLob != null)
                {
                    vLob.lockPersistentRef();
                }
            }
            catch (ZXObjectStoreException oose)
            {
                throw new InternalServerException("Unable to release CSV file PLO ref", oose);
            }

            // Also lock recipients, if any
            if (mRecipients != null)
            {
                mRecipients.lockPersistentRef();
            }
        }
    }   // lockPersistentRef
    
    public void releaseTransientRef() throws InternalServerException
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            // Transient counterpart of releasePersistentRef, with the same null check and
            // ordering.
            PersistentLargeObject vLob = mCSVFile.getmRawData();
            try
            {
                if (vLob != null)
                {
                    vLob.releaseTransientRef(LUIMain.sLogger);
                }
            }
            catch (ZXObjectStoreException oose)
            {
                throw new InternalServerException("Unable to release CSV file PLO ref", oose);
            }
            
            // Also release recipients, if any
            if (mRecipients != null)
            {
                mRecipients.releaseTransientRef();
            }
        }
    }   // releaseTransientRef                   
    
    public void lockTransientRef() throws InternalServerException
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            // Transient counterpart of lockPersistentRef; a store error on the CSV data stops
            // before the recipients are locked.
            PersistentLargeObject vLob = mCSVFile.getmRawData();
            try
            {
                if (vLob != null)
                {
                    vLob.lockTransientRef();
                }
            }
            catch (ZXObjectStoreException oose)
            {
                throw new InternalServerException("Unable to release CSV file PLO ref", oose);
            }
            
            // Also lock recipients, if any
            if (mRecipients != null)
            {
                mRecipients.lockTransientRef();
            }
        }
    }   // lockTransientRef                   
    
    public CSVFile getmCSVFile()
    {
        return mCSVFile;
    }   // getmCSVFile
    
    public void setmCSVFile(CSVFile pCSVFile) throws InternalServerException
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }
            
            // Refused once petrified; the argument is cloned so the group owns its own CSV file
            // object.
            CSVFile vNewFile = (CSVFile)pCSVFile.clone();   // avoid double-reference to PLO
            try
            {
                // The new transient ref is taken before the old one is released, so data shared by
                // both files is never left without a transient ref in between.
                if (vNewFile.getmRawData() != null)
                {
                    vNewFile.getmRawData().lockTransientRef();
                }
                if (mCSVFile != null)
                {
                    if (mCSVFile.getmRawData() != null)
                    {
                        mCSVFile.getmRawData().releaseTransientRef(LUIMain.sLogger);
                    }
                }
                // The field is replaced and the group marked changed only after both ref steps
                // succeed.
                mCSVFile = vNewFile;
                setChanged(true);
            }
            catch (ZXObjectStoreException oose)
            {
                throw new InternalServerException("Error setting CSV file", oose);
            }
        }
    }   // setmCSVFile
    
    public ListRecipientsPLOContainer getmRecipients()
    {
        return mRecipients;
    }   // getmRecipients
    
    public void setmRecipients(ListRecipientsPLOContainer pRecipients) throws InternalServerException
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }
            
            // Cloned like the CSV file; the previous container's transient ref is released before
            // it is replaced.
            ListRecipientsPLOContainer vNewRecipients = (ListRecipientsPLOContainer)pRecipients.clone();    // avoid double-reference to PLO
            if (mRecipients != null)
            {
                mRecipients.releaseTransientRef();
            }
            mRecipients = vNewRecipients;
            setChanged(true);
        }
    }   // setmRecipients
    
    public void cleanupForDataProtection(boolean pKeepFilename) throws InternalServerException
    {
        try
        {
            // Removes stored recipient and CSV data by releasing their persistent refs and
            // swapping in an empty recipients container and a CSV clone without raw data.
            try (Sync.Lock lockW = Sync.getWriteLock(this))
            {
                if (mRecipients != null)
                {
                    mRecipients.releasePersistentRef();
                    mRecipients = new ListRecipientsPLOContainer();
                }
                if (mCSVFile != null)
                {
                    PersistentLargeObject vLob = mCSVFile.getmRawData();
                    // With no raw data the CSV file is left exactly as it was, filename included.
                    if (vLob != null)
                    {
                        vLob.releasePersistentRef(LUIMain.sLogger);
                        
                        CSVFile vNewFile = (CSVFile)mCSVFile.clone();
                        vNewFile.setmRawData(null);
                        // Example: with pKeepFilename false, an uploaded file loses its filename
                        // and becomes just-in-time; with true, or for a file that is already
                        // just-in-time, the filename and mode stay.
                        if (!pKeepFilename && !vNewFile.isJustInTime())
                        {
                            // Now store as just in time instead
                            vNewFile.setmFilename(null);
                            vNewFile.setmJustInTime(true);
                        }
                        mCSVFile = vNewFile;
                    }
                }
            }
        }
        catch (ZXObjectStoreException oose)
        {
            // Object-store failures from either release surface as this single error.
            throw new InternalServerException("Unable to release recipient PLOs");
        }
    }   // cleanupForDataProtection
    
    public DuplicateEliminationDetails getmDuplicateEliminationDetails()
    {
        return mDuplicateEliminationDetails;
    }   // getmDuplicateEliminationDetails

    public void setmDuplicateEliminationDetails(DuplicateEliminationDetails pDuplicateEliminationDetails)
    {
        try (Sync.Lock lockW = Sync.getWriteLock(this))
        {
            if (ismPetrified())
            {
                throw new PetrificationException();
            }
            
            // The check compares references, so passing the current instance again leaves the
            // changed flag alone; the argument is stored without cloning.
            if (mDuplicateEliminationDetails != pDuplicateEliminationDetails)
            {
                mDuplicateEliminationDetails = pDuplicateEliminationDetails;
                setChanged(true);
            }
        }
    }   // setmDuplicateEliminationDetails

}
