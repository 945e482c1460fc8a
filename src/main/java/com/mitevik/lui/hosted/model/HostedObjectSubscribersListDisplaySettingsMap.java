/*
 * Keeps display settings for subscriber list pages in the HTTP session, in four lazily created
 * TreeMaps: one keyed by list container, one by container and members-list segment, one by
 * container and subscriber list, and one by container, subscriber list and segment. get() finds or
 * creates the single instance stored under a fixed session attribute, so every request of a
 * session shares it. Each getter returns null both when its map has not been created yet and when
 * the key is absent. Each setter creates its map on first use and replaces any earlier entry under
 * an equal key.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Util;

import java.util.TreeMap;

import javax.servlet.http.HttpSession;

/**
 * A session store for subscriber list display settings that need to be preserved between pages.
 */
public class HostedObjectSubscribersListDisplaySettingsMap {

    /**
     * Attribute name under which the instance lives in the session, built from the simple class
     * name plus a suffix.
     */
    private static final String SESSION_KEY = HostedObjectSubscribersListDisplaySettingsMap.class.getSimpleName() + ".sessionKey";

    //=======================================================================================================
    // Members
    //=======================================================================================================

    /**
     * Maps HostedListContainerSeqNo to its display settings
     */
    private TreeMap<String, HostedObjectSubscribersListDisplayModel> mMembersListDisplaySettingsMap;

    /**
     * Maps <hostedListContainerSeqNo,ListSegmentSeqNo> to its display settings
     */
    private TreeMap<ZObjectInContainerKey, HostedObjectSubscribersListDisplayModel> mMembersListSegmentsDisplaySettingsMap;

    /**
     * Maps <hostedListContainerSeqNo,subscriberListSeqNo> to its display settings
     */
    private TreeMap<ZObjectInContainerKey, HostedListSubscribersListDisplayModel> mSubscribersListDisplaySettings;

    /**
     * Maps <hostedListContainerSeqNo,SubscriberListSeqNo, ListSegmentSeqNo> to its display settings
     */
    private TreeMap<ZListSegmentKey, HostedListSubscribersListDisplayModel> mSubscribersListSegmentsDisplaySettings;

    //=======================================================================================================
    // Construction
    //=======================================================================================================

    private HostedObjectSubscribersListDisplaySettingsMap() {

    }

    /**
     * The first call in a session creates and stores the instance; later calls return that same
     * object, so settings written through it persist across requests.
     */
    public static HostedObjectSubscribersListDisplaySettingsMap get(HttpSession aSession) {
        HostedObjectSubscribersListDisplaySettingsMap settingsMap =
            (HostedObjectSubscribersListDisplaySettingsMap) aSession.getAttribute(SESSION_KEY);
        if (settingsMap == null) {
            settingsMap = new HostedObjectSubscribersListDisplaySettingsMap();
            aSession.setAttribute(SESSION_KEY, settingsMap);
        }
        return settingsMap;
    }

    //=======================================================================================================
    // Public Interface
    //=======================================================================================================

    public HostedObjectSubscribersListDisplayModel getMembersListDisplaySettings(String aListContainerSeqNo) {
        // Null both before any members-list setting was stored and when this container has none.
        return mMembersListDisplaySettingsMap == null ? null : mMembersListDisplaySettingsMap.get(aListContainerSeqNo);

    }

    /**
     * A second call with the same container seq no replaces the earlier settings.
     */
    public void setMembersListDisplaySettings(String aListContainerSeqNo,
                                              HostedObjectSubscribersListDisplayModel aSettings) {
        if (mMembersListDisplaySettingsMap == null) {
            mMembersListDisplaySettingsMap = new TreeMap<String, HostedObjectSubscribersListDisplayModel>();
        }
        mMembersListDisplaySettingsMap.put(aListContainerSeqNo, aSettings);
    }

    public HostedObjectSubscribersListDisplayModel getMembersListSegmentDisplaySettings(String aListContainerSeqNo,
                                                                                        long aListSegmentSeqNo) {
        // The segment number becomes a decimal string to fit the two-string key; getter and setter
        // both build it this way, so they address the same entry.
        return mMembersListSegmentsDisplaySettingsMap == null ?
               null :
               mMembersListSegmentsDisplaySettingsMap.get(new ZObjectInContainerKey(aListContainerSeqNo,
                                                                                     String.valueOf(aListSegmentSeqNo)));
    }

    public void setMembersListSegmentDisplaySettings(String aListContainerSeqNo, long aListSegmentSeqNo,
                                                     HostedObjectSubscribersListDisplayModel aSettings) {
        if (mMembersListSegmentsDisplaySettingsMap == null) {
            mMembersListSegmentsDisplaySettingsMap =
                    new TreeMap<ZObjectInContainerKey, HostedObjectSubscribersListDisplayModel>();
        }
        // Because segment numbers are stored as strings, entries within one container sort
        // textually: segment 10 comes before segment 9, since "1" precedes "9".
        mMembersListSegmentsDisplaySettingsMap.put(new ZObjectInContainerKey(aListContainerSeqNo,
                                                                              String.valueOf(aListSegmentSeqNo)),
                aSettings);
    }

    public HostedListSubscribersListDisplayModel getSubscribersListDisplaySettings(String aListContainerSeqNo,
                                                                                     String aSubscriberListSeqNo) {
        // Null when no subscriber-list settings exist yet or none are stored for this container
        // and list pair.
        return mSubscribersListDisplaySettings == null ?
               null :
               mSubscribersListDisplaySettings.get(new ZObjectInContainerKey(aListContainerSeqNo,
                                                                              aSubscriberListSeqNo));
    }

