package com.mitevik.lui.model;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotificationAboutRecipientWarehouseHealth;
import com.mitevik.lui.model.v06.NotificationSubscriptionType;
import com.mitevik.lui.model.v06.NotifyMessageContentRecipientWarehouseHealth;
import com.mitevik.lui.model.v06.NotifySeverity;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;

/**
 * Builds and tracks the email for a recipient-warehouse health notification, sent to the
 * notification owner's account address. The constructor drops the delivery at once when the email
 * subscription level is NONE. prepareForDelivery also drops MESSAGE-severity content under an
 * ALERTS_ONLY subscription, then loads the owner as the rendering user, formats a subject from the
 * from and to labels, and uses the account's notification address as the only recipient. After a
 * successful send, the notification is marked delivered in NotificationsQueue.
 */
public class QueuableRecipientWarehouseHealthNotificationMailDelivery
    extends QueuableNotificationMailDelivery
{

    public QueuableRecipientWarehouseHealthNotificationMailDelivery(
        String aId,
        NotificationAboutRecipientWarehouseHealth aStatisticsNotification
        )
    {
        super(aId);
        mDeliveryStatisticsNotification = aStatisticsNotification;
        // Example: with level NONE the flag is false, and prepareForDelivery returns without doing
        // anything.
        mDeliveryToBeProcessed = mDeliveryStatisticsNotification.getEmailSubscriptionLevel() != NotificationSubscriptionType.SubscriptionLevel.NONE;
    }

    /**
     * No cleanup on failure; the queued notification stays unmarked.
     */
    @Override
    public void doAfterDeliveryFailure(boolean aPermanent)
    {
        //nothing to do
    }

    @Override
    public void doAfterDelivery()
    {
        NotificationsQueue.getInstance().markNotificationDelivered(mDeliveryStatisticsNotification);
    }

    @Override
    public void prepareForDelivery(Connection aJobWarehouseLinkID) throws InternalServerException
    {
        // Covers both a subscription that is switched off and a second call after the content was
        // already built.
        if (!mDeliveryToBeProcessed || mMailContent != null)
            //not to be delivered, or already prepared
            return;

        // The content data must be of this type, or the cast throws a ClassCastException.
        NotifyMessageContentRecipientWarehouseHealth contentData = (NotifyMessageContentRecipientWarehouseHealth) mDeliveryStatisticsNotification.getContentData();
        // Example: MESSAGE severity under ALERTS_ONLY is dropped, while ALERT severity under
        // ALERTS_ONLY goes on.
        if (contentData == null || (
                (contentData.getNotifySeverity() == NotifySeverity.MESSAGE) &&
                (mDeliveryStatisticsNotification.getEmailSubscriptionLevel() == NotificationSubscriptionType.SubscriptionLevel.ALERTS_ONLY) )
            )
        {
            mDeliveryToBeProcessed = false;
            return;
        }

        // Becomes the user returned by getUser, whose ref and preferences getMailContent renders
        // with.
        mOwner = LUIMain.getUserCache().getUser(mDeliveryStatisticsNotification.mOwnerRef);

        LUIResources localeResources = LUIMain.getDefaultBundle();
        // ALERT selects the unexpected-values subject and any other severity the expected-values
        // subject; the from and to labels are arguments 0 and 1.
        String messageSubject =
                Util.format(
                        localeResources,
                        (contentData.getNotifySeverity() == NotifySeverity.ALERT) ?
                                "app.msg.recipientWarehouseHealthNotificationSubjectUnexpectedValues"
                            :
                                "app.msg.recipientWarehouseHealthNotificationSubjectExpectedValues",
                        new Object[] { contentData.getFromLabel(), contentData.getToLabel() }
                        );
        int userAccountRef = mDeliveryStatisticsNotification.mOwnerRef;
        try {
            UserAccount userAccount = LUIMain.getAccountValidator().getAccount(userAccountRef);
            // A missing account and an account with no notification address both end the delivery.
            String notificationAddress = userAccount == null ? null : userAccount.getNotificationAddress();
            if (notificationAddress == null)
            {
                //no notification address available - do nothing
                mDeliveryToBeProcessed = false;
                return;
            }
            // Exactly one recipient: the owner account's notification address.
            mRecipientAddresses = new String[] { notificationAddress };
            mMailContent = getMailContent(contentData, messageSubject, mDeliveryStatisticsNotification.mId);
        } catch (ZXObjectStoreException | ZXRemoteException | InvalidImageException e)
        {
            // mMailContent is still null when this is thrown, so a later call repeats the
            // preparation.
            throw new InternalServerException("Unable to prepare statistics notification email", e);
        }
    }

    @Override
    public User getUser()
    {
        // Null until prepareForDelivery loads the owner.
        return mOwner;
    }

    //
    //  private methods and classes
    //
    private User mOwner;

    private final NotificationAboutRecipientWarehouseHealth mDeliveryStatisticsNotification;

}
