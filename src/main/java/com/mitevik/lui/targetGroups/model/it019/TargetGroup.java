/*
 * Abstract base for target group model beans. It keeps its own changed flag, general info and the
 * allowed-for-recipients flag, and combines them with headers that subclasses provide. State
 * access goes through Sync read and write locks backed by this object's own
 * ReentrantReadWriteLock. Because that lock is transient, it is rebuilt after deserialization. The
 * setters that check petrification throw PetrificationException once the object is petrified, and
 * petrify, like setChanged, reaches into general info and headers.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Sync.Lock;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpSession;

/**
 * The model bean that holds information associated with a target group.
 *
 */
public abstract class TargetGroup extends PetrifiableModelBean implements Sync.ReadWriteTarget
{
    static final long serialVersionUID = -2631757520061187397L;

    /**
     * This object's own flag only; isChanged also consults general info and headers.
     */
    private volatile boolean mChanged;
    private volatile GeneralInfo mGeneralInfo = new GeneralInfo(); 
	private volatile boolean mAllowedForRecipients;

	/**
	 * Transient, so readObject must recreate it.
	 */
	private transient volatile ReentrantReadWriteLock mAccessLock = new ReentrantReadWriteLock();

    protected TargetGroup(GeneralInfo pGeneralInfo, boolean pAllowedForRecipients)
    {
		super();
        mGeneralInfo = pGeneralInfo;
		mAllowedForRecipients = pAllowedForRecipients;
    } // constructor

    protected TargetGroup(GeneralInfo pGeneralInfo)
    {
		super();
        mGeneralInfo = pGeneralInfo;
    } // constructor

    protected TargetGroup()
    {
		super();
    } // default constructor

	private void readObject(ObjectInputStream pStream) throws IOException, ClassNotFoundException
	{
		pStream.defaultReadObject();
		// Field initializers do not run on deserialization, so without this the lock would be null
		// and every Sync call would fail.
		mAccessLock = new ReentrantReadWriteLock();
	} // readObject
	
	public ReentrantReadWriteLock getAccessLock()
	{
		return mAccessLock;
	} // getAccessLock
	
    public boolean isChanged()
    {
		try( Lock lock = Sync.getReadLock(this) )
		{
			// getmHeaders must not return null here, since isChanged is called on it directly.
			return mChanged ||
				   mGeneralInfo.isChanged() ||
				   getmHeaders().isChanged();
		}
    } // isChanged
    
    public void setChanged(boolean pChanged)
    {
		try( Lock lock = Sync.getWriteLock(this) )
		{
			// Setting false clears all three flags, which isChanged later combines.
			mChanged = pChanged;
			mGeneralInfo.setChanged(pChanged);
			getmHeaders().setChanged(pChanged);
		}
    } // setChanged
    
    @Override
    public void petrify() 
    {
		try( Lock lock = Sync.getWriteLock(this) )
		{
			// Under the write lock, so no reader sees general info or headers only partly
			// petrified.
			super.petrify();
			mGeneralInfo.petrify();
			getmHeaders().petrify();
		}
    } // petrify
    
    public abstract ExternalResourceVerificationResult verifyExternalReferences(HttpSession pSession, boolean pRetry)
    throws InternalServerException, ListOrGroupFieldsNowIncompatibleException;
    
    public abstract RecipientsType getRecipientsType();

	public boolean isTrackingTypeSupported(TrackingType pTrackingType)
	{
		try( Lock lock = Sync.getReadLock(this) )
		{
			// Checks run in this order: BLIND is always allowed, and mail-merge headers allow any
			// type. ANONYMOUS is refused otherwise, and any other type needs a
			// TargetGroupListservSelect. Example: ANONYMOUS with mail-merge headers gives true.
			if (pTrackingType == TrackingType.BLIND)
			{
				return true;
			}
			Headers tHeaders = getmHeaders();
			if (tHeaders != null && tHeaders.getmHeaderUsageType() == HeaderUsageType.MAILMERGE)
			{
				return true;
			}
			if (pTrackingType == TrackingType.ANONYMOUS)
			{
				return false;
			}
			return this instanceof TargetGroupListservSelect;
		}
	} // isTrackingTypeSupported
	
	public abstract RecipientsSource getSource();
	
    public GeneralInfo getmGeneralInfo()
    {
        // Read without a lock; the field is volatile, so the latest reference is visible.
        return mGeneralInfo;
    } // getmGeneralInfo

    public void setmGeneralInfo(GeneralInfo mGeneralInfo)
    {
		try( Lock lock = Sync.getWriteLock(this) )
		{
			// Replacing the general info does not set the changed flag.
			if (this.ismPetrified())
				throw new PetrificationException();
				
			this.mGeneralInfo = mGeneralInfo;
		}
    } // setmGeneralInfo
    
    public abstract Headers getmHeaders();
    
	public boolean ismHeadersComplete() 
	{
		return getmHeaders().isComplete();
	} // ismHeadersComplete

	public abstract void resetHeaders();

	public abstract void setmHeaders(Headers pHeaders);
	
	public abstract TargetGroupCompletionStateType getCompletionState(CacheScope pCacheScope) throws InternalServerException;

	public abstract boolean isAllowedForABSplitJobs();

	public boolean ismAllowedForRecipients()
	{
		return mAllowedForRecipients;
	} // ismAllowedForRecipients

	public void setmAllowedForRecipients(boolean pAllowedForRecipients)
	{
		try( Lock lock = Sync.getWriteLock(this) )
		{
			if (this.ismPetrified())
				throw new PetrificationException();
				
			// Only a real change marks the group changed; setChanged takes the write lock again,
			// which the reentrant lock allows.
			if (mAllowedForRecipients != pAllowedForRecipients)
			{
				mAllowedForRecipients = pAllowedForRecipients;
				setChanged(true);
			}
		}
	}

	/**
	 * Checks that no lower level or same level locks are already held.
	 *
	 */
	public void detectPossibleDeadlock(Sync.LockedObjectList pPrevious, boolean pExplicitReentry)
	{
		// The non-short-circuit & makes both checks run, so both can log warnings. The assert
		// fires only when assertions are enabled.
		boolean tSuccess = Sync.checkNoLowerLevelLockWarnings("TargetGroup", pPrevious, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger) &
			Sync.checkNoSameLevelLockWarnings(pPrevious, TargetGroup.class, TargetGroupCache.MULTI_TARGET_GROUP_LOCK, LUIMain.sLogger);
		assert tSuccess;
	} // detectPossibleDeadlock

	/**
	 * Empty, so the lower-level check has no classes to flag.
	 */
	public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES =
		Collections.emptySet();

} // class TargetGroup
