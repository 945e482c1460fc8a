/*
 * Names each notification mail a list container can send, and derives from one suffix per constant
 * the four resource keys for its display name, description, subject and content. Callers can ask a
 * constant which merge keys its subject and content may use. The content set depends on whether a
 * logo is included and, for the welcome mail, on single-list mailing. createFromOld maps the four
 * legacy it019 types onto their counterparts, and getLegacyV1PlaceholderReplacementMergeKey turns
 * old V1 info placeholders into merge keys, returning null where none applies.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.NotificationMailMergeKey;
import com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver;

/**
 * The specific notification mail types available for the list container.
 */
public enum ListContainerNotificationMailType implements LoggingAwareObject, NotificationMailType {
	/**
	 * Confirmation mail for joining a member area.
	 */
	CONFIRM_MEMBER_AREA_JOIN("confirmMailForMemberAreaJoin"),
	/**
	 * Confirmation mail for a list subscription.
	 */
	CONFIRM_LIST_SUBSCRIPTION("confirmMailForListSubscription"),
	/**
	 * Single list version of CONFIRM_LIST_SUBSCRIPTION.
	 */
	CONFIRM_SUBSCRIPTION_SINGLE_LIST("confirmMailForSingleListSubscription"),
	/**
	 * Confirmation mail for an email address change.
	 */
	CONFIRM_ADDRESS_CHANGE("confirmMailForAddressChange"),
	/**
	 * Single list version of CONFIRM_ADDRESS_CHANGE.
	 */
	CONFIRM_ADDRESS_CHANGE_SINGLE_LIST("confirmMailForSingleListAddressChange"),
	/**
	 * Mail carrying the subscription password.
	 */
	SUBSCRIPTION_PASSWORD("subscriptionPasswordMail"),
	/**
	 * Single list version of SUBSCRIPTION_PASSWORD.
	 */
	SUBSCRIPTION_PASSWORD_SINGLE_LIST("singleListSubscriptionPasswordMail"),
	/**
	 * Confirmation mail for profile field changes. Contains the changed
	 * fields and a confirmation link.
	 */
	CONFIRM_EXTERNAL_PROFILE_EDIT("confirmMail"),
	/**
	 * Single list version of CONFIRM_EXTERNAL_PROFILE_EDIT.
	 */
	CONFIRM_EXTERNAL_PROFILE_EDIT_SINGLE_LIST("singleListConfirmMail"),
	/**
	 * Welcome mail for new subscribers.
	 */
	WELCOME_MAIL("welcomeMail"),
	/**
	 * The three deprecated constants pass a null suffix, so string concatenation gives keys that
	 * end in the text "null", and getContentMergeKeys throws an Error for them.
	 */
	@Deprecated
	FAREWELL_MAIL(null),
	@Deprecated
	WELCOME_MAIL_SINGLE_LIST(null),
	@Deprecated
	FAREWELL_MAIL_SINGLE_LIST(null);

	/**
	 * Set once per constant in the constructor; for example, WELCOME_MAIL gets the subject key
	 * hosted/subs.msg.subject.welcomeMail and the content key hosted/subs.msg.content.welcomeMail.
	 */
	public final String mNameResourceKey;
	public final String mDescriptionResourceKey;
	public final String mSubjectResourceKey;
	public final String mContentResourceKey;

	/**
	 * Builds all four keys by appending the same suffix to a fixed prefix, so the name,
	 * description, subject and content entries of one mail type always share their last segment.
	 */
	private ListContainerNotificationMailType(String commonResourceKey) {
		mNameResourceKey = "hosted/customization/viewNotificationMail.msg.name." + commonResourceKey;
		mDescriptionResourceKey = "hosted/customization/viewNotificationMail.msg.description." + commonResourceKey;
		mSubjectResourceKey = "hosted/subs.msg.subject." + commonResourceKey;
		mContentResourceKey = "hosted/subs.msg.content." + commonResourceKey;
	}

	/**
	 * Returns the merge keys that are allowed for particular mail type subject
	 * field.
	 *
	 * @return the allowed keys.
	 */
	public NotificationMailMergeKey[] getSubjectMergeKeys() {
		// Address change, password and profile edit mails, in both the list-container and
		// single-list forms, may only name the list or group in the subject.
		if (this == CONFIRM_ADDRESS_CHANGE || this == CONFIRM_ADDRESS_CHANGE_SINGLE_LIST ||
				this == SUBSCRIPTION_PASSWORD || this == SUBSCRIPTION_PASSWORD_SINGLE_LIST ||
				this == CONFIRM_EXTERNAL_PROFILE_EDIT || this == CONFIRM_EXTERNAL_PROFILE_EDIT_SINGLE_LIST) {
			return new NotificationMailMergeKey[] {
					NotificationMailMergeKey.LIST_OR_GROUP_NAME
			};
		} else if (this == CONFIRM_MEMBER_AREA_JOIN) {
			// Member area join is the only type whose subject is offered the dataset name.
			return new NotificationMailMergeKey[] {
					NotificationMailMergeKey.DATASET_NAME,
					NotificationMailMergeKey.LIST_NAME
			};
		} else if (this == CONFIRM_LIST_SUBSCRIPTION) {
			// Only the list-container subscription confirmation gets LIST_NAME alone; its
			// single-list form, CONFIRM_SUBSCRIPTION_SINGLE_LIST, falls through to the fallback
			// below.
			return new NotificationMailMergeKey[] {
					NotificationMailMergeKey.LIST_NAME
			};
		}

		// Fallback for every other constant, including the single-list subscription confirmation,
		// WELCOME_MAIL and the deprecated types. Each call builds a new array, so a caller that
		// changes it does not affect later calls.
		return new NotificationMailMergeKey[] {
				NotificationMailMergeKey.LIST_OR_GROUP_NAME
		};
	}

