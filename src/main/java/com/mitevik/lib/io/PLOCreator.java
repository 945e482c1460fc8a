package com.mitevik.lib.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Allows to write contents into a PersistentLargeObject in the streaming manner. 
 * You may provide a size indication of the object when creating the creator.
 * The data is first written to a temporary PLO, the PersistentLargeObject is created
 * from it when the creator is closed.<br>In order to save disk space, you should close the creator as soon as possible.<br>
 */
public class PLOCreator implements AutoCloseable {
    /** the PLO which shall be created within this class */
    private PersistentLargeObject mPLO;
    /** temp PLO into which we pump all data */
    private final PersistentLargeObject.ZTempPLO mTempPLO;
    
    /** 
     * stream into which all data is written. Bytes written into there are sent further to mTempPLO
     */
    private final DataOutputStream mOut;
    /* The size of the nested section, i.e. the number of nested objects written so far.
     * If it is -1 no nested data has been written. */
    private long mNestedSize = -1;
    /** remembers if the creator was filled with something during its live time */
    private boolean mHasData;
    /** true once the creator has been closed, protects against closing it twice. */
    private boolean mClosed;

    /**
     * Constructor.
     */
    public PLOCreator(final boolean aInMemory) throws ZXObjectStoreException {
        // A size of 0 means unknown, so no byte counting stream is installed.
        this(aInMemory, 0);
    }

    /**
     * Constructor with known object size.
     * @param aObjectSize Size of the object you are going to fill. This may be an approximation.
     *                    It must be > 0 if it is known, otherwise it is ignored.
     */
    public PLOCreator(final boolean aInMemory, final long aObjectSize) throws ZXObjectStoreException {
        super();
        // Evaluated only when assertions are enabled.
        assert(PersistentLargeObject.developmentUtil_checkGatekeeper());
        
        mTempPLO = new PersistentLargeObject.ZTempPLO(aInMemory);
        if (aObjectSize > 0) {
            // Buffering sits in front of the temp PLO, so data reaches it only when the stream is
            // flushed or closed, which close() does.
            mOut = new DataOutputStream(new ByteCountingOutputStream(new BufferedOutputStream(mTempPLO.getOutputStream()), aObjectSize));
        } else {
            mOut = new DataOutputStream(new BufferedOutputStream(mTempPLO.getOutputStream()));
        }
        
    }

    /**
     * Closes the creator manually. Closes the stream and creates the PLO from
     * the written data.
     */
    @Override
    public synchronized void close() throws ZXObjectStoreException {
        // mClosed is set before the work, so a close that throws is not retried and mPLO stays
        // null.
        if (!mClosed) {
            mClosed = true;
            try {

                try {
                    mOut.flush();
                } catch (IOException e) {
                    try {
                        mOut.close();
                    } catch (IOException lIgnored) {
                        // the flush error is reported below
                    }
                    mTempPLO.delete();
                    throw e;
                }
                
                mOut.close(); // ensure the stream is closed
                
                // If nothing was written, no PLO is created and getPLO returns null.
                if (mHasData) {
                    // create the PLO 
                    mPLO = new PersistentLargeObject(mTempPLO, mNestedSize);
                } else {
                    // no data written to PLO, so just delete the temp PLO
                    mTempPLO.delete();
                }
            } catch (IOException | ZXDuplicateKeyException e) {
                throw new ZXObjectStoreException(e);
            }
        }
    }

    /**
     * Returns the PLO which has been created within this class.
     * @throws ZXObjectStoreException
     */
    public synchronized PersistentLargeObject getPLO() throws ZXObjectStoreException {
        // we must close ourselves as the user will try to access the contents
        // of the PLO - if creation has happened so far or not.
        close();
        
        return mPLO;
    }
    
    public synchronized void write(final byte aBuffer[], final int aOffset, final int aLength) throws IOException {
        // Raw bytes may only be written while no nested section has started.
        assert(mNestedSize <= -1);
        mHasData = true;
        mOut.write(aBuffer, aOffset, aLength);
    }

    /**
     * Writes the contents of another PLO into this one. Data is always written as binary, serialization
     * does not apply.
     * @param aPLO
     * @throws ZXObjectStoreException
     * @throws IOException
     */
    public synchronized void write(final PersistentLargeObject aPLO) throws IOException, ZXObjectStoreException {
        // The input stream is closed even if copying fails. The source PLO's nested size carries
        // over into this one.
        try (InputStream lInput = aPLO.getInputStream()) {
            this.write(lInput, aPLO.getNestedSize());
        }
    }
    
    /**
     * Writes the contents of an InputStream into the PLO. If aNestedSize is greater -1, it is added
     * to the nested size of this PLO.
     * @param aInput
     * @throws IOException
     */
    public synchronized void write(final InputStream aInput, final long aNestedSize) throws IOException {
        // First assert: unnested data may not follow nested data. Second assert: nested data may
        // not follow unnested data.
        assert(aNestedSize != -1 || mNestedSize <= -1); // No new nesting section? ==> mNestedSize must currently be uninitialized
        assert(aNestedSize <= -1 || mNestedSize != -1 || !mHasData); // New nesting level and we have data, but the added data is not a PLO? ==> invalid
        // -1 means the input carries no nesting. Otherwise nested sizes add up, e.g. a creator at
        // 3 receiving a PLO with nested size 2 ends at 5.
        if (aNestedSize > -1) {
            if (mNestedSize == -1) {
                // first added data
                mNestedSize = aNestedSize;
            } else {
                // this already has nesting, add the nested size of the added data
                mNestedSize += aNestedSize; 
            }
        }
        // IMPORTANT: do this AFTER handling nested size above! Otherwise asserts will operate wrong!
        mHasData = true;
        IOUtil.copyStreams(aInput, mOut);
    }
    
    /**
     * Writes the contents of an object. Used within a PLO object to write it into an underlying store.
     * @param aObject
     * @throws IOException
     */
    public synchronized void write(final PersistentLargeObject.StorableObject aObject) throws IOException {

        // Each stored object counts as one nested entry, so writing two objects gives a nested
        // size of 2.
        assert(mNestedSize != -1 || !mHasData); // Data without nesting written before? ==> invalid
        
        if (mNestedSize == -1) {
            // first added data
            mNestedSize = 1;
        } else {
            // already added sub objects?
            mNestedSize += 1;
        }
       mHasData = true;
       aObject.write(mOut);
    }    
}
