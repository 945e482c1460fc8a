package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ImmediateNotificationMailDelivery;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.PendingExternalProfileChangesTableTask;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Worker thread which retries delivery of failed {@link QueuableNotificationMailDelivery} entries at regular intervals. Also handles
 * immediate delivery.
 * <p>
 * Failed deliveries are kept in-memory in {@link #mFailedPendingDeliveries} until delivery succeeds.
 * <p>
 * In the {@link #start()} method, all {@link InitTask} entries of {@link #mInitTasks} are executed before the thread is started.
 */
public class NotificationMailDeliveryWorker extends Thread {
  /**
   * Task executed once when the worker thread is started.
   */
  public interface InitTask {
    /**
     * Performs initialization of the mail delivery.
     */
    public void doInitMailDelivery() throws InternalServerException;
  }

  private static NotificationMailDeliveryWorker sInstance;

  /**
   * Keyed by delivery key, so a delivery that fails again replaces its earlier entry instead of
   * being queued twice. Insertion order sets the retry order.
   */
  private final LinkedHashMap<QueuableNotificationMailDelivery.UniqueKey, QueuableNotificationMailDelivery> mFailedPendingDeliveries =
      new LinkedHashMap<>();
  /**
   * Set when a delivery of a work cycle fails, and reset at its start and end. When set, later
   * deliveries are still prepared but not sent.
   */
  private boolean mDeliveryFailureEncountered;
  /**
   * Run once, in insertion order, by start() before the thread begins.
   */
  private final Vector<InitTask> mInitTasks = new Vector<InitTask>();

  /**
   * Private constructor, call {@link #getInstance()} for retrieving the single {@link NotificationMailDeliveryWorker} instance.
   */
  private NotificationMailDeliveryWorker() {
    super("NotificationMailDeliveryWorker");

    mInitTasks.add(PendingDoubleOptinConfirmationsTableTask.getInstance());
    mInitTasks.add(PendingExternalProfileChangesTableTask.getInstance());
    mInitTasks.add(PendingUserPasswordChangeRequestsTask.getInstance());
    mInitTasks.add(PendingNotificationAddressChangeRequestsTask.getInstance());
  }

  /**
   * Get the instance of the notification mail delivery worker.
   */
  public static NotificationMailDeliveryWorker getInstance() {
    if (sInstance == null) {
      sInstance = new NotificationMailDeliveryWorker();
    }

    return sInstance;
  }

  @Override
  public synchronized void start() {
    // A failing task is logged and the remaining tasks still run. The thread starts in either
    // case.
    for (final InitTask initTask : mInitTasks) {
      try {
        initTask.doInitMailDelivery();
      } catch (final InternalServerException isex) {
        LUIMain.sLogger.logAndNotify("Unable to init pending confirmations worker: " + Util.getStackTrace(isex));
      }
    }

    super.start();
  }

  @Override
  public void run() {
    while (true) {
      try {
        this.executeWorkCycle();
      } catch (final Error | RuntimeException ex) {
        LUIMain.sLogger.log("Unable to perform mail delivery work cycle, will retry later. Error was: " + Util.getStackTrace(ex));
      }

      try {
        // The interval is in hours and defaults to 1. For example, a value of 2 gives 2 * 3600 *
        // 1000 = 7,200,000 ms.
        final long nextRetryMillis = LUIMain.sIniValues.getIniLong(LUIIni.Entry.NOTIFICATION_MAIL_DELIVERY_RETRY_INTERVAL, 1) * 3600 * 1000;
        LUIMain.sLogger.log("Next notification mail delivery retry: " + new Date(System.currentTimeMillis() + nextRetryMillis));
        Thread.sleep(nextRetryMillis);
      } catch (final InterruptedException ex) {
        // An interrupt only cuts the sleep short, and the next cycle starts at once.
        LUIMain.sLogger.log("Notification mail delivery interrupted, will retry later. Reason was: " + Util.getStackTrace(ex));
      }
    }
  }

  /**
   * Every X hours, retry delivery of all failed pending notifications. Main DB connection is used.
   */
  private void executeWorkCycle() {
    ExConnection dbConnection = null;

    // The gatekeeper is held for the whole cycle, including getting and releasing the connection.
    try (final Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
      dbConnection = LUIMain.getMainDBConnection();

      this.mDeliveryFailureEncountered = false;

      // The map lock is held for the whole retry pass, so other senders wait until it ends. The
      // lock is reentrant, so the nested lock in trySendingAndAddToPoolOnError does not block.
      synchronized (this.mFailedPendingDeliveries) {
        final Vector<QueuableNotificationMailDelivery> deliveries = new Vector<>();

        //first copy all failed pending deliveries, then empty the map, since deliveries failing again
        //are re-added to it while retrying
        for (final QueuableNotificationMailDelivery delivery : this.mFailedPendingDeliveries.values()) {
          deliveries.add(delivery);
        }
        this.mFailedPendingDeliveries.clear();

        //try resending of deliveries one by one
        for (final QueuableNotificationMailDelivery delivery : deliveries) {
          try {
            this.trySendingAndAddToPoolOnError(delivery, dbConnection);
          } catch (final ListRecipients.InvalidZeroRecipientsException e) {
            LUIMain.sLogger.logAndNotify("Error when retrying delivery, skipping this entry and continuing with remaining "
                + "deliveries. Error was: \r\n" + Util.getStackTrace(e));
          }
          // A delivery put back for retry failed, so the rest of this cycle is not sent.
          this.mDeliveryFailureEncountered |= this.mFailedPendingDeliveries.containsKey(delivery.getKey());
        }
        this.mDeliveryFailureEncountered = false;

        // This counts attempts, not successful sends.
        LUIMain.sLogger.log("Retry delivery initiated for " + deliveries.size() + " notification emails");
      }
    } catch (final SQLException e) {
      LUIMain.sLogger.logAndNotify("Error when retrying delivery: \r\n" + Util.getStackTrace(e));
    } finally {
      try {
        // dbConnection is still null if getting it threw. Release errors are swallowed so the
        // cycle always finishes.
        LUIMain.releaseMainDBConnection(dbConnection);
      } catch (final Exception ignore) {
      }
    }
  }

  /**
   * Try to send a notification and on errors, add it to the {@link #mFailedPendingDeliveries} for retry later.
   *
   * @param delivery The {@link QueuableNotificationMailDelivery} to perform delivery for.
   * @param dbConnection The database connection to perform delivery on, committed by this method if delivery fails. May be null.
   * @throws ListRecipients.InvalidZeroRecipientsException Thrown if the delivery has no recipients. No delivery will be performed
   * in that case.
   */
  public void trySendingAndAddToPoolOnError(final QueuableNotificationMailDelivery delivery, final Connection dbConnection)
      throws ListRecipients.InvalidZeroRecipientsException {

    // A null delivery is a no-op and is never pooled.
    if (delivery == null) {
      return;
    }

    synchronized (this.mFailedPendingDeliveries) {
      //remove any earlier failed entry for this delivery
      this.mFailedPendingDeliveries.remove(delivery.getKey());

      try {
        // Preparation runs even when sending is skipped because of an earlier failure in this
        // cycle.
        delivery.prepareForDelivery(dbConnection);

        if (!this.mDeliveryFailureEncountered) {
          this.performDelivery(delivery);
        } else {
          // Sending skipped after an earlier failure; keep it for the next work cycle.
          this.mFailedPendingDeliveries.put(delivery.getKey(), delivery);
        }
      } catch (final ListRecipients.InvalidZeroRecipientsException e) {
        //rethrow. upper level will have to act directly/immediately
        delivery.doAfterDeliveryFailure(true);
        // This is the only path that passes true to the failure hook, and the entry is not put
        // back for retry.
        throw e;
      } catch (InternalServerException | MailJobSender.ZXNotificationMailSendException | Error | RuntimeException | ZXObjectStoreException e) {
        LUIMain.sLogger.logAndNotify("Unable to send notification email, will retry later. Error was: \r\n"
            + Util.getStackTrace(e));
        // Putting it back under its key lets the next work cycle retry it.
        this.mFailedPendingDeliveries.put(delivery.getKey(), delivery);
        if (dbConnection != null) {
          try {
            // Committed so that work done on the connection before the failure is kept, even
            // though the send failed.
            dbConnection.commit();
          } catch (final SQLException e1) {
            LUIMain.sLogger.log("Error during database commit on mainDBConnection:\r\n" + Util.getStackTrace(e1));
          }
        }
        delivery.doAfterDeliveryFailure(false);
      }
    }
  }

  /**
   * Perform immediate delivery of {@link ImmediateNotificationMailDelivery}. No failure handling is done at all. If exception is thrown,
   * delivery immediately fails abnormally and consistency needs to be guaranteed by the application area that invoked the delivery.
   *
   * @param delivery The {@link ImmediateNotificationMailDelivery} to deliver.
   * @param dbConnection The database connection passed on to the preparation of the delivery. May be null.
   * @throws MailJobSender.ZXNotificationMailSendException This means that the delivery attempt has failed.
   * @throws InternalServerException This indicates an internal error, e.g. if the delivery could not be prepared.
   * @throws ListRecipients.InvalidZeroRecipientsException This means that the delivery attempt has failed because there were
   * 0 recipients.
   */
  public void sendNow(final ImmediateNotificationMailDelivery delivery, final Connection dbConnection)
      throws MailJobSender.ZXNotificationMailSendException, InternalServerException, ListRecipients.InvalidZeroRecipientsException {

    // Exceptions reach the caller, and nothing is pooled for retry. Only the to-address is used,
    // never the recipient array.
    delivery.prepareForDelivery(dbConnection);

    if (delivery.isDeliveryToBeProcessed()) {
      MailJobSender.sendSimpleMailData(delivery.getMailContent(), delivery.getUser(), delivery.getToAddress());
    }
  }

  /**
   * Actually performs the delivery of the notification email, to the recipient addresses if present, otherwise to the to-address.
   * If the delivery is not to be processed, only {@code doAfterDelivery()} is called. Deliveries of users whose scope is disabled
   * are skipped entirely.
   *
   * No failure handling happens in this method (= throw exception and catch in calling code).
   *
   * @param delivery The {@link QueuableNotificationMailDelivery} to deliver.
   */
  private void performDelivery(final QueuableNotificationMailDelivery delivery)
      throws MailJobSender.ZXNotificationMailSendException, InternalServerException, ListRecipients.InvalidZeroRecipientsException,
      ZXObjectStoreException {

    if (delivery.isDeliveryToBeProcessed()) {
      final User user = delivery.getUser();

      // skip delivery for scopes disabled for migration
      if( null != user && user.isScopeDisabled() ) {
        LUIMain.sLogger.log(user, "Skipping notification mail delivery because scope is disabled for migration.");
        return;
      }

      final String[] recipients = delivery.getRecipientAddresses();

      // The recipient array takes precedence over the to-address.
      if (recipients != null) {
        MailJobSender.sendSimpleMailData(delivery.getMailContent(), delivery.getUser(), recipients);
      } else {
        MailJobSender.sendSimpleMailData(delivery.getMailContent(), delivery.getUser(), delivery.getToAddress());
      }
    }

    //also called when no delivery is to be processed
    delivery.doAfterDelivery();
  }
}
