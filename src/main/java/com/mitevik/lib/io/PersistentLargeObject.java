/*
 * Keeps large binary payloads in a FileObjectStore under paired keys: an info record
 * (ZLargeObjectInfo) under a "LO." key and the bytes under a "LOB." key with the same number.
 * Constructors write the bytes from a stream, a temp file or a sequence of StorableObjects, save
 * the info record, and register the instance in a static key table. Java serialization writes only
 * the key, and readResolve maps it back to the registered instance, so initializeLargeObjectTable
 * must run before any construction or deserialization. Each info record counts persistent and
 * transient references; when both reach zero, its info and binary are deleted and the instance is
 * cleared. A monitoring pass counts the keys resolved during deserialization, so that
 * updateReferences can reset persistent counts and drop entries that were never seen.
 */
package com.mitevik.lib.io;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.WriteAbortedException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Large objects represent a large binary or large collection of data objects that should not be kept in memory
 * but is stored in the backend. The large object can be disassembled and read out again through an input stream.
 * As large objects need persistent store space, they cannot just be discarded when not needed or longer used
 * They need to be "locked" with a persistent or transient reference lock and must "deleted" when refs are released.
 * They may not be simply discarded. Doing so will result in invalid persistent references and/or files on the
 * backend file system that are no longer referenced but not deleted either.
 *
 * Large Objects need to be constructed from existing streams, data files, or a disassembled object tree.
 * There is no way of creating large objects on the fly.
 *
 * Persistent versus transient references are only relevant for large objects that are contained within other
 * objects that have been saved to persistent store as well. Every large object that is kept in another large object
 * to persist also needs to be persisted itself, and must not be deleted until the containing large object is.
 * Likewise, large objects that are referenced during a persistenceless process must have transient references only
 * or they'll be kept on the store forever.
 * Note that large objects can be constructed as persisting or as transient objects and will be used to
 * determine if they require a persistent ref. They can also be set to persisting later through locking a persistent
 * ref. But always constructing and destructing a transient object and unlocking or deleting a persisting object is
 * ill-advised.
 *
 * Release order of large objects should not matter. A large object being removed can simply reset the persisting
 * status of its major content by releasing their persistent ref. And they themselves will be released or kept by
 * other for other reasons. It makes no sense to check at deletion time if a binary content still has refs and hence
 * cannot be deleted. Reference counting should make this unnecessary.
 *
 * Large object has thread locks for reference counting only. The underlying storage (currently FileObjectStore)
 * is expected to work synchronized.
 *
 */
public class PersistentLargeObject implements Serializable
{
    private static final long serialVersionUID = -7732592981483402606L;

    private static final String SHARED_PREFIX = "lib.io.PersistentLargeObject.LO";
    /**
     * Info keys and binary keys differ only in the part after the shared prefix. For store number
     * 7 they are SHARED_PREFIX + ".7" and SHARED_PREFIX + "B.7", which is why a plain replace of
     * one prefix with the other pairs them.
     */
    public static final String KEY_PREFIX = SHARED_PREFIX + ".";
    public static final String BINARY_KEY_PREFIX = SHARED_PREFIX + "B.";
    public static final String CURRENT_KEY_PREFIX = "lib.io.PersistentLargeObject" + ".current";
    public static final String INSTANCE_ID_KEY_PREFIX = "lib.io.PersistentLargeObject" + ".id";
    /**
     * Temp binaries written through ZTempPLO live under this prefix. updateReferences deletes
     * every key under it.
     */
    public static final String TEMP_BINARY_PREFIX = SHARED_PREFIX + "BTEMP.";

    //----------------------------------------------------------------------
    // Instance data
    //----------------------------------------------------------------------
    private ZLargeObjectInfo mObjInfo;
    /**
     * Holds the key read by readObject until readResolve swaps this shell for the registered
     * instance.
     */
    private String mReadResolveKey;

    //----------------------------------------------------------------------
    // Static main table - needed for resolving a large object on loading
    //----------------------------------------------------------------------

    private static FileObjectStore sStore;
    /**
     * Leading part of every generated PLO ID. It is loaded from the store, or created and saved
     * once, in initializeLargeObjectTable.
     */
    private static String sInstanceID;

    /**
     * Maps each live info key to its single in-memory instance. readResolve, getWithID,
     * updateReferences and fixDuplicateIDs all work from this table.
     */
    private static ConcurrentHashMap<String, PersistentLargeObject> sObjectTable;
    /**
     * Null while no monitoring runs. Otherwise it counts how many times each key was resolved
     * during deserialization, and updateReferences uses these counts as the new persistent counts.
     */
    private static HashMap<String, Integer> sLoadedObjects;
    /**
     * Copy of sLoadedObjects taken at the last trigger, restored by
     * rollbackToReferenceMonitoringSnapshot.
     */
    private static HashMap<String, Integer> sSnapshotOfLoadedObjects;

    /**
     * Both counters are only read and advanced inside ID_INDEX_SYNC, so two IDs created in the
     * same millisecond still differ.
     */
    private static long sIDIndex;
    private static long sTempIDIndex;
    private static final Object ID_INDEX_SYNC = new Object();

