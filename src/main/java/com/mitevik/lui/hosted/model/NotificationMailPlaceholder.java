package com.mitevik.lui.hosted.model;

/** This enum contains a list of all placeholders that can occur in different parts (subject, body, ...) of mail templates of notification mails.
 */
public enum NotificationMailPlaceholder {
    /**
     * The names are matched exactly and case-sensitively by byName(). Values flagged false are
     * inserted without HTML encoding.
     */
    DEFAULT_SPACING_CSS_LINK ("defaultSpacingCssLink", false),
    COLORS_FONTS_CSS_LINK ("notificationMailColorsFontsCssLink", false),
    DEFAULT_CSS ("notificationMailDefaultCss", false),
    LOGO_URL ("logoURL", true),
    LIST_OR_GROUP_NAME ("listOrGroupName", true),
    LIST_OR_GROUP_DESCRIPTION ("listOrGroupDescription", true),
    LIST_NAME ("listName", true),
    LIST_DESCRIPTION ("listDescription", true),
    LIST_UNSUBSCRIBE_URL ("listUnsubscribeURL", true),
    SUBSCRIBER_WEBSITE_URL ("subscriberWebsiteURL", true),
    SUBSCRIBER_ADDRESS ("subscriberAddress", true),
    PROFILE_FIELDS ("profileFields", false),
    PROFILE_FIELD_LABEL ("profileFieldLabel", true),
    PROFILE_FIELD_VALUE ("profileFieldValue", true),
    PENDING_ADDRESS ("pendingAddress", true),
    ORIGINAL_ADDRESS ("originalAddress", true),
    CONFIRM_LINK ("confirmLink", true),
    LOGIN_LINK ("loginLink", true),
    BODY ("body", false),
    @Deprecated HOSTED_OBJECT_NAME ("hostedObjectName", true),
    @Deprecated DATASET_NAME ("datasetName", true)
    ;
    
    /** The name of this placeholder. */
    public final String mName;
    /** TRUE if the value of this placeholder must be HTML-encoded. */
    public final boolean mMustEncodeForHTML;
    private NotificationMailPlaceholder (String pName, boolean pMustEncodeForHTML) {
        mName = pName;
        mMustEncodeForHTML = pMustEncodeForHTML;
    }
    /**
     * Linear scan that returns the first match. A null or unknown name returns NULL, so callers
     * must check the result.
     */
    public static NotificationMailPlaceholder byName (String pName) {
        for (NotificationMailPlaceholder p : NotificationMailPlaceholder.values()) {
            if (p.mName.equals(pName)) return p;
        }
        return null;
    }
}
