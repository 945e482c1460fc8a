package com.mitevik.lui.model.v06;

/**
 * Each constant pairs a delivery level with an interval. NOTHING is the only one with level NONE
 * and the only one with interval NEVER.
 */
public enum NotificationSubscriptionType {

	/** Don't send me anything */
	NOTHING(SubscriptionLevel.NONE, NotifyIntervalType.NEVER),
	/** Only notify me about alerts immediately as they occur */
	IMMEDIATELY_ALERTS_ONLY(SubscriptionLevel.ALERTS_ONLY, NotifyIntervalType.IMMEDIATELY),
	/** Notify me about all events as you decide that something needs attention */
	IMMEDIATELY_ALL(SubscriptionLevel.ALL, NotifyIntervalType.IMMEDIATELY),
	/** Only notify me once a week about alerts and not immediately */
	WEEKLY_ALERTS_ONLY(SubscriptionLevel.ALERTS_ONLY, NotifyIntervalType.WEEKLY),
	/** Only notify me once a week and not immediately */
	WEEKLY_ALL(SubscriptionLevel.ALL, NotifyIntervalType.WEEKLY),
	/** Only notify me once a month about alerts and not immediately */
	MONTHLY_ALERTS_ONLY(SubscriptionLevel.ALERTS_ONLY, NotifyIntervalType.MONTHLY),
	/** Only notify me once a month and not immediately */
	MONTHLY_ALL(SubscriptionLevel.ALL, NotifyIntervalType.MONTHLY);

	/**
	 * NONE suppresses the channel. ALERTS_ONLY limits the browser UI to ALERT severity.
	 */
	public static enum SubscriptionLevel {
		NONE,
		ALERTS_ONLY,
		ALL;
	}

	public final SubscriptionLevel mSubscriptionLevel;
	public final NotifyIntervalType mIntervalType;

	private NotificationSubscriptionType(SubscriptionLevel aSubscriptionLevel, NotifyIntervalType aIntervalType) {
		mSubscriptionLevel = aSubscriptionLevel;
		mIntervalType = aIntervalType;
	}

}