    //----------------------------------------------------------------------
    // NULL_PLO handling
    //----------------------------------------------------------------------

    public static final PersistentLargeObject NULL_PLO = new PersistentLargeObject();
    /**
     * Written instead of a key when NULL_PLO is serialized, so readResolve can return the
     * singleton rather than look up the table.
     */
    private static final String NULL_PLO_ID = "NULL_PLO";

    /**
     * Leaves mObjInfo null. In this class it is used only for NULL_PLO.
     */
    private PersistentLargeObject() {}

    //----------------------------------------------------------------------
    // Object-type interface definition
    //----------------------------------------------------------------------

    public interface StorableObject
    {
        /**
         * Each object appends its own encoding to the one stream shared by all objects of a PLO.
         * The iterator constructors add one to mNestedSize per completed write.
         */
        void write(DataOutputStream output) throws IOException;
    }

    //----------------------------------------------------------------------
    // Object info is the shared representation of a PLO as saved in store
    //----------------------------------------------------------------------

    public static class ZLargeObjectInfo implements Serializable
    {
        private static final long serialVersionUID = -3584557698275773941L;

        public final String mID;                    // unique ID representing this PLO - for linking to legacy objects
        public final String mKey;                   // store key for the this object
        public final String mBinaryKey;             // store key where the actual binary is saved.
        /**
         * Optional free text that may be null. hasSameData compares it through
         * Util.areObjectsEqual.
         */
        public final String mContentDescription;

        /**
         * Serialized with the info record, so the count survives restarts. The transient count is
         * not serialized and comes back as 0.
         */
        private int mPersistentRefCount;
        private transient int mTransientRefCount;
        /**
         * Byte length of the binary, or -1 when it was not measured, as for iterator-built
         * objects.
         */
        private long mSize;
        /**
         * The number of StorableObjects written for iterator-built objects. Other constructors
         * take the caller's value, where -1 means a plain binary.
         */
        private long mNestedSize;

        /**
         * Takes a fresh store number from the counter kept in the store itself, so numbers keep
         * rising across restarts. For example, a stored counter of 41 becomes 42, yielding keys
         * ending ".42" and "B.42". The class lock serializes the read, increment and write within
         * this JVM. A construction that fails afterwards still uses up its number.
         */
        public ZLargeObjectInfo(String id, boolean createPersistent, String contentDescription, long nestedSize)
                throws ZXObjectStoreException
        {
            mID = id != null ? id : getNextPloID();
            synchronized (ZLargeObjectInfo.class)
            {
                Integer current = (Integer)sStore.get(CURRENT_KEY_PREFIX);
                current = current != null ? current + 1 : 1;
                sStore.put(CURRENT_KEY_PREFIX, current);

                mKey = KEY_PREFIX + current;
                mBinaryKey = BINARY_KEY_PREFIX + current;
            }

            // A non-persistent object starts with no references at all. Only later lock calls give
            // it counts that a release can bring back to zero.
            mPersistentRefCount = createPersistent ? 1 : 0;
            mTransientRefCount = 0;
            // Left at -1 here; the constructors that know the byte length overwrite it.
            mSize = -1;
            mNestedSize = nestedSize;
            mContentDescription = contentDescription;
        }

        /**
         * Reuses existing keys and counts but always assigns a fresh ID. readResolve,
         * fixDuplicateIDs and recoverLostPLO use it to rewrite a record under the same keys.
         */
        private ZLargeObjectInfo(String key, String binKey, int persistentRefCount, int transientRefCount,
                long size, long nestedSize, String contentDescription)
        {
            mID = getNextPloID();
            mKey = key;
            mBinaryKey = binKey;
            mPersistentRefCount = persistentRefCount;
            mTransientRefCount = transientRefCount;
            mSize = size;
            mNestedSize = nestedSize;
            mContentDescription = contentDescription;
        }

        private Object readResolve() throws ObjectStreamException
        {
            // Clamps negative counts read from the store to zero. The transient count, being a
            // transient field, deserializes as 0 regardless.
            mPersistentRefCount = Math.max(mPersistentRefCount, 0);
            mTransientRefCount = Math.max(mTransientRefCount, 0);
            // A stored record without an ID is replaced, both in the store and as the deserialized
            // result, by a copy with a new ID and a transient count of 0. A store failure surfaces
            // as WriteAbortedException, an ObjectStreamException that readResolve may throw.
            if (mID == null)
            {
                ZLargeObjectInfo replacement = new ZLargeObjectInfo(mKey, mBinaryKey, mPersistentRefCount, 0, mSize, mNestedSize, mContentDescription);
                try
                {
                    sStore.put(mKey, replacement);
                }
                catch (ZXObjectStoreException e)
                {
                    throw new WriteAbortedException("Could not store PLO with added ID", e);
                }
                return replacement;
            }
            return this;
        }
    }

    //----------------------------------------------------------------------
    // Construction
    //----------------------------------------------------------------------


