/*
 * Describes one message page shown to a subscriber: the page type, the already-encoded merge
 * values for its title and text, and the back, yes or no URLs its controls lead to. Each nested
 * MessagePage subclass is accepted by exactly one public constructor, so the kind of page decides
 * which arguments can be passed, and the static constants bind page types to those pages. Title
 * and text templates come from the container's member-area customization when it has content for
 * the page type, and from the subscriber pages bundle otherwise. Both then pass through
 * getReplacementText, which fills placeholders from the merge values or, when asked, from dummy
 * samples. The static validate methods run that same replacement with dummy values and commit
 * checks to test a template.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.SubscriberMessageGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.MessagePageContent;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.custom.v1.CustomizableControlStyleAttribute;
import com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver;
import com.mitevik.lui.hosted.subs.model.AttributeValidationContext;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.PlaceholderReplacer;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class holds details about a message page shown to the subscriber:
 * the message page type, the merge values for title and text and the
 * URLs for the back, yes and no controls.
 *
 * Instances of the inner classes represent available message page types. Use
 * one of the subclasses of {@link MessagePage} as first parameter of the
 * constructor to specify the message page and its parameters.
 */
public class MessageDetails {

    /**
     * This class is used to define "static" message pages for the subclasses
     * of {@link MessagePage}.
     */
    public static abstract class MessagePage {

        /**
         * The type of the message page.
         */
        public final SubscriberMessagePageType mMessageType;

        /**
         * Just lock the constructor to prevent subclassing anywhere other than
         * in this class.
         *
         * @param type Just assign the given type as final variable.
         */
        private MessagePage(SubscriberMessagePageType type) {
            // Only the nested subclasses of this class can call this private constructor, so every
            // MessagePage instance is one of the constants declared in MessageDetails.
            super();
            // getBySubscriberPageType later compares this field by identity against the requested
            // enum value, so each constant must be built with the page type it stands for.
            mMessageType = type;
        }

        /**
         * Resolves a page type to its MessagePage constant. It first reads a page cached on the
         * enum value itself; on a miss it scans the MessagePage-typed fields of MessageDetails by
         * reflection, picks the one whose mMessageType matches, and caches it on the enum so later
         * calls skip the scan. If nothing matches, null is returned unless the type is one
         * Util.isDeprecatedEnumValue flags, in which case an Error is raised.
         */
        public static MessagePage getBySubscriberPageType(SubscriberMessagePageType pageType) {
            MessagePage result;
            // The cached page lives on the enum value and is shared by all callers, so once one
            // lookup succeeds every later lookup for that type is a plain read.
            result = pageType.getmMessagePage();
            if (result == null) {
                try {
                    Field[] fields;

                    // getDeclaredFields covers all fields of MessageDetails, including the
                    // MessageDetails-typed constants and instance fields, which is why the next
                    // check filters by field type.
                    fields = MessageDetails.class.getDeclaredFields();
                    for (Field field : fields) {
                        // Only fields whose type is MessagePage or one of its subclasses can hold
                        // a page constant; all others are skipped.
                        if (!MessagePage.class.isAssignableFrom(field.getType())) {
                            continue;
                        }
                        // Passing null as the target reads the field as a static field, which is
                        // how the public static page constants declared below are fetched without
                        // an instance.
                        MessagePage page = (MessagePage) field.get(null);
                        if (page.mMessageType == pageType) {
                            /**
                             * Found it!
                             */
                            result = page;
                            // Storing the match on the enum value makes this reflection scan run
                            // at most once per type that is found.
                            pageType.setmMessagePage(result);
                            break;
                        }
                    }
                } catch (IllegalAccessException ignored) {}
                // This check runs after the scan whether or not it succeeded or was cut short by
                // an access failure; the Error is thrown only when both conditions hold, so in
                // every other case a missing page comes back as null.
                if (Util.isDeprecatedEnumValue(pageType) && pageType.getmMessagePage() == null) {
                    throw new Error("Missing message page for page type '" + pageType + "'");
                }
            }
            // Callers such as getDummyMessageDetails receive either the matching constant or null.
            return result;
        }

    }

    /**
     * Message pages that come with a link back to a given URL.
     */
    public static class MessagePageWithBackURL extends MessagePage {

        /**
         * A simple private constructor. Nothing to customize.
        */
        private MessagePageWithBackURL(SubscriberMessagePageType type) {
            super(type);
        }

    }

    /**
     * Message pages that contain a login link placeholder.
     */
    public static class MessagePageWithLoginLink extends MessagePage {

        /**
         * A simple private constructor. Nothing to customize.
         */
        private MessagePageWithLoginLink(SubscriberMessagePageType type) {
            super(type);
        }

    }

    /**
     * Message pages that provide a yes and a no button, each with its own URL.
     */
    public static class MessagePageWithYesNoButtons extends MessagePage {

        /**
         * A simple private constructor. Nothing to customize.
         *
         * @param type {@link SubscriberMessagePageType}.
         */
        private MessagePageWithYesNoButtons(SubscriberMessagePageType type) {
            super(type);
        }

    }

    /**
     * These pages just display a simple message (like an error message) - there
     * are no controls at all.
     */
    public static class MessagePageWithoutControls extends MessagePage {

        /**
         * A simple private constructor. Nothing to customize.
         *
         * @param type {@link SubscriberMessagePageType}.
         */
        private MessagePageWithoutControls(SubscriberMessagePageType type) {
            super(type);
        }

    }

    /**
     * Pages built on MessagePageWithBackURL can only be wrapped through the constructor that takes
     * a back URL, so every MessageDetails built for these types carries a mBackURL and no yes or
     * no URLs.
     */
    public static final MessagePageWithBackURL SUCCESSFULLY_SENT_CONFIRM_EMAIL =
            new MessagePageWithBackURL(SubscriberMessagePageType.SUCCESSFULLY_SENT_CONFIRM_EMAIL);

    public static final MessagePageWithBackURL ERROR_SENDING_CONFIRM_EMAIL =
            new MessagePageWithBackURL(SubscriberMessagePageType.ERROR_SENDING_CONFIRM_EMAIL);

    public static final MessagePageWithBackURL NO_LONGER_SUBSCRIBED =
            new MessagePageWithBackURL(SubscriberMessagePageType.NO_LONGER_SUBSCRIBED);

