/*
 * Notifies about one job's delivery. The job is resolved by id from the job cache on every call,
 * and nothing is built while it is missing there. Content data is built once from the job and
 * stored, the users to alert are chosen by their delivery-notification subscription, and the mail
 * delivery object is created lazily for the owner.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.QueuableJobDeliveryNotificationMailDelivery;
import com.mitevik.lui.model.QueuableNotificationMailDelivery;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

public class NotificationAboutJobDelivery
extends
    Notification
{
    private static final long    serialVersionUID = -9093050340981202895L;
    private String mJobId;
    /**
     * This field is transient, so after deserialization it is null and is rebuilt on the next
     * getQueuableMailDelivery call.
     */
    private transient QueuableNotificationMailDelivery mQeueableDelivery;
    
    public NotificationAboutJobDelivery(int generateInternalID, String transientId, int ownerRef, long currentTimeMillis) 
    {
        // The superclass takes the id, the time and then the owner ref, an order that differs from
        // this constructor's parameters.
        super(generateInternalID, currentTimeMillis, ownerRef);
        mJobId = transientId;
    }
    
    
    public String getJobId()
    {
        return mJobId;
    }
    
    @Override
    public Integer[] getUserRefsToNotifyInBrowserUI()
    throws
        InternalServerException
    {
        MailJob     mailJob;
        NotifyMessageContentData contentData;
        // Returns null when the job is no longer in the cache or its content cannot be built.
        if((mailJob = LUIMain.getJobCache().getJob(mJobId)) != null && (contentData = getContentData()) != null)
        {
            return getUserRefsWithSubscription(mailJob, contentData.getNotifySeverity(), PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFICATION_SUBSCRIPTION, mailJob.getDeliveryNotifyRecipients());
        }
        return null;
    }

    @Override
    public NotifyMessageContentData getContentData()
    throws
        InternalServerException
    {
        MailJob mailJob;
        // The job lookup runs before the cached content is checked, so content already built is
        // still hidden once the job leaves the cache.
        if((mailJob = LUIMain.getJobCache().getJob(mJobId)) == null)
        {
            return null;
        }

        if(mContentData == null)
        {
            try
            {
                mContentData = new NotifyMessageContentDataJobDelivery(mailJob);
                // store() runs only right after content has been built, not on calls that return
                // the cached value.
                store();
            }
            catch(NotifyMessageContentData.NotificationOwnerDeletedException exc)
            {
                // owner deleted: content stays unset
            }
        }
        return mContentData;
    }
    
    @Override
    public QueuableNotificationMailDelivery getQueuableMailDelivery()
    {
        if(mQeueableDelivery == null)
        {
            // The owner user is looked up from the user cache once, when the delivery object is
            // first created.
            User user = LUIMain.getUserCache().getUser(mOwnerRef);
            mQeueableDelivery = new QueuableJobDeliveryNotificationMailDelivery(String.valueOf(mId), this, user);
        }
        return mQeueableDelivery;
    }
}
