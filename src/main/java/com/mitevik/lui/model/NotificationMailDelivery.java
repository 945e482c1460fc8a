package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;

/**
 * Template class for delivery of notification emails from within the {@link NotificationsQueue}. Concrete implementations
 * are found in subclasses which take care of all the details necessary for setting up and performing email delivery.
 *
 */
public abstract class NotificationMailDelivery {
  /**
   * Read by the worker. When false, no mail is sent, but a queued delivery still gets its
   * after-delivery hook.
   */
  protected boolean mDeliveryToBeProcessed;
  protected String mToAddress;
  /**
   * When non-null, the queued path sends to these and ignores mToAddress. Immediate sending always
   * uses mToAddress.
   */
  protected String[] mRecipientAddresses;
  /**
   * Subclasses fill these fields in prepareForDelivery. The worker reads them only after that
   * call.
   */
  protected SimpleMailData mMailContent;

  protected NotificationMailDelivery() {}

  /**
   * Get whether it is necessary or decided to process the email delivery.
   */
  public boolean isDeliveryToBeProcessed() {
    return mDeliveryToBeProcessed;
  }

  /**
   * Get the address to send the email to. May be null if an array of recipients is defined with {@link #getRecipientAddresses}.
   */
  public String getToAddress() {
    return mToAddress;
  }

  /**
   * Get an array of recipients if there is a list of more than one.
   * May be null if only {@link #getToAddress()} is defined.
   */
  public String[] getRecipientAddresses() {
    return mRecipientAddresses;
  }

  /**
   * Get the actual email contents to communicate
   */
  public SimpleMailData getMailContent() {
    return mMailContent;
  }

  /**
   * Prepares the delivery, optionally using the given database connection, which may be null.
   */
  public abstract void prepareForDelivery(Connection dbConnection) throws InternalServerException;

  /**
   * Get the user the delivery belongs to. May be null.
   */
  public abstract User getUser() throws InternalServerException;
}
