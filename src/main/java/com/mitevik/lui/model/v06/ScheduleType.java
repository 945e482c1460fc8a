package com.mitevik.lui.model.v06;

/**
 * When and how a mail job is sent; only some types are queued.
 */
public enum ScheduleType {

   /** Immediate sending */
   IMMEDIATELY(true),

   /** Sent when triggered manually */
   TRIGGERED(false),

   /** Sent at the specified time */
   TIMED(true),

   /** Same as {@link #TIMED}, but the send time is determined automatically */
   TIMED_AUTO(false);

   /** Whether jobs with this schedule type are added to the send queue */
   public final boolean mAddToSendQueue;

   private ScheduleType( boolean addToSendQueue ) {

      mAddToSendQueue = addToSendQueue;
   }
}