    public PersistentLargeObject(ZTempPLO temp, String id, long nestedSize, String contentDescription)
            throws IOException, ZXObjectStoreException, ZXDuplicateKeyException
    {
        assert sStore != null : "large object table not initialized!";

        // Adopts a file already written through ZTempPLO: it is renamed to the binary key rather
        // than copied, so the temp key no longer exists afterwards.
        mObjInfo = new ZLargeObjectInfo(id, temp.mCreatePersistent, contentDescription, nestedSize);
        sStore.renameKey(temp.mKey, mObjInfo.mBinaryKey);
        // A nestedSize of -1 marks a plain binary, so the size is read from the file length. With
        // nestedSize 5, for example, mSize stays -1.
        if (nestedSize == -1)
            mObjInfo.mSize = sStore.getFileForKey(mObjInfo.mBinaryKey).length();
        // The info record is stored only after the binary is under its final key, then the
        // instance is registered so readResolve can find it by key.
        sStore.put(mObjInfo.mKey, mObjInfo);

        sObjectTable.put(mObjInfo.mKey, this);
        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
    }

    public PersistentLargeObject(ZTempPLO temp, long nestedSize)
            throws IOException, ZXDuplicateKeyException, ZXObjectStoreException
    {
        this(temp, null, nestedSize, null);
    }

    public PersistentLargeObject(InputStream source, String id, boolean createPersistent, long nestedSize, String contentDescription)
            throws IOException, ZXObjectStoreException
    {
        assert sStore != null : "large object table not initialized!";

        mObjInfo = new ZLargeObjectInfo(id, createPersistent, contentDescription, nestedSize);
        // copyStreams returns the number of bytes copied, which becomes the size. The output is
        // opened with false as its second argument on a key that is brand new.
        try (OutputStream fileOut = sStore.getOutputStream(mObjInfo.mBinaryKey, false))
        {
            mObjInfo.mSize = IOUtil.copyStreams(source, fileOut);
        }
        catch (IOException e)
        {
            // Removes the partial binary on any copy failure. A failure of that delete is
            // swallowed so the original IOException reaches the caller. No info record has been
            // written yet at this point.
            try
            {
                sStore.delete(mObjInfo.mBinaryKey);
            }
            catch (ZXObjectStoreException ignore)
            {}
            throw e;
        }
        // The info record is written only once the binary is complete.
        sStore.put(mObjInfo.mKey, mObjInfo);

        sObjectTable.put(mObjInfo.mKey, this);
        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
    }

    public PersistentLargeObject(InputStream source, boolean createPersistent, String contentDescription)
            throws IOException, ZXObjectStoreException
    {
        this(source, null, createPersistent, -1, contentDescription);
    }

    public PersistentLargeObject(InputStream source, boolean createPersistent) throws IOException, ZXObjectStoreException
    {
        this(source, null, createPersistent, -1, null);
    }

    /**
     * Constructors without a createPersistent flag start with one persistent reference, no ID
     * argument and a nestedSize of -1.
     */
    public PersistentLargeObject(InputStream source, String contentDescription)
            throws IOException, ZXObjectStoreException
    {
        this(source, null, true, -1, contentDescription);
    }

    public PersistentLargeObject(InputStream source) throws IOException, ZXObjectStoreException
    {
        this(source, null, true, -1, null);
    }

    public PersistentLargeObject(ExceptionAwareIterator<? extends StorableObject> iterator, boolean createPersistent, String contentDescription)
            throws IOException, ExceptionAwareIterator.IteratorException, ZXObjectStoreException
    {
        assert sStore != null : "large object table not initialized!";

        // Passes -1 to the info constructor, then resets the nested count to 0 so the loop can
        // count written objects. mSize stays -1 for objects built this way.
        mObjInfo = new ZLargeObjectInfo(null, createPersistent, contentDescription, -1);
        mObjInfo.mNestedSize = 0;

        // Note that the actual objects are read within the constructor of PersistentLargeObject!
        // So all clean-up in case of IOExceptions needs to be done here, although the objects
        // most likely throw the exceptions. But we cannot be sure of it, so clean up!

        try (DataOutputStream dataWriter = new DataOutputStream(new BufferedOutputStream(sStore.getOutputStream(mObjInfo.mBinaryKey, false))))
        {
            // Both the iterator's checked exception and write failures leave the loop through the
            // catch below, which deletes whatever part of the binary was written.
            while (iterator.hasNext())
            {
                // TODO break on thread interrupt to be able to terminate all read operations.
                StorableObject obj = iterator.next();
                obj.write(dataWriter);
                mObjInfo.mNestedSize++;
            }
        }
        catch (IOException | ExceptionAwareIterator.IteratorException e)
        {
            // The cleanup mirrors the stream constructor: drop the partial binary, ignore a
            // failing delete, and rethrow the original exception.
            try
            {
                sStore.delete(mObjInfo.mBinaryKey);
            }
            catch (ZXObjectStoreException ignore)
            {}
            throw e;
        }
        sStore.put(mObjInfo.mKey, mObjInfo);

        sObjectTable.put(mObjInfo.mKey, this);
        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
    }

    public PersistentLargeObject(ExceptionAwareIterator<? extends StorableObject> iterator, boolean createPersistent)
            throws IOException, ExceptionAwareIterator.IteratorException, ZXObjectStoreException
    {
        this(iterator, createPersistent, null);
    }

