/*
 * Form data for the staggered sending page together with the recipients form it edits. init
 * fetches that form from the session, remembers the return URL and fills the fields from the
 * form's current settings or resets them. Block size and waiting time are held as strings, so save
 * can report empty or non-numeric input rather than fail on binding.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.recipients.form.StaggerAwareRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class StaggeredSendingSettingsViewData extends Struts2ViewData {

    public static final String NAME = "staggeredSendingForm";

    /**
     * Null until init runs; save reads the form through getRecipientForm.
     */
    private StaggerAwareRecipientsForm mRecipientsForm;

    private boolean mStaggeringEnabled;
    /**
     * Empty defaults keep save's trim calls from seeing null before any value is set.
     */
    private String mBlockSize = "";
    private String mWaitingTime = "";
    private String mReturnURL;

    public StaggeredSendingSettingsViewData(ResourceBundle bundle) {
        super(bundle);
    }

    public void init(String returnJSPAbsoluteURL_, String sessionKey_, HttpSession session_) throws InvalidUsageException {
        // The session object is cast, so an object of another type under that key throws
        // ClassCastException.
        mRecipientsForm = (StaggerAwareRecipientsForm) LUIMain.getFromSessionSafely(session_, sessionKey_);
        mReturnURL = returnJSPAbsoluteURL_;

        ZStaggeredSendingSettings staggeredSendingSettings = mRecipientsForm.getmStaggeredSendingSettings();
        // Null settings mean staggering is off; settings with block size 5000 and waiting time 10
        // fill the fields with "5000" and "10".
        if (staggeredSendingSettings != null) {
            mStaggeringEnabled = true;
            mBlockSize = String.valueOf(staggeredSendingSettings.mBlockSize);
            mWaitingTime = String.valueOf(staggeredSendingSettings.mWaitingTime);
        } else {
            mStaggeringEnabled = false;
            mBlockSize = "";
            mWaitingTime = "";
        }
    }

    public String getReturnURL() {
        return mReturnURL;
    }

    public StaggerAwareRecipientsForm getRecipientForm() {
        return mRecipientsForm;
    }

    public boolean isStaggeringEnabled() {
        return mStaggeringEnabled;
    }

    public void setStaggeringEnabled(boolean staggeringEnabled) {
        mStaggeringEnabled = staggeringEnabled;
    }

    public String getBlockSize() {
        return mBlockSize;
    }

    public void setBlockSize(String blockSize) {
        mBlockSize = blockSize;
    }

    public String getWaitingTime() {
        return mWaitingTime;
    }

    public void setWaitingTime(String minutes) {
        mWaitingTime = minutes;
    }
}
