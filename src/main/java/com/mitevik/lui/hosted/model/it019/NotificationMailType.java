/*
 * Maps each of the four notification mail kinds to the resource keys for its name, description,
 * subject and content, and to the merge keys that its subject and content may use. For the two
 * confirmation kinds, the description key, content key and content merge keys depend on whether
 * the list container defines the subscriber password itself; if it does, variants that include the
 * system password are chosen. Every switch ends by throwing Error for an unhandled constant, so a
 * new constant needs a case added to each switch here and in MergeKey.
 */
package com.mitevik.lui.hosted.model.it019;

@Deprecated
public enum NotificationMailType
{
	SUBSCRIPTION_PASSWORD,
	CONFIRM_MEMBER_AREA_JOIN,
	CONFIRM_LIST_SUBSCRIPTION,
	CONFIRM_ADDRESS_CHANGE;

	/**
	 * Depends only on the constant; no container is consulted.
	 */
	public String getNameResourceKey()
	{
		switch (this)
		{
			case SUBSCRIPTION_PASSWORD:
				return "hosted/customization/viewNotificationMail.msg.name.subscriptionPasswordMail";
			case CONFIRM_MEMBER_AREA_JOIN:
				return "hosted/customization/viewNotificationMail.msg.name.confirmMailForMemberAreaJoin";
			case CONFIRM_LIST_SUBSCRIPTION:
				return "hosted/customization/viewNotificationMail.msg.name.confirmMailForListSubscription";
			case CONFIRM_ADDRESS_CHANGE:
				return "hosted/customization/viewNotificationMail.msg.name.confirmMailForAddressChange";
			default:
				// somebody must have forgotten to add a case here after adding a new notification type...
				throw new Error("Unhandled NotificationMailType: " + toString());
		}	// switch()
	}	// public String getNameResourceKey()

	/**
	 * The container is read only for CONFIRM_MEMBER_AREA_JOIN and CONFIRM_LIST_SUBSCRIPTION. For
	 * the other two kinds it is never dereferenced.
	 */
	public String getDescriptionResourceKey(final ListContainer listContainer)
	{
		switch (this)
		{
			case SUBSCRIPTION_PASSWORD:
				return "hosted/customization/viewNotificationMail.msg.description.subscriptionPasswordMail";
			case CONFIRM_MEMBER_AREA_JOIN:
				// The system-password variant uses a subscribe.msg key rather than a
				// viewNotificationMail key.
				if (listContainer.ismPasswordDefinedBySystem())
					return "hosted/customization/subscribe.msg.description.confirmMailForMemberAreaJoinIncludingSystemPassword";
				else
					return "hosted/customization/viewNotificationMail.msg.description.confirmMailForMemberAreaJoin";
			case CONFIRM_LIST_SUBSCRIPTION:
				if (listContainer.ismPasswordDefinedBySystem())
					return "hosted/customization/subscribe.msg.description.confirmMailForListSubscriptionIncludingSystemPassword";
				else
					return "hosted/customization/viewNotificationMail.msg.description.confirmMailForListSubscription";
			case CONFIRM_ADDRESS_CHANGE:
				return "hosted/customization/viewNotificationMail.msg.description.confirmMailForAddressChange";
			default:
				// somebody must have forgotten to add a case here after adding a new notification type...
				throw new Error("Unhandled NotificationMailType: " + toString());
		}	// switch()
	}	// public String getDescriptionResourceKey()

	/**
	 * Returns a newly built array on each call, in the order defined in
	 * MergeKey.getContentMergeKeysForType.
	 */
	public MergeKey[] getContentMergeKeys(final ListContainer listContainer)
	{
		return MergeKey.getContentMergeKeysForType(this, listContainer);
	}	// public MergeKey[] getContentMergeKeys()

