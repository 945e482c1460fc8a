/*
 * Represents a recipient warehouse health notification for one owner, tied to two subscriptions:
 * one for email and one for the in-app inbox. The constructor derives the schedule interval, the
 * email status and inbox visibility from those two subscriptions. getNextScheduledInstance creates
 * the follow-up notification with a new queue id, the owner's current time zone and week start,
 * and the same subscriptions. Content and the mail delivery wrapper are built lazily on first use
 * and then reused.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.NotificationsQueue;
import com.mitevik.lui.model.QueuableNotificationMailDelivery;
import com.mitevik.lui.model.QueuableRecipientWarehouseHealthNotificationMailDelivery;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotificationSubscriptionType.SubscriptionLevel;
import com.mitevik.lui.model.v06.NotifyMessageContentData.NotificationOwnerDeletedException;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.util.TimeZone;

public class NotificationAboutRecipientWarehouseHealth extends Notification {
	private static final long serialVersionUID = -9093050340981202895L;

	private NotificationSubscriptionType mEmailSubscriptionType;
	private NotificationSubscriptionType mNotificationSubscriptionType;

	/**
	 * Transient, so default serialization leaves it out; getQueuableMailDelivery rebuilds it
	 * whenever it is null.
	 */
	private transient QueuableNotificationMailDelivery mQeueableDelivery;

	public NotificationAboutRecipientWarehouseHealth(int aId, int aOwnerRef, TimeZone aOwnerTimeZone, boolean aSundayFirstDayOfWeek,
			NotificationSubscriptionType aEmailSubscriptionType,
			NotificationSubscriptionType aNotificationSubscriptionType) {
		// Public entry point that passes -1 as the scheduled time, while successors built in
		// getNextScheduledInstance pass the current instance's time instead.
		this(aId, aOwnerRef, aOwnerTimeZone, aSundayFirstDayOfWeek, aEmailSubscriptionType, aNotificationSubscriptionType, -1);
	}

	private NotificationAboutRecipientWarehouseHealth(int aId, int aOwnerRef,
			TimeZone aOwnerTimeZone, boolean aSundayFirstDayOfWeek,
			NotificationSubscriptionType aEmailSubscriptionType,
			NotificationSubscriptionType aNotificationSubscriptionType, long aScheduledTime) {
		super(aId, aOwnerRef, getNotifyIntervalType(aEmailSubscriptionType, aNotificationSubscriptionType), aOwnerTimeZone, aSundayFirstDayOfWeek,
				aScheduledTime);
		mEmailSubscriptionType = aEmailSubscriptionType;
		mNotificationSubscriptionType = aNotificationSubscriptionType;
		// An email subscription of NOTHING marks the email as DELIVERED, so no mail is pending;
		// any other level, e.g. WEEKLY_ALL, leaves it SCHEDULED.
		mEmailStatus = mEmailSubscriptionType.mSubscriptionLevel != SubscriptionLevel.NONE ? EmailStatus.SCHEDULED : EmailStatus.DELIVERED;
		mMustShowInNotifyMessagesInbox = mNotificationSubscriptionType.mSubscriptionLevel != SubscriptionLevel.NONE;
	}

	/**
	 * The email subscription wins unless its level is NONE: email NOTHING with inbox
	 * WEEKLY_ALERTS_ONLY gives WEEKLY, while email MONTHLY_ALL gives MONTHLY whatever the inbox
	 * choice.
	 */
	private static NotifyIntervalType getNotifyIntervalType(NotificationSubscriptionType aEmailSubscriptionType, NotificationSubscriptionType aNotificationSubscriptionType) {
		if (aEmailSubscriptionType.mSubscriptionLevel != SubscriptionLevel.NONE) {
			return aEmailSubscriptionType.mIntervalType;
		}
		return aNotificationSubscriptionType.mIntervalType;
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
		// Each successor takes a fresh id from the queue rather than reusing mId.
		Integer id = NotificationsQueue.getInstance().getNextId();
		return new NotificationAboutRecipientWarehouseHealth(id.intValue(), mOwnerRef, ownerTZ, sundayFirstDayOfWeek, mEmailSubscriptionType, mNotificationSubscriptionType, mScheduledTime);
	}

	@Override
	public Integer[] getUserRefsToNotifyInBrowserUI() throws InternalServerException {
		if (LUIMain.getUserCache().getUser(mOwnerRef) != null) {
			// The owner is the only possible recipient, and only while still in the user cache;
			// with ALERTS_ONLY the content must also have ALERT severity, which may build the
			// content first, while ALL and NONE skip that check.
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
			// If the owner is gone the exception is swallowed, mContentData stays null and null is
			// returned, so a later call tries to build it again.
			try {
				mContentData = new NotifyMessageContentRecipientWarehouseHealth(LUIMain.getUserCache().getUser(mOwnerRef), mScheduledTime);
				// store() runs only on the call that actually builds the content.
				this.store();
			} catch (NotificationOwnerDeletedException e) {
			}
		}
		return mContentData;
	}

	@Override
	public QueuableNotificationMailDelivery getQueuableMailDelivery() {
		if (mQeueableDelivery == null) {
			mQeueableDelivery = new QueuableRecipientWarehouseHealthNotificationMailDelivery(String.valueOf(mId), this);
		}
		return mQeueableDelivery;
	}

}