    public PersistentLargeObject(ExceptionAwareIterator<? extends StorableObject> iterator)
            throws IOException, ExceptionAwareIterator.IteratorException, ZXObjectStoreException
    {
        this(iterator, true, null);
    }

    public PersistentLargeObject(ExceptionAwareIterator<? extends StorableObject> iterator, String contentDescription)
            throws IOException, ExceptionAwareIterator.IteratorException, ZXObjectStoreException
    {
        this(iterator, true, contentDescription);
    }

    public PersistentLargeObject(ExceptionAwareIterator<? extends StorableObject> iterator, long maxSize, boolean createPersistent, String contentDescription)
            throws IOException, ExceptionAwareIterator.IteratorException, MaxSizeExceededException, ZXObjectStoreException
    {
        assert sStore != null : "large object table not initialized!";

        // Same flow as the unbounded iterator constructor, except that a counting stream sits
        // above the buffer. It therefore sees every byte the objects write, before buffering.
        mObjInfo = new ZLargeObjectInfo(null, createPersistent, contentDescription, -1);
        mObjInfo.mNestedSize = 0;

        // Note that the actual objects are read within the constructor of PersistentLargeObject!
        // So all clean-up in case of IOExceptions needs to be done here, although the objects
        // most likely throw the exceptions. But we cannot be sure of it, so clean up!

        try (DataOutputStream dataWriter = new DataOutputStream(new ByteCountingOutputStream(new BufferedOutputStream(sStore.getOutputStream(mObjInfo.mBinaryKey, false)), maxSize)))
        {
            while (iterator.hasNext())
            {
                // TODO break on thread interrupt to be able to terminate all read operations.
                StorableObject obj = iterator.next();
                obj.write(dataWriter);
                mObjInfo.mNestedSize++;
            }
        }
        catch (ByteCountingOutputStream.TooManyBytesException e)
        {
            try
            {
                sStore.delete(mObjInfo.mBinaryKey);
            }
            catch (ZXObjectStoreException ignore)
            {}

            // The overrun is reported as the number of objects fully written before it, since
            // mNestedSize is only increased after a write returns. For example, if the fourth
            // write overflows, the exception carries 3.
            throw new MaxSizeExceededException(mObjInfo.mNestedSize);
        }
        catch (IOException | ExceptionAwareIterator.IteratorException e)
        {
            try
            {
                sStore.delete(mObjInfo.mBinaryKey);
            }
            catch (ZXObjectStoreException ignore)
            {}
            throw e;
        }
        sStore.put(mObjInfo.mKey, mObjInfo);

        sObjectTable.put(mObjInfo.mKey, this);
        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
    }

    public PersistentLargeObject(ExceptionAwareIterator<? extends StorableObject> iterator, long maxSize, boolean createPersistent)
            throws IOException, ExceptionAwareIterator.IteratorException, MaxSizeExceededException, ZXObjectStoreException
    {
        this(iterator, maxSize, createPersistent, null);
    }

    /**
     * Reloads a stored record at startup or during recovery. Records with a persistent count above
     * zero are registered. Records with only transient or no references from an earlier run are
     * deleted, together with their binary, and are not registered.
     */
    private PersistentLargeObject(String ploKey) throws ZXObjectStoreException
    {
        assert sStore != null : "large object table not initialized!";

        mObjInfo = (ZLargeObjectInfo)sStore.get(ploKey);
        if (mObjInfo.mPersistentRefCount > 0)
        {
            sObjectTable.put(ploKey, this);
        }
        else
        {
            sStore.delete(mObjInfo.mKey);
            sStore.delete(mObjInfo.mBinaryKey);
        }
        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
    }

    //----------------------------------------------------------------------
    // Object methods
    //----------------------------------------------------------------------

    public synchronized String getID()
    {
        // The getters read through mObjInfo, which deleteFromStore sets to null, so they need an
        // object that has not been deleted.
        return mObjInfo.mID;
    }

    public synchronized String getKey()
    {
        return mObjInfo.mKey;
    }

    public synchronized String getBinaryKey()
    {
        return mObjInfo.mBinaryKey;
    }

    public synchronized String getContentDescription()
    {
        return mObjInfo.mContentDescription;
    }

    public synchronized long getSize()
    {
        return mObjInfo.mSize;
    }

    public synchronized long getNestedSize()
    {
        return mObjInfo.mNestedSize;
    }

    public synchronized int getPersistentRefCount()
    {
        return mObjInfo.mPersistentRefCount;
    }

    public synchronized int getTransientRefCount()
    {
        return mObjInfo.mTransientRefCount;
    }

    /**
     * Raises the persistent count and writes the record back at once, so the new count survives a
     * restart. Calling it on a deleted object throws instead of reviving it.
     */
    public synchronized void lockPersistentRef() throws ZXObjectStoreException
    {
        assert sStore != null : "large object table not initialized!";

        if (mObjInfo == null)
            throw new ZXObjectStoreException("PLO lock called after PLO has been deleted from disk! (" + hashCode() + ")");

        mObjInfo.mPersistentRefCount++;
        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
        sStore.put(mObjInfo.mKey, mObjInfo);
    }

