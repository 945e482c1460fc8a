/*
 * Carries the fields of a leave request on top of UnsubscribeBaseForm: a system password and
 * encoded counting data, both plain strings that Struts sets and reads by name, with no checks
 * here.
 */
package com.mitevik.lui.hosted.subs.form;

public class LeaveForm
    extends  UnsubscribeBaseForm
{
    public static final String
        NAME = "leaveForm";
    private String
        mSystemPassword,
        mEncodedCountingData;

    public LeaveForm() {
        super(null);
    }

    public String getmSystemPassword() {
        return mSystemPassword;
    }

    public void setmSystemPassword(String mSystemPassword) {
        this.mSystemPassword = mSystemPassword;
    }

    public String getmEncodedCountingData() {
        return mEncodedCountingData;
    }

    public void setmEncodedCountingData(String mEncodedCountingData) {
        this.mEncodedCountingData = mEncodedCountingData;
    }

}
