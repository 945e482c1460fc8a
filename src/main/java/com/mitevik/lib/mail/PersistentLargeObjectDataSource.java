/*
 * Exposes a persistent large object as a javax.activation data source, so a mail part can stream
 * it without holding the whole binary in memory; each getInputStream call asks the object for a
 * new stream, and writing always fails.
 */
package com.mitevik.lib.mail;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only data source over the binary of a persistent large object (a mail attachment).
 */
public class PersistentLargeObjectDataSource implements DataSource {

    private final PersistentLargeObject mData;
    private final String mContentType;
    private final String mName;

    public PersistentLargeObjectDataSource(PersistentLargeObject pData, String pContentType, String pName) {
        mData = pData;
        mContentType = pContentType;
        mName = pName;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            return mData.getInputStream();
        }
        catch (ZXObjectStoreException e) {
            // A store failure becomes an IOException, the only checked type the DataSource
            // interface allows here; mName in the message tells which attachment failed, and the
            // cause is kept.
            throw new IOException("Unable to read " + mName, e);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("PersistentLargeObjectDataSource is read-only");
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public String getName() {
        return mName;
    }
}
