/*
 * Handles an Ajax request that checks a user's list of extra notification addresses, normalizes
 * the list and reports which recipients are available. The setter turns blank input into null.
 * validateAddressInput then splits the text, checks each address is a valid mail address, and
 * removes addresses that already serve as account notification addresses for the logged-in user or
 * that user's group. The cleaned list is written back and also returned in the result. Available
 * recipients are only looked up when no error message was collected, and null input skips
 * validation but still reaches that lookup.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.NotifyRecipientsEditor;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyRecipient;

import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class CustomNotifyAddressesAction extends LUIStruts2ActionBase implements AjaxSettingsValidator
{
    /**
     * Result keys read by the client: the cleaned address list, and the JSON of recipients that
     * can be selected.
     */
    public static final String VALIDATED_AND_NORMALIZED_INPUT = "validatedAndNormalizedInput";
    public static final String RECIPIENTS_AVAILABLE_FOR_SELECTION_JSON_STRING = "recipientsAvailableForSelectionJSONString";

    /**
     * Holds null when no addresses were entered; after a successful validation it holds the
     * normalized CRLF-separated list.
     */
    private String mCustomNotifyAddresses;

    /**
     * Surrounding whitespace is trimmed, so input made only of whitespace counts the same as no
     * input.
     */
    public void setCustomNotifyAddresses(String pCustomNotifyAddresses)
    {
        if (pCustomNotifyAddresses != null)
        {
            pCustomNotifyAddresses = pCustomNotifyAddresses.trim();
            if (pCustomNotifyAddresses.isEmpty())
            {
                pCustomNotifyAddresses = null;
            }
        }
        mCustomNotifyAddresses = pCustomNotifyAddresses;
    }

    public String validateAddressInput()
    {
        return executeAjax(lResult ->
        {
            final StringBuilder lErrorMessages = new StringBuilder();
            if (mCustomNotifyAddresses != null)
            {
                // Tabs, line breaks, spaces, commas and semicolons all separate addresses; runs of
                // separators produce no empty tokens.
                Vector<String> lAddressList =
                        Util.tokensToVector(
                                new StringTokenizer(mCustomNotifyAddresses, "\t\r\n ,;"));

                final TreeSet<String> lFaultyFields = new TreeSet<>();
                if (!MailUtil.isValidMailAddressList(lAddressList, false))
                {
                    lErrorMessages.append(getText("userSettings/pushService/general.err.invalidNotifyAddress"));
                    lFaultyFields.add("customNotifyAddresses");
                }
                else
                {
                    // -- remove account notification addresses from list
                    final TreeSet<String> lContactAddressesInGroup =
                            getContactAddressesInGroup((User) mSession.getAttribute(User.SESSION_KEY));
                    int lSizeOld = lAddressList.size();
                    lAddressList.removeAll(lContactAddressesInGroup);
                    if (lAddressList.size() < lSizeOld)
                    {
                        lErrorMessages.append(
                                getText("userSettings/pushService/general." + "err.userAccountAddressesRemoved"));
                    }

                    // The list is written back even when addresses were removed, so the client
                    // gets the cleaned input together with the error text.
                    mCustomNotifyAddresses = Util.collectionToSeparatedList(lAddressList, "\r\n");

                    lResult.writeString(VALIDATED_AND_NORMALIZED_INPUT, mCustomNotifyAddresses);
                }

                // Errors found here also stop the recipient lookup below, because that lookup only
                // runs when the message buffer is still empty.
                if (lErrorMessages.length() > 0)
                {
                    completeErrorInfoAndWriteToAjaxResult(
                            lResult,
                            lErrorMessages,
                            lFaultyFields,
                            "userSettings/pushService/general" + ".err.introCustomNotifyAddresses");
                }
            }

            // -- perform recipient availability checking only when validated otherwise
            if (lErrorMessages.length() == 0)
            {
                // Gets the current value, which may be null when nothing was entered.
                final Vector<NotifyRecipient> lAvailableRecipients = NotifyRecipientsEditor
                        .getAvailableRecipients(mCustomNotifyAddresses, mCurrentUser);
                if (!lAvailableRecipients.isEmpty())
                {
                    lResult.writeString(RECIPIENTS_AVAILABLE_FOR_SELECTION_JSON_STRING,
                            NotifyRecipientsEditor.jsonForNotifyRecipients(lAvailableRecipients));
                }
            }

            lResult.writeOk();
        });
    }

    /**
     * A single user contributes the notification address of its own account; a group scope
     * contributes the address of every account in the group. Missing accounts and null addresses
     * are skipped, and the TreeSet removes duplicates.
     */
    private static TreeSet<String> getContactAddressesInGroup(User pUser)
            throws ZXObjectStoreException, ZXRemoteException
    {
        final TreeSet<String> lContactAddresses = new TreeSet<String>();

        final RecoveringRemoteAccountValidatorWrapper lAccountValidator = LUIMain.getAccountValidator();

        if (!pUser.isGroupScope())
        {
            UserAccount lAccount = lAccountValidator.getAccount(pUser.getmRef());
            String lContactAddress = lAccount == null ? null : lAccount.getNotificationAddress();
            if (lContactAddress != null)
            {
                lContactAddresses.add(lContactAddress);
            }
        }
        else
        {
            final Vector<UserAccount> lAccounts = (Vector<UserAccount>) (Vector) lAccountValidator.getAccountsInGroup(pUser);
            for (UserAccount lAccount : lAccounts)
            {
                String lContactAddress = lAccount == null ? null : lAccount.getNotificationAddress();
                if (lContactAddress != null)
                {
                    lContactAddresses.add(lContactAddress);
                }
            }
        }

        return lContactAddresses;
    }

    /**
     * Passes this action as the first argument to the overload of the same name that takes the
     * action.
     */
    private void completeErrorInfoAndWriteToAjaxResult(
            DataAjaxResult pResult,
            StringBuilder pError,
            TreeSet<String> pFaultyFields,
            String pIntroKey)
    {
        completeErrorInfoAndWriteToAjaxResult(
                this,
                pResult,
                pError,
                pFaultyFields,
                pIntroKey);
    }
}
