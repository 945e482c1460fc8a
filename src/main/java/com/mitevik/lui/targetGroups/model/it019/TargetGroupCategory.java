/*
 * Deprecated cache entry for a named target-group category that carries a sequence number. Most
 * CachedEntry operations either throw UnsupportedOperationException or do nothing, and the
 * accessors use the object's monitor rather than a read/write lock. NO_CATEGORY is a shared entry
 * with a null name and sequence number "-1".
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.concurrent.locks.ReentrantReadWriteLock;

@Deprecated
public class TargetGroupCategory implements CacheBase.CachedEntry, LoggingAwareObject
{
    private static final long serialVersionUID = 381378661887721414L;

    private String mName;
    private String mSeqNo;

    /**
     * Class.toString yields "class " followed by the fully qualified class name.
     */
    public static final String SESSION_KEY = TargetGroupCategory.class.toString();

    public static final TargetGroupCategory NO_CATEGORY;
    static
    {
        // The constructor never sets mSeqNo, so ordinary categories report a null sequence number,
        // and only this entry gets "-1".
        NO_CATEGORY = new TargetGroupCategory(null);
        NO_CATEGORY.mSeqNo = "-1";
    }

    public TargetGroupCategory(String pName)
    {
        mName = pName;
    }   // constructor

    //
    // From interface LoggingAwareObject
    //
    public StringBuilder appendLogMessagePart(StringBuilder pBuffer)
    {
        // This method is not synchronized. Example: a name of Sales with sequence 3 appends "Sales
        // (3)"; NO_CATEGORY appends "null (-1)".
        pBuffer.append(mName).append(" (").append(mSeqNo).append(')');
        return pBuffer;
    }   // appendLogMessagePart

    public synchronized String getmName()
    {
        return mName;
    }   // getmName

    public synchronized void setmName(String pName)
    {
        mName = pName;
    }   // setmName

    //
    // From interface CachedEntry
    //

    public synchronized void moveToNewScope(@NotNull CacheScope pOldScope, @NotNull CacheScope pNewScope)
    throws InternalServerException, CacheBase.ScopeDisabledException
    {
        // Scope moves, renames and stores are not supported for this entry type.
        throw new UnsupportedOperationException();
    }   // moveToNewScope

    /**
     * Deleting is a no-op.
     */
    public synchronized void delete(boolean pUseDeletionPurge) throws InternalServerException
    {
    }   // delete

    @NotNull
    public synchronized String getCompareAttribute() throws InternalServerException
    {
        return mName;
    }   // getCompareAttribute

    public synchronized void makeUniqueCompareAttribute(@NotNull String pIdentifier, @NotNull String pCountToAppend)
    {
        // Example: identifier "Sales" with count "2" sets the name to "Sales2".
        mName = pIdentifier + pCountToAppend;
    }   // makeUniqueCompareAttribute

    public void renameCompareAttribute(@NotNull String pNewName, @NotNull CacheScope pScope) throws InternalServerException
    {
        throw new UnsupportedOperationException();
    }   // renameCompareAttribute

    @Nullable
    public synchronized String getSeqNo()
    {
        return mSeqNo;
    }   // getSeqNo

    public synchronized CacheBase.CachedEntry store(@NotNull CacheScope pDestScope) throws InternalServerException
    {
        throw new UnsupportedOperationException();
    }   // store

    public void detectPossibleDeadlock(Sync.LockedObjectList pCurrentLocks, boolean pHonorConditions)
    {
    }   // detectPossibleDeadlock

    public ReentrantReadWriteLock getAccessLock()
    {
        // There is no read/write lock, so null is returned; synchronized methods guard the fields
        // instead.
        return null;
    }   // getAccessLock
}
