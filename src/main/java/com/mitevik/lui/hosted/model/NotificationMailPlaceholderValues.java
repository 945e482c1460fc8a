package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.NotificationMailTemplate;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;

/** This class represents a list of values for placeholders in the notification mail that shall be sent.
 * For each placeholder in the respective mail template appropriate values have to be stored in instances of this class.<br>
 * An instance of this class can only store values for placeholders listed in the {@link #mKnownPlaceholders}.
 */
public class NotificationMailPlaceholderValues {
    /** This enumset lists all known placeholders that can occur in the parts of the respective mail template (subject, mail body)
     * and for which values must be supplied in this {@link NotificationMailPlaceholderValues}-instance. */
    private EnumSet<NotificationMailPlaceholder> mKnownPlaceholders;
    /** This enum map maps from placeholders to their respective values in a notification mail. */
    private EnumMap<NotificationMailPlaceholder, String> mValues = new EnumMap<NotificationMailPlaceholder, String>(NotificationMailPlaceholder.class);
    
    /** Creates a new {@link NotificationMailPlaceholderValues}. The list of {@link #mKnownPlaceholders} will be initialized containing
     * all placholders specified by the given {@link NotificationMailTemplate.TemplateMode 'templateMode'}'s mail merge keys.
     * @param pTemplateMode The mode of the {@link NotificationMailTemplate} for which the value of {@link #mKnownPlaceholders} shall be specified. */
    public NotificationMailPlaceholderValues (NotificationMailTemplate.TemplateMode pTemplateMode) {
        // The merge key iterator also yields nested keys, so PROFILE_FIELD_LABEL and
        // PROFILE_FIELD_VALUE become known. The EnumSet removes duplicates: the three CONFIRM_*
        // keys give one CONFIRM_LINK.
        mKnownPlaceholders = EnumSet.noneOf(NotificationMailPlaceholder.class);
        Iterator<NotificationMailMergeKey> mailMergeKeys = NotificationMailTemplate.getMergeKeys(pTemplateMode);
        while (mailMergeKeys.hasNext()) {
            mKnownPlaceholders.add(mailMergeKeys.next().mPlaceholder);
        }
    }
    
    /** Creates a new {@link NotificationMailPlaceholderValues}. The list of {@link #mKnownPlaceholders} will be initialized containing
     * all placholders that may occur in any part (either in the subject or the body) of the mail template that is specified by the given parameters.
     * @param pListContainerNotificationMailType This enum value specifies for which mail type the {@link #mKnownPlaceholders} shall be set.
     * @param pListContainer The list container for which the notification mail value placeholders shall be known.
     * @param pIsMemberArea TRUE if the mail must be composed for a member area, FALSE if a subscriber management mail must be composed.
     * @throws InternalServerException */
    public NotificationMailPlaceholderValues (ListContainerNotificationMailType pListContainerNotificationMailType, HostedObjectBase pListContainer, boolean pIsMemberArea)
            throws InternalServerException {
        mKnownPlaceholders = EnumSet.noneOf(NotificationMailPlaceholder.class);
        for (NotificationMailMergeKey mailMergeKey : pListContainerNotificationMailType.getSubjectMergeKeys()) {
            mKnownPlaceholders.add(mailMergeKey.mPlaceholder);
        }
        for (NotificationMailMergeKey mailMergeKey : pListContainerNotificationMailType.getContentMergeKeys(
                CustomDesignUtil.isCustomLogoDefined(pListContainer.getmOwner()), pIsMemberArea)) {
            mKnownPlaceholders.add(mailMergeKey.mPlaceholder);
        }
        // These two mail types also get the deprecated DATASET_NAME and LIST_NAME placeholders.
        // Callers must then supply them, or checkAllValuesSupplied() throws.
        if (pListContainerNotificationMailType == ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN
                || (pIsMemberArea && pListContainerNotificationMailType == ListContainerNotificationMailType.WELCOME_MAIL)) {
            mKnownPlaceholders.add(NotificationMailMergeKey.DATASET_NAME.mPlaceholder);
            mKnownPlaceholders.add(NotificationMailMergeKey.LIST_NAME.mPlaceholder);
        }
    }
    