    public static final MessagePageWithBackURL PASSWORD_CHANGED =
            new MessagePageWithBackURL(SubscriberMessagePageType.PASSWORD_CHANGED);

    public static final MessagePageWithBackURL LISTSERV_PASSWORD_CHANGED =
            new MessagePageWithBackURL(SubscriberMessagePageType.LISTSERV_PASSWORD_CHANGED);

    public static final MessagePageWithBackURL LOGOUT_SUCCESS =
            new MessagePageWithBackURL(SubscriberMessagePageType.LOGOUT_SUCCESSFULL);

    public static final MessagePageWithBackURL UNSUBSCRIBE_SUCCESS =
            new MessagePageWithBackURL(SubscriberMessagePageType.UNSUBSCRIBE_SUCCESS);

    public static final MessagePageWithBackURL UNREGISTER_CANCELLED =
            new MessagePageWithBackURL(SubscriberMessagePageType.UNREGISTER_CANCELLED);

    public static final MessagePageWithBackURL UNSUBSCRIBE_LIST_CANCELLED =
            new MessagePageWithBackURL(SubscriberMessagePageType.UNSUBSCRIBE_LIST_CANCELLED);

    public static final MessagePageWithBackURL SUBSCRIBED_IN_THE_MEANTIME =
            new MessagePageWithBackURL(SubscriberMessagePageType.SUBSCRIBED_IN_THE_MEANTIME);

    public static final MessagePageWithBackURL ADDRESS_ON_SUPPRESSION_LIST =
            new MessagePageWithBackURL(SubscriberMessagePageType.ADDRESS_ON_SUPPRESSION_LIST);

    public static final MessagePageWithBackURL ADDRESS_ALREADY_IN_CONTAINER =
            new MessagePageWithBackURL(SubscriberMessagePageType.ADDRESS_ALREADY_IN_CONTAINER);

    public static final MessagePageWithBackURL ADDRESS_ALREADY_ON_LIST =
            new MessagePageWithBackURL(SubscriberMessagePageType.ADDRESS_ALREADY_ON_LIST);

    public static final MessagePageWithBackURL ADDRESS_CHANGE_REQUIRES_CONFIRMATION =
            new MessagePageWithBackURL(SubscriberMessagePageType.ADDRESS_CHANGE_REQUIRES_CONFIRMATION);

    public static final MessagePageWithBackURL ADDRESS_CHANGE_WHILE_UNCONFIRMED =
            new MessagePageWithBackURL(SubscriberMessagePageType.ADDRESS_CHANGE_WHILE_UNCONFIRMED);

    public static final MessagePageWithBackURL CLOSED_FOR_MAINTENANCE =
            new MessagePageWithBackURL(SubscriberMessagePageType.CLOSED_FOR_MAINTENANCE);

    public static final MessagePageWithBackURL LIST_CLOSED_FOR_MAINTENANCE =
            new MessagePageWithBackURL(SubscriberMessagePageType.LIST_CLOSED_FOR_MAINTENANCE);

    public static final MessagePageWithBackURL LIST_NOT_FOUND =
            new MessagePageWithBackURL(SubscriberMessagePageType.LIST_NOT_FOUND);

    public static final MessagePageWithBackURL UNSUBSCRIBE_NOT_POSSIBLE_BECAUSE_OF_CONVERSION =
            new MessagePageWithBackURL(SubscriberMessagePageType.UNSUBSCRIBE_NOT_POSSIBLE_BECAUSE_OF_CONVERSION);

    public static final MessagePageWithBackURL CONTAINER_STRUCTURE_CHANGED =
            new MessagePageWithBackURL(SubscriberMessagePageType.CONTAINER_STRUCTURE_CHANGED);

    public static final MessagePageWithBackURL LIST_STRUCTURE_CHANGED =
            new MessagePageWithBackURL(SubscriberMessagePageType.LIST_STRUCTURE_CHANGED);

    public static final MessagePageWithBackURL INVALID_USAGE =
            new MessagePageWithBackURL(SubscriberMessagePageType.INVALID_USAGE);

    public static final MessagePageWithBackURL INVALID_SESSION =
            new MessagePageWithBackURL(SubscriberMessagePageType.INVALID_SESSION);

    public static final MessagePageWithBackURL FORWARD_TO_FRIEND_CANCELLED =
            new MessagePageWithBackURL(SubscriberMessagePageType.FORWARD_TO_FRIEND_CANCELLED);

    public static final MessagePageWithBackURL FORWARD_TO_FRIEND_COMPLETED =
            new MessagePageWithBackURL(SubscriberMessagePageType.FORWARD_TO_FRIEND_COMPLETED);

    public static final MessagePageWithBackURL FORWARD_TO_FRIEND_SYSTEM_ERROR =
            new MessagePageWithBackURL(SubscriberMessagePageType.FORWARD_TO_FRIEND_SYSTEM_ERROR);

    public static final MessagePageWithBackURL UNABLE_TO_CHANGE_LISTSERV_PASSWORD =
            new MessagePageWithBackURL(SubscriberMessagePageType.UNABLE_TO_CHANGE_LISTSERV_PASSWORD);

    public static final MessagePageWithBackURL NO_UNSUBSCRIBE_AFTER_SOCIAL_SHARING =
            new MessagePageWithBackURL(SubscriberMessagePageType.NO_UNSUBSCRIBE_AFTER_SOCIAL_SHARING);

