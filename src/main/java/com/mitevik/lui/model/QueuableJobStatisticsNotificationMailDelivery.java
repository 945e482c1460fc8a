/*
 * Builds and tracks the email for a queued job-statistics notification, addressed to the job's
 * configured statistics recipients. prepareForDelivery looks up the job, reads the content data,
 * keeps the job owner as the user the mail is rendered for, checks that the owner's account
 * exists, and collects confirmed recipients before rendering the content. Any missing piece clears
 * the deliverable flag instead of throwing. Store, remote and image errors become an
 * InternalServerException. After a successful send, the notification is marked delivered in
 * NotificationsQueue.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotificationAboutJobStatistics;
import com.mitevik.lui.model.v06.NotifyMessageContentData;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.model.v06.NotifySeverity;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;

public class QueuableJobStatisticsNotificationMailDelivery
    extends QueuableNotificationMailDelivery
{

    public QueuableJobStatisticsNotificationMailDelivery(
        String aId,
        NotificationAboutJobStatistics aJobStatisticsNotification
        )
    {
        super(aId);
        mJobStatisticsNotification = aJobStatisticsNotification;
        // Starts as deliverable; prepareForDelivery clears the flag when a prerequisite is
        // missing.
        mDeliveryToBeProcessed = true;
    }

    /**
     * Failures need no cleanup, so the queued notification stays unmarked.
     */
    @Override
    public void doAfterDeliveryFailure(boolean aPermanent)
    {
        //nothing to do
    }

    @Override
    public void doAfterDelivery()
    {
        // Called only after a successful send; this is the point where the queue learns the
        // notification is done.
        NotificationsQueue.getInstance().markNotificationDelivered(mJobStatisticsNotification);
    }

    @Override
    public void prepareForDelivery(Connection aJobWarehouseLinkID) throws InternalServerException
    {
        // Keeps preparation to a single pass: content that was already built is reused unchanged.
        if (mMailContent != null)
            //already prepared
            return;

        MailJob job = LUIMain.getJobCache().getJob(mJobStatisticsNotification.getJobId());
        // A job that is no longer in the cache cannot be reported on, so the mail is dropped.
        if (job == null)
        {
            mDeliveryToBeProcessed = false;
            return;
        }
        NotifyMessageContentData contentData = mJobStatisticsNotification.getContentData();
        if (contentData == null)
        {
            mDeliveryToBeProcessed = false;
            return;
        }

        // Stored in a field because getUser returns it to getMailContent, which renders the mail
        // with this user's ref and preferences.
        mOwner = job.getmOwner();
        if (mOwner == null)
        {
            LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Job found without owner when processing " + getClass().getSimpleName() + ", nothing to do.");
            mDeliveryToBeProcessed = false;
            return;
        }

        LUIResources localeResources = LUIMain.getDefaultBundle();
        // Built before any account check. ALERT severity selects the unexpected-values subject and
        // any other severity the expected-values subject, with the job id as argument 0.
        String messageSubject =
                Util.format(
                        localeResources,
                        (contentData.getNotifySeverity() == NotifySeverity.ALERT) ?
                                "app.msg.jobTrackingStatisticsNotificationSubjectUnexpectedValues"
                            :
                                "app.msg.jobTrackingStatisticsNotificationSubjectExpectedValues",
                        new Object[] { mJobStatisticsNotification.getJobId() }
                        );
        try {
            // A null account for the owner's ref means the account is gone, and nothing is sent.
            if (LUIMain.getAccountValidator().getAccount(mOwner.getmRef()) == null)
            {
                //owner account not found
                LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Job owner account found deleted when processing " + getClass().getSimpleName() + ", nothing to do.");
                mDeliveryToBeProcessed = false;
                return;
            }
            // Uses the job's statistics recipients, filtered by the job-statistics email
            // subscription preference and by whether the severity is ALERT.
            mRecipientAddresses = NotifyRecipient.toConfirmedAddressList(job.getStatisticsNotifyRecipients(), PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_EMAIL_SUBSCRIPTION, contentData.getNotifySeverity() == NotifySeverity.ALERT);
            // Null means no recipient qualified; the mail content is never rendered in that case.
            if (mRecipientAddresses == null)
            {
                //no recipients configured
                LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": No recipients found when processing " + getClass().getSimpleName() + ", nothing to do.");
                mDeliveryToBeProcessed = false;
                return;
            }
            // Assigned last, so a failure while rendering leaves mMailContent null and a later
            // call tries again.
            mMailContent = getMailContent(contentData, messageSubject, mJobStatisticsNotification.mId);
        } catch (ZXObjectStoreException | ZXRemoteException | InvalidImageException e)
        {
            throw new InternalServerException("Unable to prepare statistics notification email", e);
        }
    }

    @Override
    public User getUser()
    {
        // Null until prepareForDelivery has read the job owner.
        return mOwner;
    }

    //
    //  private methods and classes
    //
    private final NotificationAboutJobStatistics mJobStatisticsNotification;
    /**
     * Null before preparation, and also when the job has no owner.
     */
    private @Nullable User mOwner;
}
