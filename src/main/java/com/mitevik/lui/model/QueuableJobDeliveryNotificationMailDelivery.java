/*
 * Builds and tracks the email for a queued job-delivery notification, sent only when a send
 * authorizer was given. The constructor marks the delivery as to be processed, and
 * prepareForDelivery either fills the recipient list and the rendered mail content or clears that
 * flag when the job, its owner, the content data, the owner's account or any confirmed recipient
 * is missing. The inherited getMailContent renders the mail for the user returned by getUser,
 * which here is the authorizer. After a successful send, doAfterDelivery marks the notification
 * delivered in the shared NotificationsQueue.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotificationAboutJobDelivery;
import com.mitevik.lui.model.v06.NotifyMessageContentData;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.model.v06.NotifySeverity;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;

public class QueuableJobDeliveryNotificationMailDelivery
    extends QueuableNotificationMailDelivery
{

    public QueuableJobDeliveryNotificationMailDelivery(
        String aId,
        NotificationAboutJobDelivery aJobDeliveryNotification,
        User aSendAuthorizer
        )
    {
        super(aId);
        mJobDeliveryNotification = aJobDeliveryNotification;
        // Starts as deliverable; prepareForDelivery is the only place in this class that turns the
        // flag off.
        mDeliveryToBeProcessed = true;
        mSendAuthorizer = aSendAuthorizer;
    }

    /**
     * A failed send needs no cleanup here, so the notification is left unmarked in the queue.
     */
    @Override
    public void doAfterDeliveryFailure(boolean aPermanent)
    {
        //nothing to do
    }

    @Override
    public void doAfterDelivery()
    {
        // Runs only after a successful send, so the queue marks the notification delivered only
        // once the mail has gone out.
        NotificationsQueue.getInstance().markNotificationDelivered(mJobDeliveryNotification);
    }

    @Override
    public void prepareForDelivery(Connection aJobWarehouseLinkID) throws InternalServerException
    {
        // A null authorizer blocks the mail before any job lookup, and this check comes before the
        // already-prepared test.
        if (mSendAuthorizer == null)
        {
            //delivery is not allowed
            mDeliveryToBeProcessed = false;
            return;
        }

        // Makes repeated calls cheap: once content exists, the earlier recipients and content are
        // kept as they are.
        if (mMailContent != null)
            //already prepared
            return;

        MailJob job = LUIMain.getJobCache().getJob(mJobDeliveryNotification.getJobId());
        // A job missing from the cache and a job without an owner are handled the same way by the
        // check below.
        User user = job == null ? null : job.getmOwner();
        if (user == null)
        {
            LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Job found without owner when processing " + getClass().getSimpleName() + ", nothing to do.");
            mDeliveryToBeProcessed = false;
            return;
        }

        NotifyMessageContentData contentData = mJobDeliveryNotification.getContentData();
        if (contentData == null)
        {
            mDeliveryToBeProcessed = false;
            return;
        }
        // Subjects come from the default bundle, not from the owner's locale.
        LUIResources localeResources = LUIMain.getDefaultBundle();
        try {
            // Read up front to choose the subject: HANDLED_OK gives the success subject, and every
            // other state gives the failure subject.
            StateType state = job.getJobState();
            // An owner whose account lookup returns null is treated as deleted, and nothing is
            // sent.
            if (LUIMain.getAccountValidator().getAccount(user.getmRef()) == null)
            {
                LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": Job owner account found deleted when processing " + getClass().getSimpleName() + ", nothing to do.");
                mDeliveryToBeProcessed = false;
                return;
            }
            // Takes only confirmed addresses from the job's delivery recipients, filtered by the
            // job-delivery email subscription preference, and passes whether this content's
            // severity is ALERT.
            mRecipientAddresses = NotifyRecipient.toConfirmedAddressList(job.getDeliveryNotifyRecipients(), PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_EMAIL_SUBSCRIPTION, contentData.getNotifySeverity() == NotifySeverity.ALERT);
            // Null means there is no one to send to; getMailContent may later fall back to the
            // first of these addresses.
            if (mRecipientAddresses == null)
            {
                //no recipients configured
                LUIMain.sLogger.log(NotificationsQueue.class.getSimpleName() + ": No recipients found when processing " + getClass().getSimpleName() + ", nothing to do.");
                mDeliveryToBeProcessed = false;
                return;
            }
            // Example: a HANDLED_OK job is formatted into the success subject with its full ID as
            // argument 0. The notification id is then passed to the JSPs as the notificationId
            // parameter.
            mMailContent = getMailContent(
                    contentData,
                    Util.format(
                            localeResources,
                            (state == StateType.HANDLED_OK) ?
                                    "app.msg.deliveryNotificationSubjectSuccess"
                                :
                                    "app.msg.deliveryNotificationSubjectFailure",
                            new Object[] { job.getmFullID() }
                    ),
                    mJobDeliveryNotification.mId
                    );
        } catch (ZXObjectStoreException | ZXRemoteException | InvalidImageException e)
        {
            // mMailContent is still null when this is thrown, so a later call runs the preparation
            // again.
            throw new InternalServerException("Unable to prepare delivery notification email", e);
        }
    }

    @Override
    public User getUser()
    {
        // The mail is rendered with the authorizer's ref and preferences, not those of the job
        // owner.
        return mSendAuthorizer;
    }

    //
    //  private methods and classes
    //
    private User mSendAuthorizer;

    private final NotificationAboutJobDelivery mJobDeliveryNotification;

}
