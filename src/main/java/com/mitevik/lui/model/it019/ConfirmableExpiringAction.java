package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface of objects waiting for a confirmation token. Posses a expiry date after which the action is lost.
 * The e-mail used for confirmation is ready to be sent at mDeliveryTimestamp.
 */
public interface ConfirmableExpiringAction
{
   /*
    * Field accessors.
    */
   /** Returns the timestamp at which the confirmation e-mail is ready to be sent. */
   public long getDeliveryTimestamp();
   
   /** Returns the timestamp after which this object should be deleted unconfirmed. */
   public long getExpireTimestamp();

   /** Returns the token to confirm. */
   public String getConfirmToken();

   /** Returns true if the e-mail with this object as token should be resent. */
   public boolean isMarkedForDeliveryRetry();

   /** Returns the notification address. */
   public String getNotificationAddress();

   public static final String USER_NOTIFICATION_TYPE_PARAM = "notificationType";

   public enum NotificationType
   {
      ADDRESS_CHANGE, PASSWORD_CHANGE
   }

   /**
    * ADDRESS_CHANGE is passed as the fallback when the request attribute is absent or not a
    * constant name.
    */
   public static NotificationType getFromRequest(final HttpServletRequest pRequest)
   {
      return Util.safeValueOf(NotificationType.class, (String)pRequest.getAttribute(USER_NOTIFICATION_TYPE_PARAM), NotificationType.ADDRESS_CHANGE);
   }

   public static void setInRequest(final HttpServletRequest pRequest, final NotificationType pMailType)
   {
      // Stored as the constant name, the form getFromRequest reads back. pMailType must not be
      // null.
      pRequest.setAttribute(USER_NOTIFICATION_TYPE_PARAM, pMailType.toString());
   }

}
