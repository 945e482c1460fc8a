/*
 * Catalogs the message pages shown to subscribers: every constant passes through one constructor
 * that turns a resource path and a message key into four resource-bundle keys (title, text, name,
 * description), and records a message group, a usage type and the placeholders its title and text
 * may contain. The static block runs after all constants exist and gathers some of them into
 * deprecation sets and their union. Callers read the keys through the getters, resolve default
 * wording from a ResourceBundle with getDefault, and ask containsMergeKey whether a V2 placeholder
 * occurs in the title or text. The only mutable state, the attached message page, lives on the
 * shared enum constant and can be set once.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lui.hosted.model.it030.MessagePageContent;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;

import java.util.EnumSet;
import java.util.ResourceBundle;

/**
 * Constant arguments are, in order: resource path, message key, an optional title placeholder,
 * group, usage type, then any text placeholders. Which constructor Java picks depends on the
 * argument count and on whether the third argument is a placeholder or a group, and that choice
 * decides whether the placeholder fields end up null or hold an array.
 */
public enum SubscriberMessagePageType {
    /**
     * With path "hosted/subs/area" and key "successfullySentConfirmEMail" this constant gets title
     * key "hosted/subs/area.title.successfullySentConfirmEMail" and text key
     * "hosted/subs/area.msg.successfullySentConfirmEMail". Its single text placeholder becomes a
     * one-element array, and its title placeholder is null because the second constructor passes
     * null for it.
     */
    SUCCESSFULLY_SENT_CONFIRM_EMAIL("hosted/subs/area", "successfullySentConfirmEMail", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    ERROR_SENDING_CONFIRM_EMAIL("hosted/subs/subscribe", "errorSendingConfirmation", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    NO_LONGER_SUBSCRIBED("hosted/subs/area", "noLongerSubscribed", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    LISTSERV_PASSWORD_CHANGED("hosted/subs/area", "listservPasswordChanged", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    PASSWORD_CHANGED("hosted/subs/password", "passwordChanged", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    LOGOUT_SUCCESSFULL("hosted/subs/area", "successfullyLoggedOut", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    UNREGISTER_CANCELLED("hosted/subs/unsubscribe", "unregisterCancelled", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    UNSUBSCRIBE_LIST_CANCELLED("hosted/subs/unsubscribe", "unsubscribeListCancelled", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    /**
     * Exactly four arguments select the four-argument constructor, so both the title placeholder
     * and the text placeholder array are null here, not an empty array. Code reading
     * getmTextReplacementKeys must therefore handle null for this constant and the others built
     * the same way.
     */
    INVALID_SESSION("hosted/subs/subscribe", "invalidSession", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH),
    SUBSCRIBED_IN_THE_MEANTIME("hosted/subs/area", "subscribedInTheMeantime", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    UNSUBSCRIBE_SUCCESS("hosted/subs/area", "successfullyUnsubscribed", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    INVALID_UNSUBSCRIBE_URL("hosted/subs/area", "invalidUnsubscribeURL", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    /**
     * The key "addressOnSuppressionList" is also used by CONFIRMATION_ADDRESS_ON_SUPPRESSION_LIST.
     * The paths differ, so the title and text keys differ, but the name and description keys are
     * built from the key alone and are identical for both constants.
     */
    ADDRESS_ON_SUPPRESSION_LIST("hosted/subs/subscribe", "addressOnSuppressionList", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    ADDRESS_ALREADY_IN_CONTAINER("hosted/subs/subscribe", "addressAlreadyInContainer", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, PageBlockContentResolver.V2InfoPlaceholder.LOGIN_LINK),
    ADDRESS_ALREADY_ON_LIST("hosted/subs/subscribe", "addressAlreadyOnList", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    ADDRESS_CHANGE_REQUIRES_CONFIRMATION("hosted/subs/area", "addressChangeRequiresConfirmation", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.PREVIOUS_SUBSCRIBER_ADDRESS),
    ADDRESS_CHANGE_WHILE_UNCONFIRMED("hosted/subs/area", "addressChangeInUnconfirmedState", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.PREVIOUS_SUBSCRIBER_ADDRESS),
    CLOSED_FOR_MAINTENANCE("hosted/subs/closed", "closedForMaintenance", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    LIST_CLOSED_FOR_MAINTENANCE("hosted/subs/closed", "listClosedForMaintenance", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    LIST_NOT_FOUND("hosted/subs", "listNotFound", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH),
    PAGE_NOT_FOUND("hosted/subs", "pageNotFound", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH),
    SERVER_NOT_AVAILABLE("hosted/subs", "serverNotAvailable", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH),
    UNSUBSCRIBE_NOT_POSSIBLE_BECAUSE_OF_CONVERSION("hosted/subs/unsubscribe", "unsubscribeNotPossibleBecauseOfConversion", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH),
    CONTAINER_STRUCTURE_CHANGED("hosted/subs/list", "containerStructureChanged", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    LIST_STRUCTURE_CHANGED("hosted/subs/list", "listStructureChanged", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    /**
     * Placeholders are stored in the order written, here the list-or-group name before the
     * subscriber address. containsMergeKey ignores that order, but anything that walks the array
     * from getmTextReplacementKeys sees it as listed.
     */
    CONFIRMATION_ADDRESS_CHANGE_OK("hosted/subs/confirm", "confirmationForAddressChangeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    CONFIRMATION_JOIN_OK("hosted/subs/confirm", "confirmationForJoinOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    CONFIRMATION_SINGLE_LIST_SUBSCRIBE_OK("hosted/subs/confirm", "confirmationForSingleListSubscribeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    CONFIRMATION_SINGLE_SUBSCRIBE_OK("hosted/subs/confirm", "confirmationForSingleSubscribeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    CONFIRMATION_SUBSCRIBE_LISTS_FAILED("hosted/subs/confirm", "confirmationForSubscribeListsFailed", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    CONFIRMATION_MULTI_SUBSCRIBE_OK("hosted/subs/confirm", "confirmationForMultiSubscribeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.MULTI_SUBSCRIBE_LIST_NAMES, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    CONFIRMATION_ENTRY_MISSING("hosted/subs/confirm", "noConfirmationEntryFound", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH),
    PROFILE_UPDATE_CONFIRMATION_ENTRY_MISSING("hosted/subs/confirm", "noProfileUpdateConfirmationEntryFound", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH),
    CONFIRMATION_DATASET_NOT_FOUND("hosted/subs/confirm", "dataNotFound", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH),
    CONFIRMATION_SUBSCRIBER_NOT_FOUND("hosted/subs/confirm", "subscriberNotFound", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    CONFIRMATION_ADDRESS_ON_SUPPRESSION_LIST("hosted/subs/confirm", "addressOnSuppressionList", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    CONFIRMATION_NOT_POSSIBLE_BECAUSE_OF_CONVERSION("hosted/subs/confirm", "notPossibleBecauseOfConversion", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH),
    /**
     * The third argument is a placeholder, not a group, which selects the full constructor and
     * stores LIST_GROUP_NAME as the title placeholder, separate from the subscriber address in the
     * text array.
     */
    REALLY_UNREGISTER("hosted/subs/area", "reallyUnregister", PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    REALLY_UNSUBSCRIBE_FROM_RESTRICTED_CONTAINER("hosted/subs/area", "reallyUnsubscribeFromRestrictedContainer", PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    REALLY_LOGOUT("hosted/subs/area", "reallyLogOut", SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    REALLY_UNSUBSCRIBE("hosted/subs/list", "reallyUnsubscribe", SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    REALLY_UNSUBSCRIBE_FROM_RESTRICTED_LIST("hosted/subs/list", "reallyUnsubscribeFromRestrictedList", SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    REALLY_UNSUBSCRIBE_ALL_IN_CATEGORY("hosted/subs/list", "reallyUnsubscribeAllInCategory", SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_CATEGORY_NAME),
    REALLY_UNSUBSCRIBE_ALL_IN_AREA("hosted/subs/list", "reallyUnsubscribeAllInArea", SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    /**
     * LIST_GROUP_NAME appears both as the title placeholder and in the text array. For that key
     * containsMergeKey returns true on the title check and never scans the text array.
     */
    STAY_REGISTERED("hosted/subs/area", "stayRegistered", PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    STAY_REGISTERED_IN_RESTRICTED_CONTAINER("hosted/subs/area", "stayRegisteredInRestrictedContainer", PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    FORWARD_TO_FRIEND_CANCELLED("hosted/subs/forwardToFriend", "forwardToFriendCancelled", SubscriberMessageGroup.FORWARD_TO_FRIEND, UsageType.BOTH),
    REALLY_FORWARD_TO_FRIEND("hosted/subs/forwardToFriend", "reallyForwardToFriend", SubscriberMessageGroup.FORWARD_TO_FRIEND, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.FORWARD_JOB_SUBJECT, PageBlockContentResolver.V2InfoPlaceholder.FORWARDEE_ADDRESSES),
    FORWARD_TO_FRIEND_COMPLETED("hosted/subs/forwardToFriend", "forwardToFriendCompleted", SubscriberMessageGroup.FORWARD_TO_FRIEND, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.FORWARD_JOB_SUBJECT, PageBlockContentResolver.V2InfoPlaceholder.FORWARDEE_ADDRESSES),
    FORWARD_TO_FRIEND_NOT_POSSIBLE("hosted/subs/forwardToFriend", "forwardToFriendNotPossible", SubscriberMessageGroup.FORWARD_TO_FRIEND, UsageType.BOTH),
    NO_UNSUBSCRIBE_AFTER_FORWARD_TO_FRIEND("hosted/subs/forwardToFriend", "noUnsubscribeAfterForwardToFriend", SubscriberMessageGroup.FORWARD_TO_FRIEND, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.FORWARDER_SENDER_ADDRESS),
    NO_UNSUBSCRIBE_AFTER_SOCIAL_SHARING("hosted/subs/forwardToFriend", "noUnsubscribeAfterSocialSharing", SubscriberMessageGroup.FORWARD_TO_FRIEND, UsageType.BOTH),
    FORWARD_TO_FRIEND_SYSTEM_ERROR("hosted/subs/forwardToFriend", "forwardToFriendSystemError", SubscriberMessageGroup.FORWARD_TO_FRIEND, UsageType.BOTH),
    CONFIRMATION_INTERNAL_SERVER_ERROR("hosted/subs/confirm", "internalServerErrorWhileConfirming", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.BOTH),
    INTERNAL_SERVER_ERROR("hosted/subs", "internalServerError", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.BOTH),
    UNABLE_TO_CHANGE_LISTSERV_PASSWORD("hosted/subs", "unableToChangeListservPassword", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.BOTH),
    INVALID_USAGE("hosted/subs", "invalidUsage", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.BOTH),
    UNABLE_TO_PROCESS_EXTERNAL_PROFILE_CHANGES("hosted/subs/editProfileExternally", "unableToProcessExternalProfileChanges", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    EXTERNAL_PROFILE_CHANGES_OK("hosted/subs/editProfileExternally", "externalProfileChangesOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    EXTERNAL_PROFILE_CHANGES_CANCELLED("hosted/subs/editProfileExternally", "externalProfileChangesCancelled", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    NO_EXTERNAL_PROFILE_CHANGES_COLUMNS_AVAILABLE("hosted/subs/editProfileExternally", "noExternalProfileChangesColumnsAvailable", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    ERROR_SENDING_EXTERNAL_PROFILE_CHANGES_CONFIRM_EMAIL("hosted/subs/editProfileExternally", "errorSendingProfileChangesConfirmation", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    CONFIRMATION_EXTERNAL_PROFILE_CHANGES_OK("hosted/subs/confirm", "confirmationForExternalProfileChangesOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    CONFIRMATION_EXTERNAL_PROFILE_CHANGES_NOT_ALL_APPLIED("hosted/subs/confirm", "confirmationForExternalProfileChangesNotAllApplied", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    PASSWORD_CHANGE_OK("hosted/subs/requestPassword", "passwordChangeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    ERROR_SENDING_PASSWORD_CHANGE_CONFIRM_EMAIL("hosted/subs/requestPassword", "errorSendingPasswordChangeConfirmation", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    CONFIRMATION_PASSWORD_CHANGE_OK("hosted/subs/confirm", "confirmationForPasswordChangeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    /**
     * Group is null for this constant, so getmGroup returns null. With only four arguments, both
     * placeholder fields are null as well.
     */
    GENERIC_CUSTOMIZATION_MESSAGE("hosted/customization", "genericMessage", null, UsageType.STANDARD_ONLY),
    /**
     * Membership in the deprecation sets is listed by hand in the static block, not read from this
     * annotation. This constant and the three after it carry the annotation but appear in no set,
     * so ALL_DEPRECATED does not contain them.
     */
    @Deprecated
    JOIN_CONTAINER_CANCELLED("hosted/subs/subscribe", "containerCancelled", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    SUBSCRIBE_LIST_CANCELLED("hosted/subs/subscribe", "listCancelled", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    UNSUBSCRIBE_ADDRESS_NOT_ON_LIST("hosted/subs/area", "unsubscribeAddressNotOnList", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    UNSUBSCRIBE_RESULT_UNKNOWN("hosted/subs/area", "unsubscribeResultUnknown", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolver.V2InfoPlaceholder.SUBSCRIPTION_RESULT_MESSAGE),
    @Deprecated
    UNSUBSCRIBE_AT_LISTSERV_PENDING("hosted/subs/area", "unsubscribeAtListservPending", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    SUBSCRIBE_AT_LISTSERV_SUCCEEDED("hosted/subs/area", "subscribeAtListservSucceeded", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    UNSUBSCRIBE_AT_LISTSERV_FAILED("hosted/subs/area", "unsubscribeAtListservFailed", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    SUBSCRIPTION_RESULT_UNKNOWN("hosted/subs/area", "subscriptionResultUnknown", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolver.V2InfoPlaceholder.SUBSCRIPTION_RESULT_MESSAGE),
    @Deprecated
    SUBSCRIPTION_AT_LISTSERV_CHANGED("hosted/subs/area", "subscriptionAtListservChanged", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    SUBSCRIPTION_AT_LISTSERV_PENDING("hosted/subs/area", "subscriptionAtListservPending", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    SUBSCRIBE_AT_LISTSERV_FAILED("hosted/subs/area", "subscribeAtListservFailed", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    LOGIN_CANCELLED("hosted/subs/login", "loginCancelled", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME),
    @Deprecated
    CONTAINER_CLOSED_FOR_MAINTENANCE_WITH_LIST("hosted/subs/closed", "containerClosedForMaintenanceWithList", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    CONTAINER_CLOSED_FOR_MAINTENANCE("hosted/subs/closed", "containerClosedForMaintenance", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    SINGLE_LIST_CLOSED_FOR_MAINTENANCE("hosted/subs/closed", "singleListClosedForMaintenance", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    UNREGISTER_SUCCESSFULL("hosted/subs/area", "successfullyUnregistered", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    UNSUBSCRIBE_SUCCEEDED("hosted/subs/area", "unsubscribeSucceeded", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.BOTH, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    UNSUBSCRIBE_SINGLE_LIST_SUCCESSFULL("hosted/subs/area", "successfullyUnsubscribedFromSingleList", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.SINGLE_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    CONFIRMATION_LIST_SUBSCRIBER_NOT_FOUND("hosted/subs/confirm", "listSubscriberNotFound", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    CONFIRMATION_LIST_ADDRESS_CHANGE_OK("hosted/subs/confirm", "confirmationForListAddressChangeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    @Deprecated
    REALLY_LOGOUT_FROM_LIST("hosted/subs/area", "reallyLogOutFromList", SubscriberMessageGroup.QUERY_FOR_CONFIRM, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    CONFIRMATION_EXTERNAL_DATASET_PASSWORD_CHANGE_OK("hosted/subs/confirm", "confirmationForExternalDatasetPasswordChangeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    CONFIRMATION_EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_OK("hosted/subs/confirm", "confirmationForExternalSingleListPasswordChangeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    ERROR_SENDING_EXTERNAL_DATASET_PASSWORD_CHANGE_CONFIRM_EMAIL("hosted/subs/requestPassword", "errorSendingExternalDatasetPasswordChangeConfirmation", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    ERROR_SENDING_EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_CONFIRM_EMAIL("hosted/subs/requestPassword", "errorSendingExternalSingleListPasswordChangeConfirmation", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    EXTERNAL_DATASET_PASSWORD_CHANGE_OK("hosted/subs/requestPassword", "externalDatasetPasswordChangeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_OK("hosted/subs/requestPassword", "externalSingleListPasswordChangeOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    CONFIRMATION_EXTERNAL_DATASET_PROFILE_CHANGES_NOT_ALL_APPLIED("hosted/subs/confirm", "confirmationForExternalDatasetProfileChangesNotAllApplied", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    CONFIRMATION_EXTERNAL_LIST_PROFILE_CHANGES_NOT_ALL_APPLIED("hosted/subs/confirm", "confirmationForExternalListProfileChangesNotAllApplied", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    CONFIRMATION_EXTERNAL_S_LIST_PROFILE_CHANGES_NOT_ALL_APPLIED("hosted/subs/confirm", "confirmationForExternalSingleListProfileChangesNotAllApplied", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    CONFIRMATION_EXTERNAL_DATASET_PROFILE_CHANGES_OK("hosted/subs/confirm", "confirmationForExternalDatasetProfileChangesOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    CONFIRMATION_EXTERNAL_LIST_PROFILE_CHANGES_OK("hosted/subs/confirm", "confirmationForExternalListProfileChangesOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    CONFIRMATION_EXTERNAL_SINGLE_LIST_PROFILE_CHANGES_OK("hosted/subs/confirm", "confirmationForExternalSingleListProfileChangesOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    NO_EXTERNAL_LIST_PROFILE_CHANGES_COLUMNS_AVAILABLE("hosted/subs/editProfileExternally", "noExternalListProfileChangesColumnsAvailable", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    NO_EXTERNAL_DATASET_PROFILE_CHANGES_COLUMNS_AVAILABLE("hosted/subs/editProfileExternally", "noExternalDatasetProfileChangesColumnsAvailable", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    EXTERNAL_LIST_PROFILE_CHANGES_CANCELLED("hosted/subs/editProfileExternally", "externalListProfileChangesCancelled", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    EXTERNAL_DATASET_PROFILE_CHANGES_CANCELLED("hosted/subs/editProfileExternally", "externalDatasetProfileChangesCancelled", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    EXTERNAL_LIST_PROFILE_CHANGES_OK("hosted/subs/editProfileExternally", "externalListProfileChangesOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.BOTH, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    EXTERNAL_DATASET_PROFILE_CHANGES_OK("hosted/subs/editProfileExternally", "externalDatasetProfileChangesOK", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.STANDARD_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    UNABLE_TO_PROCESS_EXTERNAL_LIST_PROFILE_CHANGES("hosted/subs/editProfileExternally", "unableToProcessExternalListProfileChanges", SubscriberMessageGroup.USER_OR_SYSTEM_ERROR, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    UNSUBSCRIBE_SINGLE_LIST_CANCELLED("hosted/subs/unsubscribe", "unsubscribeSingleListCancelled", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    LIST_LOGOUT_SUCCESSFULL("hosted/subs/area", "successfullyLoggedOutFromList", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    LIST_LOGIN_CANCELLED("hosted/subs/login", "listLoginCancelled", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    ERROR_SENDING_EXTERNAL_LIST_PROFILE_CHANGES_CONFIRM_EMAIL("hosted/subs/editProfileExternally", "errorSendingListProfileChangesConfirmation", SubscriberMessageGroup.SUBSCRIPTION_CONFIRMATION, UsageType.SINGLE_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    NO_LONGER_CONTAINER_MEMBER("hosted/subs/area", "noLongerContainerMember", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    @Deprecated
    NO_LONGER_LIST_MEMBER("hosted/subs/area", "noLongerMemberOfList", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.STANDARD_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    NO_LONGER_SINGLE_LIST_SUBSCRIBER("hosted/subs/area", "noLongerSingleListSubscriber", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.SINGLE_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    LIST_PASSWORD_CHANGED("hosted/subs/password", "listPasswordChanged", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.SINGLE_ONLY, PageBlockContentResolver.V2InfoPlaceholder.LIST_NAME),
    @Deprecated
    SUCCESSFULLY_SENT_LIST_CONFIRM_EMAIL("hosted/subs/area", "successfullySentListConfirmEMail", SubscriberMessageGroup.MEMBER_AREA_ACCESS, UsageType.SINGLE_ONLY, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS),
    /**
     * Usage type is null here and in the two constants after it, so mUsageType can be null; a
     * switch on it would throw NullPointerException for these three constants.
     */
    @Deprecated
    ERROR_SENDING_PASSWORD_EMAIL("hosted/subs/area", "errorSendingPasswordMail", SubscriberMessageGroup.MEMBER_AREA_ACCESS, null),
    @Deprecated
    UNSUBSCRIBE_CANCELLED("hosted/subs/unsubscribe", "unsubscribeCancelled", SubscriberMessageGroup.MEMBER_AREA_ACCESS, null, PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME),
    /**
     * This constant is listed in both DEPRECATED_IN_8_2 and DEPRECATED_IN_9_0. Its key "success"
     * yields name key "hosted/customization/viewMessagePage.msg.name.success", since the name key
     * ignores the path.
     */
    @Deprecated
    SUCCESSFULLY_SENT_PASSWORD_MAIL("hosted/subs/requestPassword", "success", SubscriberMessageGroup.MEMBER_AREA_ACCESS, null, PageBlockContentResolverBase.InfoPlaceholder.SUBSCRIBER_ADDRESS);

    /**
     * Filled in the static block below, which Java runs after every enum constant has been
     * constructed, so the constants named there already exist. Holds three constants.
     */
    public static final EnumSet<SubscriberMessagePageType> DEPRECATED_IN_8_2;
    /**
     * Holds 46 constants and shares only SUCCESSFULLY_SENT_PASSWORD_MAIL with DEPRECATED_IN_8_2.
     */
    public static final EnumSet<SubscriberMessagePageType> DEPRECATED_IN_9_0;
    /**
     * Union of the two sets. An EnumSet holds each constant at most once, so the shared constant
     * counts once: 3 + 46 - 1 = 48 entries.
     */
    public static final EnumSet<SubscriberMessagePageType> ALL_DEPRECATED;

    static {
        DEPRECATED_IN_8_2 = EnumSet.of(UNSUBSCRIBE_CANCELLED, SUCCESSFULLY_SENT_PASSWORD_MAIL, ERROR_SENDING_PASSWORD_EMAIL);
        DEPRECATED_IN_9_0 = EnumSet.of(UNSUBSCRIBE_AT_LISTSERV_PENDING, SUBSCRIBE_AT_LISTSERV_SUCCEEDED, UNSUBSCRIBE_AT_LISTSERV_FAILED, SUBSCRIPTION_RESULT_UNKNOWN, SUBSCRIPTION_AT_LISTSERV_CHANGED, SUBSCRIPTION_AT_LISTSERV_PENDING, SUBSCRIBE_AT_LISTSERV_FAILED, CONTAINER_CLOSED_FOR_MAINTENANCE_WITH_LIST, CONTAINER_CLOSED_FOR_MAINTENANCE, SINGLE_LIST_CLOSED_FOR_MAINTENANCE, UNREGISTER_SUCCESSFULL, UNSUBSCRIBE_SUCCEEDED, UNSUBSCRIBE_SINGLE_LIST_SUCCESSFULL, CONFIRMATION_LIST_SUBSCRIBER_NOT_FOUND, CONFIRMATION_LIST_ADDRESS_CHANGE_OK, REALLY_LOGOUT_FROM_LIST, CONFIRMATION_EXTERNAL_DATASET_PASSWORD_CHANGE_OK, CONFIRMATION_EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_OK, ERROR_SENDING_EXTERNAL_DATASET_PASSWORD_CHANGE_CONFIRM_EMAIL, ERROR_SENDING_EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_CONFIRM_EMAIL, EXTERNAL_DATASET_PASSWORD_CHANGE_OK, EXTERNAL_SINGLE_LIST_PASSWORD_CHANGE_OK, CONFIRMATION_EXTERNAL_DATASET_PROFILE_CHANGES_NOT_ALL_APPLIED, CONFIRMATION_EXTERNAL_LIST_PROFILE_CHANGES_NOT_ALL_APPLIED, CONFIRMATION_EXTERNAL_S_LIST_PROFILE_CHANGES_NOT_ALL_APPLIED, CONFIRMATION_EXTERNAL_DATASET_PROFILE_CHANGES_OK, CONFIRMATION_EXTERNAL_LIST_PROFILE_CHANGES_OK, CONFIRMATION_EXTERNAL_SINGLE_LIST_PROFILE_CHANGES_OK, NO_EXTERNAL_LIST_PROFILE_CHANGES_COLUMNS_AVAILABLE, NO_EXTERNAL_DATASET_PROFILE_CHANGES_COLUMNS_AVAILABLE, EXTERNAL_LIST_PROFILE_CHANGES_CANCELLED, EXTERNAL_DATASET_PROFILE_CHANGES_CANCELLED, EXTERNAL_LIST_PROFILE_CHANGES_OK, EXTERNAL_DATASET_PROFILE_CHANGES_OK, UNABLE_TO_PROCESS_EXTERNAL_LIST_PROFILE_CHANGES, UNSUBSCRIBE_SINGLE_LIST_CANCELLED, LIST_LOGOUT_SUCCESSFULL, LIST_LOGIN_CANCELLED, LOGIN_CANCELLED, ERROR_SENDING_EXTERNAL_LIST_PROFILE_CHANGES_CONFIRM_EMAIL, NO_LONGER_CONTAINER_MEMBER, NO_LONGER_LIST_MEMBER, NO_LONGER_SINGLE_LIST_SUBSCRIBER, LIST_PASSWORD_CHANGED, SUCCESSFULLY_SENT_LIST_CONFIRM_EMAIL, SUCCESSFULLY_SENT_PASSWORD_MAIL);
        // Starts from an empty EnumSet so the union is its own set; addAll copies elements in, and
        // the two source sets stay unchanged.
        ALL_DEPRECATED = EnumSet.noneOf(SubscriberMessagePageType.class);
        // addAll skips constants already present, so swapping this call with the next gives the
        // same 48-entry result.
        ALL_DEPRECATED.addAll(DEPRECATED_IN_8_2);
        ALL_DEPRECATED.addAll(DEPRECATED_IN_9_0);
    }
    /**
     * Built under the fixed customization prefix from the key alone, independent of the path.
     */
    private final String mDescriptionKey;
    /**
     * The only non-final field. It is attached after construction through setmMessagePage and seen
     * by every caller of this constant, because an enum constant is a single instance.
     */
    private MessageDetails.MessagePage mMessagePage;
    /**
     * Built like the description key, with "name" in place of "description"; constants that share
     * a key share this value.
     */
    private final String mNameKey;
    /**
     * Null for GENERIC_CUSTOMIZATION_MESSAGE.
     */
    private final SubscriberMessageGroup mGroup;
    private final String mTextKey;
    /**
     * Null for constants built with four arguments; otherwise the placeholders exactly as listed
     * after the usage type, in that order.
     */
    private final PageBlockContentResolverBase.InfoPlaceholderBase[] mTextReplacementKeys;
    private final String mTitleKey;
    /**
     * Non-null only for constants that pass a placeholder as the third argument, such as
     * REALLY_UNREGISTER, STAY_REGISTERED and their restricted-container variants.
     */
    private final PageBlockContentResolverBase.InfoPlaceholderBase mTitleReplacementKey;
    /**
     * Public and read directly, with no getter. Null for the last three constants.
     */
    public final UsageType mUsageType;

    /**
     * Three values recorded per constant; this enum assigns them but never reads them itself.
     */
    public enum UsageType {
        SINGLE_ONLY,
        STANDARD_ONLY,
        BOTH
    }

    /**
     * Used when a constant lists no placeholders. The cast makes the null count as the whole
     * varargs array, so mTextReplacementKeys becomes null rather than an array holding one null
     * element.
     */
    SubscriberMessagePageType(String path, String key, SubscriberMessageGroup group, UsageType usageType) {
        this(path, key, null, group, usageType, (PageBlockContentResolverBase.InfoPlaceholderBase[]) null);
    }

    /**
     * Selected when the third argument is a group. It passes null as the title placeholder and
     * forwards the varargs array unchanged, including an array of several placeholders.
     */
    SubscriberMessagePageType(String path, String key, SubscriberMessageGroup group, UsageType usageType, PageBlockContentResolverBase.InfoPlaceholderBase... text) {
        this(path, key, null, group, usageType, text);
    }

    /**
     * Every constant ends up here, directly or through the two constructors above, so all key
     * derivation happens in this body.
     */
    SubscriberMessagePageType(String path, String key, PageBlockContentResolverBase.InfoPlaceholderBase titleReplacementKey, SubscriberMessageGroup group, UsageType usageType, PageBlockContentResolverBase.InfoPlaceholderBase... text) {
        // Example: path "hosted/subs/confirm" with key "confirmationForJoinOK" gives
        // "hosted/subs/confirm.title.confirmationForJoinOK".
        this.mTitleKey = path + ".title." + key;
        // Same path and key as the title but with ".msg." between them, so the title and text of
        // one constant always differ only in that segment.
        this.mTextKey = path + ".msg." + key;
        // Example: key "invalidSession" gives
        // "hosted/customization/viewMessagePage.msg.name.invalidSession". The path plays no part.
        this.mNameKey = "hosted/customization/viewMessagePage" + ".msg." + "name" + "." + key;
        this.mDescriptionKey = "hosted/customization/viewMessagePage" + ".msg." + "description" + "." + key;
        this.mTitleReplacementKey = titleReplacementKey;
        // Stores the varargs array as passed, with no copy, so getmTextReplacementKeys hands out
        // this same array.
        this.mTextReplacementKeys = text;
        this.mGroup = group;
        this.mUsageType = usageType;
    }

    /**
     * Checks by identity, first the title placeholder and then each text placeholder. Example:
     * REALLY_UNSUBSCRIBE with LIST_NAME has a null title placeholder, so the loop finds LIST_NAME
     * at index 0 and returns true. INVALID_SESSION has a null array, so the method returns false
     * for any non-null key.
     */
    public boolean containsMergeKey(PageBlockContentResolver.V2InfoPlaceholder key) {
        // A null key matches every constant whose title placeholder is null, so
        // containsMergeKey(null) returns true for those constants.
        if (getmTitleReplacementKey() == key) {
            return true;
        }
        PageBlockContentResolverBase.InfoPlaceholderBase[] textKeys = this.mTextReplacementKeys;
        // Needed for constants built with four arguments, whose array is null; a for-each over
        // null would throw NullPointerException.
        if (textKeys != null) {
            for (PageBlockContentResolverBase.InfoPlaceholderBase textKey : textKeys) {
                if (textKey == key) {
                    return true;
                }
            }
        }
        // Reached when neither the title placeholder nor any text placeholder is the given key.
        return false;
    }

    /**
     * Write-once. Only the first non-null page is kept, and later calls are ignored without any
     * error. A call with null while the field is still unset changes nothing and leaves it open
     * for a later call.
     */
    public void setmMessagePage(MessageDetails.MessagePage messagePage) {
        if (this.mMessagePage == null) {
            this.mMessagePage = messagePage;
        }
    }

    /**
     * Looks up the title key first, then the text key. ResourceBundle.getString throws
     * MissingResourceException if either key is absent, so a bundle lacking
     * "hosted/subs.msg.pageNotFound" makes PAGE_NOT_FOUND fail here. A null bundle throws
     * NullPointerException.
     */
    public MessagePageContent getDefault(ResourceBundle rb) {
        return new MessagePageContent(rb.getString(getmTitleKey()), rb.getString(getmTextKey()));
    }

    /**
     * Null until a call to setmMessagePage has stored a non-null page.
     */
    public MessageDetails.MessagePage getmMessagePage() {
        return this.mMessagePage;
    }

    /**
     * May be null, as for GENERIC_CUSTOMIZATION_MESSAGE.
     */
    public SubscriberMessageGroup getmGroup() {
        return this.mGroup;
    }

    /**
     * Path, then ".title.", then key.
     */
    public String getmTitleKey() {
        return this.mTitleKey;
    }

    /**
     * Path, then ".msg.", then key.
     */
    public String getmTextKey() {
        return this.mTextKey;
    }

    /**
     * Depends only on the key, so constants that share a key return the same value.
     */
    public String getmNameKey() {
        return this.mNameKey;
    }

    /**
     * Same prefix and key as the name key, with "description" in place of "name".
     */
    public String getmDescriptionKey() {
        return this.mDescriptionKey;
    }

    /**
     * Null unless the constant passed a placeholder as its third argument.
     */
    public PageBlockContentResolverBase.InfoPlaceholderBase getmTitleReplacementKey() {
        return this.mTitleReplacementKey;
    }

    /**
     * Returns the stored array itself, which may be null. Writing into it changes the placeholders
     * of the shared constant for every later caller, including containsMergeKey.
     */
    public PageBlockContentResolverBase.InfoPlaceholderBase[] getmTextReplacementKeys() {
        return this.mTextReplacementKeys;
    }
}
