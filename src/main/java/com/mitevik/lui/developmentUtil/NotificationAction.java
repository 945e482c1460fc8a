/*
 * Struts2 action methods, each run through execute with REQUIRE_LOGIN inside the gatekeeper. Each
 * triggers one kind of notification and then returns "referer" when the request has a Referer
 * header, exposed through getRefererURL, or "explorer" otherwise. Two methods act on the MailJob
 * stored in the session. The weekly methods build a notification for the current user, hand it to
 * the delivery worker, and delete its registry entry so it is not kept.
 */
package com.mitevik.lui.developmentUtil;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.NotificationsQueue;
import com.mitevik.lui.model.QueuableRecipientWarehouseHealthNotificationMailDelivery;
import com.mitevik.lui.model.QueuableTrackingStatisticsNotificationMailDelivery;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.NotificationAboutRecipientWarehouseHealth;
import com.mitevik.lui.model.v06.NotificationAboutTrackingStatistics;
import com.mitevik.lui.model.v06.NotificationSubscriptionType;
import com.mitevik.lui.model.v06.NotifyIntervalType;
import com.mitevik.lui.model.v06.NotifyMessagesInbox;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.servlet.TimeZoneUtil;

/**
 * Action to trigger notifications from html (e.g. for development/debug purposes)
 */
public class NotificationAction extends LUIStruts2ActionBase
{
	/**
	 * Set from the request's Referer header on each call and read back through getRefererURL.
	 */
	private String mRefererURL;

	public String deliveryNotification() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			// The gatekeeper is left when the try block closes, including on exceptions.
			try (Gatekeeper trier = LUIMain.GATEKEEPER.enter()) {
				// The session must hold a MailJob under MailJob.SESSION_KEY; its delivery
				// notification is sent directly.
				MailJob job = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
				job.sendDeliveryNotification();

				mRefererURL = mRequest.getHeader("Referer");
				if (mRefererURL != null)
					return "referer";
				else
					return "explorer";
			}
		});
	}

	public String trackingStatisticsNotification() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			try (Gatekeeper trier = LUIMain.GATEKEEPER.enter()) {
				MailJob job = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
				// The current time is passed as the timestamp for the statistics.
				job.sendTrackingStatisticsNotification(System.currentTimeMillis());

				mRefererURL = mRequest.getHeader("Referer");
				if (mRefererURL != null)
					return "referer";
				else
					return "explorer";
			}
		});
	}

	public String weeklyTrackingStatisticsNotification() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			try (Gatekeeper trier = LUIMain.GATEKEEPER.enter()) {
				// The queue's next ID serves as the notification ID and, as a string, as the
				// delivery's key.
				Integer id = NotificationsQueue.getInstance().getNextId();
				NotificationAboutTrackingStatistics notification = new NotificationAboutTrackingStatistics(
						id,
						mCurrentUser.getmRef(),
						TimeZoneUtil.getPreferredTimeZone(mCurrentUser), 
						false,
						NotifyIntervalType.WEEKLY,
						NotificationSubscriptionType.WEEKLY_ALL,
						NotificationSubscriptionType.WEEKLY_ALL);

				QueuableTrackingStatisticsNotificationMailDelivery qem = new QueuableTrackingStatisticsNotificationMailDelivery(String.valueOf(id), notification);
				// The worker tries to send at once and keeps the delivery in its pool if sending
				// fails.
				NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(qem, null);
				// Only this weekly notification is also added to the current user's cached inbox;
				// the warehouse-health one below is not.
				NotifyMessagesInbox messagesInbox = NotifyMessagesInbox.getFromCache(mCurrentUser.getmRef(), true);
				messagesInbox.addNotification(notification);

				// We do not store it!
				LUIMain.getRegistry().delete(
						LUIReg.Key.NOTIFICATION.subkeyForScope(notification.mOwnerRef),
						LUIReg.Entry.make(Integer.valueOf(notification.mId))
					);

				mRefererURL = mRequest.getHeader("Referer");
				if (mRefererURL != null)
					return "referer";
				else
					return "explorer";
			} catch (ListRecipients.InvalidZeroRecipientsException e) {
				throw new InternalServerException("Error sending email notification", e);
			} 	
		});	
	}

	public String weeklyWarehouseHealthNotificationEmail() {
		return execute(Struts2Action.SessionMode.REQUIRE_LOGIN, () -> {
			try (Gatekeeper trier = LUIMain.GATEKEEPER.enter()) {
				Integer id = NotificationsQueue.getInstance().getNextId();
				NotificationAboutRecipientWarehouseHealth notification = new NotificationAboutRecipientWarehouseHealth(
						id, 
						mCurrentUser.getmRef(), 
						TimeZoneUtil.getPreferredTimeZone(mCurrentUser),
						false,
						NotificationSubscriptionType.WEEKLY_ALL,
						NotificationSubscriptionType.WEEKLY_ALL );

				// Same send path as the weekly tracking statistics notification, with no inbox
				// entry.
				QueuableRecipientWarehouseHealthNotificationMailDelivery qem = new QueuableRecipientWarehouseHealthNotificationMailDelivery(String.valueOf(id), notification);
				NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(qem, null);

				// we do not store it!
				LUIMain.getRegistry().delete(
						LUIReg.Key.NOTIFICATION.subkeyForScope(notification.mOwnerRef),
						LUIReg.Entry.make(Integer.valueOf(notification.mId))
					);
				mRefererURL = mRequest.getHeader("Referer");
				if (mRefererURL != null)
					return "referer";
				else
					return "explorer";
			} catch (ListRecipients.InvalidZeroRecipientsException e) {
				throw new InternalServerException("Error sending email notification", e);
			} 	
		});	
	}

	public String getRefererURL() { return mRefererURL; }


}
