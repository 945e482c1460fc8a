package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lui.hosted.model.CustomizationId;

import java.util.EnumSet;

/**
 * Base of a Hosted List.
 */
@Deprecated
public abstract class HostedListBase  extends HostedObjectInContainerBase implements LoggingAwareObject
{
    /**
     * Explicitly specified version UID for storage compatibility.
     */
    static final long serialVersionUID = -6511372860338088495L;

    /** Prefix used to recognize internal list headers */
    public static final String HOSTED_LIST_PREFIX = "LUI_HOSTED";

    /**
     * Name of session key for Hosted Lists.
     */
    public static final String SESSION_KEY = HostedListBase.class.toString();

    /** Column indexes of attributes defining a subscriber's name. See getmNameColumnIndexes(). */
    // Keep NOT_TRANSIENT, synchronize access

    private int[] mNameColumnIndexes;



    /** Design/layout customization data. */
    private HostedListLayoutCustomization mListPagesLayout;

    /**
     * Default attributes of the subscription status control, null if not set.
     */
    private String mSubscriptionStatusControlDefaultAttributes;

    /**
     * Fixed set of subscriber page keys whose layout may be customized; other PageKey values are
     * excluded.
     */
    private static final EnumSet<SubscriberPagesLayoutCustomization.PageKey> CUSTOMIZABLE_PAGES = EnumSet
            .of
            (
                    SubscriberPagesLayoutCustomization.PageKey.SUBSCRIBE_PAGE,
                    SubscriberPagesLayoutCustomization.PageKey.SUBSCRIBE_PAGE_STEP1,
                    SubscriberPagesLayoutCustomization.PageKey.SUBSCRIBE_PAGE_STEP2,
                    SubscriberPagesLayoutCustomization.PageKey.EDIT_PROFILE_PAGE
            );

    /**
     * Backlog of logged activities.
     */
    private transient ActivityBacklog /* working in memory only */ mActivityBacklog = new ActivityBacklog();

    /** Control ID for administration of control layout customization. */
    private transient CustomizationId mCustomizationId;

    /**
     * Gets the session key constant of Hosted Lists.
     *
     * @return session key shared by every instance of this type
     */
    public synchronized String getSessionKey()
    {
        // Same for every instance: Class.toString() gives "class
        // com.mitevik.lui.hosted.model.it019.HostedListBase".
        return SESSION_KEY;
    }

    /**
     * Gets the activity backlog where messages can be written to.
     *
     * @return back log
     */
    public ActivityBacklog getBacklog()
    {
        // The backlog is transient, so it lives in memory only and is not stored with the list.
        return mActivityBacklog;
    }

    /**
     * Layout customization regarding Hosted List related pages; not provided by this class.
     *
     * @return always null
     */
    public synchronized com.mitevik.lui.hosted.model.it030.HostedListLayoutCustomization getmListPagesLayout()
    {
        return null;
    }

    /**
     * Sets the layout customization regarding Hosted List related pages.
     */
    public void setmListPagesLayout(HostedListLayoutCustomization pVal)
    {
        mListPagesLayout = pVal;
    }

    /**
     * Getter for List Subscribe page subscription status control default attribute string.
     */
    public synchronized String getmSubscriptionStatusControlDefaultAttributes()
    {
        // Null is reported as "", so callers never get null; the setter stores "" as null.
        return mSubscriptionStatusControlDefaultAttributes == null ? "" : mSubscriptionStatusControlDefaultAttributes;
    }

    /**
     * Getter for address control default attributes from user columns.
     *
     * @return user address attributes
     */
    public synchronized String getmAddressControlDefaultAttributes()
    {
        // Uses the default attributes of the first user column (index 0) of the containing list
        // container.
        return getmMyListContainer().getmUserColumns().getFromAll(0).getmDefaultAttributes();
    }

    /**
     * Setter for List Subscribe page subscription status control default attribute string.
     */
    public void setmSubscriptionStatusControlDefaultAttributes(String pVal)
    {
        // Empty input is stored as null, so null alone means "not set", which
        // hasCustomizedLayoutElements relies on.
        if (pVal != null && pVal.length() == 0)
        {
            pVal = null;
        }
        mSubscriptionStatusControlDefaultAttributes = pVal;
    }