    public synchronized void releasePersistentRef(EMailNotifyLogger logger) throws ZXObjectStoreException
    {
        assert sStore != null : "large object table not initialized!";

        // Releasing after deletion returns quietly, unless assertions are enabled.
        if (mObjInfo == null)
        {
            // Release after deletion is tolerated instead of throwing.
            assert false : "PLO release called after PLO has been deleted from disk! (" + hashCode() + ")";
            return;
        }

        // An unbalanced release leaves the count at 0, and the logger reports it with the current
        // stack trace instead of throwing.
        if (mObjInfo.mPersistentRefCount > 0)
            mObjInfo.mPersistentRefCount--;
        else
        {
            assert false : "Persistent ref released without previous locking.";
            logger.logAndNotify(
                    "Persistent ref released without previous locking:" + "\r\n"
                    + Util.getStackTrace());
        }

        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
        // While any reference remains, the new persistent count is saved. At zero the object
        // deletes itself. For example, counts p=1 and t=2 are saved as p=0, while p=1 and t=0 lead
        // to deletion.
        if (mObjInfo.mPersistentRefCount + mObjInfo.mTransientRefCount > 0)
            sStore.put(mObjInfo.mKey, mObjInfo);
        else
            deleteFromStore();
    }

    /**
     * Only the in-memory count changes. Nothing is written, since the transient count is not
     * serialized with the record.
     */
    public synchronized void lockTransientRef() throws ZXObjectStoreException
    {
        assert sStore != null : "large object table not initialized!";

        if (mObjInfo == null)
            throw new ZXObjectStoreException("PLO lock called after PLO has been deleted from disk! (" + hashCode() + ")");

        mObjInfo.mTransientRefCount++;
        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
    }

    public synchronized void releaseTransientRef(EMailNotifyLogger logger) throws ZXObjectStoreException
    {
        assert sStore != null : "large object table not initialized!";

        if (mObjInfo == null)
        {
            // Release after deletion is tolerated instead of throwing.
            assert false : "PLO release called after PLO has been deleted from disk! (" + hashCode() + ")";
            return;
        }

        if (mObjInfo.mTransientRefCount > 0)
            mObjInfo.mTransientRefCount--;
        else
        {
            assert false : "Transient ref for PLO " + mObjInfo.mKey + " released without previous locking.";
            logger.logAndNotify(
                    "Transient ref for PLO " + mObjInfo.mKey + " released without previous locking:" + "\r\n"
                    + Util.getStackTrace());
        }

        assert developmentUtil_tracePLORefs(mObjInfo, hashCode());
        // The store is not touched while references remain, because only the unsaved transient
        // count changed. At zero total the object deletes itself.
        if (mObjInfo.mPersistentRefCount + mObjInfo.mTransientRefCount == 0)
            deleteFromStore();
    }

    /**
     * Refuses while any reference is counted. Otherwise it removes the info record and the binary,
     * unregisters the key and clears mObjInfo, after which lock calls throw and release calls
     * return. Callers can use it directly for an object that never received a reference.
     */
    public synchronized void deleteFromStore() throws ZXObjectStoreException
    {
        if (mObjInfo.mPersistentRefCount + mObjInfo.mTransientRefCount != 0)
            throw new ZXObjectStoreException("Cannot delete PLO " + mObjInfo.mKey + " that still has references! ("
                    + hashCode() + " - " + mObjInfo.mPersistentRefCount + "/" + mObjInfo.mTransientRefCount + ")");

        assert developmentUtil_tracePLODelete(mObjInfo, hashCode());
        sStore.delete(mObjInfo.mKey);
        sStore.delete(mObjInfo.mBinaryKey);
        sObjectTable.remove(mObjInfo.mKey);
        mObjInfo = null;
    }

    /**
     * Opens a new stream on the binary at each call; the caller must close it.
     */
    public synchronized InputStream getInputStream() throws ZXObjectStoreException
    {
        assert mObjInfo != null : "called after last lock has been released!";
        return sStore.getInputStream(mObjInfo.mBinaryKey);
    }

    /**
     * Loads the whole binary into memory, and returns null if the store yields no stream.
     */
    public synchronized byte[] getData() throws IOException, ZXObjectStoreException
    {
        try (InputStream stream = getInputStream())
        {
            return stream != null ? IOUtil.readByteData(stream) : null;
        }
    }

    /**
     * Only the key goes into the stream. Counts and sizes stay in the store record, and a deleted
     * object cannot be serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        assert (mObjInfo != null) || (this == NULL_PLO) : "called after last lock has been released!";
        out.writeUTF(this == NULL_PLO ? NULL_PLO_ID : mObjInfo.mKey);
    }

    private void readObject(ObjectInputStream in) throws IOException
    {
        mReadResolveKey = in.readUTF();
    }

    /**
     * Returns the registered instance, so every deserialized reference to a key shares one object
     * and one set of counts.
     */
    private Object readResolve() throws ObjectStreamException
    {
        if (NULL_PLO_ID.equals(mReadResolveKey))
            return NULL_PLO;

        Object result = sObjectTable.get(mReadResolveKey);
        // The exception carries the key so recoverLostPLO can rebuild an empty replacement for it.
        if (result == null)
            throw new PLONotFoundException(mReadResolveKey, "Read resolve for key " + mReadResolveKey + " not possible");

        // While monitoring runs, each resolution adds one to the key's count. A key resolved three
        // times ends with 3, which updateReferences later takes as its persistent count.
        if (sLoadedObjects != null)
            sLoadedObjects.merge(mReadResolveKey, 1, (a, b) -> a + b);

        return result;
    }

