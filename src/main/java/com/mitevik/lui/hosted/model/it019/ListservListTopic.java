/*
 * Holds one list topic: its name and the bit position that selects it in topic masks. Setters
 * throw once the bean is petrified and raise the changed flag only when the value really differs;
 * equality and hashing use the name alone, ignoring the bit position.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

/**
 * An instance represents one topic available to be selected when posting
 * a message to the list.
 */

public class ListservListTopic extends PetrifiableModelBean {
	
	static final long serialVersionUID = -2569600200312481514L;
	
    public static final String VALID_TOPIC_CHARACTERS = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    
    private int mBitPosition;
    private String mName;    

    private boolean mChanged;

    public ListservListTopic (final int pBitPosition, final String pName) {
        mBitPosition = pBitPosition;
        mName = pName;
    }

    /**
     * Copies only the name and the position, so the copy's changed flag starts false.
     */
    public ListservListTopic (final ListservListTopic pTopic) {
        this(pTopic.getmBitPosition(), pTopic.getmName());
    }

    public synchronized boolean isChanged() {
        return mChanged;
    }

    public synchronized void setChanged(boolean changed) {
        this.mChanged = changed;
    }

    public synchronized int getmBitPosition() {
        return mBitPosition;
    }

    public synchronized void setmBitPosition(int pBitPosition) {
        if (ismPetrified()) throw new PetrificationException();
        if (mBitPosition != pBitPosition) {
            mBitPosition = pBitPosition;
            setChanged(true);
        }
    }

    public synchronized String getmName() {
        return mName;
    }

    public synchronized void setmName(String pName) {
        if (ismPetrified()) throw new PetrificationException();
        // The comparison runs before upper-casing, so setting "news" on a topic named "NEWS" marks
        // it changed even though the stored name stays "NEWS"; pName must be non-null whenever it
        // differs.
        if (!Util.areObjectsEqual(mName, pName)) {
            mName = pName.toUpperCase();
            setChanged(true);
        }
    }

    /**
     * Returns the code of the first character outside VALID_TOPIC_CHARACTERS, or -1; lower-case
     * letters count as invalid, so "NEWS-1" yields 45 for '-', and an empty name yields -1.
     */
    public synchronized int validateName() {
        // Return -1 if OK otherwise return invalid char's code
        for (int i = 0; i < mName.length(); i++) {
            if (VALID_TOPIC_CHARACTERS.indexOf(mName.charAt(i)) < 0) {
                return mName.charAt(i);
            }    
        }
        return -1;
    }

    public synchronized boolean equals (final Object obj) {
        return obj instanceof ListservListTopic && Util.areObjectsEqual(mName, ((ListservListTopic)obj).getmName());
    }

    public synchronized int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }
}
