/*
 * Represents a tracking statistics notification for one owner with its own interval type, plus an
 * email and an inbox subscription. The constructor marks email and inbox delivery active only when
 * the matching subscription has this same interval and a level other than NONE.
 * getNextScheduledInstance builds the successor with a new queue id, the owner's current time zone
 * and week start, the same interval and subscriptions, and this instance's scheduled time. Content
 * data and the mail delivery wrapper are created lazily and kept.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.NotificationsQueue;
import com.mitevik.lui.model.QueuableNotificationMailDelivery;
import com.mitevik.lui.model.QueuableTrackingStatisticsNotificationMailDelivery;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotificationSubscriptionType.SubscriptionLevel;
import com.mitevik.lui.model.v06.NotifyMessageContentData.NotificationOwnerDeletedException;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.util.TimeZone;

public class NotificationAboutTrackingStatistics extends Notification {
	private static final long serialVersionUID = -9093050340981202895L;

	/**
	 * Kept here as well as passed to the superclass, because the content data and the successor
	 * both need it.
	 */
	private NotifyIntervalType mIntervalType;

	private NotificationSubscriptionType mEmailSubscriptionType;
	private NotificationSubscriptionType mNotificationSubscriptionType;

	/**
	 * Left out of default serialization; getQueuableMailDelivery recreates it on demand.
	 */
	private transient QueuableNotificationMailDelivery mQeueableDelivery;

	public NotificationAboutTrackingStatistics(int aId, int aOwnerRef, TimeZone aOwnerTimeZone, boolean aSundayFirstDayOfWeek,
			NotifyIntervalType aIntervalType,
			NotificationSubscriptionType aEmailSubscriptionType,
			NotificationSubscriptionType aNotificationSubscriptionType) {
		// Passes -1 as the scheduled time.
		this(aId, aOwnerRef, aOwnerTimeZone, aSundayFirstDayOfWeek, aIntervalType, aEmailSubscriptionType, aNotificationSubscriptionType, -1);
	}

	public NotificationAboutTrackingStatistics(int aId, int aOwnerRef, TimeZone aOwnerTimeZone, boolean aSundayFirstDayOfWeek,
			NotifyIntervalType aIntervalType,
			NotificationSubscriptionType aEmailSubscriptionType,
			NotificationSubscriptionType aNotificationSubscriptionType, long aScheduledTime) {
		super(aId, aOwnerRef, aIntervalType, aOwnerTimeZone, aSundayFirstDayOfWeek, aScheduledTime);
		mIntervalType = aIntervalType;
		mEmailSubscriptionType = aEmailSubscriptionType;
		// Example: interval WEEKLY with email WEEKLY_ALERTS_ONLY gives SCHEDULED; the same
		// interval with MONTHLY_ALL or NOTHING gives DELIVERED, so no mail is pending.
		mEmailStatus = mEmailSubscriptionType.mIntervalType == mIntervalType && mEmailSubscriptionType.mSubscriptionLevel != SubscriptionLevel.NONE ? EmailStatus.SCHEDULED : EmailStatus.DELIVERED;
		mNotificationSubscriptionType = aNotificationSubscriptionType;
		// Same rule for the inbox: the subscription's interval must equal this notification's
		// interval and its level must not be NONE.
		mMustShowInNotifyMessagesInbox = mNotificationSubscriptionType.mIntervalType == mIntervalType && mNotificationSubscriptionType.mSubscriptionLevel != SubscriptionLevel.NONE;
	}

	@Override
	public Notification getNextScheduledInstance() throws InternalServerException {
		User owner = LUIMain.getUserCache().getUser(mOwnerRef);
		if (owner == null) {
			// notification owner deleted
			return null; // no more notifications for deleted owners
		}
		final PreferencesUser ownerPreferences = PreferencesUser.getPreferences(owner);
		final TimeZone ownerTZ = TimeZoneUtil.getPreferredTimeZone(owner);
		final boolean sundayFirstDayOfWeek = TimeZoneUtil.isSundayFirstDayOfWeek(ownerPreferences);
		Integer id = NotificationsQueue.getInstance().getNextId();
		return new NotificationAboutTrackingStatistics(id.intValue(), mOwnerRef, ownerTZ, sundayFirstDayOfWeek, mIntervalType, mEmailSubscriptionType, mNotificationSubscriptionType, mScheduledTime);
	}

	@Override
	public Integer[] getUserRefsToNotifyInBrowserUI() throws InternalServerException {
		if (LUIMain.getUserCache().getUser(mOwnerRef) != null) {
			// The owner is the only recipient, and only while present in the user cache; an
			// ALERTS_ONLY subscription additionally needs ALERT severity in the content.
			final boolean ownerOnly = getNotificationSubscriptionLevel() == SubscriptionLevel.ALERTS_ONLY;
			if (!ownerOnly || this.getContentData().mSeverity == NotifySeverity.ALERT) {
				return new Integer[] { mOwnerRef };
			}
		}
		return null; // nobody
	}

	public SubscriptionLevel getEmailSubscriptionLevel() {
		return mEmailSubscriptionType.mSubscriptionLevel;
	}

	public SubscriptionLevel getNotificationSubscriptionLevel() {
		return mNotificationSubscriptionType.mSubscriptionLevel;
	}

	@Override
	public NotifyMessageContentData getContentData() throws InternalServerException {
		if (mContentData == null) {
			// Content depends on the owner and the interval type; if the owner is missing the
			// exception is swallowed, null is returned and the next call retries.
			try {
				mContentData = new NotifyMessageContentDataTrackingStatistics(LUIMain.getUserCache().getUser(mOwnerRef), mIntervalType);
				// store() runs only when the content was just built.
				this.store();
			} catch (NotificationOwnerDeletedException e) {
			}
		}
		return mContentData;
	}

	@Override
	public QueuableNotificationMailDelivery getQueuableMailDelivery() {
		if (mQeueableDelivery == null) {
			mQeueableDelivery = new QueuableTrackingStatisticsNotificationMailDelivery(String.valueOf(mId), this);
		}
		return mQeueableDelivery;
	}

}
