/*
 * Sends a user the confirmation mail for a pending change of their notification address.
 * prepareForDelivery loads the user's change request from the registry and skips it when there is
 * none, or when it has expired and is not marked for retry. Otherwise it loads the user, sends to
 * the requested address, and sets the deliverable flag only after the content is defined. This
 * class supplies the subject and JSP paths that the inherited content step uses. After the
 * attempt, the request is marked as successfully retried, deleted on permanent failure, or marked
 * for another retry.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.model.it019.NotificationAddressChangeRequest;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;

public class QueuableNotificationAddressConfirmationMailDelivery
    extends QueuableUserAccountNotificationMailDelivery
{

    public QueuableNotificationAddressConfirmationMailDelivery(int aUserRef)
    {
        super(aUserRef);
    }

    @Override
    public void doAfterDelivery() throws ZXObjectStoreException
    {
        // Uses the request loaded by prepareForDelivery.
        mChangeRequest.markDeliveryRetriedSuccessfully();
    }

    @Override
    public void doAfterDeliveryFailure(boolean aPermanent)
    {
        try {
            // The request can be null if preparation found none or failed before loading it, so
            // cleanup is skipped then.
            if (mChangeRequest != null)
                if (aPermanent)
                    mChangeRequest.delete();
                else
                    mChangeRequest.markForDeliveryRetry();
        } catch (ZXObjectStoreException e) {
            // Errors are logged and reported here rather than rethrown, because this hook declares
            // no checked exceptions.
            LUIMain.sLogger.logAndNotify("Unable to cleanup after notification delivery error:\r\n" + Util.getStackTrace(e));
        }
    }

    @Override
    public void prepareForDelivery(Connection aJobWarehouseLinkID) throws InternalServerException
    {
        try {
            mChangeRequest = NotificationAddressChangeRequest.getFromRegistry(mUserRef);
            // Since && binds tighter than ||, the skip applies to a missing request or to an
            // expired request that is not marked for retry. Example: an expired request that is
            // marked for retry still goes out.
            if (mChangeRequest == null ||
                    !mChangeRequest.isMarkedForDeliveryRetry() &&
                    mChangeRequest.getExpireTimestamp() < System.currentTimeMillis()
                    )
                //no pending request, or request expired
                return;
            mUser = LUIMain.getUserCache().getUser(mUserRef);
            if (mUser == null)
                //user not found
                return;
            // The mail goes to the newly requested address, not to the user's current one.
            mToAddress = mChangeRequest.getNotificationAddress();
            defineMailContent();
            // Set only at the end, so every early return or exception leaves the flag as it was.
            mDeliveryToBeProcessed = true;
        } catch (ZXObjectStoreException | InvalidImageException e)
        {
            throw new InternalServerException(e);
        }
    }

    @Override
    protected String getMailSubject(LUIResources aLocaleResources, User aUser)
    {
        // The user name is format argument 0 of the subject.
        return Util.format(
                aLocaleResources,
                "userSettings/pushService/defineNewNotificationAddress.msg.notificationMailSubject",
                new Object[] { aUser.getmUserName() }
                );
    }

    @Override
    protected String getPlainTextJSP()
    {
        return "/JSP/userSettings/pushService/defineNewNotificationAddressEmailContentBodyPlain.jsp";
    }

    @Override
    protected String getMailBodyJSP()
    {
        return "/JSP/userSettings/pushService/defineNewNotificationAddressEmailContentBody.jsp";
    }

    public static String getConfirmURL(int aUserRef, String aToken)
    {
        // Example: user ref 42 and token T give the server context followed by
        // /confirmNotificationAddress.action?a=42&t=T.
        return LUIMain.getServerContext(null) + "/confirmNotificationAddress.action"
                + "?a=" + aUserRef
                + "&t=" + aToken;
    }

    /**
     * Null until prepareForDelivery loads it, and stays null when the registry has no request.
     */
    private NotificationAddressChangeRequest mChangeRequest;

}
