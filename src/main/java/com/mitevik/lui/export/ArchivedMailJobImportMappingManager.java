/*
 * Keeps three old-to-new lookup tables for an import: URL refs, social media application refs and
 * social media application unique ids. Callers record pairs with the add methods, then translate
 * with the get methods, so every add for an id must come before its lookup. A missing key gives
 * null, or an InternalServerException when the caller passes true.
 */
package com.mitevik.lui.export;

import com.mitevik.lib.struts.InternalServerException;

import java.util.Hashtable;
import java.util.Iterator;

public class ArchivedMailJobImportMappingManager {

    private final Hashtable<Integer, Integer> mURLRefMapping;

    private final Hashtable<String, String> mSocialMediaApplicationUniqueIdMapping;
    private final Hashtable<Integer, Integer> mSocialMediaApplicationRefMapping;

    public ArchivedMailJobImportMappingManager() {
        mURLRefMapping = new Hashtable<Integer, Integer>();
        mSocialMediaApplicationUniqueIdMapping = new Hashtable<String, String>();
        mSocialMediaApplicationRefMapping = new Hashtable<Integer, Integer>();
    }

    public void addSocialMediaApplicationRefMapping(Integer aOldRef,
            Integer aNewRef) {
        // Adding the same old ref twice keeps only the last new ref. Hashtable throws
        // NullPointerException for a null key or value.
        mSocialMediaApplicationRefMapping.put(aOldRef, aNewRef);
    }

    public void addSocialMediaUniqueIdMapping(String aOldSocialMediaId,
            String aNewSocialMediaId) {
        mSocialMediaApplicationUniqueIdMapping.put(aOldSocialMediaId, aNewSocialMediaId);
    }

    /**
     * With only 5→9 added, passing 7 and false returns null, while 7 and true throws. The same
     * holds for the other two getters.
     */
    public Integer getSocialMediaApplicationRef(Integer oldRef, boolean aThrowExceptionOnNullValue) throws InternalServerException {
        Integer lSocialMediaApplicationRef = mSocialMediaApplicationRefMapping.get(oldRef);

        if (lSocialMediaApplicationRef == null && aThrowExceptionOnNullValue) {
            throw new InternalServerException("No mapping found for social media application ref " + oldRef);
        }

        return lSocialMediaApplicationRef;
    }

    public String getSocialMediaApplicationUniqueId(String oldRef, boolean aThrowExceptionOnNullValue) throws InternalServerException {
        String lSocialMediaApplicationUniqueId = mSocialMediaApplicationUniqueIdMapping.get(oldRef);

        if (lSocialMediaApplicationUniqueId == null && aThrowExceptionOnNullValue) {
            throw new InternalServerException("No mapping found for social media application with id " + oldRef);
        }

        return lSocialMediaApplicationUniqueId;
    }

    @SuppressWarnings("unchecked")
    public Iterator<String> getSocialMediaApplicationUniqueIdsToRemap() {
        // Yields the old unique ids added so far, so each can be fed back into
        // getSocialMediaApplicationUniqueId to get its replacement.
        return mSocialMediaApplicationUniqueIdMapping.keys().asIterator();
    }


    /**
     * The ints are boxed here so they match the Integer keys used by getURLRef.
     */
    public void addURLRefMapping(int aOldURLRef, int aNewURLRef) {
        mURLRefMapping.put(Integer.valueOf(aOldURLRef), Integer.valueOf(aNewURLRef));
    }

    public Integer getURLRef(Integer oldRef, boolean aThrowExceptionOnNullValue) throws InternalServerException {
        Integer lURLRef = mURLRefMapping.get(oldRef);

        if (lURLRef == null && aThrowExceptionOnNullValue) {
            throw new InternalServerException("No mapping found for url ref " + oldRef);
        }

        return lURLRef;
    }

}
