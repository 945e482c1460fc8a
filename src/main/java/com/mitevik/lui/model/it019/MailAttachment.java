package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.mail.PersistentLargeObjectDataSource;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Vector;

/**
 * Represents an attachment to a mail message: <br/>
 * <br/>
 * + Filename <br/>
 * + Data <br/>
 * + MIME type <br/>
 */
public class MailAttachment implements Serializable {

    private final String mFilename;

    private final String mContentType;

    private PersistentLargeObject mData;

    /**
     * With null data, mData stays null. getSize, getInputStream, hasSameData and the lock methods
     * then throw NullPointerException, and any two such attachments are equal.
     */
    public MailAttachment(String pFilename, String pContentType, InputStream pData)
            throws IOException, ZXObjectStoreException {
        mFilename = pFilename;
        mContentType = pContentType;
        if (pData != null) {
            // The object label is the runtime class's simple name plus the filename, e.g.
            // "MailAttachment/report.pdf".
            mData = new PersistentLargeObject(pData, false, this.getClass().getSimpleName() +
                    '/' + pFilename);
            // A transient reference is locked on creation. The owner must balance it with
            // releaseTransientRef().
            mData.lockTransientRef();
        }
    }

    @Override
    public boolean equals(Object pThat) {
        // Equality is identity of the data object, not equal bytes or filename. Two attachments
        // built from the same bytes are unequal; use hasSameData for content comparison.
        return pThat != null && getClass() == pThat.getClass() &&
                mData == ((MailAttachment) pThat).mData;
    }

    public String getmFilename() {
        return mFilename;
    }

    public String getmContentType() {
        return mContentType;
    }

    public long getSize() {
        return mData.getSize();
    }

    /**
     * Returns a data source for this attachment for usage in Java mail.
     */
    public PersistentLargeObjectDataSource getDataSource() {
        return new PersistentLargeObjectDataSource(mData, mContentType, mFilename);
    }

    public InputStream getInputStream() throws ZXObjectStoreException {
        return mData.getInputStream();
    }

    /**
     * Lock and release calls must be paired, and each one is synchronized on this attachment.
     */
    public synchronized void lockPersistentRef() throws ZXObjectStoreException {
        mData.lockPersistentRef();
    }

    public synchronized void releasePersistentRef() throws ZXObjectStoreException {
        mData.releasePersistentRef(LUIMain.sLogger);
    }

    public synchronized void lockTransientRef() throws ZXObjectStoreException {
        mData.lockTransientRef();
    }

    public synchronized void releaseTransientRef() throws ZXObjectStoreException {
        mData.releaseTransientRef(LUIMain.sLogger);
    }

    /**
     * Locks the transient references of the given attachments. If one lock fails, the ones
     * locked before it are released again.
     */
    public static void lockTransientRefs(Collection<? extends MailAttachment> pAttachments)
            throws ZXObjectStoreException {
        Vector<MailAttachment> locked = new Vector<MailAttachment>();
        try {
            for (MailAttachment ma : pAttachments) {
                ma.lockTransientRef();
                locked.add(ma);
            }
        } catch (ZXObjectStoreException e) {
            for (MailAttachment ma : locked) {
                try {
                    ma.releaseTransientRef();
                } catch (ZXObjectStoreException ignored) {
                }
            }
            throw e;
        }
    }

    /**
     * Returns "display ready" value for this attachment's size. Parameter <code>myNumberFormat</code>
     * must be initialized with correct Locale by callers.
     */
    public String getSizeForDisplay(NumberFormat myNumberFormat) {
        return getSizeInKilobytes(getSize(), myNumberFormat);
    }

    /**
     * Returns "display ready" value for the total size of all attachments in Vector.
     * Parameter <code>myNumberFormat</code> must be initialized with correct Locale by callers.
     */
    public static String getSizeForDisplay(Vector<MailAttachment> pAttachments, NumberFormat myNumberFormat) {
        // An empty vector gives 0 bytes and so displays as "&lt; 0.1". A null vector throws
        // NullPointerException.
        long totalSize = 0;

        for (MailAttachment currentAttachment : pAttachments) {
            totalSize += currentAttachment.getSize();
        }

        return getSizeInKilobytes(totalSize, myNumberFormat);
    }

    private static String getSizeInKilobytes(long pInBytes, NumberFormat myNumberFormat) {
        // Bytes are divided by 1024 and rounded to one decimal, e.g. 1536 bytes gives 1.5.
        double tempSizeInKB = Util.round((((double) pInBytes) / 1024), 1);

        // Anything that rounds below 0.1 KB, including 0 bytes, is shown as less than 0.1 instead
        // of 0.
        if (tempSizeInKB < 0.1) {
            // The HTML entity is written literally, so this text is only fit for HTML output.
            return "&lt; " + myNumberFormat.format(0.1);
        } else {
            return myNumberFormat.format(tempSizeInKB);
        }
    }

    /**
     * Returns true if this attachment encodes same data as passed attachment.
     * @param pOther the other attachment to compare to
     * @return true if data is identical, otherwise false
     */
    public boolean hasSameData(MailAttachment pOther) {
        // An I/O or store failure reports no match, never a false match.
        try {
            return mData.hasSameData(pOther.mData);
        } catch (IOException ioExc) {
            return false; // in doubt, don't match!
        } catch (ZXObjectStoreException zxExc) {
            return false; // see above...
        }
    }

    static final long serialVersionUID = -1155328637453095293L;
}