    public boolean hasSameData(PersistentLargeObject q) throws IOException, ZXObjectStoreException
    {
        // Sizes, nested counts and descriptions are compared first, and the streams are compared
        // byte by byte only when all of these match. Two iterator-built objects both have size -1,
        // so their nested counts decide that step.
        boolean result = (this.getSize() == q.getSize())
                && (this.getNestedSize() == q.getNestedSize())
                && Util.areObjectsEqual(this.getContentDescription(), q.getContentDescription());
        if (result)
        {
            try (InputStream stream1 = getInputStream();
                 InputStream stream2 = q.getInputStream())
            {
                result = IOUtil.areSameStreams(stream1, stream2);
            }
        }
        return result;
    }

    //----------------------------------------------------------------------
    // Static Methods
    //----------------------------------------------------------------------

    public static void initializeLargeObjectTable(FileObjectStore store) throws ZXObjectStoreException
    {
        // Replaces the static store and starts a new, empty object table, so any instances
        // registered before are dropped from lookup.
        sStore = store;
        sInstanceID = (String)sStore.get(INSTANCE_ID_KEY_PREFIX);
        if (sInstanceID == null)
        {
            // instance id computed from the current time
            sInstanceID = Long.toString(System.currentTimeMillis(), 33);
            sStore.put(INSTANCE_ID_KEY_PREFIX, sInstanceID);
        }

        sObjectTable = new ConcurrentHashMap<>();
        // Each info key whose paired binary exists is reloaded through the private constructor,
        // which keeps or purges it by its persistent count. An info key without a binary is
        // deleted.
        Vector<String> keys = sStore.getKeys(KEY_PREFIX);
        if (keys != null)
        {
            for (int i = 0; i < keys.size(); i++)
            {
                String key = keys.elementAt(i);
                String binKey = key.replace(KEY_PREFIX, BINARY_KEY_PREFIX);
                if (sStore.contains(binKey))
                    new PersistentLargeObject(key);
                else
                    sStore.delete(key);
            }

            // Binaries whose info key was not found in the scan above are deleted. This pass runs
            // only when the info scan returned a list.
            Vector<String> binaryKeys = sStore.getKeys(BINARY_KEY_PREFIX);
            if (binaryKeys != null)
            {
                // Delete binaries whose info entry no longer exists.
                for (int i = 0; i < binaryKeys.size(); i++)
                {
                    String binKey = binaryKeys.elementAt(i);
                    String key = binKey.replace(BINARY_KEY_PREFIX, KEY_PREFIX);
                    if (!keys.contains(key))
                        sStore.delete(binKey);
                }
            }
        }
    }

    /**
     * Linear scan over all registered objects, returning null when none matches. If several share
     * the ID, whichever the iteration meets first is returned; fixDuplicateIDs gives each of them
     * a new ID.
     */
    public static PersistentLargeObject getWithID(String id)
    {
        for (PersistentLargeObject plo : sObjectTable.values())
            if (plo.getID().equals(id))
                return plo;

        return null;
    }

    /**
     * The first call starts monitoring with empty counts and an empty snapshot. Later calls copy
     * the current counts into the snapshot.
     */
    public static void triggerReferenceMonitoringSnapshot()
    {
        if (sLoadedObjects == null)
        {
            sLoadedObjects = new HashMap<>();
            sSnapshotOfLoadedObjects = new HashMap<>(); // need to start with non-null map
        }
        else
            sSnapshotOfLoadedObjects = new HashMap<>(sLoadedObjects);
    }

    /**
     * Restores the counts from the last snapshot, so it needs a preceding trigger.
     */
    public static void rollbackToReferenceMonitoringSnapshot()
    {
        sLoadedObjects = new HashMap<>(sSnapshotOfLoadedObjects);
    }

