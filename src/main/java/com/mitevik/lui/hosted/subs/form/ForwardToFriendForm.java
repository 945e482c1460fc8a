/*
 * Struts form bean that holds a sender address, a free-text recipient list, a message and a data
 * value for forwarding, and checks them. validateForm rejects missing recipient text or data as
 * misuse, reports an empty or malformed sender, then splits the recipient text into tokens,
 * keeping well-formed addresses and recording an error for each bad one. getValidatedAddresses
 * reads the list that validateForm builds, so validation must run first.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ForwardToFriendForm
    extends ListBaseForm
{
    public static final String
        NAME = "forwardToFriendForm";
    private String
        mData,
        mSenderAddress,
        mAddresses,
        mMessage;
    private boolean
        mForwardNow;
    private Vector<String>
        mValidatedAddresses;
    private String
        mForwardToFriendVIBPlaceholder;

    public ForwardToFriendForm() {
        super(null);
    }

    /**
     * Only the forward flag is cleared, so a request that omits it leaves it false instead of
     * carrying over an earlier true; the text fields keep their values.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        mForwardNow = false;
    }

    public String getmData() {
        return mData;
    }

    public void setmData(String mData) {
        this.mData = mData;
    }

    public String getmSenderAddress() {
        return mSenderAddress;
    }

    public void setmSenderAddress(String mSenderAddress) {
        this.mSenderAddress = mSenderAddress;
    }

    public String getmAddresses() {
        return mAddresses;
    }

    public void setmAddresses(String mAddresses) {
        this.mAddresses = mAddresses;
    }

    public String getmMessage() {
        return mMessage;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public boolean ismForwardNow() {
        return mForwardNow;
    }

    public void setmForwardNow(boolean mForwardNow) {
        this.mForwardNow = mForwardNow;
    }

    public String getmForwardToFriendVIBPlaceholder() {
        return mForwardToFriendVIBPlaceholder;
    }

    public void setmForwardToFriendVIBPlaceholder(
        String pmForwardToFriendVIBPlaceholder)
    {
        mForwardToFriendVIBPlaceholder = pmForwardToFriendVIBPlaceholder;
    }

    /**
     * The list exists only after validateForm has found at least one recipient token; before that
     * it is null and this call fails.
     */
    public Iterator<String> getValidatedAddresses() {
        return mValidatedAddresses.iterator();
    }

    /**
     * Null recipient text or data throws InvalidUsageException instead of producing a user error.
     * Everything else is collected into the returned errors, so an empty result means the input
     * passed.
     */
    public SubscriberInputErrors validateForm()
        throws InvalidUsageException
    {
        if (mAddresses == null || mData == null) {
            throw new InvalidUsageException();
        }
        SubscriberInputErrors errors = new SubscriberInputErrors();
        // An empty sender gets the empty-address error alone; the format check runs only on
        // non-empty text.
        if (mSenderAddress == null || mSenderAddress.isEmpty()) {
            errors.add(
                new SubscriberInputError(
                    "mSenderAddress",
                    SubscriberInputErrorType.FORWARD_TO_FRIEND_EMPTY_SENDER_ADDRESS
                )
            );
        }
        else if (!MailUtil.isValidMailAddress(mSenderAddress)) {
            errors.add(
                new SubscriberInputError(
                    "mSenderAddress",
                    SubscriberInputErrorType.FORWARD_TO_FRIEND_INVALID_SENDER_ADDRESS,
                    mSenderAddress
                )
            );
        }
        StringTokenizer
            t = new StringTokenizer(mAddresses, "\r\n\t ,;");
        // Text made only of separators, such as " , ", has no tokens and counts as empty.
        if (t.countTokens() == 0) {
            errors.add(
                new SubscriberInputError(
                    "mAddresses",
                    SubscriberInputErrorType.FORWARD_TO_FRIEND_EMPTY_ADDRESSES
                )
            );
        }
        else {
            // A new list on each run keeps addresses from an earlier validation out; duplicate
            // addresses are kept.
            mValidatedAddresses = new Vector<String>();
            while (t.hasMoreTokens()) {
                String
                    address = t.nextToken();
                // Each bad token gets its own error holding that token, and checking goes on, so
                // valid addresses are still collected.
                if (!MailUtil.isValidMailAddress(address)) {
                    errors.add(
                        new SubscriberInputError(
                            "mAddresses",
                            SubscriberInputErrorType.FORWARD_TO_FRIEND_INVALID_ADDRESS,
                            address
                        )
                    );
                }
                else {
                    mValidatedAddresses.add(address);
                }
            }
        }
        return errors;
    }

}