    public EnumSet<NotificationMailPlaceholder> getKnownPlaceholders () {
        // Returns the instance's own set; adding to it makes more placeholders accepted and
        // required.
        return mKnownPlaceholders;
    }
    
    /** Returns TRUE iff the given placeholder is known; i.e. a value can be supplied for it in this {@link NotificationMailPlaceholderValues}-instance. */
    public boolean isKnownPlaceholder (NotificationMailPlaceholder pPlaceholder) {
        // A null placeholder counts as unknown, so put() and get() throw
        // UnknownPlaceholderException with the message "<null>".
        return pPlaceholder != null && mKnownPlaceholders.contains(pPlaceholder);
    }
    
    /** This class is thrown if a value shall be supplied for a {@link NotificationMailPlaceholder} that's unknown (i.e. not contained in
     * {@link #mKnownPlaceholders} of the respective {@link NotificationMailPlaceholderValues}. */
    public static class UnknownPlaceholderException extends Exception {
        public UnknownPlaceholderException (NotificationMailPlaceholder pPlaceholder) {
            super (pPlaceholder != null ? pPlaceholder.mName : "<null>");
        }
    }
    
    /** Supplies the given value for the given placeholder in this {@link NotificationMailPlaceholderValues}-instance.
     * @param pPlaceholder The placeholder for which the given value shall be supplied.
     * @param pValue The value for the notification mail's placeholder. Use NULL for specifying that no value shall be supplied.
     * @throws UnknownPlaceholderException if this {@link NotificationMailPlaceholderValues}-instance does not contain a value
     *              for the specified placeholder within this instance (because the respective placeholder is not listed in {@link #mKnownPlaceholders}). */
    public void put (NotificationMailPlaceholder pPlaceholder, String pValue)
            throws UnknownPlaceholderException {
        if (!isKnownPlaceholder(pPlaceholder)) {
            throw new UnknownPlaceholderException (pPlaceholder);
        }
        // A later put overwrites the earlier value. A NULL value is stored as such and still
        // counts as missing in checkAllValuesSupplied().
        mValues.put (pPlaceholder, pValue);
    }
    
    /** Returns the value stored for the given placeholder in this {@link NotificationMailPlaceholderValues}-instance.
     * @param pPlaceholder The placeholder for which the value in this {@link NotificationMailPlaceholderValues}-instance shall be retrieved.
     * @throws UnknownPlaceholderException if this {@link NotificationMailPlaceholderValues}-instance does not contain a value
     *              for the specified placeholder within this instance (because the respective placeholder is not listed in {@link #mKnownPlaceholders}. */
    public String get (NotificationMailPlaceholder pPlaceholder)
            throws UnknownPlaceholderException {
        if (!isKnownPlaceholder(pPlaceholder)) {
            throw new UnknownPlaceholderException (pPlaceholder);
        }
        // Returns NULL both for a placeholder never put and for one put with NULL.
        return mValues.get(pPlaceholder);
    }
    
    /** Performs checks that a value has been supplied for every {@link NotificationMailPlaceholder} that was specified in {@link #mKnownPlaceholders}. 
     * @return TRUE (if no values are missing)
     * @throws RuntimeException (if one or several placeholder values are missing for the set of {@link #mKnownPlaceholders}). */
    public boolean checkAllValuesSupplied () {
        // Names are listed in enum declaration order, e.g. "Missing values for placeholder(s):
        // 'listName', 'confirmLink'".
        StringBuilder missingPlaceholders = new StringBuilder();
        for (NotificationMailPlaceholder placeholder : mKnownPlaceholders) {
            // The exemption matches by name, so it must follow any rename of LOGO_URL's name. Only
            // NULL counts as missing; an empty string passes.
            if ("logoURL".equals(placeholder.mName)) continue; // this placeholder may remain unsupplied
            if (mValues.get(placeholder) == null) {
                if (missingPlaceholders.length() > 0) {
                    missingPlaceholders.append(", ");
                }
                missingPlaceholders.append('\'');
                missingPlaceholders.append(placeholder.mName);
                missingPlaceholders.append('\'');
            }
        }
        if (missingPlaceholders.length() > 0) {
            throw new RuntimeException ("Missing values for placeholder(s): " + missingPlaceholders);
        }
        // Never returns false; it returns true or throws.
        return true;
    }
}