	public String getSubjectResourceKey()
	{
		switch (this)
		{
			case SUBSCRIPTION_PASSWORD:
				return "hosted/subs/requestPassword.msg.subject.subscriptionPasswordMail";
			case CONFIRM_MEMBER_AREA_JOIN:
				return "hosted/subs/subscribe.msg.subject.confirmMailForMemberAreaJoin";
			case CONFIRM_LIST_SUBSCRIPTION:
				return "hosted/subs/subscribe.msg.subject.confirmMailForListSubscription";
			case CONFIRM_ADDRESS_CHANGE:
				return "hosted/subs/subscribe.msg.subject.confirmMailForAddressChange";
			default:
				// somebody must have forgotten to add a case here after adding a new notification type...
				throw new Error("Unhandled NotificationMailType: " + toString());
		}	// switch()
	}	// public String getSubjectResourceKey()

	public MergeKey getSubjectMergeKey()
	{
		return MergeKey.getSubjectMergeKey(this);
	}	// public MergeKey getSubjectMergeKey()

	/**
	 * Picks a password-including content key under the same container test as the description and
	 * merge keys, so that the template and its listed merge keys stay in step.
	 */
	public String getContentResourceKey(final ListContainer listContainer)
	{
		switch (this)
		{
			case SUBSCRIPTION_PASSWORD:
				return "hosted/subs/requestPassword.msg.content.subscriptionPasswordMail";
			case CONFIRM_MEMBER_AREA_JOIN:
				if (listContainer.ismPasswordDefinedBySystem())
					return "hosted/subs/subscribe.msg.content.confirmMailForMemberAreaJoinIncludingSystemPassword";
				else
					return "hosted/subs/subscribe.msg.content.confirmMailForMemberAreaJoin";
			case CONFIRM_LIST_SUBSCRIPTION:
				if (listContainer.ismPasswordDefinedBySystem())
					return "hosted/subs/subscribe.msg.content.confirmMailForListSubscriptionIncludingSystemPassword";
				else
					return "hosted/subs/subscribe.msg.content.confirmMailForListSubscription";
			case CONFIRM_ADDRESS_CHANGE:
				return "hosted/subs/subscribe.msg.content.confirmMailForAddressChange";
			default:
				// somebody must have forgotten to add a case here after adding a new notification type...
				throw new Error("Unhandled NotificationMailType: " + toString());
		}	// switch()
	}	// public String getContentResourceKey()

	/**
	 * Describes a placeholder: mName is what a template uses, mRequired flags it as required, and
	 * mDescriptionKey points to its help text. Several constants share a placeholder but differ in
	 * help text. The three confirm links, for example, all use "confirmLink" but have separate
	 * description keys.
	 */
	static public class MergeKey
	{
		private static final MergeKey	DATASET_NAME				= new MergeKey("datasetName", false);
		private static final MergeKey	LIST_NAME					= new MergeKey("listName", false);

		private static final MergeKey	LOGIN_LINK					= new MergeKey("loginLink", false);
		private static final MergeKey	CONFIRM_ADDRESS_LINK		= new MergeKey("confirmLink", true, "confirmAddressLink");
		private static final MergeKey	CONFIRM_JOIN_LINK			= new MergeKey("confirmLink", true, "confirmJoinLink");
		private static final MergeKey	CONFIRM_SUBSCRIBE_LINK		= new MergeKey("confirmLink", true, "confirmSubscribeLink");

		private static final MergeKey	ADDRESS						= new MergeKey("subscriberAddress", false);
		private static final MergeKey	CURRENT_ADDRESS				= new MergeKey("subscriberAddress", false, "currentSubscriberAddress");
		private static final MergeKey	NEW_ADDRESS					= new MergeKey("pendingAddress", false);
		private static final MergeKey	ORIGINAL_ADDRESS			= new MergeKey("originalAddress", false);

		private static final MergeKey	SYSTEM_DEFINED_PASSWORD		= new MergeKey("subscriberPassword", true, "systemDefinedSubscriberPassword");
		private static final MergeKey	REQUESTED_PASSWORD			= new MergeKey("subscriberPassword", true, "requestedSubscriberPassword");