    /**
     * Pages built on MessagePageWithLoginLink are wrapped with merge values only;
     * getReplacementText turns their login-link placeholder into a link by putting the merge value
     * at that placeholder's index in front of the link text.
     */
    public static final MessagePageWithLoginLink CONFIRMATION_ADDRESS_CHANGE_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_ADDRESS_CHANGE_OK);

    public static final MessagePageWithLoginLink CONFIRMATION_JOIN_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_JOIN_OK);

    public static final MessagePageWithLoginLink CONFIRMATION_SINGLE_SUBSCRIBE_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_SINGLE_SUBSCRIBE_OK);

    public static final MessagePageWithLoginLink CONFIRMATION_SINGLE_LIST_SUBSCRIBE_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_SINGLE_LIST_SUBSCRIBE_OK);

    public static final MessagePageWithLoginLink CONFIRMATION_SUBSCRIBE_LISTS_FAILED =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_SUBSCRIBE_LISTS_FAILED);

    public static final MessagePageWithLoginLink CONFIRMATION_MULTI_SUBSCRIBE_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_MULTI_SUBSCRIBE_OK);

    public static final MessagePageWithLoginLink UNABLE_TO_PROCESS_EXTERNAL_PROFILE_CHANGES =
            new MessagePageWithLoginLink(SubscriberMessagePageType.UNABLE_TO_PROCESS_EXTERNAL_PROFILE_CHANGES);

    public static final MessagePageWithLoginLink EXTERNAL_PROFILE_CHANGES_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.EXTERNAL_PROFILE_CHANGES_OK);

    public static final MessagePageWithLoginLink EXTERNAL_PROFILE_CHANGES_CANCELLED =
            new MessagePageWithLoginLink(SubscriberMessagePageType.EXTERNAL_PROFILE_CHANGES_CANCELLED);

    public static final MessagePageWithLoginLink NO_EXTERNAL_PROFILE_COLUMNS_AVAILABLE =
            new MessagePageWithLoginLink(SubscriberMessagePageType.NO_EXTERNAL_PROFILE_CHANGES_COLUMNS_AVAILABLE);

    public static final MessagePageWithLoginLink ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL =
            new MessagePageWithLoginLink(SubscriberMessagePageType.ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL);

    public static final MessagePageWithLoginLink CONFIRMATION_EXTERNAL_PROFILE_CHANGES_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_EXTERNAL_PROFILE_CHANGES_OK);

    public static final MessagePageWithLoginLink CONFIRMATION_EXTERNAL_PROFILE_CHANGES_NOT_ALL_APPLIED =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_EXTERNAL_PROFILE_CHANGES_NOT_ALL_APPLIED);

    public static final MessagePageWithLoginLink PASSWORD_CHANGE_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.PASSWORD_CHANGE_OK);

    public static final MessagePageWithLoginLink ERROR_SENDING_PASSWORD_CHANGE_CONFIRM_EMAIL =
            new MessagePageWithLoginLink(SubscriberMessagePageType.ERROR_SENDING_PASSWORD_CHANGE_CONFIRM_EMAIL);

    public static final MessagePageWithLoginLink CONFIRMATION_PASSWORD_CHANGE_OK =
            new MessagePageWithLoginLink(SubscriberMessagePageType.CONFIRMATION_PASSWORD_CHANGE_OK);

    /**
     * Pages built on MessagePageWithYesNoButtons are the only ones that can receive a title merge
     * value and the yes and no URLs, through the five-argument constructor.
     */
    public static final MessagePageWithYesNoButtons REALLY_UNSUBSCRIBE_FROM_RESTRICTED_CONTAINER =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.REALLY_UNSUBSCRIBE_FROM_RESTRICTED_CONTAINER);

    public static final MessagePageWithYesNoButtons REALLY_LOGOUT =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.REALLY_LOGOUT);

    public static final MessagePageWithYesNoButtons REALLY_UNREGISTER =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.REALLY_UNREGISTER);

    public static final MessagePageWithYesNoButtons REALLY_UNSUBSCRIBE =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.REALLY_UNSUBSCRIBE);

    public static final MessagePageWithYesNoButtons REALLY_UNSUBSCRIBE_FROM_RESTRICTED_LIST =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.REALLY_UNSUBSCRIBE_FROM_RESTRICTED_LIST);

    public static final MessagePageWithYesNoButtons REALLY_UNSUBSCRIBE_ALL_IN_CATEGORY =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.REALLY_UNSUBSCRIBE_ALL_IN_CATEGORY);

    public static final MessagePageWithYesNoButtons REALLY_UNSUBSCRIBE_ALL_IN_AREA =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.REALLY_UNSUBSCRIBE_ALL_IN_AREA);

    public static final MessagePageWithYesNoButtons REALLY_FORWARD_TO_FRIEND =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.REALLY_FORWARD_TO_FRIEND);

    public static final MessagePageWithYesNoButtons STAY_REGISTERED_IN_RESTRICTED_CONTAINER =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.STAY_REGISTERED_IN_RESTRICTED_CONTAINER);

    public static final MessagePageWithYesNoButtons STAY_REGISTERED =
            new MessagePageWithYesNoButtons(SubscriberMessagePageType.STAY_REGISTERED);

    /**
     * Pages built on MessagePageWithoutControls carry neither URLs nor a title merge value; only
     * message merge values can be attached.
     */
    public static final MessagePageWithoutControls INVALID_UNSUBSCRIBE_URL =
            new MessagePageWithoutControls(SubscriberMessagePageType.INVALID_UNSUBSCRIBE_URL);

    public static final MessagePageWithoutControls CONFIRMATION_SUBSCRIBER_NOT_FOUND =
            new MessagePageWithoutControls(SubscriberMessagePageType.CONFIRMATION_SUBSCRIBER_NOT_FOUND);

    public static final MessagePageWithoutControls CONFIRMATION_ADDRESS_ON_SUPPRESSION_LIST =
            new MessagePageWithoutControls(SubscriberMessagePageType.CONFIRMATION_ADDRESS_ON_SUPPRESSION_LIST);

    public static final MessagePageWithoutControls GENERIC_CUSTOMIZATION_MESSAGE =
            new MessagePageWithoutControls(SubscriberMessagePageType.GENERIC_CUSTOMIZATION_MESSAGE);

    public static final MessagePageWithoutControls SERVER_NOT_AVAILABLE =
            new MessagePageWithoutControls(SubscriberMessagePageType.SERVER_NOT_AVAILABLE);

    public static final MessagePageWithoutControls CONFIRMATION_ENTRY_MISSING =
            new MessagePageWithoutControls(SubscriberMessagePageType.CONFIRMATION_ENTRY_MISSING);

    public static final MessagePageWithoutControls PROFILE_UPDATE_CONFIRMATION_ENTRY_MISSING =
            new MessagePageWithoutControls(SubscriberMessagePageType.PROFILE_UPDATE_CONFIRMATION_ENTRY_MISSING);

    public static final MessagePageWithoutControls CONFIRMATION_INTERNAL_SERVER_ERROR =
            new MessagePageWithoutControls(SubscriberMessagePageType.CONFIRMATION_INTERNAL_SERVER_ERROR);

    public static final MessagePageWithoutControls CONFIRMATION_DATA_NOT_FOUND =
            new MessagePageWithoutControls(SubscriberMessagePageType.CONFIRMATION_DATASET_NOT_FOUND);

    public static final MessagePageWithoutControls CONFIRMATION_NOT_POSSIBLE_BECAUSE_OF_CONVERSION =
            new MessagePageWithoutControls(SubscriberMessagePageType.CONFIRMATION_NOT_POSSIBLE_BECAUSE_OF_CONVERSION);

    public static final MessagePageWithoutControls INTERNAL_SERVER_ERROR =
            new MessagePageWithoutControls(SubscriberMessagePageType.INTERNAL_SERVER_ERROR);

    public static final MessagePageWithoutControls PAGE_NOT_FOUND =
            new MessagePageWithoutControls(SubscriberMessagePageType.PAGE_NOT_FOUND);

    public static final MessagePageWithoutControls FORWARD_TO_FRIEND_NOT_POSSIBLE =
            new MessagePageWithoutControls(SubscriberMessagePageType.FORWARD_TO_FRIEND_NOT_POSSIBLE);

    public static final MessagePageWithoutControls NO_UNSUBSCRIBE_AFTER_FORWARD_TO_FRIEND =
            new MessagePageWithoutControls(SubscriberMessagePageType.NO_UNSUBSCRIBE_AFTER_FORWARD_TO_FRIEND);

    /**
     * Ready-made details for pages without controls and without merge values, built through the
     * private one-argument constructor, so every URL and merge field of these instances is null.
     */
    public static final MessageDetails GENERIC_CUSTOMIZATION_MESSAGE_DETAILS =
            new MessageDetails(GENERIC_CUSTOMIZATION_MESSAGE);

    public static final MessageDetails SERVER_NOT_AVAILABLE_DETAILS =
            new MessageDetails(SERVER_NOT_AVAILABLE);

    public static final MessageDetails CONFIRMATION_ENTRY_MISSING_DETAILS =
            new MessageDetails(CONFIRMATION_ENTRY_MISSING);

    public static final MessageDetails CONFIRMATION_INTERNAL_SERVER_ERROR_DETAILS =
            new MessageDetails(CONFIRMATION_INTERNAL_SERVER_ERROR);

    public static final MessageDetails CONFIRMATION_DATA_NOT_FOUND_DETAILS =
            new MessageDetails(CONFIRMATION_DATA_NOT_FOUND);

    public static final MessageDetails CONFIRMATION_NOT_POSSIBLE_BECAUSE_OF_CONVERSION_DETAILS =
            new MessageDetails(CONFIRMATION_NOT_POSSIBLE_BECAUSE_OF_CONVERSION);

    public static final MessageDetails INTERNAL_SERVER_ERROR_DETAILS =
            new MessageDetails(INTERNAL_SERVER_ERROR);

    public static final MessageDetails FORWARD_TO_FRIEND_NOT_POSSIBLE_DETAILS =
            new MessageDetails(FORWARD_TO_FRIEND_NOT_POSSIBLE);

    public static final MessageDetails PROFILE_UPDATE_CONFIRMATION_ENTRY_MISSING_DETAILS =
            new MessageDetails(PROFILE_UPDATE_CONFIRMATION_ENTRY_MISSING);

    public static final MessageDetails PAGE_NOT_FOUND_DETAILS =
            new MessageDetails(PAGE_NOT_FOUND);

    /**
     * These deprecated constants still take part in the reflection lookup of
     * getBySubscriberPageType, because it scans every MessagePage-typed field regardless of
     * annotations.
     */
    @Deprecated
    public static final MessagePageWithBackURL JOIN_CONTAINER_CANCELLED =
            new MessagePageWithBackURL(SubscriberMessagePageType.JOIN_CONTAINER_CANCELLED);

    @Deprecated
    public static final MessagePageWithBackURL LOGIN_CANCELLED =
            new MessagePageWithBackURL(SubscriberMessagePageType.LOGIN_CANCELLED);

    @Deprecated
    public static final MessagePageWithBackURL SUBSCRIBE_LIST_CANCELLED =
            new MessagePageWithBackURL(SubscriberMessagePageType.SUBSCRIBE_LIST_CANCELLED);

    /**
     * Set once by the private master constructor; every text and title method reads the page type
     * through this field.
     */
    @NotNull
    private final MessagePage mMessagePage;

    /**
     * Only the yes/no constructor can set this; for all other kinds it stays null and getTitleText
     * passes a one-element array holding null.
     */
    private final String mEncodedTitleMergeValue;

    /**
     * Parallel to the page type's text replacement keys: the value at index i replaces the
     * placeholder named by key i. The array is stored as passed, without a copy.
     */
    private final String[] mEncodedMessageMergeValues;

    /**
     * Non-null only for pages created through the back-URL constructor; getDummyMessageDetails
     * sets it to an empty string.
     */
    private final String mBackURL;

    /**
     * Non-null only for pages created through the yes/no constructor.
     */
    private final String mYesURL;

    /**
     * Non-null only for pages created through the yes/no constructor, where it is passed in as
     * nonURL.
     */
    private final String mNoURL;

    /**
     * The key to get an instance of {@link MessageDetails} from the session.
     */
    public static final String SESSION_KEY = MessageDetails.class.toString();

    /**
     * Special value for the back URL.
     */
    public static final String NO_BACK = "<NO_BACK>";

    /**
     * Maps each SubscriberMessageGroup to the page types whose getmGroup returns it; filled once
     * in the static initializer below and not changed afterwards.
     */
    private static final EnumMap<SubscriberMessageGroup, EnumSet<SubscriberMessagePageType>> MESSAGE_GROUPS;

    static {
        // collect the message page types of each group
        MESSAGE_GROUPS = new EnumMap<>(SubscriberMessageGroup.class);
        // Page types are visited in enum declaration order, and the EnumSet keeps them in that
        // order too.
        for (SubscriberMessagePageType pageType : SubscriberMessagePageType.values()) {
            SubscriberMessageGroup group = pageType.getmGroup();
            // Types without a group are left out entirely, so a group appears as a key only if at
            // least one type names it.
            if (group != null) {
                // Example: with types A and B both in group G, A finds no set and stores
                // EnumSet.of(A); B then finds that set and adds itself, leaving G mapped to {A,
                // B}.
                EnumSet<SubscriberMessagePageType> groupTypes = MESSAGE_GROUPS.get(group);
                if (groupTypes == null) {
                    MESSAGE_GROUPS.put(group, EnumSet.of(pageType));
                } else {
                    groupTypes.add(pageType);
                }
            }
        }
    }

    /**
     * Wraps a page without controls; title merge value and all three URLs are null.
     */
    public MessageDetails(@NotNull MessagePageWithoutControls messageType, @NotNull String[] mergeValues) {
        this(messageType, null, mergeValues, null, null, null);
    }

    /**
     * Wraps a login-link page; the merge value at the login link placeholder's index must hold the
     * text that goes before the link label, because the replacement appends the label and a
     * closing anchor tag to it.
     */
    public MessageDetails(@NotNull MessagePageWithLoginLink messageType, @NotNull String[] mergeValues) {
        this(messageType, null, mergeValues, null, null, null);
    }

    /**
     * Wraps a back-URL page; the merge values may be null when the template needs none, and the
     * back URL is stored as given.
     */
    public MessageDetails(@NotNull MessagePageWithBackURL messageType,
            @Nullable String[] mergeValues,
            @NotNull String backURL) {
        this(messageType, null, mergeValues, null, null, backURL);
    }

    /**
     * Wraps a yes/no page; this is the only public way to set a title merge value, which fills the
     * title template's single replacement key.
     */
    public MessageDetails(@NotNull MessagePageWithYesNoButtons messageType,
            @Nullable String encodedTitleMergeValue,
            @Nullable String[] encodedMessageMergeValues,
            @NotNull String yesURL,
            @NotNull String noURL) {
        this(messageType, encodedTitleMergeValue, encodedMessageMergeValues, yesURL, noURL, null);
    }

    /**
     * Simple constructor that just initializes the mandatory final variables
     * and also serves as source for the other constructors.
     *
     * @param messageType The message type.
     * @param encodedMessageMergeValues The additional parameters to use for replacing the
     * placeholders in the template text. The order is taken as expected from the subclass of
     * {@link MessagePage} used. If a template text does not need any of the parameters,
     * the parameters set may be <code>null</code>.
     */
    private MessageDetails(@NotNull MessagePage messageType,
            @Nullable String encodedTitleMergeValue,
            @Nullable String[] encodedMessageMergeValues,
            @Nullable String yesURL,
            @Nullable String nonURL,
            @Nullable String backURL) {
        // All public constructors and the one-argument private one end here, so the fields below
        // are assigned in one place.
        super();

        mMessagePage = messageType;
        mEncodedTitleMergeValue = encodedTitleMergeValue;
        mEncodedMessageMergeValues = encodedMessageMergeValues;
        mYesURL = yesURL;
        mNoURL = nonURL;
        // No field is checked for consistency with the page kind; the typed public constructors
        // are what keep yes/no URLs off back-URL pages and the reverse.
        mBackURL = backURL;
        // A null element is not rejected: the array is kept as is, one log line with the values
        // and the current stack trace is written, and the loop stops at the first null so repeated
        // nulls log only once.
        if (encodedMessageMergeValues != null) {
            for (String value : encodedMessageMergeValues) {
                if (value == null) {
                    //debugging solution
                    LUIMain.sLogger.log("Unexpected null merge value found [" + Util.arrayToSeparatedList(encodedMessageMergeValues, ",") + "]: " + Util.getStackTrace());
                    break;
                }//if value == null
            }//for values
        }//if encodedMessageMergeValues
    }

    /**
     * Used only for the static ready-made details; a page without controls and without merge
     * values.
     */
    private MessageDetails(@NotNull MessagePageWithoutControls messageType) {
        this(messageType, null, null, null, null, null);
    }

    /**
     * Builds a MessageDetails for a page type with empty URLs and no merge values, choosing the
     * constructor by the runtime class of the looked-up page. Example: a type resolved to a
     * MessagePageWithYesNoButtons gets "" for both yes and no URLs and nulls for all merge values.
     */
    public static MessageDetails getDummyMessageDetails(SubscriberMessagePageType pageType) {
        MessageDetails result;
        MessagePage messagePage;

        messagePage = MessagePage.getBySubscriberPageType(pageType);
        if (messagePage instanceof MessagePageWithBackURL) {
            result = new MessageDetails((MessagePageWithBackURL) messagePage, null, "");
        } else if (messagePage instanceof MessagePageWithYesNoButtons) {
            result = new MessageDetails((MessagePageWithYesNoButtons) messagePage, null, null, "", "");
        } else if (messagePage instanceof MessagePageWithLoginLink) {
            // A zero-length array is passed here instead of null because this constructor's merge
            // values are marked not null.
            result = new MessageDetails((MessagePageWithLoginLink) messagePage, new String[0]);
        } else {
            // Everything that is not one of the other three kinds is treated as a page without
            // controls.
            result = new MessageDetails((MessagePageWithoutControls) messagePage);
        }
        return result;
    }

    /**
     * Returns the page type stored on the wrapped MessagePage, not a separately kept value.
     */
    public SubscriberMessagePageType getmMessage() {
        return mMessagePage.mMessageType;
    }

    public MessagePage getmMessagePage() {
        return mMessagePage;
    }

    /**
     * Picks the title template from the container's customization for the given version, falling
     * back to the bundle's title key, and replaces placeholders. A non-null status switches on
     * dummy replacement, so the title merge value is ignored and sample texts from the bundle are
     * used instead.
     */
    public String getTitleText(ListContainer container,
            ResourceBundle subscriberPagesBundle,
            CustomizationStatus status,
            CustomizationVersion version,
            CustomizationId listId)
            throws PageBlockContentResolverBase.PlaceholderReplacementException,
            PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
            PageBlockContentResolverBase.UnknownPlaceholderException, InvalidRecursiveReplacementException,
            DropInElementCache.DropInReplacementException {
        MemberAreaLayoutCustomization customization;
        String template;
        MessagePageContent customizedContent;

        customizedContent = null;
        // A container without member-area customization, or a customization without content for
        // this page type and version, both lead to the bundle template.
        if ((customization = container.getmMemberAreaCustomization()) != null) {
            customizedContent = customization.getMessagePageContent(mMessagePage.mMessageType, version);
        }
        if (customizedContent == null) {
            template =
                    subscriberPagesBundle.getString(mMessagePage.mMessageType.getmTitleKey());
        } else {
            template = customizedContent.getmTitle();
        }
        // The title has a single replacement key, so key and merge value are wrapped as
        // one-element arrays and share index 0 inside getReplacementText.
        return getReplacementText(
                template,
                mMessagePage.mMessageType,
                new PageBlockContentResolverBase.InfoPlaceholderBase[] {mMessagePage.mMessageType.getmTitleReplacementKey()},
                new String[] {mEncodedTitleMergeValue},
                status != null,
                subscriberPagesBundle,
                container.getmName(),
                false,
                container.getDefaultLayoutVersion(version),
                container, listId);
    }

    /**
     * Same lookup as getTitleText but for the text key and customized text, after which the chosen
     * template is handed to the overload that takes the text directly.
     */
    public String getMessageText(ListContainer container,
            ResourceBundle subscriberPagesBundle,
            CustomizationStatus status,
            CustomizationVersion version,
            CustomizationId listId)
            throws PageBlockContentResolverBase.PlaceholderReplacementException,
            PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
            PageBlockContentResolverBase.UnknownPlaceholderException, InvalidRecursiveReplacementException,
            DropInElementCache.DropInReplacementException {
        MemberAreaLayoutCustomization customization;
        String template;
        MessagePageContent customizedContent;

        customizedContent = null;
        if ((customization = container.getmMemberAreaCustomization()) != null) {
            customizedContent = customization.getMessagePageContent(mMessagePage.mMessageType, version);
        }
        if (customizedContent == null) {
            template =
                    subscriberPagesBundle.getString(mMessagePage.mMessageType.getmTextKey());
        } else {
            template = customizedContent.getmText();
        }
        return getMessageText(container, subscriberPagesBundle, status, version, listId, template);
    }

    /**
     * Replaces placeholders in a caller-supplied text using the page type's text replacement keys
     * and this instance's message merge values; as in the other overloads, a non-null status
     * selects dummy replacement.
     */
    public String getMessageText(ListContainer container,
            ResourceBundle subscriberPagesBundle,
            CustomizationStatus status,
            CustomizationVersion version,
            CustomizationId listId,
            String messageText)
            throws PageBlockContentResolverBase.PlaceholderReplacementException,
            PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
            PageBlockContentResolverBase.UnknownPlaceholderException, InvalidRecursiveReplacementException,
            DropInElementCache.DropInReplacementException {
        return getReplacementText(
                messageText,
                mMessagePage.mMessageType,
                mMessagePage.mMessageType.getmTextReplacementKeys(),
                mEncodedMessageMergeValues,
                status != null,
                subscriberPagesBundle,
                container.getmName(),
                false,
                container.getDefaultLayoutVersion(version),
                container, listId);
    }

    /**
     * Variant for live use: always reads the PRODUCTION customization, gets the bundle from
     * HostedUtil for the container, never uses dummy values and asks the container for its default
     * layout version with false.
     */
    public String getTitleText(ListContainer container,
            CustomizationId listID)
            throws PageBlockContentResolverBase.InvalidPlaceholderException,
            PageBlockContentResolverBase.UnknownPlaceholderException, InternalServerException,
            PageBlockContentResolverBase.PlaceholderReplacementException, InvalidRecursiveReplacementException,
            DropInElementCache.DropInReplacementException {
        ResourceBundle subscriberPagesBundle;
        MemberAreaLayoutCustomization customization;
        String template;
        MessagePageContent customizedContent;

        subscriberPagesBundle = HostedUtil.getSubscriberPageBundle(container);
        customizedContent = null;
        // The version is fixed to PRODUCTION here, unlike the overload that takes a version
        // argument.
        if ((customization = container.getmMemberAreaCustomization()) != null) {
            customizedContent = customization.getMessagePageContent(mMessagePage.mMessageType, CustomizationVersion.PRODUCTION);
        }
        if (customizedContent == null) {
            template =
                    subscriberPagesBundle.getString(mMessagePage.mMessageType.getmTitleKey());
        } else {
            template = customizedContent.getmTitle();
        }
        return getReplacementText(
                template,
                mMessagePage.mMessageType,
                new PageBlockContentResolverBase.InfoPlaceholderBase[] {mMessagePage.mMessageType.getmTitleReplacementKey()},
                new String[] {mEncodedTitleMergeValue},
                false,
                subscriberPagesBundle,
                container.getmName(),
                false,
                container.getDefaultLayoutVersion(false),
                container, listID);
    }

    /**
     * Live counterpart of getMessageText: PRODUCTION customization, bundle from HostedUtil, real
     * merge values and no commit checks.
     */
    public String getMessageText(ListContainer container, CustomizationId listId)
            throws PageBlockContentResolverBase.InvalidPlaceholderException,
            PageBlockContentResolverBase.UnknownPlaceholderException, InternalServerException,
            PageBlockContentResolverBase.PlaceholderReplacementException, InvalidRecursiveReplacementException,
            DropInElementCache.DropInReplacementException {
        ResourceBundle subscriberPagesBundle;
        MemberAreaLayoutCustomization customization;
        String template;
        MessagePageContent customizedContent;

        subscriberPagesBundle = HostedUtil.getSubscriberPageBundle(container);
        customizedContent = null;
        if ((customization = container.getmMemberAreaCustomization()) != null) {
            customizedContent = customization.getMessagePageContent(mMessagePage.mMessageType, CustomizationVersion.PRODUCTION);
        }
        if (customizedContent == null) {
            template =
                    subscriberPagesBundle.getString(mMessagePage.mMessageType.getmTextKey());
        } else {
            template = customizedContent.getmText();
        }
        return getReplacementText(
                template,
                mMessagePage.mMessageType,
                mMessagePage.mMessageType.getmTextReplacementKeys(),
                mEncodedMessageMergeValues,
                false,
                subscriberPagesBundle,
                container.getmName(),
                false,
                container.getDefaultLayoutVersion(false),
                container, listId);
    }

    /**
     * This just fakes all available placeholders and merge values to check the formatting instruction.
     * @param text The text to test.
     * @param messageType The message type of the text.
     * @param subscriberPagesBundle The bundle for dummy replacements.
     * @param defaultLayoutVersion default version for layout used in the customization
     * @param listContainer the container for lists
     * @throws com.mitevik.lib.struts.InternalServerException if an inconsistency between the placeholder name and
     * its expected parameters occurs.
     */
    public static void validateMessageText(String text,
            SubscriberMessagePageType messageType,
            ResourceBundle subscriberPagesBundle,
            DefaultLayoutVersion defaultLayoutVersion,
            ListContainer listContainer)
            throws PageBlockContentResolverBase.PlaceholderReplacementException, InternalServerException {
        // The call is made only for its checks; the produced text is discarded. Dummy replacement
        // is on, so no merge values are needed, the container name is empty and commit checks are
        // on.
        try {
            /**
             * This is just fake usage to check the validity.
             * No list ID is passed for the validation.
             */
            getReplacementText(
                    text,
                    messageType,
                    messageType.getmTextReplacementKeys(),
                    null,
                    true,
                    subscriberPagesBundle,
                    "",
                    true,
                    defaultLayoutVersion,
                    listContainer,
                    null);
        } catch (PageBlockContentResolverBase.InvalidPlaceholderException | InvalidRecursiveReplacementException | PageBlockContentResolverBase.UnknownPlaceholderException | DropInElementCache.DropInReplacementException e) {
            // Placeholder and drop-in failures are rethrown as Error, while
            // PlaceholderReplacementException and InternalServerException reach the caller
            // unchanged.
            throw new Error(e);
        }
    }

    /**
     * This just fakes all available placeholders and merge values to check the formatting instruction.
     * @param text The text to test.
     * @param messageType The message type of the text.
     * @param subscriberPagesBundle The bundle for dummy replacements.
     * @param defaultLayoutVersion default version for layout used in the customization
     * @param listContainer the container for lists
     */
    public static void validateMessageTitle(String text,
            SubscriberMessagePageType messageType,
            ResourceBundle subscriberPagesBundle,
            DefaultLayoutVersion defaultLayoutVersion,
            ListContainer listContainer)
            throws PageBlockContentResolverBase.PlaceholderReplacementException {
        // Same dummy run as validateMessageText, using the title's single replacement key instead
        // of the text keys.
        try {
            /**
             * This is just fake usage to check the validity.
             * No list ID is passed for the validation.
             */
            getReplacementText(
                    text,
                    messageType,
                    new PageBlockContentResolverBase.InfoPlaceholderBase[] {messageType.getmTitleReplacementKey()},
                    null,
                    true,
                    subscriberPagesBundle,
                    "",
                    true,
                    defaultLayoutVersion,
                    listContainer,
                    null);
        } catch (PageBlockContentResolverBase.InvalidPlaceholderException | InternalServerException | InvalidRecursiveReplacementException | PageBlockContentResolverBase.UnknownPlaceholderException | DropInElementCache.DropInReplacementException e) {
            // Unlike the text variant, InternalServerException is also wrapped in Error here, so
            // only PlaceholderReplacementException is declared.
            throw new Error(e);
        }
    }

    /**
     * Performs the actual replacement of placeholders in the template text with the
     * corresponding merge values.
     *
     * @param templateText The text with placeholders.
     * @param mergeKeysToReplace The placeholders to replace.
     * @param containerName The name of the container whose pages are shown.
     * @param useDummyReplacement If true, the placeholders are replaced with dummy
     * values instead of the merge values.
     * @param messageType The message type of this page.
     * @param encodedMergeValues The parameters to use as replacement. The order is taken
     * as expected from the subclass of {@link MessagePage} used. It may be <code>null</code>
     * if dummy replacements are used.
     * @throws ZXUnableToReplacePlaceholderException if the attribute parsing fails
     * @return The replaced text.
     */
    private static String getReplacementText(@NotNull final String templateText,
            @NotNull final SubscriberMessagePageType messageType,
            @NotNull final PageBlockContentResolverBase.InfoPlaceholderBase[] mergeKeysToReplace,
            @Nullable final String [] encodedMergeValues,
            final boolean useDummyReplacement,
            @NotNull final ResourceBundle subscriberPagesBundle,
            @NotNull final String containerName,
            final boolean commitChecks,
            @NotNull final DefaultLayoutVersion defaultLayoutVersion,
            final ListContainer listContainer,
            final CustomizationId listID)
            throws PageBlockContentResolverBase.PlaceholderReplacementException,
            PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
            PageBlockContentResolverBase.UnknownPlaceholderException, InvalidRecursiveReplacementException,
            DropInElementCache.DropInReplacementException {
        // Builds a PlaceholderReplacer whose handler is asked for each placeholder found in the
        // template. The handler looks the placeholder name up in mergeKeysToReplace; the matching
        // index i selects the merge value, so keys and values must be in the same order. Login
        // links get their label from the placeholder's text attribute. Custom values are expanded
        // recursively with the same settings. Names matching neither yield null from the handler.
        PlaceholderReplacer replacer;
        String result;

        replacer = new PlaceholderReplacer("message page " + messageType, new PlaceholderReplacer.OccurrenceHandler() {
            @Override
            public String getReplacement(String placeholderName, String placeholderArgs, String ignoredArg)
                    throws ZXUnableToReplacePlaceholderException,
                    InternalServerException,
                    PageBlockContentResolverBase.InvalidPlaceholderException,
                    PageBlockContentResolverBase.UnknownPlaceholderException,
                    PageBlockContentResolverBase.PlaceholderReplacementException,
                    InvalidRecursiveReplacementException,
                    DropInElementCache.DropInReplacementException {
                ParsedAttributesBase openLinkAttributes;
                String replacement;

                replacement = null;
                // The first key whose name equals the placeholder wins, and the handler returns
                // right after it, so a duplicate key later in the array is never reached.
                for (int i = 0; i < mergeKeysToReplace.length; i++) {
                    if (
                            mergeKeysToReplace[i] != null &&
                            placeholderName.equals(mergeKeysToReplace[i].getName())) {
                        // The login link is the only replaced placeholder whose arguments are
                        // parsed; its label comes from those arguments rather than from a merge
                        // value.
                        if (PageBlockContentResolver.V2InfoPlaceholder.LOGIN_LINK.mName.equals(placeholderName)) {
                            try {
                                openLinkAttributes =
                                        AttributeValidatorBase.parseAttributes(
                                                placeholderName,
                                                placeholderArgs,
                                                defaultLayoutVersion);
                            } catch (AttributeValidationException exception) {
                                // Attribute validation errors are converted so that they leave the
                                // handler as the unable-to-replace exception it declares.
                                throw new ZXUnableToReplacePlaceholderException(exception.mValidationErrors);
                            }//catch
                            // The text attribute is defined separately for the V1 and V2 layouts,
                            // so the layout version decides which enum constant is used to read
                            // it.
                            if (defaultLayoutVersion == DefaultLayoutVersion.V1) {
                                replacement = openLinkAttributes.get(CustomizableControlStyleAttribute.text);
                            } else {
                                replacement = openLinkAttributes.get(com.mitevik.lui.hosted.subs.custom.v2.CustomizableControlStyleAttribute.text);
                            }
                            // A login link placeholder without a text attribute cannot produce a
                            // label, so replacement fails with a missing-attribute error naming
                            // the placeholder and "text".
                            if (replacement == null) {
                                throw new ZXUnableToReplacePlaceholderException(
                                        AttributeValidationContext.DEFINE_REPLACEMENT,
                                        "hosted/customization.err.missingAttribute",
                                        placeholderName,
                                        "text");
                            }//if replacement == null
                            // In dummy mode the link points nowhere and its click is cancelled, so
                            // a sample page shows the label without navigating.
                            if (useDummyReplacement) {
                                replacement = "<a href=\"\" onclick=\"return false;\">" + replacement + "</a>";
                            } else {
                                assert encodedMergeValues != null;
                                // The merge value must hold the opening part of the link; the
                                // label and a closing anchor tag are appended to it. With
                                // assertions disabled, a null merge array here ends in a
                                // NullPointerException rather than the assertion error.
                                replacement = encodedMergeValues[i] + replacement + "</a>";
                            }
                        } else {
                            // The dummy path is taken in dummy mode and also whenever no merge
                            // value exists for this index. Example: keys [A, B] with merge values
                            // ["x"]; for B, i is 1 and 1 >= 1, so B gets a sample text even in
                            // live mode.
                            if (useDummyReplacement ||
                                    encodedMergeValues == null ||
                                    i >= encodedMergeValues.length) {
                                // List-or-group name placeholders are filled with the container
                                // name even in dummy mode, which is why the validate methods pass
                                // an empty name.
                                if (PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME.mName.equals(placeholderName)||
                                        PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME.mName.equals(placeholderName)) {
                                    replacement = containerName;
                                } else {
                                    // The assertion only fires when assertions are enabled;
                                    // otherwise a live call with missing values falls through to
                                    // the bundle's dummy text.
                                    assert useDummyReplacement : "Invalid or missing merge values for message page " + messageType.getmMessagePage().mMessageType;
                                    // The sample text is looked up under a bundle key built from
                                    // the placeholder name, so a placeholder without such an entry
                                    // makes ResourceBundle throw MissingResourceException.
                                    replacement =
                                            subscriberPagesBundle.getString("hosted/customization.dummyReplacement." + placeholderName);
                                }
                            } else {
                                // Merge values are inserted unchanged; they are expected to be
                                // encoded already, as the field names say.
                                replacement = encodedMergeValues[i];
                            }
                        }//placeholder is not login link
                        return replacement;
                    }//if
                }//for
                // The custom value placeholder is not in the key list; its tag is resolved to text
                // that may contain placeholders again, so that text goes through
                // getReplacementText with the same keys, values and flags.
                if (PageBlockContentResolverBase.InfoPlaceholder.CUSTOM_VALUE.getName().equals(placeholderName)) {
                    String customValue = CustomValuePlaceholderBase.getCustomValueFromTag(
                            placeholderArgs, defaultLayoutVersion,
                            false, listID, listContainer, null);
                    replacement = getReplacementText(customValue, messageType, mergeKeysToReplace, encodedMergeValues,
                            useDummyReplacement, subscriberPagesBundle, containerName, commitChecks,
                            defaultLayoutVersion, listContainer, listID);
                }
                // Null is handed back to PlaceholderReplacer for any name that is neither a listed
                // key nor a custom value.
                return replacement;
            }
        });
        // commitChecks is true only in the two validate methods; every display method passes
        // false.
        result = replacer.getReplacementText(templateText, commitChecks, null);
        return result;
    }

    /**
     * Grants access to the particular "go-back" URL of this message page.
     *
     * @return The URL of the page to go back to from this message page.
     */
    public String getmBackURL() {
        // Null for pages not built through the back-URL constructor, and empty for back-URL pages
        // created by getDummyMessageDetails.
        return mBackURL;
    }

    /**
     * Grants access to the particular URL to take for the "yes" button of this message page.
     *
     * @return The URL to take for the "yes" button.
     */
    public String getmYesURL() {
        // Null for all pages except those created through the yes/no constructor.
        return mYesURL;
    }

    /**
     * Grants access to the particular URL to take for the "no" button of this message page.
     *
     * @return The URL to take for the "no" button.
     */
    public String getmNoURL() {
        // Null for all pages except those created through the yes/no constructor.
        return mNoURL;
    }

    /**
     * Separates any parameters of the URL and returns the base URL without
     * any parameters. The URL-decoded parameters are put into the given map.
     *
     * @param origin The URL to extract the parameters from.
     * @param params The map to fill with all extracted parameters.
     * @return The base URL to use for the HTML form.
     */
    public static String extractParams(String origin,
            Hashtable<String, String> params) {
        String result;
        int questionMark;

        // Without a question mark the original string is returned and the map is left untouched.
        result = origin;
        // The last question mark is the split point. Example: "a?b=1?c=2" returns "a?b=1" and adds
        // only c mapped to the decoded "2".
        questionMark = result.lastIndexOf('?');
        if (questionMark > -1) {
            StringTokenizer tokenizer;
            String urlData;
            String key;
            String value;
            int equalsSign;

            urlData = result.substring(questionMark + 1);
            // StringTokenizer skips empty tokens, so "x=1&&y=2" yields just the two pairs.
            tokenizer = new StringTokenizer(urlData, "&");
            result = result.substring(0, questionMark);
            while (tokenizer.hasMoreTokens()) {
                key = tokenizer.nextToken();
                equalsSign = key.indexOf('=');
                // A token without an equals sign, such as "flag", is dropped. Only the text after
                // the first equals sign is the value, so "k=a=b" gives the key "k" and the value
                // "a=b" before decoding.
                if (equalsSign > -1) {
                    value = key.substring(equalsSign + 1);
                    key = key.substring(0, equalsSign);
                    // Only the value is URL-decoded; the key is stored as it appears in the URL.
                    value = Util.decodeURLString(value);
                    // Hashtable.put replaces an existing entry, so for a repeated key the last
                    // occurrence wins, and entries already in the map under other keys are kept.
                    params.put(key, value);
                }
            }
        }
        // The returned base URL keeps everything before the last question mark, including any
        // fragment or earlier query text.
        return result;
    }

}
