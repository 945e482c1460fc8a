package com.mitevik.lui.hosted.model;

/** This enum contains a list of mail merge keys that can be used in subject, body, etc of notification mails.
 * For each mail merge key the respective placeholder is listed.<br>
 * Each {@link NotificationMailMergeKey} references a descriptive text (for use in the customization page)
 * with the key name <code>hosted/customization/subscribe.msg.mergeKey.<i>desciptionKey</i></code>.
 */
public enum NotificationMailMergeKey {
    /**
     * Several keys share one placeholder (three keys use CONFIRM_LINK, two use
     * SUBSCRIBER_ADDRESS), so those keys pass their own description key to keep their
     * customization texts apart.
     */
    LOGO_URL (NotificationMailPlaceholder.LOGO_URL, false),
    COLORS_FONTS_CSS_LINK (NotificationMailPlaceholder.COLORS_FONTS_CSS_LINK, false),
    DEFAULT_SPACING_CSS_LINK (NotificationMailPlaceholder.DEFAULT_SPACING_CSS_LINK, false),
    DEFAULT_CSS (NotificationMailPlaceholder.DEFAULT_CSS, false),
    ADDRESS (NotificationMailPlaceholder.SUBSCRIBER_ADDRESS, false),
    CONFIRM_ADDRESS_LINK (NotificationMailPlaceholder.CONFIRM_LINK, true, "confirmAddressLink"),
    CONFIRM_JOIN_LINK (NotificationMailPlaceholder.CONFIRM_LINK, true, "confirmJoinLink"),
    CONFIRM_SUBSCRIBE_LINK (NotificationMailPlaceholder.CONFIRM_LINK, true, "confirmSubscribeLink"),
    CURRENT_ADDRESS (NotificationMailPlaceholder.SUBSCRIBER_ADDRESS, false, "currentSubscriberAddress"),
    LIST_OR_GROUP_NAME (NotificationMailPlaceholder.LIST_OR_GROUP_NAME, false),
    LIST_OR_GROUP_DESCRIPTION (NotificationMailPlaceholder.LIST_OR_GROUP_DESCRIPTION, false),
    LIST_UNSUBSCRIBE_URL (NotificationMailPlaceholder.LIST_UNSUBSCRIBE_URL, false),
    SUBSCRIBER_WEBSITE_URL (NotificationMailPlaceholder.SUBSCRIBER_WEBSITE_URL, false),
    BODY (NotificationMailPlaceholder.BODY, true, "block"),
    LOGIN_LINK (NotificationMailPlaceholder.LOGIN_LINK, false),
    NEW_ADDRESS (NotificationMailPlaceholder.PENDING_ADDRESS, false),
    ORIGINAL_ADDRESS (NotificationMailPlaceholder.ORIGINAL_ADDRESS, false),
    PROFILE_FIELD_LABEL (NotificationMailPlaceholder.PROFILE_FIELD_LABEL, true, "externallyEditedProfileFieldLabel"),
    PROFILE_FIELD_VALUE (NotificationMailPlaceholder.PROFILE_FIELD_VALUE, true, "externallyEditedProfileFieldValue"),
    /**
     * PROFILE_FIELD_LABEL and PROFILE_FIELD_VALUE must be declared above this constant, because an
     * enum constant cannot refer by name to a constant declared after it.
     */
    PROFILE_FIELDS (NotificationMailPlaceholder.PROFILE_FIELDS, true, "externallyEditedProfileFields", PROFILE_FIELD_LABEL, PROFILE_FIELD_VALUE),
    CONFIRM_CHANGES_LINK (NotificationMailPlaceholder.CONFIRM_LINK, true, "confirmExternalProfileChangesLink"),
    LIST_NAME (NotificationMailPlaceholder.LIST_NAME, false),
    @Deprecated HOSTED_OBJECT_NAME (NotificationMailPlaceholder.HOSTED_OBJECT_NAME, false),
    @Deprecated DATASET_NAME (NotificationMailPlaceholder.DATASET_NAME, false)
    ;
    
    /** The placeholder that will be replaced by the value associated with a mail merge key.
     * ('mPlaceholder.mName' can be something like e.g. "confirmLink", and 'mPlaceholder.mMustEncodeForHTML' is true if the value shall be HTML-encoded.)
     */
    public final NotificationMailPlaceholder mPlaceholder;
    /** TRUE if the mail merge key shall have a mandatory value (and if this value must not be empty). */
    public final boolean mRequired;
    /** The keyname in the context 'hosted/customization/subscribe.msg.mergeKey.'; this is the key to look up
     * descriptions of mailmerge keys. */
    public final String mDescriptionKey;
    /** This array (if present; else NULL) contains {@link NotificationMailMergeKey}s representing mail merge keys for the inner elements
     * of this {@link NotificationMailMergeKey}s value. */
    private final NotificationMailMergeKey[] mNestedKeys;
    private NotificationMailMergeKey (NotificationMailPlaceholder pPlaceholder, boolean pRequired) {
        // Without an explicit key, the placeholder name is the description key, e.g. LOGO_URL gets
        // "hosted/customization/subscribe.msg.mergeKey.logoURL".
        this (pPlaceholder, pRequired, pPlaceholder.mName);
    }
    private NotificationMailMergeKey (NotificationMailPlaceholder pPlaceHolder, boolean pRequired, String pSimpleDescriptionKey) {
        // The cast passes a null array, not an array holding one null, so getNestedKeys() returns
        // NULL for keys without nested keys, which the iterator relies on.
        this (pPlaceHolder, pRequired, pSimpleDescriptionKey, (NotificationMailMergeKey[])null);
    }
    private NotificationMailMergeKey (NotificationMailPlaceholder pPlaceholder, boolean pRequired, String pSimpleDescriptionKey, NotificationMailMergeKey... pNestedKeys) {
        mPlaceholder = pPlaceholder;
        mRequired = pRequired;
        // E.g. BODY with "block" gives "hosted/customization/subscribe.msg.mergeKey.block".
        mDescriptionKey = "hosted/customization/subscribe.msg.mergeKey." + pSimpleDescriptionKey;
        mNestedKeys = pNestedKeys;
    }
    /** Returns all nested keys (or NULL if none exist). */
    public NotificationMailMergeKey[] getNestedKeys () {
        // Returns the enum's own array, so callers must not change it.
        return mNestedKeys;
    }
}
