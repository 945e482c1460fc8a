package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.v06.Notification;
import com.mitevik.lui.model.v06.NotificationAboutRecipientWarehouseHealth;
import com.mitevik.lui.model.v06.NotificationAboutTrackingStatistics;
import com.mitevik.lui.model.v06.NotifyMessagesInbox;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Holds the queue of notifications and processes each one when it is due.
 */
public class NotificationsQueue extends Thread {
  private static NotificationsQueue sInstance = null;

  public static synchronized NotificationsQueue getInstance() {
    if (sInstance == null) {
      sInstance = new NotificationsQueue();
    }

    return sInstance;
  }

  public static void startNotificationsQueue() {
    if (sInstance == null) {
      getInstance().start();
    }
  }

  /**
   * List of {@link Notification}, sorted by time to deliver notification.
   */
  private LinkedList<Notification> mQueue = new LinkedList<>();

  private NotificationsQueue() {
    super("NotificationsQueue");
  }

  @Override
  public synchronized void run() {
    final LUIReg registry = LUIMain.getRegistry();

    try {
      LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Starting up");
      LUIMain.waitForRunning();

      // load enqueued notifications from registry
      try {
        for (final LUIReg.Key accountKey : registry.getSubkeys(LUIReg.Key.NOTIFICATION.subkeyForSingle())) {
          for (final LUIReg.Entry key : registry.getEntries(accountKey)) {
            try {
              final Notification notification = (Notification) registry.get(accountKey, key);
              this.add(notification, false);
            } catch (final ZXObjectStoreException ex) {
              LUIMain.sLogger.logAndNotify(NotificationsQueue.class.getSimpleName() + ": Unable to read notification entry " +
                  accountKey + "\u0006" + key + ": "
                  + Util.getStackTrace(ex));
            }
          }
        }
      } catch (final ZXObjectStoreException ex) {
        LUIMain.sLogger.logAndNotify(NotificationsQueue.class.getSimpleName() + ": Error getting accounts for initialization: "
            + Util.getStackTrace(ex));
      }
    } catch (Error | RuntimeException e) {
      LUIMain.sLogger.logAndNotify(NotificationsQueue.class.getSimpleName() + ": Unrecoverable error during initialization: "
          + Util.getStackTrace(e));
      throw e;
    }

    try {
      wait(10000);
      LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Starting to process notifications");

      while (true) {
        if (!this.mQueue.isEmpty()) {
          try {
            final Notification notification = this.mQueue.getFirst();

            long currentTime = System.currentTimeMillis();
            if (notification.mScheduledTime > currentTime) {
              LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": " + notification.getClass().getSimpleName() +
                  " scheduled for processing at " + new Date(notification.mScheduledTime) + ", waiting.");

              wait(notification.mScheduledTime - currentTime);
              continue;
            }
            //time has come to actually process.

            try (final Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
              if (notification.getContentData() != null) {
                if (notification.mEmailStatus != Notification.EmailStatus.DELIVERED) {
                  this.sendNotificationEmail(notification);
                }

                if (notification.mMustShowInNotifyMessagesInbox) {
                  this.forwardNotificationToUserMessagesInboxes(notification);
                }
              } else {
                //notifications without content data are only deleted from the registry
                registry.delete(LUIReg.Key.NOTIFICATION.subkeyForScope(notification.mOwnerRef),
                    LUIReg.Entry.make(notification.mId));
              }

              this.mQueue.removeFirst();
            }
          } catch (final Error | InternalServerException | RuntimeException | ZXObjectStoreException e) {
            LUIMain.sLogger.logAndNotify("Severe error when trying to process notification: " + Util.getStackTrace(e));
            this.mQueue.removeFirst();
          }
        } else {
          LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Empty, waiting for next notification");
          wait();
        }
      }
    } catch (final InterruptedException ie) {
    } catch (Error | RuntimeException e) {
      LUIMain.sLogger.logAndNotify(NotificationsQueue.class.getSimpleName() + ": Unrecoverable error: " + Util.getStackTrace(e));
      throw e;
    }
  }

  /**
   * Retrieve the next free id for a notification
   */
  public synchronized Integer getNextId() throws InternalServerException {
    try {
      Integer id = (Integer) LUIMain.getRegistry().get(LUIReg.Key.NOTIFICATION, LUIReg.Entry.NEXT_NOTIFICATION_ID);

      if (id == null) {
        id = 0;
      }

      LUIMain.getRegistry().put(LUIReg.Key.NOTIFICATION, LUIReg.Entry.NEXT_NOTIFICATION_ID, id + 1);

      return id;
    } catch (ZXObjectStoreException e) {
      throw new InternalServerException("Unable to get next notification id", e);
    }
  }

  /**
   * Removes existing tracking statistics notifications of the scope from the registry and from {@link #mQueue}.
   */
  public synchronized void removeTrackingStatisticsNotificationsForUser(final int scopeRef) throws InternalServerException {

    try {
      final LUIReg registry = LUIMain.getRegistry();
      final LUIReg.Key registryKey = LUIReg.Key.NOTIFICATION.subkeyForScope(scopeRef);

      for (final LUIReg.Entry entry : registry.getEntries(registryKey)) {
        final Notification notification = (Notification) registry.get(registryKey, entry);

        if (notification instanceof NotificationAboutTrackingStatistics) {
          LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Removing " + notification.getClass().getSimpleName() +
              " (was scheduled for processing at: " + new Date(notification.mScheduledTime) + ")");
          LUIMain.getRegistry().delete(registryKey, LUIReg.Entry.make(notification.mId));

          this.mQueue.removeIf(notif -> {
            return notif.mId == notification.mId;
          });
        }
      }
    } catch (final ZXObjectStoreException e) {
      throw new InternalServerException("Unable to remove delivery notifications for user");
    }
  }

  /**
   * Removes existing recipient warehouse health notifications of the scope from the registry and from {@link #mQueue}.
   */
  public synchronized void removeRecipientWarehouseNotificationsForUser(final int scopeRef) throws InternalServerException {

    try {
      final LUIReg registry = LUIMain.getRegistry();
      final LUIReg.Key registryKey = LUIReg.Key.NOTIFICATION.subkeyForScope(scopeRef);

      for (final LUIReg.Entry entry : registry.getEntries(registryKey)) {
        final Notification notification = (Notification) registry.get(registryKey, entry);

        if (notification instanceof NotificationAboutRecipientWarehouseHealth) {
          LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Removing " + notification.getClass().getSimpleName() +
              " (was scheduled for processing at: " + new Date(notification.mScheduledTime) + ")");
          LUIMain.getRegistry().delete(registryKey, LUIReg.Entry.make(notification.mId));

          this.mQueue.removeIf(notif -> {
            return notif.mId == notification.mId;
          });
        }
      }
    } catch (final ZXObjectStoreException e) {
      throw new InternalServerException("Unable to remove delivery notifications for user");
    }
  }

  /**
   * Send the notification from the queue via {@link NotificationMailDeliveryWorker}.
   */
  private synchronized void sendNotificationEmail(final Notification notification) throws InternalServerException {
    try (final Connection mainDBConnection = LUIMain.getMainDBConnection()) {
      LUIMain.sLogger.log(
          NotificationsQueue.class.getSimpleName() + ": Time has arrived, processing " + notification.getClass().getSimpleName() +
              " now!");

      this.markNotificationDeliveryPending(notification);

      NotificationMailDeliveryWorker.getInstance().trySendingAndAddToPoolOnError(notification.getQueuableMailDelivery(), mainDBConnection);
    } catch (final SQLException ex) {
      throw new InternalServerException("Unable to hand over notification to delivery worker", ex);
    } catch (final ListRecipients.InvalidZeroRecipientsException e) {
      this.markNotificationDelivered(notification);
    }
  }

  /**
   * Marks the notification delivery pending in registry and the in-memory queue's object.
   */
  private synchronized void markNotificationDeliveryPending(final Notification notification) {
    try {
      notification.mEmailStatus = Notification.EmailStatus.PENDING_DELIVERY;
      notification.store();
    } catch (final InternalServerException e) {
      e.logException(LUIMain.sLogger, "Unable to store notification");
    }
  }

  /**
   * Marks the notification delivered. Deletes it from the registry unless
   * {@link Notification#mMustShowInNotifyMessagesInbox} is set, in which case it is stored. If there is a next scheduled
   * instance, that one is stored and entered in the queue.
   */
  public synchronized void markNotificationDelivered(final Notification currentNotification) {
    try {
      currentNotification.mEmailStatus = Notification.EmailStatus.DELIVERED;
      final Notification nextNotification = currentNotification.getNextScheduledInstance();

      if (!currentNotification.mMustShowInNotifyMessagesInbox) {
        LUIMain.getRegistry().delete(LUIReg.Key.NOTIFICATION.subkeyForScope(currentNotification.mOwnerRef),
            LUIReg.Entry.make(currentNotification.mId));
      } else {
        //still needed for forwarding to the messages inboxes
        currentNotification.store();
      }

      if (nextNotification != null) {
        nextNotification.store();
        this.insertNotificationInMemoryQueue(nextNotification, false);
      }
    } catch (final ZXObjectStoreException e) {
      new InternalServerException("", e).logException(LUIMain.sLogger, "Unable to store notification");
    } catch (final InternalServerException e) {
      e.logException(LUIMain.sLogger, "Unable to store notification");
    }
  }

  /**
   * Forwards the notification to the {@link NotifyMessagesInbox} of every user contained in
   * {@link Notification#getUserRefsToNotifyInBrowserUI()}. Afterwards the notification is deleted from the registry if
   * {@link Notification#mEmailStatus} is DELIVERED, otherwise it is stored with
   * {@link Notification#mMustShowInNotifyMessagesInbox} set to false.
   */
  private void forwardNotificationToUserMessagesInboxes(final Notification notification) throws InternalServerException,
      ZXObjectStoreException {

    notification.mMustShowInNotifyMessagesInbox = false;

    final Integer[] userRefsToNotify = notification.getUserRefsToNotifyInBrowserUI();
    if (userRefsToNotify != null) {
      for (final Integer userRefToNotifyInTheOtherScopes : userRefsToNotify) {
        final NotifyMessagesInbox inbox = NotifyMessagesInbox.getFromCache(userRefToNotifyInTheOtherScopes, true);
        inbox.addNotification(notification);
      }
    }

    if (notification.mEmailStatus == Notification.EmailStatus.DELIVERED) {
      LUIMain.getRegistry().delete(LUIReg.Key.NOTIFICATION.subkeyForScope(notification.mOwnerRef),
          LUIReg.Entry.make(notification.mId));
    } else {
      notification.store();
    }
  }

  /**
   * Add the notification to the in-memory queue and store to registry. Will wake up any sleeping thread.
   *
   * @param notification {@link Notification} to be added. Must have all mandatory fields filled to be displayed. Will be stored in
   * registry.
   * @throws InternalServerException If the notification was not stored. It will not be added if this exception is thrown
   */
  public synchronized void add(final Notification notification) throws InternalServerException {
    notification.store();

    this.add(notification, false);
  }

  /**
   * Add the notification to the in-memory queue. Will wake up any sleeping thread.
   *
   * @param notification {@link Notification} to be added. Must have all mandatory fields filled to be displayed.
   * @param quiet Whether the notification should be added silently, without output regarding the add in log file.
   */
  private synchronized void add(final Notification notification, boolean quiet) {
    this.insertNotificationInMemoryQueue(notification, quiet);

    //if sleeping, wake up so the thread registers changes to next notification
    this.notifyAll();
  }

  /**
   * Inserts a notification in {@link #mQueue} based on {@link Notification#mScheduledTime}.
   *
   * @param newNotification The notification to insert. Must have all mandatory fields filled to be displayed.
   * @param quiet Whether the notification should be added silently, without output regarding the add in log file. This does
   * not impact the running of the thread (the {@link #mQueue} is sorted anyway by this method).
   */
  private synchronized void insertNotificationInMemoryQueue(final Notification newNotification, boolean quiet) {
    //insert before the first notification scheduled at or after the new one
    final ListIterator<Notification> iterator = this.mQueue.listIterator();
    while (iterator.hasNext()) {
      final Notification notification = iterator.next();

      if (newNotification.mScheduledTime <= notification.mScheduledTime) {
        if (iterator.hasPrevious()) {
          iterator.previous();
          break;
        } else {
          break;
        }
      }
    }

    if (!quiet) {
      LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Adding " + newNotification.getClass().getSimpleName() +
          ", process at: " + new Date(newNotification.mScheduledTime));
    }

    iterator.add(newNotification);
  }
}
