/*
 * Notifies about the tracking statistics of one job's content variant. It resolves the job from
 * the job cache on each call and lazily builds the statistics content once, storing it. Subscribed
 * users are selected by their statistics-notification preference, and a mail delivery object is
 * created on demand. On deserialization, old content whose tracking statistics cannot be converted
 * is dropped.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.QueuableJobStatisticsNotificationMailDelivery;
import com.mitevik.lui.model.QueuableNotificationMailDelivery;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Represents a Notification about the statistics of a job. 
 */
public class NotificationAboutJobStatistics 
extends
    Notification
{
    private static final long    serialVersionUID = -3467800415509290594L;
    
    /**
     * Session key for the sum report result provider.
     */
    public static final String SUM_REPORT_RESULT_PROVIDER_SESSION_KEY = NotificationAboutJobStatistics.class.getSimpleName()+".sumReportResultSessionKey";

    /**
     * Session key for the user the notification content is created for.
     */
    public static final String NOTIFICATION_USER_SESSION_KEY = NotificationAboutJobStatistics.class.getSimpleName()+".notificationUserSessionKey";
    
    private final String             mJobId;
    private final Integer            mContentVariantRef;
    private transient QueuableNotificationMailDelivery mQeueableDelivery;

    public NotificationAboutJobStatistics(int notifyId, int ownerRef, String jobId, int contentVariantRef, long scheduledTime)
    {
        super(notifyId, scheduledTime, ownerRef);
        
        mJobId = jobId;
        // The int is boxed into an Integer, so this constructor never leaves the ref null.
        mContentVariantRef = contentVariantRef;
    }

    /**
     * Try reading tracking stats when deserializing. If failure, log and do not send such email.
     */
    private void readObject(ObjectInputStream ois)
    throws
        IOException,
        ClassNotFoundException
    {
        ois.defaultReadObject();
        // Only statistics content is inspected; when its old data is invalid the content is
        // cleared, and a later getContentData call builds new content if the job is still cached.
        if(mContentData instanceof NotifyMessageContentDataTrackingStatistics && ((NotifyMessageContentDataTrackingStatistics)mContentData).hasInvalidOldTrackingStatistics())
        {
            LUIMain.sLogger.log("Error converting old tracking statistics: Message will not be sent.");
            mContentData = null;
        }
    }

    public String getJobId()
    {
        return mJobId;
    }

    public Integer getContentVariantRef()
    {
        return mContentVariantRef;
    }
    
    @Override
    public Integer[] getUserRefsToNotifyInBrowserUI()
    throws
        InternalServerException
    {
        MailJob     mailJob;
        NotifyMessageContentData contentData;
        if((mailJob = LUIMain.getJobCache().getJob(mJobId)) != null && (contentData = getContentData()) != null)
        {
            return getUserRefsWithSubscription(mailJob, contentData.getNotifySeverity(), PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFICATION_SUBSCRIPTION, mailJob.getStatisticsNotifyRecipients());
        }
        return null;
    }

    /**
     * Because the method is synchronized, concurrent first calls build and store the content only
     * once per instance.
     */
    @Override
    public synchronized NotifyMessageContentData getContentData()
    throws
        InternalServerException
    {
        MailJob mailJob;
        if((mailJob = LUIMain.getJobCache().getJob(mJobId)) == null)
        {
            return null;
        }
        
        if(mContentData == null)
        {
            try
            {
                mContentData = new NotifyMessageContentDataJobStatistics(mailJob, mContentVariantRef);
                store();
            }
            catch(ListservConnection.NoListservDefinedException exc)
            {
                // no listserv defined: content stays unset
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
            // The delivery receives this notification and its id as a string; unlike the
            // job-delivery notification, no user is looked up here.
            mQeueableDelivery = new QueuableJobStatisticsNotificationMailDelivery(String.valueOf(mId), this);
        }
        return mQeueableDelivery;
    }
}