    public void setSubscribersListDisplaySettings(String aListContainerSeqNo, String aSubscriberListSeqNo,
                                                  HostedListSubscribersListDisplayModel aSettings) {
        if (mSubscribersListDisplaySettings == null) {
            mSubscribersListDisplaySettings =
                    new TreeMap<ZObjectInContainerKey, HostedListSubscribersListDisplayModel>();
        }
        // Same key class as the members-segment map, with the subscriber list seq no as the second
        // part.
        mSubscribersListDisplaySettings.put(new ZObjectInContainerKey(aListContainerSeqNo, aSubscriberListSeqNo),
                                            aSettings);
    }

    public HostedListSubscribersListDisplayModel getSubscribersListSegmentDisplaySettings(String aListContainerSeqNo,
                                                                                             String aSubscriberListSeqNo,
                                                                                             long aListSegmentSeqNo) {
        // Three-part key: a match needs container, subscriber list and the numeric segment seq no
        // all equal.
        return mSubscribersListSegmentsDisplaySettings == null ?
               null :
               mSubscribersListSegmentsDisplaySettings.get(new ZListSegmentKey(aListContainerSeqNo,
                                                                                aSubscriberListSeqNo,
                                                                                aListSegmentSeqNo));
    }

    public void setSubscribersListSegmentDisplaySettings(String aListContainerSeqNo, String aSubscriberListSeqNo,
                                                         long aListSegmentSeqNo,
                                                         HostedListSubscribersListDisplayModel aSettings) {
        // Created on first store, like the other three maps.
        if (mSubscribersListSegmentsDisplaySettings == null) {
            mSubscribersListSegmentsDisplaySettings =
                    new TreeMap<ZListSegmentKey, HostedListSubscribersListDisplayModel>();
        }
        mSubscribersListSegmentsDisplaySettings.put(new ZListSegmentKey(aListContainerSeqNo, aSubscriberListSeqNo,
                                                                         aListSegmentSeqNo), aSettings);
    }

    //=======================================================================================================
    // Map Keys
    //=======================================================================================================

    private static class ZObjectInContainerKey implements Comparable<ZObjectInContainerKey> {

        private final String mListContainerSeqNo;
        private final String mObjectSeqNo;

        private ZObjectInContainerKey(String aListContainerSeqNo, String aObjectInListSeqNo) {
            mListContainerSeqNo = aListContainerSeqNo;
            mObjectSeqNo = aObjectInListSeqNo;
        }

        @Override
        public int hashCode() {
            // Mixes both parts so keys that are equal by equals hash alike, e.g. 3 *
            // hash(container) + hash(object); a null part makes this and compareTo throw
            // NullPointerException.
            return 3 * mListContainerSeqNo.hashCode() + mObjectSeqNo.hashCode();
        }

        @Override
        public int compareTo(ZObjectInContainerKey aOther) {
            // Orders by container first and uses the object seq no only on a tie, so ("A","9")
            // sorts before ("B","1").
            int result = mListContainerSeqNo.compareTo(aOther.mListContainerSeqNo);
            if (result != 0)
                return result;
            else
                return mObjectSeqNo.compareTo(aOther.mObjectSeqNo);
        }

        @Override
        public boolean equals(Object aOther) {
            if (!(aOther instanceof ZObjectInContainerKey)) {
                return false;
            }
            ZObjectInContainerKey other = (ZObjectInContainerKey) aOther;
            // Two keys are equal when both string parts match.
            return Util.areObjectsEqual(mListContainerSeqNo, other.mListContainerSeqNo) &&
                   Util.areObjectsEqual(mObjectSeqNo, other.mObjectSeqNo);
        }
    }

    /**
     * Adds the segment seq no as a third, numeric part; ordering and equality first defer to the
     * container and list parts.
     */
    private static class ZListSegmentKey extends ZObjectInContainerKey {

        private final long mSegmentSeqNo;

        private ZListSegmentKey(String aListContainerSeqNo, String aListSeqNo, long aListSegmentSeqNo) {
            super(aListContainerSeqNo, aListSeqNo);
            mSegmentSeqNo = aListSegmentSeqNo;
        }

        @Override
        public int hashCode() {
            // Folds the segment number into the parent hash; the int cast keeps only its low 32
            // bits, while equals still compares the full long.
            return 5 * super.hashCode() + (int) mSegmentSeqNo;
        }

        @Override
        public int compareTo(ZObjectInContainerKey aOther) {
            int result = super.compareTo(aOther);
            if (result != 0)
                return result;
            // The cast holds because ZListSegmentKey instances are stored only in
            // mSubscribersListSegmentsDisplaySettings, so they are compared only with each other.
            long otherSegmentSeqNo = ((ZListSegmentKey) aOther).mSegmentSeqNo;
            // Three-way comparison without subtraction, so large values cannot overflow into the
            // wrong sign; 2 against 5 gives -1.
            return mSegmentSeqNo < otherSegmentSeqNo ? -1 : mSegmentSeqNo > otherSegmentSeqNo ? 1 : 0;
        }

        @Override
        public boolean equals(Object aOther) {
            if (!(aOther instanceof ZListSegmentKey)) {
                return false;
            }
            ZListSegmentKey other = (ZListSegmentKey) aOther;
            // Equal only when container, list and segment parts all match.
            return super.equals(other) && Util.areObjectsEqual(mSegmentSeqNo, other.mSegmentSeqNo);
        }
    }
}