    /**
     * Appends a description of this list for log messages.
     *
     * @param pLog string builder that has to be supplemented in order to obtain a diagnostics log message
     * @return string builder passed in
     */
    @Override
    public synchronized StringBuilder appendLogMessagePart(StringBuilder pLog)
    {
        // Example: name "news" with sequence number 12 gives "Hosted List 'news' (12)".
        pLog
                .append("Hosted List ")
                .append('\'')
                .append(getDisplayName())
                .append("\' (")
                .append(mSeqNo)
                .append(')')
        ;
        return pLog;
    }

    /**
     * Retrieves vector of column indexes of mailing attributes defining a subscriber's name in his list.
     *
     * @return numeric indexes of fields, null if no name columns are specified yet
     */
    public synchronized int[] getmNameColumnIndexes()
    {
        if (mNameColumnIndexes == null)
        {
            return null;
        }
        else
        {
            // Returns a copy, so callers cannot alter the stored indexes.
            int[] copy = new int[mNameColumnIndexes.length];
            System.arraycopy(mNameColumnIndexes, 0, copy, 0, mNameColumnIndexes.length);
            return copy;
        }
    }

    /**
     * Sets column indexes of mailing attributes defining a subscriber's name in his list. Keeps a snapshot
     * of this vector, so further modifications on the input do not propagate to this object.
     *
     * @param pNameColumnIndexes vector, null to set name column indexes undefined
     */
    private synchronized void setmNameColumnIndexes(int[] pNameColumnIndexes)
    {
        if (pNameColumnIndexes == null)
        {
            mNameColumnIndexes = null;
        }
        else
        {
            // Stores a copy, so later changes to the caller's array have no effect.
            mNameColumnIndexes = new int[pNameColumnIndexes.length];
            System.arraycopy(pNameColumnIndexes, 0, mNameColumnIndexes, 0, pNameColumnIndexes.length);
        }
    }

    /**
     * Gets a displayable version of the list name.
     */
    public synchronized String getDisplayName()
    {
        return getmName();
    }

    /**
     * Returns whether the list-related layout elements have been customized.
     */
    public boolean hasCustomizedLayoutElements()
    {
        // True if any of these holds: a non-empty page layout, default attributes on the user
        // columns, or stored status control attributes.
        return (mListPagesLayout != null && !mListPagesLayout.isEmpty())
                || mUserColumns.isDefaultAttributesDefined()
                || mSubscriptionStatusControlDefaultAttributes != null
                ;
    }

    /**
     * Exception class for creation exceptions due to invalid settings/requests.
     */
    public static class ZXCreateHostedListException extends Exception
    {
        /**
         * Constructor for pre-defined errors
         */
        public ZXCreateHostedListException(String pMessageKey)
        {
            // No message is passed to Exception; getMessage returns the key instead.
            mMessageKey = pMessageKey;
        }

        /**
         * Constructor wrapping another exception
         */
        public ZXCreateHostedListException(Exception pOtherException)
        {
            super(pOtherException);
            // The key stays null here; getMessage returns the cause's message.
            mMessageKey = null;
        }

        public final String mMessageKey;

        /**
         * Returns a display ready error message.
         */
        @Override
        public String getMessage()
        {
            // A wrapped exception's message takes precedence over the key.
            return getCause() != null ? getCause().getMessage() : mMessageKey;
        }
    }

    /**
     * Exception class for a missing recipient list.
     */
    public static class HostedRecipientListNotFoundException extends Exception
    {
    }

    /**
     * Exception class for a missing Listserv list.
     */
    public static class HostedListservListNotFoundException extends Exception
    {
    }

    /**
     * Exception class for missing and Required data
     */
    public static class ZXRequiredDataMissingException extends Exception
    {
        public final String mMessageKey;

        public ZXRequiredDataMissingException(String pMessageKey)
        {
            // Only the message key is kept; Exception gets no message.
            mMessageKey = pMessageKey;
        }
    }

    public synchronized CustomizationId getCustomizationId()
    {
        // Transient field, so it is not restored from storage.
        return mCustomizationId;
    }

    public synchronized String getDescription()
    {
        return getmPublicDescription();
    }
}
