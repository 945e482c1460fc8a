/*
 * Reads objects one ahead from an ObjectInputStream, so hasNext can answer without touching the
 * stream. The constructor reads the first object, and each next call returns the buffered object
 * and reads the following one. Any exception from readObject ends the iteration and, if
 * closeWhenDone is set, closes the stream.
 */
package com.mitevik.lib.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that will read Objects from an ObjectInputStream until reading fails.
 */
public class ObjectInputStreamIterator
        implements Iterator<Object>
{
    private ObjectInputStream mIn;
    private boolean mCloseWhenDone;
    /**
     * Holds the object read ahead. Null marks the end, so a null written into the stream also
     * stops the iteration.
     */
    private Object mNext;


    public ObjectInputStreamIterator(ObjectInputStream in) {
        this(in, true);
    }


    public ObjectInputStreamIterator(ObjectInputStream in, boolean closeWhenDone) {
        mIn = in;
        mCloseWhenDone = closeWhenDone;
        // A null stream leaves mNext null, which gives an empty iterator.
        if (mIn != null) {
            try {
                mNext = in.readObject();
            }
            catch ( Exception e ) {
                mNext = null;
                if (mCloseWhenDone) {
                    try {
                        mIn.close();
                    }
                    catch (IOException e2) {
                        // Nothing to do if closing fails.
                    }
                }
            }
        }
    }


    public boolean hasNext() {
        return mNext != null;
    }


    public Object next() {
        if (mNext == null) {
            throw new NoSuchElementException();
        }
        Object obj = mNext;
        try {
            // The read-ahead happens before obj is returned, so hasNext already reflects whether
            // another object could be read.
            mNext = mIn.readObject();
        }
        catch ( Exception e ) {
            mNext = null;
            if (mCloseWhenDone) {
                try {
                    mIn.close();
                }
                catch (IOException e2) {
                    // Nothing to do if closing fails.
                }
            }
        }
        return obj;
    }


    public void remove() {
        throw new UnsupportedOperationException();
    }
}
