/*
 * Defines the fixed catalogue of input errors a subscriber can trigger. Each constant bundles its
 * message group, the page usage it applies to, three resource keys built from one text base, and
 * the ordered names of parameters to merge into the message text. The constructor derives all the
 * keys once, when the enum class loads, so callers only read final fields. After the constants,
 * static sets collect every deprecated constant into one public union that callers can test
 * against. The grouping and usage values come from static imports, so each constant reads as a
 * short row of data.
 */
package com.mitevik.lui.hosted.model.it019;

import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup.CHANGE_SUBSCRIPTION_PASSWORD;
import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup.EDIT_SUBSCRIBER_PROFILE_VALUES;
import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup.FORWARD_TO_FRIEND;
import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup.LOGIN;
import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup.OUTSIDE_SUBSCRIBE_ISSUES;
import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup.REQUEST_SUBSCRIPTION_PASSWORD;
import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType.UsageType.BOTH;
import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType.UsageType.SINGLE_ONLY;
import static com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType.UsageType.STANDARD_ONLY;
import static com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver.V2InfoPlaceholder.LIST_OR_GROUP_NAME;

import java.util.EnumSet;

@SuppressWarnings({"deprecation", "DeprecatedIsStillUsed"})
public enum SubscriberInputErrorType
{
	/*
	 * Subscriber input errors caused by issues with email addresses
	 */
	EMPTY_SUBSCRIBER_EMAIL_ADDRESS(
			"emptySubscriberEMailAddress",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	INVALID_SUBSCRIBER_EMAIL_ADDRESS(
			"invalidSubscriberEMailAddress",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"subscriberAddress"),
	ADDRESS_CHANGE_FOR_CANDIDATE_NOT_POSSIBLE(
			"addressChangeForCandidateNotPossible",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"subscriberAddress"),
	/*
	 * Subscriber input errors caused by subscriber passwords.
	 */
	SUBSCRIBE_PASSWORDS_NOT_EQUAL(
			"subscribePasswordsNotEqual",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	EMPTY_SUBSCRIBER_PASSWORD(
			"emptyFirstPassword",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	EMPTY_SUBSCRIBER_PASSWORD_OR_CONFIRM_PASSWORD(
			"emptyPassword",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	INVALID_SUBSCRIBER_PASSWORD(
			"invalidPassword",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
    INVALID_LISTSERV_PASSWORD(
            "invalidListservPassword",
            EDIT_SUBSCRIBER_PROFILE_VALUES,
            BOTH,
            "subscriberAddress"),
	SUBSCRIBE_ILLEGAL_CHARS_IN_LISTSERV_PASSWORD(
			"subscribeIllegalCharsInLISTSERVPassword",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"allowedCharactersInLISTSERVPassword"),
	SUBSCRIBER_PASSWORD_TOO_SHORT(
			"passwordTooShort",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"minPasswordLength"),
	SUBSCRIBER_PASSWORD_DIFFERS_FROM_CONFIRM_PASSWORD(
			"passwordsNotEqual",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	ADDRESS_ALREADY_SUBSCRIBED(
			"addressAlreadySubscribed",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"subscriberAddress",
			"loginLink",
			LIST_OR_GROUP_NAME.mName),
	/*
	 * Subscriber input errors caused by non-standard profile values and format issues.
	 */
	NUMBER_FIELD_INVALID_NUMBER(
			"notAValidNumber",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	DATE_FIELD_INVALID_DATE(
			"notAValidDate",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"dateFormat"),
	FULLNAME_FIELD_NO_FULLNAME(
			"notAValidFullName",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	NUMBER_FIELD_NUMBER_OUT_OF_RANGE(
			"numberOutOfRange",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"minValue",
			"maxValue"),
	NUMBER_FIELD_NUMBER_TOO_SMALL(
			"numberTooSmall",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"minValue"),
	NUMBER_FIELD_NUMBER_TOO_LARGE(
			"numberTooLarge",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"maxValue"),
	STRING_FIELD_LENGTH_OUT_OF_RANGE(
			"stringLengthOutOfRange",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"minLength",
			"maxLength"),
	STRING_FIELD_TOO_SHORT(
			"stringTooShort",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"minLength"),
	STRING_FIELD_TOO_LONG(
			"stringTooLong",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"maxLength"),
	STRING_FIELD_TOO_LONG_MAX_UNKNOWN(
			"stringTooLongMaxUnknown",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"charset",
			"offendingLength",
			"maxLength"),
	STRING_FIELD_VALUE_NOT_SUPPORTED_IN_CHARSET(
			"stringNotAllowedInEncoding",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName",
			"charset"),
	REQUIRED_FIELD_EMPTY(
			"requiredFieldIsEmpty",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	REQUIRED_MULTI_FIELD_NOTHING_SELECTED(
			"requiredMultiSelectNoChoice",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	REQUIRED_SINGLE_FIELD_NOTHING_SELECTED(
			"requiredSingleSelectNoChoice",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	REQUIRED_FIELD_LIST_ENTRY_MISSING(
			"requiredListEntryNoLongerExists",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	OPTIONAL_FIELD_LIST_ENTRY_MISSING(
			"optionalListEntryNoLongerExists",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	USER_COLUMNS_EXTERNALLY_CHANGED(
			"userColumnsExternallyChanged",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	TOPICS_EXTERNALLY_CHANGED(
			"topicsExternallyChanged",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	CHANGED_ADDRESS_ALREADY_IN_CONTAINER(
			"newAddressAlreadyInContainer",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"subscriberAddress"),
	CHANGED_ADDRESS_ON_SUPPRESSION_LIST(
			"newAddressOnSuppressionList",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"subscriberAddress"),
	SUBSCRIBER_ADDRESS_CHANGED(
			"emailAddressChanged",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			STANDARD_ONLY,
			"newSubscriberAddress"),
	SUBSCRIBER_HAS_BEEN_DELETED(
			"subscriberHasBeenDeleted",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			SINGLE_ONLY,
			"subscriberAddress",
			LIST_OR_GROUP_NAME.mName),
	MUST_SHOW_PASSWORD_FOR_STEP1(
			"showPassword",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			STANDARD_ONLY),
	MUST_SHOW_SUBSCRIBER_PASSWORD_FOR_STEP1(
			"showSubscriberPassword",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			SINGLE_ONLY),
	SESSION_INVALID(
			"invalidSession",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	SUBSCRIBE_CURRENTLY_NOT_POSSIBLE(
			"subscribeCurrentlyNotPossible",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	UNSUBSCRIBE_CURRENTLY_NOT_POSSIBLE(
			"unsubscribeCurrentlyNotPossible",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	CONSENT_TO_TERMS_NOT_GIVEN(
			"consentToTermsNotGiven",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	CONSENT_TO_TERMS_REVOKED(
			"consentToTermsRevoked",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH,
			"fieldDisplayName"),
	/*
	 * Subscriber input errors caused by changing subscriber passwords.
	 */
	CHANGE_PASSWORD_EMPTY_PASSWORD(
			"emptyOriginalPassword",
			CHANGE_SUBSCRIPTION_PASSWORD,
			BOTH),
	CHANGE_PASSWORD_INVALID_PASSWORD(
			"invalidOriginalPassword",
			CHANGE_SUBSCRIPTION_PASSWORD,
			BOTH),
    CHANGE_PASSWORD_ILLEGAL_CHARS_IN_LISTSERV_PASSWORD(
            "changePasswordIllegalCharsInLISTSERVPassword",
            CHANGE_SUBSCRIPTION_PASSWORD,
            BOTH,
            "allowedCharactersInLISTSERVPassword"),
	CHANGE_PASSWORD_EMPTY_NEW_PASSWORD(
			"emptyNewPassword",
			CHANGE_SUBSCRIPTION_PASSWORD,
			BOTH),
	CHANGE_PASSWORD_EMPTY_NEW_PASSWORD_CONFIRMED(
			"emptyNewPasswordConfirmed",
			CHANGE_SUBSCRIPTION_PASSWORD,
			BOTH),
	CHANGE_PASSWORD_NEW_PASSWORD_TOO_SHORT(
			"newPasswordTooShort",
			CHANGE_SUBSCRIPTION_PASSWORD,
			BOTH,
			"minPasswordLength"),
	CHANGE_PASSWORD_NEW_PASSWORDS_NOT_EQUAL(
			"newPasswordsNotEqual",
			CHANGE_SUBSCRIPTION_PASSWORD,
			BOTH),
	CHANGE_PASSWORD_CURRENTLY_NOT_POSSIBLE(
			"passwordChangeCurrentlyNotPossible",
			CHANGE_SUBSCRIPTION_PASSWORD,
			BOTH),
	/*
	 * Subscriber input errors caused by stuff on the login page.
	 */
	LOGIN_EMPTY_SUBSCRIBER_ADDRESS(
			"emptyLoginAddress",
			LOGIN,
			BOTH),
	LOGIN_EMPTY_SUBSCRIBER_PASSWORD(
			"emptyLoginPassword",
			LOGIN,
			BOTH),
	LOGIN_INVALID_SUBSCRIBER_PASSWORD(
			"invalidLoginPassword",
			LOGIN,
			BOTH),
    LOGIN_ILLEGAL_CHARS_IN_LISTSERV_PASSWORD(
            "loginIllegalCharsInLISTSERVPassword",
            LOGIN,
            BOTH),
	LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS(
			"unknownLoginAddress",
			LOGIN,
			STANDARD_ONLY,
			"subscriberAddress",
			LIST_OR_GROUP_NAME.mName),
	LOGIN_ADDRESS_CHANGE_PENDING(
			"loginAddressChangePending",
			LOGIN,
			BOTH,
			"subscriberAddress",
			"pendingAddress"),
	LOGIN_CURRENTLY_NOT_POSSIBLE(
			"loginCurrentlyNotPossible",
			LOGIN,
			BOTH),
	/*
	 * Subscriber input errors caused by stuff on the "request subscription password" page.
	 */
	REQUEST_PASSWORD_EMPTY_ADDRESS(
			"emptyRequestAddress",
			REQUEST_SUBSCRIPTION_PASSWORD,
			BOTH),
	REQUEST_PASSWORD_UNKNOWN_ADDRESS(
			"unknownRequestAddress",
			REQUEST_SUBSCRIPTION_PASSWORD,
			BOTH,
			"subscriberAddress"),
	REQUEST_PASSWORD_EMPTY_NEW_PASSWORD(
			"emptyNewPasswordExternal",
			REQUEST_SUBSCRIPTION_PASSWORD,
			BOTH),
	REQUEST_PASSWORD_EMPTY_NEW_PASSWORD_CONFIRMED(
			"emptyNewPasswordConfirmedExternal",
			REQUEST_SUBSCRIPTION_PASSWORD,
			BOTH),
	REQUEST_PASSWORD_NEW_PASSWORD_TOO_SHORT(
			"newPasswordTooShortExternal",
			REQUEST_SUBSCRIPTION_PASSWORD,
			BOTH,
			"minPasswordLength"),
	REQUEST_PASSWORD_NEW_PASSWORDS_NOT_EQUAL(
			"newPasswordsNotEqualExternal",
			REQUEST_SUBSCRIPTION_PASSWORD,
			BOTH),
    REQUEST_PASSWORD_ILLEGAL_CHARS_IN_LISTSERV_PASSWORD(
            "requestPasswordIllegalCharsInLISTSERVPassword",
            REQUEST_SUBSCRIPTION_PASSWORD,
            BOTH,
            "allowedCharactersInLISTSERVPassword"),
	/*
	 * Subscriber input errors caused by stuff on the "forward to friend" menu page
	 */
	FORWARD_TO_FRIEND_EMPTY_ADDRESSES(
			"emptyForwardToFriendAddresses",
			FORWARD_TO_FRIEND,
			BOTH),
	FORWARD_TO_FRIEND_INVALID_ADDRESS(
			"invalidForwardToFriendAddress",
			FORWARD_TO_FRIEND,
			BOTH,
			"address"),
	FORWARD_TO_FRIEND_EMPTY_SENDER_ADDRESS(
			"emptyForwardToFriendSenderAddress",
			FORWARD_TO_FRIEND,
			BOTH),
	FORWARD_TO_FRIEND_INVALID_SENDER_ADDRESS(
			"invalidForwardToFriendSenderAddress",
			FORWARD_TO_FRIEND,
			BOTH,
			"address"),
	/*
	 * Subscriber input errors caused by the given data on the outside of the standard LUI pages
	 */
	MISSING_SUBSCRIBE_PASSWORD(
			"missingSubscribePassword",
			OUTSIDE_SUBSCRIBE_ISSUES,
			BOTH),
	/*
	 * Deprecated errors; most of them have no error group or usage type.
	 */
	@Deprecated
	SUBSCRIBER_PASSWORD_TOO_LONG(
			"",
			null,
			null),
	@Deprecated
	CHANGE_PASSWORD_NEW_PASSWORD_TOO_LONG(
			"",
			null,
			null),
	@Deprecated
	REQUEST_PASSWORD_NEW_PASSWORD_TOO_LONG(
			"",
			null,
			null),
	@Deprecated
	SUBSCRIBER_ALREADY_ON_LIST(
			"",
			null,
			null),
	@Deprecated
	SUBSCRIBER_ALREADY_IN_CONTAINER(
			"",
			null,
			null),
	@Deprecated
	MEMBER_HAS_BEEN_DELETED(
			"",
			null,
			null),
	@Deprecated
	LOGIN_UNKNOWN_LIST_SUBSCRIBER_ADDRESS(
			"",
			null,
			null),
	@Deprecated
	SUBSCRIBE_STEP2_PASSWORD_NOT_EQUAL(
			"passwordInStep2NotEqual",
			EDIT_SUBSCRIBER_PROFILE_VALUES,
			BOTH),
	@Deprecated
	SUBSCRIBER_IN_CONTAINER_WITH_ADDRESS_CHANGE_PENDING(
			"",
			null,
			null),
	@Deprecated
	ADDRESS_OF_PREVIOUS_MEMBER_CHANGED(
			"",
			null,
			null),
	@Deprecated
	ADDRESS_OF_PREVIOUS_SUBSCRIBER_CHANGED(
			"",
			null,
			null),
	@Deprecated
	ADDRESS_CHANGE_PENDING(
			"",
			null,
			null),
	;

	/**
	 * The message group to which the error belongs.
	 */
	public final SubscriberInputErrorGroup mErrorGroup;

	/**
	 * The usage context for this message.
	 */
	public final UsageType mUsageType;

	/**
	 * The resource bundle key to create the end user name for this error.
	 */
	public final String mErrorNameKey;

	/**
	 * The resource bundle key to create the end user description text for this error.
	 */
	public final String mErrorDescriptionKey;

	/**
	 * The suffix used to resolve the error message text in the customization.
	 */
	public final String mErrorTextKeySuffix;

	/**
	 * The parameter names to be merged into the error message text.
	 */
	public final String[] mErrorTextMergeKeys;

	// Every active constant picks exactly one of these three values. The deprecated constants
	// built with null leave mUsageType null, so a switch over this field would throw
	// NullPointerException for them.
	public enum UsageType
	{
		/**
		 * Used by exactly two constants: SUBSCRIBER_HAS_BEEN_DELETED and
		 * MUST_SHOW_SUBSCRIBER_PASSWORD_FOR_STEP1.
		 */
		SINGLE_ONLY,
		/**
		 * Used by exactly three constants: SUBSCRIBER_ADDRESS_CHANGED,
		 * MUST_SHOW_PASSWORD_FOR_STEP1 and LOGIN_UNKNOWN_SUBSCRIBER_ADDRESS.
		 */
		STANDARD_ONLY,
		/**
		 * Every other constant that has a usage type uses this value, including the deprecated
		 * SUBSCRIBE_STEP2_PASSWORD_NOT_EQUAL.
		 */
		BOTH,
	}

	// Runs once per constant during class loading, in declaration order, before any static field
	// below is set. For that reason it may not read those sets. The first argument is only a base:
	// the three keys are built by prefixing it, so two constants given the same base would share
	// every key. The trailing varargs become mErrorTextMergeKeys.
	SubscriberInputErrorType(final String errorTextPartNameBase,
							 final SubscriberInputErrorGroup errorGroup,
							 final UsageType usageType,
							 final String... errorTextMergeKeys)
	{
		/*
		 * Configure the error group and usage type.
		 */
		mErrorGroup = errorGroup;
		// For the deprecated constants built with null, both this field and mErrorGroup stay null.
		// The exception is SUBSCRIBE_STEP2_PASSWORD_NOT_EQUAL, which keeps a real group and usage,
		// so a null check alone does not find every deprecated constant.
		mUsageType = usageType;

		/*
		 * Create the text key name for the end user name and description.
		 */
		mErrorNameKey = "hosted/customization.errName." + errorTextPartNameBase;
		// Example: INVALID_SUBSCRIBER_EMAIL_ADDRESS gives
		// "hosted/customization.errName.invalidSubscriberEMailAddress" for the name key above and
		// "hosted/customization.errDescription.invalidSubscriberEMailAddress" here.
		mErrorDescriptionKey = "hosted/customization.errDescription." + errorTextPartNameBase;
		// Stored as a suffix rather than a full key, with its leading dot, so it can be appended
		// to a prefix chosen elsewhere. Example: ".err.invalidSubscriberEMailAddress".
		mErrorTextKeySuffix = ".err." + errorTextPartNameBase;

		// The varargs array is stored as-is in a public final field; final fixes the reference,
		// but its elements can still be changed by any reader, and every user of the constant sees
		// the same array. A constant given no extra arguments gets a zero-length array, not null.
		// Order follows the declaration, e.g. NUMBER_FIELD_NUMBER_OUT_OF_RANGE yields
		// {"fieldDisplayName", "minValue", "maxValue"}. Entries taken from
		// LIST_OR_GROUP_NAME.mName reuse that placeholder's name, so the key merged here matches
		// the key that resolver uses.
		mErrorTextMergeKeys = errorTextMergeKeys;
	}


	// Enum static fields initialize after all constants exist, in textual order, so EnumSet.of can
	// safely name the constants here. This set holds three constants.
	private static final EnumSet<SubscriberInputErrorType> DEPRECATED_IN_8_2 = EnumSet.of(
			SUBSCRIBER_PASSWORD_TOO_LONG,
			CHANGE_PASSWORD_NEW_PASSWORD_TOO_LONG,
			REQUEST_PASSWORD_NEW_PASSWORD_TOO_LONG);

	// Holds nine constants, with no overlap with the set above.
	private static final EnumSet<SubscriberInputErrorType> DEPRECATED_IN_9_0 = EnumSet.of(
			SUBSCRIBER_ALREADY_ON_LIST,
			SUBSCRIBER_ALREADY_IN_CONTAINER,
			MEMBER_HAS_BEEN_DELETED,
			LOGIN_UNKNOWN_LIST_SUBSCRIBER_ADDRESS,
			SUBSCRIBE_STEP2_PASSWORD_NOT_EQUAL,
			SUBSCRIBER_IN_CONTAINER_WITH_ADDRESS_CHANGE_PENDING,
			ADDRESS_OF_PREVIOUS_MEMBER_CHANGED,
			ADDRESS_OF_PREVIOUS_SUBSCRIBER_CHANGED,
			ADDRESS_CHANGE_PENDING);

	// Public and mutable: it is an ordinary EnumSet, so any caller could add or remove members and
	// change the result for everyone. It starts empty and is filled only by the static block that
	// follows.
	public static final EnumSet<SubscriberInputErrorType> ALL_DEPRECATED = EnumSet.noneOf(SubscriberInputErrorType.class);
	// This block must stay after the two private sets and after this field. Java runs static
	// initializers in textual order, so placing it earlier would call addAll on null sets and fail
	// class loading with an initializer error.
	static
	{
		// The first addAll copies three constants into the union.
		ALL_DEPRECATED.addAll(DEPRECATED_IN_8_2);
		// The two private sets are disjoint, so the union holds twelve constants. That is exactly
		// every constant marked @Deprecated above, including the one that still has a group and
		// usage type.
		ALL_DEPRECATED.addAll(DEPRECATED_IN_9_0);
	}
}