    /**
     * Expects monitoring to be active and completes it. Every registered key resolved at least
     * once gets that number as its persistent count and a transient count of 0. Any key never
     * resolved is unregistered, and its files are deleted. For example, a key resolved twice but
     * stored with 3 is rewritten as 2, and a note is added to result.
     */
    public static void updateReferences(Vector<String> result) throws ZXObjectStoreException
    {
        sStore.deleteAll(TEMP_BINARY_PREFIX);

        // Removing entries from a ConcurrentHashMap while iterating over its key set is allowed.
        // The iterator is weakly consistent and does not fail.
        for (String key : sObjectTable.keySet())
        {
            PersistentLargeObject plo = sObjectTable.get(key);
            Integer refCount = sLoadedObjects.get(key);
            if (refCount != null)
            {
                boolean changed = false;
                if (plo.mObjInfo.mPersistentRefCount != refCount)
                {
                    result.add("Updating reference count for PLO " + key + ". Was: " + plo.mObjInfo.mPersistentRefCount + ", updating to: " + refCount);
                    plo.mObjInfo.mPersistentRefCount = refCount;
                    changed = true;
                }
                if (plo.mObjInfo.mTransientRefCount > 0)
                {
                    plo.mObjInfo.mTransientRefCount = 0;
                    changed = true;
                }
                if (changed)
                    sStore.put(key, plo.mObjInfo);
            }
            else
            {
                sObjectTable.remove(key);
                // Deletes the files in the store's work folder named after the key plus ".s"
                // directly, bypassing sStore.delete. Each success or failure is appended to
                // result.
                File fileToDelete = new File(sStore.getWorkFolder(), plo.mObjInfo.mKey + ".s");
                if (fileToDelete.delete())
                    result.add("Orphaned PLO file found (and deleted): " + fileToDelete.getName() + " " + plo.mObjInfo.mPersistentRefCount);
                else
                    result.add("Could not delete orphaned PLO file " + fileToDelete.getName());

                fileToDelete = new File(sStore.getWorkFolder(), plo.mObjInfo.mBinaryKey + ".s");
                if (fileToDelete.delete())
                    result.add("Orphaned PLO file found (and deleted): " + fileToDelete.getName() + " " + plo.mObjInfo.mPersistentRefCount);
                else
                    result.add("Could not delete orphaned PLO file " + fileToDelete.getName());
            }
        }

        // Ends monitoring, so later readResolve calls stop counting until the next trigger.
        sLoadedObjects = null;
    }

    /**
     * Groups registered objects by ID. Every member of a group with more than one entry, the first
     * included, gets a rewritten record with a fresh ID under its old keys. Three objects sharing
     * one ID thus end up with three new IDs.
     */
    public static void fixDuplicateIDs(EMailNotifyLogger logger) throws ZXObjectStoreException
    {
        Hashtable<String, Vector<PersistentLargeObject>> ploByID = new Hashtable<>();

        for (PersistentLargeObject plo : sObjectTable.values())
            ploByID.computeIfAbsent(plo.mObjInfo.mID, key -> new Vector<>()).add(plo);

        for (String id : ploByID.keySet())
        {
            Vector<PersistentLargeObject> ploList = ploByID.get(id);
            if (ploList.size() > 1)
            {
                logger.log("Found " + ploList.size() + " PLOs with duplicate key " + id + ", assigning new unique keys");
                for (PersistentLargeObject ploItem : ploList)
                {
                    ploItem.mObjInfo = new ZLargeObjectInfo(ploItem.mObjInfo.mKey, ploItem.mObjInfo.mBinaryKey,
                            ploItem.mObjInfo.mPersistentRefCount, ploItem.mObjInfo.mTransientRefCount,
                            ploItem.mObjInfo.mSize, ploItem.mObjInfo.mNestedSize, ploItem.mObjInfo.mContentDescription);
                    sStore.put(ploItem.mObjInfo.mKey, ploItem.mObjInfo);
                }
            }
        }
    }

    /**
     * For example, with 10,000,000,000 bytes free and 50 percent, the limit is 5,000,000,000. A
     * value of 0 is treated as 1 percent and 150 as 90, and the result is never below 1.
     */
    public static long getPLOMaxSize(int percentUsage)
    {
        // percentage of free work folder space, clamped to 1..90
        return Math.max(1, sStore.getWorkFolder().getFreeSpace()
                * Math.max(1, Math.min(90, percentUsage)) / 100);
    }

    //----------------------------------------------------------------------
    // Temporary PLO for session objects etc.
    //----------------------------------------------------------------------

    public static class ZTempPLO
    {
        /**
         * Temp key under TEMP_BINARY_PREFIX. The PLO constructor that takes a ZTempPLO renames it
         * to a binary key, and updateReferences deletes any still left.
         */
        public final String mKey;
        public final boolean mCreatePersistent;

        public ZTempPLO(boolean createPersistent)
        {
            mKey = getNextTemporaryID();
            mCreatePersistent = createPersistent;
        }

        /**
         * The caller writes the data here and closes the stream before passing this object to a
         * PersistentLargeObject constructor.
         */
        public OutputStream getOutputStream() throws ZXObjectStoreException
        {
            return sStore.getOutputStream(mKey, false);
        }

        /**
         * Discards the temp binary when it will not become a PLO.
         */
        public void delete() throws ZXObjectStoreException
        {
            sStore.delete(mKey);
        }
    }

    //----------------------------------------------------------------------
    // Exceptions
    //----------------------------------------------------------------------

    public static class PLONotFoundException extends ObjectStreamException
    {
        /**
         * The key that could not be resolved, read by recoverLostPLO.
         */
        public final String mReadResolveKey;

        public PLONotFoundException(String readResolveKey, String message)
        {
            super(message);
            mReadResolveKey = readResolveKey;
        }
    }

    public static class MaxSizeExceededException extends Exception
    {
        /**
         * The number of objects fully written before the size limit was exceeded.
         */
        public final long mNestedSize;

        public MaxSizeExceededException(long nestedSize)
        {
            mNestedSize = nestedSize;
        }
    }

    //----------------------------------------------------------------------
    // PLO ID dispenser
    //----------------------------------------------------------------------