		public final String				mName;
		public final boolean			mRequired;
		public final String				mDescriptionKey;

		/**
		 * The description key is derived from the placeholder name, so "datasetName" gives
		 * "hosted/customization/subscribe.msg.mergeKey.datasetName".
		 */
		private MergeKey(final String name, final boolean required)
		{
			this.mName = name;
			this.mRequired = required;
			this.mDescriptionKey = "hosted/customization/subscribe.msg.mergeKey." + name;
		}	// private MergeKey(String name, boolean required)

		/**
		 * Lets constants that share a placeholder name carry different description keys.
		 */
		private MergeKey(final String name, final boolean required, final String descriptionName)
		{
			this.mName = name;
			this.mRequired = required;
			this.mDescriptionKey = "hosted/customization/subscribe.msg.mergeKey." + descriptionName;
		}	// private MergeKey(String name, boolean required, final String descriptionName)

		/**
		 * Only the link and password keys are built with required set to true. When the container
		 * defines the password, SYSTEM_DEFINED_PASSWORD is appended as a fourth key for both
		 * confirmation kinds.
		 */
		private static MergeKey[] getContentMergeKeysForType(	final NotificationMailType type,
																final ListContainer listContainer)
		{
			switch (type)
			{
				case SUBSCRIPTION_PASSWORD:
					return new MergeKey[] { DATASET_NAME, LOGIN_LINK, ADDRESS, REQUESTED_PASSWORD };
				case CONFIRM_MEMBER_AREA_JOIN:
					if (listContainer.ismPasswordDefinedBySystem())
						return new MergeKey[] { ADDRESS, DATASET_NAME, CONFIRM_JOIN_LINK, SYSTEM_DEFINED_PASSWORD };
					else
						return new MergeKey[] { ADDRESS, DATASET_NAME, CONFIRM_JOIN_LINK };
				case CONFIRM_LIST_SUBSCRIPTION:
					if (listContainer.ismPasswordDefinedBySystem())
						return new MergeKey[] { ADDRESS, LIST_NAME, CONFIRM_SUBSCRIBE_LINK, SYSTEM_DEFINED_PASSWORD };
					else
						return new MergeKey[] { ADDRESS, LIST_NAME, CONFIRM_SUBSCRIBE_LINK };
				case CONFIRM_ADDRESS_CHANGE:
					// The current address uses the "subscriberAddress" placeholder, while the new
					// address uses "pendingAddress".
					return new MergeKey[] { CURRENT_ADDRESS, NEW_ADDRESS, CONFIRM_ADDRESS_LINK, ORIGINAL_ADDRESS };
				default:
					// somebody must have forgotten to add a case here after adding a new notification type...
					throw new Error("Unhandled NotificationMailType: " + type.toString());
			}	// switch()
		}	// private static MergeKey[] getContentMergeKeysForType()

		/**
		 * Every kind except CONFIRM_LIST_SUBSCRIPTION uses the dataset name in the subject; the
		 * list subscription mail uses the list name instead.
		 */
		public static MergeKey getSubjectMergeKey(final NotificationMailType type)
		{
			switch (type)
			{
				case SUBSCRIPTION_PASSWORD:
					return DATASET_NAME;
				case CONFIRM_MEMBER_AREA_JOIN:
					return DATASET_NAME;
				case CONFIRM_LIST_SUBSCRIPTION:
					return LIST_NAME;
				case CONFIRM_ADDRESS_CHANGE:
					return DATASET_NAME;
				default:
					// somebody must have forgotten to add a case here after adding a new notification type...
					throw new Error("Unhandled NotificationMailType: " + type.toString());
			}	// switch()
		}	// public static MergeKey getSubjectMergeKey()
	}	// static public class MergeKey
}	// public enum NotificationMailType
