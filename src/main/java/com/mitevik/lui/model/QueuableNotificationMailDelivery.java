/*
 * Abstract base for notification mails that wait in a queue. Each instance carries a key made of
 * its concrete class and an id, and subclasses supply hooks for after a successful or failed send.
 * getMailContent renders an HTML body JSP and a plain-text JSP with the user ref and notification
 * id as parameters. It then inlines CSS and binaries using the user's number and percent
 * formatting, picks the destination address and wraps everything as UTF-8 HTMLMailData. Subclasses
 * must make getUser non-null before calling it.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyMessageContentData;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.CSSAndBinariesInliner;
import com.mitevik.lui.servlet.SvgUtil;

import java.util.Locale;

public abstract class QueuableNotificationMailDelivery
    extends NotificationMailDelivery
{

    /**
     * Names of the request parameters passed to both JSPs in getMailContent.
     */
    public static final String
    USER_REF_PARAM = "userRef",
    NOTIFICATION_ID_PARAM = "notificationId";

    protected QueuableNotificationMailDelivery(
            String aId
            )
    {
        // The runtime class is part of the key, so two subclasses using the same id still get
        // different keys.
        mKey = new UniqueKey(this.getClass(), aId);
    }

    public abstract void doAfterDelivery() throws InternalServerException, ZXObjectStoreException;

    /**
     * Called after a failed delivery attempt.
     */
    public abstract void doAfterDeliveryFailure(boolean aPermanent);

    public UniqueKey getKey()
    {
        return mKey;
    }

    /**
     * Subclasses call this from prepareForDelivery after setting the user and, where needed,
     * mRecipientAddresses.
     */
    protected HTMLMailData getMailContent(NotifyMessageContentData aNotifyMessageContentData, String aSubject, int aNotificationId) throws InternalServerException, InvalidImageException
    {
        String bodyJSP = aNotifyMessageContentData.getHTMLMailBodyJSP();
        String plainTextJSP = aNotifyMessageContentData.getPlainTextJSP();
        // Dereferenced right away, so a null user ends in a NullPointerException.
        User user = getUser();
        String serverURL = LUIMain.getServerProtocolAndHost(null);
        InternalJSPRequest.Parameters pars = new InternalJSPRequest.Parameters();
        pars.put(USER_REF_PARAM, user.getmRef().toString());
        pars.put(NOTIFICATION_ID_PARAM, String.valueOf(aNotificationId));
        // The HTML body is rendered in-process with the SVG-as-PNG image writer.
        String mailBody = NetUtil.getResultFromJSP(
                bodyJSP,
                pars,
                SvgUtil.SVG_AS_PNG_IMG_WRITER,
                null,
                null,
                LUIMain.getContext()
                );
        PreferencesUser prefs = PreferencesUser.getPreferences(user.getmRef().intValue());
        // The locale comes from the user's preferences, with the JVM default as fallback, and
        // drives the formatters below.
        Locale uiLocale = LUIMain.getNumberFormatLocale(prefs, Locale.getDefault());
        // Gets the server URL along with the rendered body.
        HTMLPage htmlPage =
            new CSSAndBinariesInliner(
                serverURL,
                mailBody,
                LUIMain.getPercentFormatter(prefs, uiLocale),
                LUIMain.getNumberFormatter(prefs, uiLocale),
                user
            ).getHTMLPage();
        // The user's own notification address is preferred; only when it is null is the first
        // prepared recipient used.
        String toAddress = user.getNotificationMailAddress(false);
        if (toAddress == null)
            toAddress = mRecipientAddresses[0];
        // The plain-text JSP produces pseudo-HTML, which is converted to plain text before it goes
        // into the mail.
        String pseudoTextBodyHTML = NetUtil.getResultFromJSP(
                plainTextJSP,
                pars,
                SvgUtil.SVG_AS_PNG_IMG_WRITER,
                null,
                null,
                LUIMain.getContext()
                );
        return new HTMLMailData(
                toAddress,
                htmlPage,
                NotifyMessageContentData.getPlainTextForPseudoHTML(pseudoTextBodyHTML),
                aSubject,
                "UTF-8"
                );
    }

    /**
     * Value key for a queued delivery: two keys are equal when both the delivery class and the id
     * match.
     */
    public static class UniqueKey
    {
        public UniqueKey(Class<? extends QueuableNotificationMailDelivery> aNotificationMailDeliveryType, String aId)
        {
            mPoolEntryType = aNotificationMailDeliveryType;
            mID = aId;
        }

        @Override
        public int hashCode()
        {
            // Example: class hash 10 and id hash 7 give 3*10+7 = 37; int overflow simply wraps.
            return 3 * mPoolEntryType.hashCode() + mID.hashCode();
        }

        @Override
        public boolean equals(Object aOb)
        {
            // Class equality is exact, so a subclass does not match its parent even when the ids
            // match.
            return aOb instanceof UniqueKey &&
                    ((UniqueKey) aOb).mPoolEntryType.equals(mPoolEntryType) &&
                    ((UniqueKey) aOb).mID.equals(mID);
        }

        private final Class<?> mPoolEntryType;

        public final String mID;

    }

    private final UniqueKey mKey;

}