    private static String getNextTemporaryID()
    {
        synchronized (ID_INDEX_SYNC)
        {
            // The key combines the time in base 36 with a running counter, so two keys made in the
            // same millisecond still differ.
            return TEMP_BINARY_PREFIX + Long.toString(System.currentTimeMillis(), 36) + "." + sTempIDIndex++;
        }
    }

    private static String getNextPloID()
    {
        synchronized (ID_INDEX_SYNC)
        {
            // The ID takes the form instance ID, then the time in base 36, then the counter in
            // base 36, separated by slashes. A counter value of 35, for example, appears as "z".
            return sInstanceID + "/" + Long.toString(System.currentTimeMillis(), 36)
                    + "/" + Long.toString(sIDIndex++, 36);
        }
    }

    //----------------------------------------------------------------------
    // Exception handling
    //----------------------------------------------------------------------

    public static String recoverLostPLO(InternalServerException ex, TreeSet<String> plosOfTransaction)
            throws InternalServerException, ZXObjectStoreException
    {
        // Only a root cause of PLONotFoundException is handled; any other cause is rethrown. The
        // per-transaction set makes a second failure on the same key rethrow, rather than replace
        // it again in a loop.
        Throwable cause = Util.getRootCause(ex);
        if (cause instanceof PLONotFoundException)
        {
            String plokey = ((PLONotFoundException)cause).mReadResolveKey;

            if (plosOfTransaction.contains(plokey))
                throw ex;
            else
                plosOfTransaction.add(plokey);

            // Builds the binary key from the first "LO" in the info key. For example, KEY_PREFIX +
            // "7" becomes BINARY_KEY_PREFIX + "7", because the first "LO" in KEY_PREFIX is the one
            // before the final dot.
            int infoPosition = plokey.indexOf("LO");
            String binPlokey = plokey.substring(0, infoPosition) + "LOB" + plokey.substring(infoPosition + 2);

            // Replacement info with size 0, nested size 0 and "empty" as content description.
            try
            {
                // The replacement record has one persistent reference, size 0, nested size 0, the
                // description "empty" and a fresh ID. Its binary is created empty.
                ZLargeObjectInfo objInfo = new ZLargeObjectInfo(plokey, binPlokey, 1, 0, 0, 0, "empty");
                sStore.put(plokey, objInfo);
                OutputStream empty = sStore.getOutputStream(binPlokey, false);
                if (empty != null)
                    empty.close();

                // Loading through the private constructor registers the replacement, since its
                // persistent count is 1, so the next attempt at deserialization can resolve the
                // key.
                new PersistentLargeObject(plokey);
            }
            catch (IOException e)
            {
                throw new ZXObjectStoreException("Error when trying to replace PLO with empty one. Could not create empty binary. ", e);
            }

            return ex.getMessage() + ". PLO replaced with empty one";
        }
        else
            throw ex;
    }

    //----------------------------------------------------------------------
    // Development helpers
    //----------------------------------------------------------------------

    public static boolean developmentUtil_checkGatekeeper()
    {
        return sStore.developmentUtil_checkGatekeeper();
    }

    /**
     * Returns true so it can sit inside an assert and run only when assertions are enabled. "true"
     * prints the key, description and counts. "full" also prints the stack trace, cut at the first
     * frame of each listed framework entry point.
     */
    public static boolean developmentUtil_tracePLORefs(ZLargeObjectInfo objInfo, int plohash)
    {
        String trace = System.getProperty("mitevik.erlangen.trace.plos");
        if ("true".equals(trace) || "full".equals(trace))
        {
            System.out.println(objInfo.mKey + ", " + objInfo.mContentDescription + ", " + plohash
                    + " - t:" + objInfo.mTransientRefCount + "/p:" + objInfo.mPersistentRefCount);
            if ("full".equals(trace))
            {
                String fullTrace = Util.getStackTrace();

                int coreLibTrim = fullTrace.indexOf("at com.mitevik.lui.action.ExceptionAwareAction");
                if (coreLibTrim > -1) fullTrace =  fullTrace.substring(0, coreLibTrim);

                int xworkTrim = fullTrace.indexOf("at com.opensymphony.xwork2.DefaultActionInvocation.");
                if (xworkTrim > -1) fullTrace = fullTrace.substring(0, xworkTrim);

                int jspTrim = fullTrace.indexOf("at org.apache.jasper.runtime.");
                if (jspTrim > -1) fullTrace = fullTrace.substring(0, jspTrim);

                int strutsTrim = fullTrace.indexOf("at org.apache.struts.action.ActionServlet");
                if (strutsTrim > -1) fullTrace = fullTrace.substring(0, strutsTrim);

                System.out.println(fullTrace);
            }
        }
        return true;
    }

    /**
     * Also returns true so it can live in an assert. It prints only for "true", not for "full".
     */
    public static boolean developmentUtil_tracePLODelete(ZLargeObjectInfo objInfo, int plohash)
    {
        String trace = System.getProperty("mitevik.erlangen.trace.plos");
        if ("true".equals(trace))
        {
            System.out.println(objInfo.mKey + ", " + objInfo.mContentDescription + ", " + plohash + " - DELETING!");
        }
        return true;
    }

}
