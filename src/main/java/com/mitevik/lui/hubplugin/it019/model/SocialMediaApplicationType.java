/*
 * Enumerates the built-in sharing targets. Each has a numeric ref, an active flag and, for active
 * types only, a default share URL template. Templates embed the merge tokens from
 * SocialMediaSharingApplication; for example TWITTER's template ends in
 * ?url={{URL}}&text={{Subject}}. getByRef maps a stored ref back to its constant.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication.ShareURLMergeToken;

public enum SocialMediaApplicationType {
    /**
     * Refs do not follow declaration order. EMAIL uses -1 and PUBLIC_VIEW uses 499, both below
     * FIRST_USER_MEDIA_REF, which is 500.
     */
    EMAIL(-1, false, null),
    TWITTER(0, true, "http://twitter.com/share?url=" + ShareURLMergeToken.URL.getAsFullMergeToken()
            + "&text=" + ShareURLMergeToken.SUBJECT.getAsFullMergeToken()),
    FACEBOOK(1, true, "http://www.facebook.com/share.php?u=" + ShareURLMergeToken.URL.getAsFullMergeToken() ),
    REDDIT(5, true, "http://www.reddit.com/submit?url=" + ShareURLMergeToken.URL.getAsFullMergeToken()),
    LINKED_IN(7, true, "http://www.linkedin.com/shareArticle?mini=true&url=" + ShareURLMergeToken.URL.getAsFullMergeToken()
            + "&title=" + ShareURLMergeToken.SUBJECT.getAsFullMergeToken()),
    XING(8, true, "https://www.xing.com/app/user?op=share&url=" + ShareURLMergeToken.URL.getAsFullMergeToken()
            + "&title=" + ShareURLMergeToken.SUBJECT.getAsFullMergeToken()),
    TUMBLR(9, true, "http://www.tumblr.com/share/link?url=" + ShareURLMergeToken.URL.getAsFullMergeToken()
            + "&name=" + ShareURLMergeToken.SUBJECT.getAsFullMergeToken()),
    /**
     * Each inactive type carries a null template.
     */
    DIGG(2, false, null),
    MY_SPACE(3, false, null),
    STUDI_VZ(4, false, null),
    GOOGLE_BUZZ(6, false, null),
    ORKUT(10, false, null),
    SCHUELER_VZ(11, false, null),
    MEIN_VZ(12, false, null),
    GOOGLE_PLUS(13, false, null),
    PUBLIC_VIEW(499, false, null);
    
    /**
     * mRef is the key getByRef matches on, so refs must stay unique across constants for the
     * lookup to be unambiguous.
     */
    public final int mRef;
    public final boolean mActive;
    public final String mDefaultShareURL;

    private SocialMediaApplicationType(int ref, boolean active, String defaultShareURL) {
        mRef = ref;
        mActive = active;
        mDefaultShareURL = defaultShareURL;
    }

    /**
     * Does a linear scan over values(). getByRef(5) returns REDDIT, while an unmatched ref such as
     * 500 returns null, which callers must check for.
     */
    public static SocialMediaApplicationType getByRef(int ref) {
        for (SocialMediaApplicationType applicationType : values()) {
            if (applicationType.mRef == ref) {
                return applicationType;
            }
        }
        return null;
    }
    
    public boolean isLegacyAutoPublishType() {
        // True only for TWITTER and FACEBOOK.
        return this == TWITTER || this == FACEBOOK;
    }
}