	/**
	 * Returns the merge keys that are allowed for particular mail type content
	 * block.
	 *
	 * @return the allowed merge keys.
	 */
	@NotNull
	public NotificationMailMergeKey[] getContentMergeKeys(final boolean includingLogo,
														  boolean singleListMailing) {
		// includingLogo only adds LOGO_URL to each set, and singleListMailing is read only for
		// WELCOME_MAIL. Each single-list constant shares its list-container branch, so the pair
		// always offers the same keys.
		switch (this) {
			case CONFIRM_ADDRESS_CHANGE:
			case CONFIRM_ADDRESS_CHANGE_SINGLE_LIST:
				if (includingLogo) {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.LIST_OR_GROUP_NAME,
							NotificationMailMergeKey.LOGO_URL,
							NotificationMailMergeKey.NEW_ADDRESS,
							NotificationMailMergeKey.CONFIRM_ADDRESS_LINK,
							NotificationMailMergeKey.ORIGINAL_ADDRESS
					};
				} else {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.LIST_OR_GROUP_NAME,
							NotificationMailMergeKey.NEW_ADDRESS,
							NotificationMailMergeKey.CONFIRM_ADDRESS_LINK,
							NotificationMailMergeKey.ORIGINAL_ADDRESS
					};
				}
			case CONFIRM_EXTERNAL_PROFILE_EDIT:
			case CONFIRM_EXTERNAL_PROFILE_EDIT_SINGLE_LIST:
				if (includingLogo) {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.LIST_OR_GROUP_NAME,
							NotificationMailMergeKey.LOGO_URL,
							NotificationMailMergeKey.CONFIRM_CHANGES_LINK,
							NotificationMailMergeKey.PROFILE_FIELDS
					};
				} else {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.LIST_OR_GROUP_NAME,
							NotificationMailMergeKey.CONFIRM_CHANGES_LINK,
							NotificationMailMergeKey.PROFILE_FIELDS
					};
				}
			// The password mail uses CONFIRM_CHANGES_LINK as its link key, the same key as the
			// profile edit mails.
			case SUBSCRIPTION_PASSWORD:
			case SUBSCRIPTION_PASSWORD_SINGLE_LIST:
				if (includingLogo) {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.LIST_OR_GROUP_NAME,
							NotificationMailMergeKey.LOGO_URL,
							NotificationMailMergeKey.CONFIRM_CHANGES_LINK
					};
				} else {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.LIST_OR_GROUP_NAME,
							NotificationMailMergeKey.CONFIRM_CHANGES_LINK
					};
				}
			case CONFIRM_LIST_SUBSCRIPTION:
			case CONFIRM_SUBSCRIPTION_SINGLE_LIST:
				if (includingLogo) {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.LIST_NAME,
							NotificationMailMergeKey.LOGO_URL,
							NotificationMailMergeKey.CONFIRM_SUBSCRIBE_LINK
					};
				} else {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.LIST_NAME,
							NotificationMailMergeKey.CONFIRM_SUBSCRIBE_LINK
					};
				}
			case CONFIRM_MEMBER_AREA_JOIN:
				if (includingLogo) {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.DATASET_NAME,
							NotificationMailMergeKey.LIST_NAME,
							NotificationMailMergeKey.LOGO_URL,
							NotificationMailMergeKey.CONFIRM_JOIN_LINK
					};
				} else {
					return new NotificationMailMergeKey[]{
							NotificationMailMergeKey.ADDRESS,
							NotificationMailMergeKey.DATASET_NAME,
							NotificationMailMergeKey.LIST_NAME,
							NotificationMailMergeKey.CONFIRM_JOIN_LINK
					};
				}
			// For WELCOME_MAIL, singleListMailing replaces the group-oriented set with the list
			// name and address; for example, singleListMailing true and includingLogo false gives
			// LIST_NAME, then ADDRESS.
			case WELCOME_MAIL:
				if (singleListMailing) {
					if (includingLogo) {
						return new NotificationMailMergeKey[]{
								NotificationMailMergeKey.LIST_NAME,
								NotificationMailMergeKey.ADDRESS,
								NotificationMailMergeKey.LOGO_URL
						};
					} else {
						return new NotificationMailMergeKey[]{
								NotificationMailMergeKey.LIST_NAME,
								NotificationMailMergeKey.ADDRESS
						};
					}
				} else {
					if (includingLogo) {
						return new NotificationMailMergeKey[]{
								NotificationMailMergeKey.LIST_OR_GROUP_NAME,
								NotificationMailMergeKey.LIST_OR_GROUP_DESCRIPTION,
								NotificationMailMergeKey.LIST_UNSUBSCRIBE_URL,
								NotificationMailMergeKey.SUBSCRIBER_WEBSITE_URL,
								NotificationMailMergeKey.LOGO_URL
						};
					} else {
						return new NotificationMailMergeKey[]{
								NotificationMailMergeKey.LIST_OR_GROUP_NAME,
								NotificationMailMergeKey.LIST_OR_GROUP_DESCRIPTION,
								NotificationMailMergeKey.LIST_UNSUBSCRIBE_URL,
								NotificationMailMergeKey.SUBSCRIBER_WEBSITE_URL
						};
					}
				}
			// Reached by FAREWELL_MAIL, WELCOME_MAIL_SINGLE_LIST and FAREWELL_MAIL_SINGLE_LIST, so
			// asking any of these for content keys throws an Error.
			default:
				throw new Error("Unhandled ListContainerNotificationMailType: " + this);
		}
	}

	/**
	 * Helper method to translate from the legacy it019 mail type to the list
	 * container types.
	 */
	public static ListContainerNotificationMailType createFromOld(final com.mitevik.lui.hosted.model.it019.NotificationMailType it019Type) {
		// Only these four legacy types have a counterpart. Any other value leaves the switch and
		// reaches the Error below, and a null argument makes the switch throw a
		// NullPointerException.
		switch (it019Type) {
			case CONFIRM_LIST_SUBSCRIPTION:
				return ListContainerNotificationMailType.CONFIRM_LIST_SUBSCRIPTION;
			case CONFIRM_ADDRESS_CHANGE:
				return ListContainerNotificationMailType.CONFIRM_ADDRESS_CHANGE;
			case SUBSCRIPTION_PASSWORD:
				return ListContainerNotificationMailType.SUBSCRIPTION_PASSWORD;
			case CONFIRM_MEMBER_AREA_JOIN:
				return ListContainerNotificationMailType.CONFIRM_MEMBER_AREA_JOIN;
		}

		throw new Error("Unhandled NotificationMailType: " + it019Type);
	}

	/**
	 * Appends the constant's name after a fixed prefix, for example "Notification Mail
	 * WELCOME_MAIL", and returns the same builder so that calls can be chained.
	 */
	@Override
	public StringBuilder appendLogMessagePart(final StringBuilder log) {
		log.append("Notification Mail ");
		log.append(this);
		return log;
	}

	/**
	 * A null result means the placeholder has no replacement for this mail type.
	 */
	@Override
	public NotificationMailMergeKey getLegacyV1PlaceholderReplacementMergeKey(final PageBlockContentResolver.V1InfoPlaceholder placeholder) {
		// Every constant has a case here, so the Error after the switch is reached only if a
		// constant is added without one.
		switch (this) {
			case CONFIRM_MEMBER_AREA_JOIN:
			case FAREWELL_MAIL:
			case FAREWELL_MAIL_SINGLE_LIST:
				return null;

			case CONFIRM_LIST_SUBSCRIPTION: // <-- list-container
			case CONFIRM_SUBSCRIPTION_SINGLE_LIST: // <-- single list
			case WELCOME_MAIL: // <-- list-container
			case WELCOME_MAIL_SINGLE_LIST: // <-- single list
				// In subscription and welcome mails, only the dataset-name placeholder is
				// replaced, and it becomes the list name.
				if (placeholder == PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME) {
					return NotificationMailMergeKey.LIST_NAME;
				}
				return null;

			case CONFIRM_ADDRESS_CHANGE:
			case CONFIRM_ADDRESS_CHANGE_SINGLE_LIST:
			case CONFIRM_EXTERNAL_PROFILE_EDIT:
			case CONFIRM_EXTERNAL_PROFILE_EDIT_SINGLE_LIST:
			case SUBSCRIPTION_PASSWORD:
			case SUBSCRIPTION_PASSWORD_SINGLE_LIST:
				// In address change, profile edit and password mails, the dataset, list and
				// hosted-object name placeholders all become the list-or-group name.
				if (placeholder == PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME
						|| placeholder == PageBlockContentResolver.V1InfoPlaceholder.LIST_NAME
						|| placeholder == PageBlockContentResolver.V1InfoPlaceholder.HOSTED_OBJECT_NAME) {
					return NotificationMailMergeKey.LIST_OR_GROUP_NAME;
				}
				return null;
		}

		throw new Error("Unhandled ListContainerNotificationMailType: " + this);
	}
}
