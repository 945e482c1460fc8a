/*
 * Walks an array of mail merge keys depth-first, yielding each key and then all keys nested in it
 * before the next top-level key, so [PROFILE_FIELDS, LIST_NAME] yields PROFILE_FIELDS,
 * PROFILE_FIELD_LABEL, PROFILE_FIELD_VALUE, LIST_NAME. Call hasNext before each next, since
 * hasNext is where a used-up nested iterator is dropped.
 */
package com.mitevik.lui.hosted.model;

import java.util.Iterator;

public class NotificationMailMergeKeyIterator  implements Iterator<NotificationMailMergeKey> {
    private NotificationMailMergeKey[] mMailMergeKeys;
    
    /** Position of the next top-level key in {@link #mMailMergeKeys}. */
    private int mCurrentKeyPos = 0;
    
    /**
     * Iterates the nested keys of the top-level key returned last; null when there are none or all
     * are used up.
     */
    private NotificationMailMergeKeyIterator mNestedIterator;
    
    public NotificationMailMergeKeyIterator( NotificationMailMergeKey[] pKeys) {
        mMailMergeKeys = pKeys;
    }

    public boolean hasNext() {
        // Dropping the used-up nested iterator here lets next resume with the top-level keys.
        if (mNestedIterator != null && !mNestedIterator.hasNext()) {
            mNestedIterator = null;
        }
        return mCurrentKeyPos < mMailMergeKeys.length || (mNestedIterator!=null && mNestedIterator.hasNext());
    }

    public NotificationMailMergeKey next() {
        if (mNestedIterator == null) {
            NotificationMailMergeKey currentKey = mMailMergeKeys[mCurrentKeyPos];
            if (currentKey.getNestedKeys() != null) {
                // Each nested array gets its own iterator of this class, so deeper nesting also
                // unfolds.
                mNestedIterator = new NotificationMailMergeKeyIterator (currentKey.getNestedKeys());
            }
            mCurrentKeyPos++;
            return currentKey;
        }
        return mNestedIterator.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
