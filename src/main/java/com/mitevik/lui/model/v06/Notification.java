/*
 * Base for notifications scheduled for delivery, stored in the registry under the owner's scope
 * and keyed by id. Every instance starts SCHEDULED and marked for the notify messages inbox. The
 * interval constructor derives the scheduled time, moving weekly and monthly times one rounded
 * period ahead, while the other constructor takes the time as given and uses IMMEDIATELY.
 * Subclasses supply content, browser recipients and the mail delivery, and can use
 * getUserRefsWithSubscription to resolve recipients through the job owner's account.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.model.QueuableNotificationMailDelivery;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Represents a notification that is scheduled for delivery at a certain time. 
 */
public abstract class Notification
implements
    Serializable
{
    private static final long serialVersionUID = 9167294831331900850L;

    public static enum EmailStatus
    {
        SCHEDULED,
        PENDING_DELIVERY,
        DELIVERED
    }
    
    public final int                        mId;
    /**
     * Holds epoch milliseconds. Unlike the other public fields, it is neither final nor volatile.
     */
    public long    mScheduledTime;
    public final NotifyIntervalType         mNotifyIntervalType;
    /**
     * Volatile, so a status change made by one thread is seen by others without locking.
     */
    public volatile EmailStatus             mEmailStatus;
    public volatile boolean                 mMustShowInNotifyMessagesInbox; 
    /**
     * Serves as the scope for the registry key in store, and is the user ref a subclass uses to
     * look up the owner.
     */
    public final int                        mOwnerRef;

    //
    // Content of the notification, created lazily by subclasses when needed.
    //
    protected NotifyMessageContentData mContentData;
    
    /**
     * @param id
     *            ID of the Notification
     */
    protected Notification(int id, int ownerRef, NotifyIntervalType notifyIntervalType, TimeZone tz, boolean startWeekOnSunday, long scheduledTime)
    {
        this.mId = id;
        mOwnerRef = ownerRef;
        mEmailStatus = EmailStatus.SCHEDULED;
        mMustShowInNotifyMessagesInbox = true;
        mNotifyIntervalType = notifyIntervalType;
        mScheduledTime = getScheduledTime(notifyIntervalType, tz, startWeekOnSunday, scheduledTime);
    }

    protected Notification(final int id, final long scheduledTime, int ownerRef)
    {
        this.mId = id;
        mOwnerRef = ownerRef;
        mEmailStatus = EmailStatus.SCHEDULED;
        mMustShowInNotifyMessagesInbox = true;
        mNotifyIntervalType = NotifyIntervalType.IMMEDIATELY;
        mScheduledTime = scheduledTime;
    }

    /**
     * Returns null when the job has no owner or no account exists for the owner's ref. Otherwise
     * it passes the recipients, the owner's account, the subscription key and whether the severity
     * is ALERT to NotifyRecipient.toConfirmedUserRefList. Object store and remote failures become
     * InternalServerException.
     */
    public static Integer[] getUserRefsWithSubscription(MailJob mailJob, NotifySeverity notifySeverity, PreferencesUser.Key notifySubscriptionKey, TreeSet<NotifyRecipient> notifyRecipients)
    throws
        InternalServerException
    {
        User user = mailJob.getmOwner();
        if(user != null)
        {
            try
            {
                UserAccount owner = LUIMain.getAccountValidator().getAccount(user.getmRef());
                if(owner != null)
                {
                    return NotifyRecipient.toConfirmedUserRefList(notifyRecipients, owner, notifySubscriptionKey, (notifySeverity == NotifySeverity.ALERT));
                }
            }
            catch(ZXObjectStoreException | ZXRemoteException exc)
            {
                throw new InternalServerException("Unable to get job owner account", exc);
            }
        }
        return null;
    }


    
    /**
     * @return the next scheduled instance, or null if there is none.
     */
    public Notification getNextScheduledInstance()
    throws
        InternalServerException
    {
        // The base behaviour is to have no follow-up instance.
        return null;
    }

    /**
     * Get the user refs to notify in Browser UI for this notification.
     */
    public abstract Integer[] getUserRefsToNotifyInBrowserUI()
    throws InternalServerException;

    /**
     * @return
     *         the NotifyMessageContentData associated with the notification
     * @throws InternalServerException
     */
    public abstract NotifyMessageContentData getContentData()
    throws InternalServerException;
    
    public abstract QueuableNotificationMailDelivery getQueuableMailDelivery();
        
    /**
     * Triggers the object to store its own info in the registry. 
     * 
     * @throws InternalServerException 
     */
    public synchronized void store()
    throws
        InternalServerException
    {
        try
        {
            // Writes this whole object under the NOTIFICATION key scoped to the owner, with an
            // entry for mId, so content built by subclasses is stored along with it.
            LUIMain.getRegistry().put(LUIReg.Key.NOTIFICATION.subkeyForScope(mOwnerRef), LUIReg.Entry.make(mId), this);
        }
        catch(ZXObjectStoreException exc)
        {
            throw new InternalServerException("Unable to store notification", exc);
        }
    }
    
    /**
     * @param notifyType
     * @param tz
     * @param startWeekOnSunday
     * @param scheduledTime (-1 for current)(Millis)
     */
    private long getScheduledTime(NotifyIntervalType notifyType, TimeZone tz, boolean startWeekOnSunday, long scheduledTime)
    {
        // Starts from the current time in the given zone, or from scheduledTime when it is not -1.
        GregorianCalendar calendar = new GregorianCalendar(tz);
        if(scheduledTime != -1)
        {
            calendar.setTimeInMillis(scheduledTime);
        }
        
        // Set before rounding, so weekly rounding follows the caller's week start, Sunday or
        // Monday.
        calendar.setFirstDayOfWeek((startWeekOnSunday) ? Calendar.SUNDAY : Calendar.MONDAY);
        
        // Weekly and monthly times are rounded by CalendarUtil and then moved one period ahead;
        // any other interval type returns the start time unchanged.
        if(notifyType == NotifyIntervalType.WEEKLY)
        {
            CalendarUtil.roundOffToWeek(calendar);
            
            // advance to the next week
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }
        else if(notifyType == NotifyIntervalType.MONTHLY)
        {
            CalendarUtil.roundOffToMonth(calendar);
            
            calendar.add(Calendar.MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
