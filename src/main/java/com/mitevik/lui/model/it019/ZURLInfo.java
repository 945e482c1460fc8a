/*
 * Immutable, serializable value holding an integer reference, a URL and its alias, compared and
 * hashed by all three fields.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;

import java.io.Serializable;

public class ZURLInfo implements Serializable {

    /**
     * A fixed serial version id keeps serialized instances readable while the fields stay the
     * same.
     */
    static final long serialVersionUID = -8522844595191933756L;

    public final int mURLRef;
    public final String mURL;
    public final String mURLAlias;

    public ZURLInfo(final int urlRef, final String url, final String urlAlias) {
        mURLRef = urlRef;
        mURL = url;
        mURLAlias = urlAlias;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ZURLInfo && mURLRef == ((ZURLInfo) obj).mURLRef &&
                Util.areObjectsEqual(mURL, ((ZURLInfo) obj).mURL) &&
                Util.areObjectsEqual(mURLAlias, ((ZURLInfo) obj).mURLAlias);
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiplier 31; a null string adds 0 instead of
        // throwing.
        int result = mURLRef;
        result = 31 * result + (mURL != null ? mURL.hashCode() : 0);
        result = 31 * result + (mURLAlias != null ? mURLAlias.hashCode() : 0);
        return result;
    }
}
